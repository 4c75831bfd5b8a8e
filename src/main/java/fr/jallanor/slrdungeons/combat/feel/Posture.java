package fr.jallanor.slrdungeons.combat.feel;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.RunWatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;

/**
 * Posture gauge of elites, mini-bosses and bosses: parries, read-throughs and
 * hits fill it — when it hits 100 the posture breaks, and a melee swing on
 * the broken mob lands a deathblow.
 *
 * <ul>
 *   <li>Only boss / mini-boss / elite have a posture; fodder never breaks.</li>
 *   <li>The gauge drains after 60 untouched ticks, slower at low health.</li>
 * </ul>
 */
public final class Posture {

    public static final int MAX = 100;
    /** Posture per hit: a flat floor plus a term for the damage's share of
     *  max health, capped at {@link #HIT_MOST}. */
    static final float HIT_FLAT = 1.5f;
    static final float HIT_SHARE = 60f;
    static final float HIT_MOST = 12f;
    /** Calm time before the gauge drains, ticks. */
    public static final int CALM = 60;
    /** Recovery per drained tick at full HP. */
    static final float RECOVERY = 0.5f;
    /** Recovery multiplier at zero health: a hurt mob recovers slower. */
    static final float RECOVERY_AT_NOTHING = 0.35f;
    /**
     * Boss deathblow share used when the phases can't be read.
     */
    static final float BOSS_LAST_SHARE = 0.30f;
    /**
     * Floor on a boss deathblow share while a threshold remains ahead.
     */
    static final float BOSS_LEAST_SHARE = 0.25f;
    static final float MINI_BOSS_SHARE = 0.50f;
    /** Ticks handed to the mob along with a deathblow. */
    static final int AFTER_DEATHBLOW = 24;

    /**
     * Players who have seen the first-break message. This set is emptied only by forget() with no
     * argument, not on logout.
     */
    private static final Set<UUID> TOLD = new HashSet<>();

    private Posture() {
    }

    public static boolean has(DungeonMobEntity mob) {
        // Shadows, dead mobs and GOD-rank mobs never carry a gauge, whatever their tier.
        if (mob instanceof DungeonShadowEntity || !mob.isAlive() || mob.dungeonRank() == DungeonRank.GOD) return false;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        MobTier tier = mob.tier();
        if (tier != MobTier.ELITE && tier != MobTier.MINI_BOSS && tier != MobTier.BOSS) return false;
        return SlrGameRules.enabled(level, SlrGameRules.POSTURE, true);
    }

    /** Posture added by a parry on this mob. */
    static float deflectCost(MobTier tier) {
        // Parries needed to break: a boss takes 5, a mini-boss 4, and an elite 3, since 102 is
        // capped at 100.
        return switch (tier) {
            case BOSS -> 20f;
            case MINI_BOSS -> 25f;
            default -> 34f;
        };
    }

    static float readCost(MobTier tier) {
        // Read-throughs needed to break: a boss takes 7, a mini-boss 5, and an elite 4.
        return switch (tier) {
            case BOSS -> 15f;
            case MINI_BOSS -> 20f;
            default -> 25f;
        };
    }

    /** A broken posture reels a while: a generous hit window, never eternal. */
    public static int breakTicks(MobTier tier) {
        return switch (tier) {
            case BOSS -> 60;
            case MINI_BOSS -> 70;
            default -> 80;
        };
    }

    /** A parry: adds the tier's deflect cost to the gauge. */
    public static void deflected(DungeonMobEntity mob, ServerPlayer by) {
        add(mob, by, deflectCost(mob.tier()));
    }

    /** A read-through: adds the tier's read cost to the gauge. */
    public static void readThrough(DungeonMobEntity mob, ServerPlayer by) {
        add(mob, by, readCost(mob.tier()));
    }

    /** Raw hits: each chips the gauge by the damage's share of the mob's max health. */
    public static void struck(DungeonMobEntity mob, ServerPlayer by, float damage) {
        // 10 damage on a 200-health mob adds 1.5 + 60 × 0.05 = 4.5. 40 damage would add 13.5,
        // capped to 12. The max(1) keeps a zero max health from dividing by zero.
        float share = damage / Math.max(1f, mob.getMaxHealth());
        add(mob, by, Math.min(HIT_MOST, HIT_FLAT + HIT_SHARE * share));
    }

    private static void add(DungeonMobEntity mob, ServerPlayer by, float amount) {
        // While broken the gauge doesn't move, so hits during a break don't pile up. Zero or
        // negative amounts are ignored.
        if (amount <= 0f || mob.postureBroken() || !has(mob)) return;
        float posture = Math.min(MAX, mob.posture() + amount);
        // Each contact refreshes the calm timer: the counter stands while blows connect.
        mob.setPosture(posture, mob.tickCount + CALM);
        if (posture >= MAX) breakPosture(mob, by);
    }

    /** Breaks the posture if the mob's current state can be interrupted;
     *  otherwise leaves the gauge one point short of breaking. */
    public static boolean breakPosture(DungeonMobEntity mob, @Nullable ServerPlayer by) {
        if (!mob.state().isInterruptible() || !(mob.level() instanceof ServerLevel level)) {
            // Left at 99, the next contact of any kind pushes it back over MAX and retries the
            // break.
            mob.setPosture(MAX - 1f, mob.tickCount + CALM); // denied: stay breakable, not locked
            return false;
        }
        int ticks = breakTicks(mob.tier());
        mob.breakPosture(ticks);
        Vec3 at = mob.position().add(0, mob.getBbHeight() * 0.6, 0);
        level.playSound(null, at.x, at.y, at.z, ModSounds.FX_POSTURE_BREAK.get(),
                SoundSource.HOSTILE, 1.6f,
                0.96f + level.getRandom().nextFloat() * 0.08f); // never the same shatter twice
        var fx = CombatFx.audience(level, at);
        if (fx != null) {
            CombatFx.postureBreak(fx, at, mob.position(),
                    Math.max(1.5, mob.getBbWidth() * 1.6));
            fx.send();
        }
        if (by != null) {
            // Only a player's first break since server start gets the longer message.
            boolean first = TOLD.add(by.getUUID());
            by.displayClientMessage(Component.translatable(first
                            ? "message.slrdungeons.posture.broken_first"
                            : "message.slrdungeons.posture.broken")
                    .withStyle(ChatFormatting.RED, ChatFormatting.BOLD), true);
            QuestSignals.emit(by, "posture_broken", Parry.creatureId(mob));
        }
        return true;
    }

    /** Called each tick: ends an expired break, or drains the gauge once calm. */
    public static void tick(DungeonMobEntity mob) {
        if (mob.postureBroken()) {
            // No drain while broken. The break lasts until its stored end tick.
            if (mob.tickCount >= mob.postureBrokenUntil()) mob.endPostureBreak();
            return;
        }
        float posture = mob.posture();
        // Draining starts only once the calm tick passes. Keeping the same calm tick afterwards
        // lets it drain every tick until a new contact.
        if (posture <= 0f || mob.tickCount < mob.postureCalmAt()) return;
        float hpShare = mob.getHealth() / Math.max(1f, mob.getMaxHealth());
        // Full rate at full health, down to RECOVERY_AT_NOTHING of it at zero health.
        float recovery = RECOVERY * (RECOVERY_AT_NOTHING + (1f - RECOVERY_AT_NOTHING) * Math.max(0f, hpShare));
        mob.setPosture(Math.max(0f, posture - recovery), mob.postureCalmAt());
    }

    /** The deathblow: a player's melee attack on a posture-broken mob, on the
     *  very tick that player swung at it, deals {@link #deathblowAmount} and
     *  ends the break. Returns whether the deathblow happened. */
    public static boolean deathblow(DungeonMobEntity target, DamageSource source) {
        // The direct entity must be the player, so projectiles and blows sent through another
        // entity never count as deathblows.
        if (!target.postureBroken() || !target.isAlive()
                || source.getDirectEntity() instanceof Projectile
                || !(source.getDirectEntity() instanceof ServerPlayer by) || by.isSpectator() || !by.isAlive()
                || !(target.level() instanceof ServerLevel level)) return false;
        if (target.isInvulnerable() || target.state() == MobState.PHASE_TRANSITION) return false;
        // The swing must be the one recorded by Parry.onAttack on this same game tick, against
        // this very mob.
        if (!source.is(DamageTypes.PLAYER_ATTACK) || !swungAt(by, target, level)) return false;
        // The amount is read before anything changes health. Elites' amount is their current
        // health.
        float amount = deathblowAmount(target);
        target.endPostureBreak(); // the collapsed guard is spent
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.58, 0);
        level.playSound(null, at.x, at.y, at.z, ModSounds.FX_DEATHBLOW.get(),
                SoundSource.PLAYERS, 1.7f,
                0.96f + level.getRandom().nextFloat() * 0.08f);
        var fx = CombatFx.audience(level, at);
        if (fx != null) {
            CombatFx.deathblow(fx, target, by);
            fx.send();
        }
        FeelNetwork.sendMove(by, FeelNetwork.MOVE_DEATHBLOW);
        // Numbers and the posted event use the capped value: a mini-boss at 30 of 200 health has
        // an amount of 100 but is dealt 30.
        float dealt = Math.min(amount, target.getHealth());
        FeelDamageNumbers.dealt(by, target, dealt, true);
        QuestSignals.emit(by, "deathblow", Parry.creatureId(target));
        RunWatch.struck(by, target);
        // The blow is applied directly, so the damage event is posted here by hand.
        target.applyDeathblow(by, source, amount, AFTER_DEATHBLOW);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(target, new DamageContainer(source, dealt)));
        return true;
    }

    /** Bosses take a phase-aware share of max health, mini-bosses half, others all they have left. */
    public static float deathblowAmount(DungeonMobEntity target) {
        float max = target.getMaxHealth();
        return switch (target.tier()) {
            case BOSS -> max * bossShare(target);
            case MINI_BOSS -> max * MINI_BOSS_SHARE;
            default -> target.getHealth(); // elites: the whole remaining health
        };
    }

    /** Phase-aware boss share: enough to pass the next unmet threshold (+1%
     *  overshoot), at least 25%, but never across the threshold after it;
     *  30% when the phases can't be read. */
    static float bossShare(DungeonMobEntity mob) {
        if (!(mob instanceof DungeonBossEntity boss)) return BOSS_LAST_SHARE;
        float[] thresholds = boss.definition().phaseThresholds();
        // Phase 1 aims at entry 0. A phase below 1 or past the table falls back to
        // BOSS_LAST_SHARE.
        int nextPhase = boss.phase() - 1; // 0-indexed entry the mob has not met yet
        if (thresholds == null || nextPhase < 0 || nextPhase >= thresholds.length) return BOSS_LAST_SHARE;
        float fraction = boss.getHealth() / Math.max(1f, boss.getMaxHealth());
        // Skip every threshold the health is already at or below.
        int aim = nextPhase;
        while (aim < thresholds.length && fraction <= thresholds[aim]) aim++;
        // With no threshold left the share is at most 0.25 and leaves 1% of max health, so the
        // boss is not killed here.
        if (aim >= thresholds.length) return Math.max(0f, Math.min(BOSS_LEAST_SHARE, fraction - 0.01f)); // no threshold left
        float share = Math.max(BOSS_LEAST_SHARE, fraction - thresholds[aim] + 0.01f);
        // Never blow past the threshold after the aimed one.
        float stop = aim + 1 < thresholds.length ? thresholds[aim + 1] + 0.01f : 0.01f;
        // Zero when health already sits at or below the stop.
        return Math.max(0f, Math.min(share, fraction - stop));
    }

    // ---- the swing registry: the last melee swing per player, so a deathblow
    // ---- only fires on the tick the player actually swung at that mob.

    private record Recent(int target, long gameTime) { }

    /**
     * One entry per player, overwritten by each swing. Targets are compared by entity id.
     */
    private static final Map<UUID, Recent> RECENT = new HashMap<>();

    /** An attack ACTION on an entity, this tick. */
    public static void onSwing(Player attacker, Entity target) {
        if (attacker instanceof ServerPlayer by) {
            // The tick comes from the attacker's level, while swungAt compares it against the
            // target's level.
            RECENT.put(by.getUUID(), new Recent(target.getId(), by.level().getGameTime()));
        }
    }

    /** Did {@code by} swing at {@code target} exactly this tick? */
    private static boolean swungAt(ServerPlayer by, DungeonMobEntity target, ServerLevel level) {
        Recent swing = RECENT.get(by.getUUID());
        return swing != null
                && swing.target() == target.getId()
                && swing.gameTime() == level.getGameTime();
    }

    /**
     * Per-player cleanup drops only the swing record. TOLD keeps the player.
     */
    public static void forget(UUID player) {
        RECENT.remove(player);
    }

    public static void forget() {
        TOLD.clear();
        RECENT.clear();
    }
}
