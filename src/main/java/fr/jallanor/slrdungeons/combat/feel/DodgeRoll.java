package fr.jallanor.slrdungeons.combat.feel;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * <b>The dodge roll</b> — press the key and the player dives along a flat
 * direction with i-frames.
 *
 * <p>While the {@link #IFRAMES} window lasts, every avoidable incoming hit is
 * cancelled, whichever attacker it comes from.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class DodgeRoll {

    /** Length of the i-frame window in ticks. */
    public static final int IFRAMES = 8;

    /** Ticks before the next roll. */
    public static final int COOLDOWN = 24;

    /** Horizontal impulse along the roll direction (blocks/tick). */
    private static final double PUSH = 0.62d;

    /** A small hop: the vertical speed is raised to at least this. */
    private static final double LIFT = 0.12d;

    /** Food exhaustion per roll. */
    private static final float EXHAUSTION = 0.3f;

    /** Radius (blocks) within which viewers receive a roll's effects. */
    private static final double FX_RANGE = 64.0d;

    /** Outcome of a roll request. */
    public enum Result { ROLLED, RULE_OFF, COOLDOWN, NOT_NOW }

    /** player UUID → game time until which i-frames hold. */
    private static final Map<UUID, Long> AVOIDS_UNTIL = new HashMap<>();
    /** player UUID → game time when the next roll is allowed. */
    private static final Map<UUID, Long> READY_AT = new HashMap<>();
    /** player UUID → a roll that avoided a hit already credited quest/lore. */
    private static final Set<UUID> CREDITED = new HashSet<>();
    /** player UUID → a roll that exposed a monster's commitment already read. */
    private static final Set<UUID> READ = new HashSet<>();
    /** player UUID → already told the rule is off (re-arms once it is on again). */
    private static final Set<UUID> TOLD_OFF = new HashSet<>();

    private DodgeRoll() {
    }

    /**
     * Server handler of the dodge request: start a roll along the flat
     * direction {@code (strafe, forward)}. A zero input rolls backwards, away
     * from where the player is looking.
     */
    public static Result request(ServerPlayer hunter, float strafe, float forward) {
        // A missing player or a client-side level never rolls and never reaches the rule check.
        if (hunter == null || !(hunter.level() instanceof ServerLevel level)) {
            return Result.NOT_NOW;
        }
        UUID id = hunter.getUUID();
        if (!SlrGameRules.enabled(level, SlrGameRules.DODGE_ROLL, true)) {
            // Say the rule is off, once.
            if (TOLD_OFF.add(id)) {
                hunter.displayClientMessage(
                        Component.translatable("message.slrdungeons.feel.dodge_off").withStyle(ChatFormatting.GRAY),
                        true);
            }
            return Result.RULE_OFF;
        }
        // Clearing the flag once the rule is on again lets the next switch-off be announced again.
        TOLD_OFF.remove(id);

        long now = level.getGameTime();
        Long readyAt = READY_AT.get(id);
        // Cooldown is checked before posture, so a player still on cooldown gets COOLDOWN even
        // mid-air. Rolled at tick 1000, requests are refused until tick 1024.
        if (readyAt != null && now < readyAt) {
            return Result.COOLDOWN;
        }
        if (!canRoll(hunter)) {
            return Result.NOT_NOW;
        }

        Vec3 dir = direction(hunter, strafe, forward);

        Vec3 velocity = hunter.getDeltaMovement();
        // Horizontal speed is replaced, not added, so every roll covers the same ground. The
        // vertical part only ever rises: falling at -0.08 becomes 0.12, rising at 0.3 stays 0.3.
        hunter.setDeltaMovement(dir.x * PUSH, Math.max(velocity.y, LIFT), dir.z * PUSH);
        // Marks the entity so the server sends the new velocity to the player's own client.
        hunter.hurtMarked = true;
        hunter.causeFoodExhaustion(EXHAUSTION);

        // With IFRAMES 8, a roll at tick 1000 avoids hits on ticks 1000 to 1007.
        AVOIDS_UNTIL.put(id, now + IFRAMES);
        READY_AT.put(id, now + COOLDOWN);
        // One quest/lore credit per roll.
        CREDITED.remove(id);
        // Re-arms the once-per-roll read of a monster's commitment.
        READ.remove(id);

        // Feedback: a sweep sound, a puff burst on the spot, and one packet
        // for every nearby viewer.
        level.playSound(null, hunter.getX(), hunter.getY(), hunter.getZ(),
                ModSounds.FX_SWEEP.get(), SoundSource.PLAYERS, 0.8f, 0.75f);
        level.sendParticles(ParticleTypes.POOF, hunter.getX(), hunter.getY() + 0.1, hunter.getZ(),
                6, 0.25d, 0.05d, 0.25d, 0.02d);
        // The direction is sent flat, as float X and Z only.
        FeelNetwork.DodgeFx fx = new FeelNetwork.DodgeFx(hunter.getId(), (float) dir.x, (float) dir.z);
        for (ServerPlayer viewer : SlrPlayers.in(level)) {
            // Compared squared, 64 blocks giving 4096, so no square root is taken.
            if (viewer.distanceToSqr(hunter) <= FX_RANGE * FX_RANGE) {
                FeelNetwork.sendDodgeFx(viewer, fx);
            }
        }
        return Result.ROLLED;
    }

    /** Whether {@code hunter} is inside a dodge's i-frames. */
    public static boolean rolling(ServerPlayer hunter) {
        // A null player is never rolling.
        Long until = hunter == null ? null : AVOIDS_UNTIL.get(hunter.getUUID());
        return until != null && hunter.level().getGameTime() < until;
    }

    /** Ticks left before the next roll (0 = ready). */
    public static int cooldownLeft(ServerPlayer hunter) {
        Long readyAt = hunter == null ? null : READY_AT.get(hunter.getUUID());
        // The result is clamped at 0 once the ready time has passed. Ready at 1024 and now 1010
        // gives 14.
        return readyAt == null ? 0 : (int) Math.max(0L, readyAt - hunter.level().getGameTime());
    }

    /**
     * Refuses any state where a ground dive makes no sense: dead, spectating, asleep, riding,
     * gliding, flying or in a fluid.
     */
    private static boolean canRoll(ServerPlayer hunter) {
        if (!hunter.isAlive() || hunter.isSpectator() || hunter.isSleeping()) {
            return false;
        }
        if (hunter.isPassenger() || hunter.isFallFlying()) {
            return false;
        }
        // Ability flight (creative flying).
        if (hunter.getAbilities().flying) {
            return false;
        }
        if (hunter.isInWater() || hunter.isInLava()) {
            return false;
        }
        // Also counts as grounded when the box, moved 0.08 blocks down, would hit something. This
        // covers a tick where the onGround flag is not set yet.
        return hunter.onGround() || !hunter.level().noCollision(hunter, hunter.getBoundingBox().move(0.0d, -0.08d, 0.0d));
    }

    /** Input (strafe, forward) → a flat world direction; zero input rolls backwards from the look. */
    static Vec3 direction(ServerPlayer hunter, float strafe, float forward) {
        // The length is computed in double; the input is used as world X and Z as given. An input
        // of (1, 1) has length 1.414 and rolls along (0.707, 0, 0.707).
        double len = Math.sqrt(strafe * (double) strafe + forward * (double) forward);
        // Non-finite or near-zero input falls back to the look direction.
        if (Float.isFinite(strafe) && Float.isFinite(forward) && len > 0.01d) {
            // Normalise so a diagonal input rolls as far as a straight one.
            return new Vec3(strafe / len, 0.0d, forward / len);
        }
        Vec3 look = hunter.getViewVector(1.0f);
        double flat = Math.sqrt(look.x * look.x + look.z * look.z);
        if (flat < 0.01d) {
            // Looking straight up or down — fall back to the yaw.
            float yaw = hunter.getYRot() * ((float) Math.PI / 180f);
            // Yaw 0 faces +Z, so this gives (0, 0, -1), still opposite the facing.
            return new Vec3(Math.sin(yaw), 0.0d, -Math.cos(yaw));
        }
        // No input: roll backwards, away from where the player looks.
        return new Vec3(-look.x / flat, 0.0d, -look.z / flat);
    }

    /**
     * Whether a roll avoids this source — {@code false} for what no roll
     * avoids: environment damage with no entity, self-inflicted damage, and
     * anything that bypasses invulnerability. Explosions are avoidable.
     */
    static boolean avoidable(ServerPlayer hunter, DamageSource source) {
        // Checked first, so nothing that ignores invulnerability is ever cancelled, whoever the
        // attacker is.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        Entity attacker = source.getEntity();
        if (attacker == hunter) {
            return false;
        }
        // No attacker at all → environment (lava, fall, cactus, void): nothing
        // to roll away from. Direct > indirect covers projectiles; explosions
        // are tagged but may carry no entity — they roll too.
        if (attacker == null && source.getDirectEntity() == null
                && !source.is(DamageTypeTags.IS_EXPLOSION)) {
            return false;
        }
        // A god creature's blows can only be rolled once the Monarch identity is complete.
        return !GodDominion.isGodCreature(attacker) || MonarchIdentity.complete(hunter);
    }

    /**
     * High priority cancels the hit before listeners at lower priority handle it.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncoming(LivingIncomingDamageEvent event) {
        // Only server players inside their i-frames, hit by an avoidable source, are affected;
        // everything else passes through untouched.
        if (!(event.getEntity() instanceof ServerPlayer target)
                || !rolling(target) || !avoidable(target, event.getSource())) {
            return;
        }
        event.setCanceled(true);

        // Say so: a hit that vanished must not be mistaken for a laggy one.
        FeelDamageNumbers.word(target, target, FeelDamageNumbers.KIND_DODGE);

        // Rolling through a perilous monster's blow reads its commitment, once per roll.
        if (event.getSource().getEntity() instanceof DungeonMobEntity creature
                && creature.perilous() && READ.add(target.getUUID())) {
            Posture.readThrough(creature, target);
        }
        // Quests/lore react to the avoided blow once per roll.
        if (CREDITED.add(target.getUUID())) {
            Entity attacker = event.getSource().getEntity();
            // An attackerless explosion still counts, with a null creature id.
            QuestSignals.emit(target, "dodged", attacker == null ? null : Parry.creatureId(attacker));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logging out drops all roll state, including any cooldown still running.
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Every map holds game times of the stopping server, so none of them survive into the next
        // one.
        AVOIDS_UNTIL.clear();
        READY_AT.clear();
        CREDITED.clear();
        READ.clear();
        TOLD_OFF.clear();
    }

    private static void forget(UUID id) {
        AVOIDS_UNTIL.remove(id);
        READY_AT.remove(id);
        CREDITED.remove(id);
        READ.remove(id);
        TOLD_OFF.remove(id);
    }
}
