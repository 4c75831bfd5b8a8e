package fr.jallanor.slrdungeons.power;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.army.ArmyOrders;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Sovereign's Grasp — seizes up to six creatures around the player, switches off their gravity
 * and slowly lifts them; a release hurls them along the looking direction, and left alone the
 * hold releases them on its own after six seconds.
 *
 * <p>Bosses, the player's own shadows and mobs the army may not target are left out. Purely
 * server-side — the lift is entity velocity, marked so it reaches every client.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SovereignGrasp {

    /** How far around the player the grasp reaches. */
    private static final double RANGE = 12.0;
    /** How many creatures the hand can grip at once. */
    private static final int CAPACITY = 6;
    /** The longest the hold lasts, in ticks, before it releases on its own. */
    private static final int MAX_HOLD = 120;
    /** Lateral momentum of the throw, in blocks/tick along the look vector. */
    private static final double THROW = 1.6;
    /** Height above a held creature's position at the grip that it is drawn toward, in blocks. */
    private static final double LIFT = 1.5;

    /**
     * The state of one hold: the gripped creatures, the level game time of the grip (measured
     * against MAX_HOLD), and whether release skips the cost.
     */
    private record Hold(List<LivingEntity> held, long startedAt, boolean free) {
    }

    /** Who is holding whom, keyed by the caster. Server-thread only. */
    private static final Map<UUID, Hold> HOLDS = new HashMap<>();

    /** The height each held creature had when it was gripped. Server-thread only. */
    private static final Map<LivingEntity, Double> GRIP_Y = new HashMap<>();

    private SovereignGrasp() {
    }

    /** True while the player's hand is full. */
    public static boolean holding(ServerPlayer player) {
        // A null player counts as not holding. The entry exists only from a successful press until
        // release or letGo removes it.
        return player != null && HOLDS.containsKey(player.getUUID());
    }

    /**
     * Presses the trigger: grips everything around the player; does nothing while a hold is active.
     *
     * @param free skips the seal and the cooldown, and costs nothing on release
     */
    public static void press(ServerPlayer player, boolean free) {
        // One hold per player. Pressing again while holding neither re-grips nor refreshes the
        // timer.
        if (holding(player)) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The unlock check comes before the free flag, so even a free press needs the power
        // unlocked.
        if (!PowerState.holds(player, ShadowPower.GRASP)) {
            PowerState.refuse(player, "locked");
            return;
        }
        if (!free) {
            if (!PowerRules.allowed(player)) {
                PowerState.refuse(player, "sealed");
                return;
            }
            if (PowerState.cooldownLeft(player, ShadowPower.GRASP) > 0) {
                PowerState.refuse(player, "resting");
                return;
            }
        }

        List<LivingEntity> caught = new ArrayList<>();
        // The inflated box makes a cube, not a sphere. It reaches 12 blocks past the player's box
        // on each axis, so corners are farther. Only Mob subclasses are searched, so other living
        // entities are never gripped.
        List<Mob> candidates = level.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(RANGE),
                found -> found.isAlive() && liftable(found, player));
        for (Mob mob : candidates) {
            // Only the first six matches in returned order are gripped. The rest keep their
            // gravity and motion.
            if (caught.size() >= CAPACITY) {
                break;
            }
            // liftable rejects creatures that are already weightless. That way, letGo clearing the
            // flag never undoes a no-gravity state the creature had before the grip.
            mob.setNoGravity(true);
            GRIP_Y.put(mob, mob.getY());
            mob.setDeltaMovement(0.0, 0.25, 0.0);
            mob.hurtMarked = true; // the movement must reach the client
            caught.add(mob);
        }
        // With nothing caught, no hold is stored and no cooldown is spent.
        if (caught.isEmpty()) {
            PowerState.refuse(player, "nothing_to_hold");
            return;
        }
        HOLDS.put(player.getUUID(), new Hold(caught, level.getGameTime(), free));

        ParticleBatch p = CombatFx.audience(level, player.position());
        if (p != null) {
            // 0.19634 is about 2π/32, so the 32 steps of game time give one turn. At game time 40,
            // 40 % 32 = 8, and 8 × 0.19634 ≈ 1.57 rad.
            double spin = (level.getGameTime() % 32) * 0.19634;
            CombatFx.shockwave(p, player.position(), 6.0);
            CombatFx.runeCircle(p, player.position(), 1.6, 5, spin);
            for (LivingEntity held : caught) {
                CombatFx.shockwave(p, held.position(), Math.max(1.0, held.getBbWidth() * 1.6));
                CombatFx.shards(p, held.position().add(0, held.getBbHeight() * 0.4, 0), 4, 0.18, 0.12, spin);
            }
            p.send();
        }
        level.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.FX_CHARGE.get(),
                SoundSource.PLAYERS, 0.6F, 1.4F);
    }

    /** Looses the hold along the player's looking direction. */
    public static void release(ServerPlayer player) {
        Hold hold = HOLDS.get(player.getUUID());
        if (hold == null) {
            return;
        }
        // Normalised and scaled, a level look sends each creature 1.6 blocks/tick horizontally.
        Vec3 line = player.getLookAngle().normalize().scale(THROW);
        int flung = 0;
        for (LivingEntity held : hold.held()) {
            // Dead creatures are neither thrown nor counted in flung.
            if (held.isAlive()) {
                // The vertical push is at least 0.35, so a level or downward look still throws
                // upward. Looking straight down gives about (0, 0.35, 0).
                held.setDeltaMovement(line.x, Math.max(0.35, line.y), line.z);
                held.hurtMarked = true;
                flung++;
            }
        }
        if (player.level() instanceof ServerLevel level) {
            ParticleBatch p = CombatFx.audience(level, player.position());
            if (p != null) {
                double spin = (level.getGameTime() % 32) * 0.19634;
                CombatFx.slash(p, player.position().add(0, player.getBbHeight() * 0.7, 0),
                        Math.toRadians(player.getYRot()), 0.6, 3.5);
                for (LivingEntity held : hold.held()) {
                    if (held.isAlive()) {
                        CombatFx.shards(p, held.position().add(0, held.getBbHeight() * 0.4, 0),
                                5, 0.26, 0.1, spin);
                    }
                }
                p.send();
            }
        }
        // Gravity returns only after the throw velocity is set, so the throw arcs. Removing the
        // entry here makes a second release a no-op.
        letGo(player.getUUID(), hold);
        if (player.level() instanceof ServerLevel level) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    ModSounds.FX_SHOCKWAVE.get(), SoundSource.PLAYERS, 0.7F, 1.2F);
        }
        // Only release spends the cooldown, including the automatic release at MAX_HOLD. Logout,
        // dimension change, stopping and a dead or missing caster end the hold at no cost.
        if (!hold.free()) {
            PowerState.spend(player, ShadowPower.GRASP);
        }
        if (flung > 0) {
            // The quest signal fires only when at least one living creature was thrown.
            QuestSignals.emit(player, "grasp_thrown", null, flung);
        }
    }

    /** Gives gravity back to everything held and forgets the hold. */
    private static void letGo(UUID owner, Hold hold) {
        for (LivingEntity held : hold.held()) {
            GRIP_Y.remove(held);
            // Removed creatures stay in the list until the hold ends; only their flag is skipped.
            if (!held.isRemoved()) {
                held.setNoGravity(false);
            }
        }
        HOLDS.remove(owner);
    }

    /**
     * True when this entity may be gripped: not a player, not already weightless, not a boss, not
     * the player's own shadow and a valid target for the army.
     */
    private static boolean liftable(Entity found, ServerPlayer player) {
        if (found instanceof Player || found == player || found.isNoGravity() || aBoss(found)) {
            return false;
        }
        if (found instanceof LivingEntity living) {
            if (ShadowExchange.ownedBy(living, player.getUUID())) { // never lift your own shadow
                return false;
            }
            if (!ArmyOrders.validTarget(player, living)) {
                return false;
            }
        }
        return true;
    }

    /** Bosses do not sit frozen in the air for anyone's benefit. */
    private static boolean aBoss(Entity found) {
        // Mini-bosses are excluded only for DungeonMobEntity. The SoloCraft role check covers BOSS
        // only, and any type in the BOSSES tag is excluded too.
        if (found instanceof DungeonMobEntity dungeon
                && (dungeon.tier() == MobTier.BOSS
                || dungeon.tier() == MobTier.MINI_BOSS)) {
            return true;
        }
        return SoloCraftCompat.getDungeonRole(found) == MobTier.BOSS
                || found.getType().is(Tags.EntityTypes.BOSSES);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (HOLDS.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The keys are copied because release and letGo remove entries during this loop. Iterating
        // the live key set would throw ConcurrentModificationException.
        for (UUID id : List.copyOf(HOLDS.keySet())) {
            Hold hold = HOLDS.get(id);
            if (hold == null) {
                continue;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(id);
            // An absent, dead or non-server-level caster gets gravity restored on the held
            // creatures, with no throw and no cost.
            if (player == null || !player.isAlive() || !(player.level() instanceof ServerLevel level)) {
                letGo(id, hold);
                continue;
            }
            // The comparison is strict, so the automatic release comes on the 121st tick after the
            // grip. It throws along the current look.
            if (level.getGameTime() - hold.startedAt() > MAX_HOLD) {
                release(player);
                continue;
            }
            // Particles go out every third tick only, while velocity is set on every tick.
            boolean pulse = level.getGameTime() % 3 == 0;
            ParticleBatch p = pulse ? CombatFx.audience(level, player.position()) : null;
            for (LivingEntity held : hold.held()) {
                if (!held.isAlive()) {
                    continue;
                }
                // Drift slowly upward while horizontal drift is bled off.
                double target = GRIP_Y.getOrDefault(held, held.getY()) + LIFT;
                // Horizontal speed decays by 0.6 each tick, for example 1.0, then 0.6, then 0.36.
                held.setDeltaMovement(held.getDeltaMovement().x * 0.6,
                        held.getY() < target ? 0.08 : 0.0,
                        held.getDeltaMovement().z * 0.6);
                // Velocity is marked on every tick so clients follow the lift.
                held.hurtMarked = true;
                if (p != null) {
                    CombatFx.aftermath(p, held.position().add(0, held.getBbHeight() * 0.3, 0),
                            Math.max(0.6, held.getBbWidth()), 2);
                }
            }
            if (p != null) {
                p.send();
            }
        }
    }

    /** Logout must not leave a creature frozen in the world forever. */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Hold hold = HOLDS.get(event.getEntity().getUUID());
        if (hold != null) {
            letGo(event.getEntity().getUUID(), hold);
        }
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // The creatures stay behind in the old dimension, so the hold is dropped without a throw.
        Hold hold = HOLDS.get(event.getEntity().getUUID());
        if (hold != null) {
            letGo(event.getEntity().getUUID(), hold);
        }
    }

    /** A shutdown must not leave floating creatures behind. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A copy is iterated because letGo removes from HOLDS.
        for (Map.Entry<UUID, Hold> entry : Map.copyOf(HOLDS).entrySet()) {
            letGo(entry.getKey(), entry.getValue());
        }
        HOLDS.clear();
    }
}
