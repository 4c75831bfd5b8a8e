package fr.jallanor.slrdungeons.combat.feel;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Parry: a briefly raised stance cancels a blow coming from the front and
 * staggers the attacker. Dungeon mobs also lose posture and get a short
 * hit-stop; perilous blows, explosions and fire cannot be parried.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Parry {

    /** Ticks the stance stays raised. */
    public static final int WINDOW = 7;
    /** Cooldown left after a successful parry (ticks). */
    public static final int HIT_REST = 10;
    /** Cooldown started by raising the stance (ticks). */
    public static final int MISS_REST = 30;
    /** Stagger granted to a parried ordinary mob (ticks); elites and bosses get less. */
    public static final int STAGGER = 30;
    /** Stagger for elites and mini-bosses. */
    private static final int STAGGER_ELITE = 20;
    /** Stagger for bosses — a tight window, not a free lunch. */
    private static final int STAGGER_BOSS = 12;
    /**
     * Least ticks between two staggers of the same attacker. Parries inside this rest still knock
     * back.
     */
    public static final int STAGGER_REST = 60;
    /** Melee reach beyond both hitboxes within which a blow can be parried, blocks. */
    private static final double REACH = 3.5;
    /** Hit-stop ticks applied to a parried dungeon mob. */
    public static final int CLASH_HOLD = 4;

    public enum Result { RAISED, RULE_OFF, COOLDOWN, NOT_NOW }

    /**
     * Both maps hold level game-time ticks keyed by player UUID. They are emptied on logout and on
     * server stop.
     */
    private static final Map<UUID, Long> OPEN_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> READY_AT = new HashMap<>();
    /** Attackers already staggered recently: one parry does not chain into a stun-lock. */
    private static final Map<LivingEntity, Long> STAGGERED = new WeakHashMap<>();
    /**
     * Players already told the parry rule is off. The notice shows once until the rule is back on
     * or they log out.
     */
    private static final Set<UUID> TOLD_OFF = new HashSet<>();

    private Parry() {
    }

    /**
     * The rule check runs before the cooldown check, so a player with the rule off always gets the
     * notice rather than a silent COOLDOWN.
     */
    public static Result request(ServerPlayer player) {
        if (player == null || !(player.level() instanceof ServerLevel level)) return Result.NOT_NOW;
        UUID id = player.getUUID();
        if (!SlrGameRules.enabled(level, SlrGameRules.PARRY, true)) {
            if (TOLD_OFF.add(id)) {
                player.displayClientMessage(Component.translatable("message.slrdungeons.feel.parry_off")
                        .withStyle(ChatFormatting.GRAY), true);
            }
            return Result.RULE_OFF;
        }
        // Forgetting the notice here lets it show again if the rule is switched off later.
        TOLD_OFF.remove(id);
        long now = level.getGameTime();
        Long ready = READY_AT.get(id);
        if (ready != null && now < ready) return Result.COOLDOWN;
        if (!player.isAlive() || player.isSpectator() || player.isSleeping()) return Result.NOT_NOW;
        OPEN_UNTIL.put(id, now + WINDOW);
        // Raising also starts the miss cooldown. Raised at tick 100, the window covers 100 to 106
        // and the next raise is allowed at 130, unless a parry shortens it.
        READY_AT.put(id, now + MISS_REST);
        FeelNetwork.sendMove(player, FeelNetwork.MOVE_GUARD);
        player.swing(InteractionHand.MAIN_HAND, true);
        level.playSound(null, player.getX(), player.getY() + 1.0, player.getZ(),
                ModSounds.FX_SWEEP.get(), SoundSource.PLAYERS, 0.5f, 1.27f);
        return Result.RAISED;
    }

    public static boolean raised(ServerPlayer player) {
        Long until = player == null ? null : OPEN_UNTIL.get(player.getUUID());
        // The window is half-open: open while game time is below OPEN_UNTIL, which gives exactly
        // WINDOW ticks.
        return until != null && player.level().getGameTime() < until;
    }

    public static int cooldownLeft(ServerPlayer player) {
        Long ready = player == null ? null : READY_AT.get(player.getUUID());
        return ready == null ? 0 : (int) Math.max(0, ready - player.level().getGameTime());
    }

    /**
     * Is this raised window catching that incoming damage? Returns the
     * attacker to stagger, or null when the blow can't be parried.
     */
    static Entity parriedFrom(ServerPlayer player, DamageSource source) {
        // Explosions and fire are rejected before any facing or reach check.
        if (source.is(DamageTypeTags.IS_EXPLOSION) || source.is(DamageTypeTags.IS_FIRE)
                || !DodgeRoll.avoidable(player, source)) return null;
        Entity who = source.getEntity();
        Entity via = source.getDirectEntity();
        // Damage with no causing or direct entity has no attacker to stagger, so it is never
        // parried.
        if (who == null || via == null) return null;
        // A perilous blow cannot be parried.
        if (who instanceof DungeonMobEntity dungeon && dungeon.perilous()) return null;
        Vec3 from;
        // A projectile is judged by where the projectile is, not where the shooter stands, and the
        // shooter's distance is not checked.
        if (via instanceof Projectile) {
            from = via.position();
        } else {
            // Melee only: the attacker must strike in person and within reach.
            if (via != who || player.distanceToSqr(who) > gate(who, player)) return null;
            from = who.position();
        }
        return inFront(player, from) ? who : null;
    }

    private static double gate(Entity a, Entity b) {
        // Reach counts from entity positions, padded by half of each hitbox width. Two 0.6-wide
        // entities give 3.5 + 0.3 + 0.3 = 4.1, so 16.81 squared.
        double reach = REACH + a.getBbWidth() * 0.5 + b.getBbWidth() * 0.5;
        return reach * reach;
    }

    static boolean inFront(ServerPlayer player, Vec3 point) {
        double sx = point.x - player.getX();
        double sz = point.z - player.getZ();
        double sd = Math.sqrt(sx * sx + sz * sz);
        if (sd < 0.3) return true; // on top of you
        Vec3 look = player.getViewVector(1f);
        double lh = Math.sqrt(look.x * look.x + look.z * look.z);
        if (lh < 0.01) return true; // looking straight down: no horizontal facing to judge
        // A positive cosine between horizontal facing and the source direction accepts a
        // 180-degree front arc.
        return (look.x * sx + look.z * sz) / (lh * sd) > 0.0;
    }

    /**
     * HIGH priority cancels the damage before normal-priority listeners of this event run.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!raised(player) || !(player.level() instanceof ServerLevel level)) return;
        Entity whom = parriedFrom(player, event.getSource());
        if (whom == null) return;

        event.setCanceled(true);
        long now = level.getGameTime();
        // One raise parries one blow: the window closes, and the cooldown drops to HIT_REST,
        // letting a successful parry re-raise after 10 ticks instead of 30.
        OPEN_UNTIL.remove(player.getUUID());
        READY_AT.put(player.getUUID(), now + HIT_REST);
        // Effects play midway between the two, at 0.6 of the player's height.
        Vec3 clash = player.position().add(whom.position()).scale(0.5)
                .add(0, player.getBbHeight() * 0.6, 0);
        level.playSound(null, clash.x, clash.y, clash.z, ModSounds.FX_DEFLECT.get(),
                SoundSource.PLAYERS, 1.0f, 0.94f + level.getRandom().nextFloat() * 0.12f);
        var fx = CombatFx.audience(level, clash);
        if (fx != null) {
            CombatFx.deflect(fx, clash);
            fx.send();
        }
        // Projectile parries neither stagger nor cost posture. Hit-stop below still applies to a
        // dungeon mob shooter.
        if (!(event.getSource().getDirectEntity() instanceof Projectile)
                && whom instanceof LivingEntity attackerLiving) {
            stagger(player, attackerLiving, now);
            if (whom instanceof DungeonMobEntity caught) {
                Posture.deflected(caught, player); // the blow was *caught*, not read
            }
        }
        if (whom instanceof DungeonMobEntity caught) caught.hitStop(CLASH_HOLD);
        FeelNetwork.sendMove(player, FeelNetwork.MOVE_DEFLECT);
        FeelDamageNumbers.word(player, player, FeelDamageNumbers.KIND_PARRY);
        QuestSignals.emit(player, "parried", creatureId(whom));
    }

    private static void stagger(ServerPlayer player, LivingEntity attacker, long now) {
        // Knockback comes before the anti-chain check, so every parry pushes the attacker back.
        // hurtMarked gets the new velocity sent to clients.
        attacker.knockback(0.6, player.getX() - attacker.getX(), player.getZ() - attacker.getZ());
        attacker.hurtMarked = true;
        Long last = STAGGERED.get(attacker);
        // Staggered at tick 100, a parry at 150 only knocks back, and one at 160 staggers again.
        if (last != null && now - last < STAGGER_REST) return; // anti-chain: staggered too recently
        STAGGERED.put(attacker, now);
        if (attacker instanceof DungeonMobEntity dungeon) {
            int stagger = switch (dungeon.tier()) {
                case BOSS -> STAGGER_BOSS;
                case MINI_BOSS, ELITE -> STAGGER_ELITE;
                default -> STAGGER;
            };
            dungeon.stun(stagger);
            return;
        }
        // Other attackers get Slowness III and Weakness II for STAGGER ticks, since amplifiers
        // count from zero.
        attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STAGGER, 2), player);
        attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STAGGER, 1), player);
    }

    static String creatureId(Entity entity) {
        if (entity instanceof DungeonMobEntity dungeon) return dungeon.definition().id();
        // Non-dungeon creatures are named by their entity type registry key.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        OPEN_UNTIL.remove(id);
        READY_AT.remove(id);
        TOLD_OFF.remove(id);
        Posture.forget(id);
    }

    /** Records each server-side melee swing so {@link Posture#deathblow} can tell a real swing. */
    @SubscribeEvent
    public static void onAttack(AttackEntityEvent event) {
        // Only server-side swings are recorded, matching the server-side check in Posture.swungAt.
        if (event.getEntity().level().isClientSide()) return;
        Posture.onSwing(event.getEntity(), event.getTarget());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        OPEN_UNTIL.clear();
        READY_AT.clear();
        STAGGERED.clear();
        TOLD_OFF.clear();
        Posture.forget();
    }
}
