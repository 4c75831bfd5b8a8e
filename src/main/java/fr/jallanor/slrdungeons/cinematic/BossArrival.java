package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.trial.ArchitectCinematic;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * The arrival of a dungeon boss.
 *
 * <p>Nearby players who have not yet seen this boss get a title card, once
 * per {@code (boss, player)}, while the boss is held in place with a roar.</p>
 *
 * <h2>The hold</h2>
 * <p>While held, the boss has no AI, its abilities are interrupted and
 * paused, and it refuses any damage that does not bypass invulnerability.
 * {@link #anyHeld} reports whether any boss is currently held.</p>
 *
 * <h2>The cinematic never plays once fighting has started</h2>
 * <p>A boss below full health, past its first phase, in a phase transition,
 * busy with an ability, or holding a target for too long is considered to be
 * fighting, and its arrival is closed for good.</p>
 */
public final class BossArrival {

    // ---- timing ---------------------------------------------------------

    /** The curtain is up this long. */
    public static final int LENGTH = 60;

    /** Cadence of the watcher pass. */
    static final int CHECK_EVERY = 5;

    /** Horizontal radius a player must be within to count as in the room. */
    static final double ROOM = 40.0;

    /** How far above or below the boss a player can be and still be in the room. */
    static final double ROOM_HEIGHT = 16.0;

    /** At least one watcher must be this close and in line of sight. */
    static final double SIGHT = 28.0;

    /** Ticks a boss may hold a target before it counts as fighting. */
    static final int TARGET_GRACE = 40;

    // ---- data -----------------------------------------------------------

    /** UUIDs of everyone who has watched this boss's entrance. */
    public static final String TAG_SEEN = "slrdungeons_cinematic_seen";
    /** Set once the boss is found fighting; no arrival plays after that. */
    public static final String TAG_CLOSED = "slrdungeons_cinematic_closed";

    /** Game time the hold lifts at. */
    public static final String TAG_HOLD_UNTIL = "slrdungeons_cinematic_hold";

    /** When this boss first held a target. */
    private static final String TAG_TARGET_SINCE = "slrdungeons_cinematic_target_since";

    /** Set when the boss has been introduced. */
    private static final String TAG_ANNOUNCED = "slrdungeons_announced";

    // Entity tags that pick the kicker line.
    private static final String MONARCH_TAG = "slrdungeons_enemy_monarch";
    private static final String RAID_TAG = "slrdungeons_raid_boss";

    /** Number of bosses currently held. */
    private static int held;

    private BossArrival() {}

    // ---- driver ---------------------------------------------------------

    /** Returns {@code true} while the boss must stay down. */
    public static boolean tick(DungeonBossEntity boss) {
        // Only the server level drives the arrival; on any other level this does nothing.
        if (!(boss.level() instanceof ServerLevel level)) {
            return false;
        }
        CompoundTag data = boss.getPersistentData();
        long now = level.getGameTime();

        // A live hold short-circuits everything below. The boss stays down, and no fighting check
        // or new arrival runs until releaseIfDue lets go.
        if (data.contains(TAG_HOLD_UNTIL)) {
            if (!releaseIfDue(boss, now)) {
                return true;
            }
        }
        // Checks run only every CHECK_EVERY ticks. Once closed, the boss never reaches the watcher
        // search again.
        if (boss.tickCount % CHECK_EVERY != 0 || data.getBoolean(TAG_CLOSED)) {
            return false;
        }
        if (!eligible(boss, level)) {
            return false;
        }

        // The target clock must be updated before fighting reads it, so a target first seen on
        // this pass starts its grace now.
        noteTarget(boss, data, now);
        if (fighting(boss, now)) {
            // Once fighting has started, the arrival is closed for good.
            data.putBoolean(TAG_CLOSED, true);
            data.remove(TAG_TARGET_SINCE);
            return false;
        }

        // Every reachable player in the room gets the card, but it only plays if at least one of
        // them is within SIGHT and visible to the boss.
        List<ServerPlayer> watchers = watchers(boss, Cinematics::canShow);
        if (watchers.isEmpty() || !anyInSight(boss, watchers)) {
            return false;
        }
        play(level, boss, watchers, now);
        // True on this same tick, since play has just frozen the boss.
        return true;
    }

    /**
     * Whether this boss may be introduced at all.
     *
     * <p>Only living boss-tier mobs with AI, in a world with cinematics
     * enabled. A boss held by a scene is skipped, and the Architect, which
     * has a cinematic of its own, never gets one here, nor does any boss
     * while that cinematic is running.</p>
     */
    static boolean eligible(DungeonBossEntity boss, ServerLevel level) {
        // The isNoAi test also excludes a boss that a hold has already frozen.
        return boss.tier() == MobTier.BOSS
                && boss.isAlive()
                && !boss.isNoAi()
                && Cinematics.enabled(level)
                && !boss.getPersistentData()
                        .getBoolean("slrdungeons_held_by_scene")
                && !("the_architect".equals(boss.definition().id())
                        || ArchitectCinematic.isRunning(level));
    }

    /**
     * The clock starts on the first pass that sees a target and is cleared whenever the target is
     * gone, so losing the target restarts the grace. It is only sampled on check passes, so the
     * real acquisition can be up to CHECK_EVERY - 1 ticks earlier.
     */
    private static void noteTarget(DungeonBossEntity boss, CompoundTag data, long now) {
        if (boss.getTarget() == null) {
            data.remove(TAG_TARGET_SINCE);
        } else if (!data.contains(TAG_TARGET_SINCE)) {
            data.putLong(TAG_TARGET_SINCE, now);
        }
    }

    /** Any sign at all that a player has dealt with this boss. */
    public static boolean fighting(DungeonBossEntity boss, long now) {
        // The small margin absorbs float rounding. A max health raised without a matching heal
        // also reads as fighting.
        if (boss.getHealth() < boss.getMaxHealth() - 0.01f) {
            return true;
        }
        if (boss.phase() > 1
                || boss.state() == MobState.PHASE_TRANSITION
                || boss.abilityController().isBusy()) {
            // A later phase, a phase change or an ability in progress all count.
            return true;
        }
        CompoundTag data = boss.getPersistentData();
        // Once anyone has been introduced, any target at all counts as fighting with no grace, so
        // latecomers only get the card while the boss has no target.
        if (boss.getTarget() != null && data.contains(TAG_SEEN)) {
            return true;
        }
        // The grace must be strictly exceeded. A target noted at tick 1000 is still allowed at the
        // 1040 pass and closes the arrival at 1045.
        return boss.getTarget() != null
                && data.contains(TAG_TARGET_SINCE)
                && now - data.getLong(TAG_TARGET_SINCE) > TARGET_GRACE;
    }

    /**
     * The players the curtain falls for: alive, not spectating, in the room,
     * not yet shown this boss, and accepted by {@code reachable}.
     *
     * @param reachable filters the players who can be shown a cinematic
     */
    public static List<ServerPlayer> watchers(DungeonBossEntity boss,
                                              Predicate<ServerPlayer> reachable) {
        List<ServerPlayer> out = new ArrayList<>();
        if (!(boss.level() instanceof ServerLevel level)) {
            return out;
        }
        Set<UUID> seen = null;
        for (ServerPlayer player : SlrPlayers.in(level)) {
            if (!player.isAlive() || player.isSpectator()) {
                continue;
            }
            double dx = player.getX() - boss.getX();
            double dz = player.getZ() - boss.getZ();
            // This is a squared flat distance, so the room is a 40-block circle. The vertical band
            // is checked separately, which makes the room a cylinder 32 blocks tall.
            if (dx * dx + dz * dz > ROOM * ROOM) {
                continue;
            }
            if (Math.abs(player.getY() - boss.getY()) > ROOM_HEIGHT) {
                continue;
            }
            // The seen list is only read once someone is in the room.
            if (seen == null) {
                seen = seen(boss);
            }
            if (seen.contains(player.getUUID())) {
                continue;
            }
            // reachable is tested last, only for players who passed every other check.
            if (!reachable.test(player)) {
                continue;
            }
            out.add(player);
        }
        return out;
    }

    /** Someone who is both in range and in the boss's line of sight makes it real. */
    private static boolean anyInSight(DungeonBossEntity boss, List<ServerPlayer> watchers) {
        for (ServerPlayer player : watchers) {
            // This is a full 3D distance, unlike the flat ROOM test.
            if (player.distanceToSqr(boss) <= SIGHT * SIGHT && boss.hasLineOfSight(player)) {
                return true;
            }
        }
        return false;
    }

    public static Set<UUID> seen(Entity boss) {
        Set<UUID> out = new HashSet<>();
        // getList returns an empty list when the key is missing or holds another element type, so
        // such a boss has been seen by nobody. Duplicate entries collapse in the set.
        ListTag list = boss.getPersistentData().getList(TAG_SEEN, Tag.TAG_INT_ARRAY);
        for (Tag entry : list) {
            out.add(NbtUtils.loadUUID(entry));
        }
        return out;
    }

    /**
     * Runs the arrival now for every watcher, skipping the sight, target and
     * closed checks.
     *
     * <p>Returns the players it was sent to, or an empty set if the mob is
     * not an eligible boss or nobody qualifies.</p>
     */
    public static Set<UUID> force(@Nullable Mob mob) {
        // Unlike tick, this makes no isAlive, scene-hold or Architect check. A boss already held
        // fails isNoAi and is refused.
        if (!(mob instanceof DungeonBossEntity boss)
                || !(boss.level() instanceof ServerLevel level)
                || boss.tier() != MobTier.BOSS
                || !Cinematics.enabled(level)
                || boss.isNoAi()) {
            return Set.of();
        }
        List<ServerPlayer> watchers = watchers(boss, Cinematics::canShow);
        if (watchers.isEmpty()) {
            return Set.of();
        }
        return play(level, boss, watchers, level.getGameTime());
    }

    /**
     * Plays the arrival card for one named player, without recording it as
     * seen.
     *
     * @return {@code false} if the boss is not on a server level or the player
     *         cannot receive a cinematic
     */
    public static boolean devPlay(DungeonBossEntity boss, ServerPlayer hunter) {
        if (!(boss.level() instanceof ServerLevel level) || !Cinematics.canShow(hunter)) {
            return false;
        }
        long now = level.getGameTime();
        // A boss whose AI is already off is not held.
        if (!boss.isNoAi()) {
            // releaseIfDue only unfreezes a boss carrying TAG_HOLD_UNTIL, so AI that was off for
            // another reason is never switched back on.
            hold(boss, now);
        }
        send(level, boss, List.of(hunter));
        return true;
    }

    // ---- the cue --------------------------------------------------------

    private static Set<UUID> play(ServerLevel level, DungeonBossEntity boss,
                                   List<ServerPlayer> watchers, long now) {
        introduce(boss, watchers, now);
        return send(level, boss, watchers);
    }

    /**
     * Records an introduction and holds the boss: the watchers are added to
     * the seen list and the boss is marked as announced.
     *
     * @param watchers the players counted as having seen it
     */
    public static void introduce(DungeonBossEntity boss, List<ServerPlayer> watchers, long now) {
        CompoundTag data = boss.getPersistentData();

        // When the key is absent, this list is a fresh one not attached to data, which is why it
        // is put back below.
        ListTag list = data.getList(TAG_SEEN, Tag.TAG_INT_ARRAY);
        // There is no duplicate check here; a player passed in twice or already listed is stored
        // again.
        for (ServerPlayer watcher : watchers) {
            list.add(NbtUtils.createUUID(watcher.getUUID()));
        }
        data.put(TAG_SEEN, list);
        data.putBoolean(TAG_ANNOUNCED, true);

        hold(boss, now);
    }

    /** Puts the card on each watcher's screen and starts the particles for them. */
    private static Set<UUID> send(ServerLevel level, DungeonBossEntity boss,
                                   List<ServerPlayer> watchers) {
        DungeonRank rank = boss.dungeonRank();
        // A rank colour with no RGB value falls back to white.
        int colour = rank.colour().getColor() != null ? rank.colour().getColor() : 0xFFFFFF;

        Component kicker = Component.translatable(kickerKey(boss));
        Component title = boss.displayName();
        Component rankLabel = Component.literal(rank.id().toUpperCase(Locale.ROOT));
        // The level is rounded to a whole number. For example, 0.4 becomes 0 and gets the
        // rank-only line.
        int bossLevel = (int) Math.round(SoloCraftCompat.getEntityLevel(boss));
        // Without a known level, only the rank is shown.
        Component subtitle = bossLevel > 0
                ? Component.translatable("cinematic.slrdungeons.boss.under", rankLabel, bossLevel)
                : Component.translatable("cinematic.slrdungeons.boss.under_rank", rankLabel);

        // Iteration keeps the watcher order, and a player listed twice is sent to once.
        Set<UUID> sent = new LinkedHashSet<>();
        for (ServerPlayer watcher : watchers) {
            boolean snap = Cinematics.mayTakeCamera(watcher, 100);
            Cinematics.send(watcher, Cinematics.Kind.BOSS, snap, boss.getId(), boss.position(),
                    kicker,
                    title, subtitle, colour, LENGTH, List.of());
            sent.add(watcher.getUUID());
        }

        // The particles get the recipients and the boss position fixed at this moment, so they do
        // not follow the boss.
        Cinematics.run(new Particles(level.dimension(), boss.position(),
                boss.getBbWidth(), boss.getBbHeight(), colour, List.copyOf(sent)));
        return sent;
    }

    private static String kickerKey(DungeonBossEntity boss) {
        // The order sets precedence: monarch over raid over a GOD rank.
        if (boss.getTags().contains(MONARCH_TAG)) {
            return "cinematic.slrdungeons.kicker.monarch";
        }
        if (boss.getTags().contains(RAID_TAG)) {
            return "cinematic.slrdungeons.kicker.raid";
        }
        if (boss.dungeonRank() == DungeonRank.GOD) {
            return "cinematic.slrdungeons.kicker.god";
        }
        return "cinematic.slrdungeons.kicker.boss";
    }

    // ---- the hold -------------------------------------------------------

    private static void hold(DungeonBossEntity boss, long now) {
        CompoundTag data = boss.getPersistentData();
        // A hold is counted only when it starts. Holding an already-held boss just pushes the end
        // out to now + LENGTH.
        if (!data.contains(TAG_HOLD_UNTIL)) {
            held++;
        }
        data.putLong(TAG_HOLD_UNTIL, now + LENGTH);

        // Stop whatever ability is in progress, and keep abilities paused a
        // little longer than the curtain.
        boss.abilityController().interrupt(boss);
        // This pause lasts 70 ticks, so abilities resume 10 ticks after the hold lifts.
        boss.abilityController().pauseAll(LENGTH + 10);
        boss.getNavigation().stop();

        // Freeze the boss and let it roar for the length of the curtain.
        boss.setNoAi(true);
        boss.playAction("roar", LENGTH);
    }

    /**
     * Lifts the hold once its time has passed, once the boss is dead, or if
     * the stored time lies more than {@link #LENGTH} ahead.
     *
     * @return {@code true} if the boss is clear to act
     */
    public static boolean releaseIfDue(DungeonBossEntity boss, long now) {
        CompoundTag data = boss.getPersistentData();
        if (!data.contains(TAG_HOLD_UNTIL)) {
            return true;
        }
        long until = data.getLong(TAG_HOLD_UNTIL);
        // The boss stays held only while alive, before the end, and with the end at most LENGTH
        // ahead. A hold set at 1000 lasts through 1059 and lifts at 1060. If game time drops to
        // 500, the end is 560 ahead, out of range, so the hold lifts.
        if (boss.isAlive() && now < until && until - now <= LENGTH) {
            return false;
        }
        data.remove(TAG_HOLD_UNTIL);
        // The count lives only in memory while the tag is saved with the entity. A boss reloaded
        // mid-hold is therefore released without ever having been counted, and the clamp keeps the
        // count from going negative.
        held = Math.max(0, held - 1);
        boss.setNoAi(false);
        // Stop the roar the hold started.
        if ("roar".equals(boss.currentAction())) {
            // Any other action has replaced the roar and is left alone.
            boss.clearAction();
        }
        return true;
    }

    /** Whether any arrival is still holding a boss right now. */
    static boolean anyHeld() {
        return held > 0;
    }

    /**
     * Whether a strike on {@code struck} must be refused: a held boss only
     * takes damage that bypasses invulnerability.
     */
    static boolean refuses(Entity struck,
                           DamageSource source, long now) {
        if (!(struck instanceof DungeonBossEntity boss)) {
            return false;
        }
        CompoundTag data = boss.getPersistentData();
        // This reads the stored end directly, without the range check releaseIfDue makes. /kill
        // and void damage still go through.
        return data.contains(TAG_HOLD_UNTIL) && now < data.getLong(TAG_HOLD_UNTIL)
                && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY);
    }

    // ---- the particles --------------------------------------------------

    /**
     * Particles around the boss for the length of the curtain, batched for
     * the players who got the card.
     *
     * <p>Ends early once none of those players is left in the level.</p>
     */
    private static final class Particles implements Cinematics.Script {

        private final ResourceKey<Level> level;
        private final Vec3 at;
        private final double radius;
        private final double height;
        private final DustParticleOptions dust;
        private final List<UUID> viewers;
        private int done;

        private Particles(ResourceKey<Level> level, Vec3 at, float width, float height, int rgb,
                          List<UUID> viewers) {
            this.level = level;
            this.at = at;
            // For example, a 2-block-wide boss gives 0.75 × 2 + 1.2 = 2.7.
            this.radius = 0.75 * width + 1.2;
            // The height is at least 1.5, so a short boss still gets a visible column.
            this.height = Math.max(1.5, height);
            // This unpacks 0xRRGGBB into 0–1 channels; the white fallback becomes (1, 1, 1).
            this.dust = new DustParticleOptions(new Vector3f(
                    ((rgb >> 16) & 0xFF) / 255f,
                    ((rgb >> 8) & 0xFF) / 255f,
                    (rgb & 0xFF) / 255f), 1.6f);
            this.viewers = viewers;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // done counts from 1, so the script runs 60 ticks and ends on the 61st call.
            if (++done > LENGTH) {
                return false;
            }
            // Odd ticks emit nothing, which halves the packets. Every tick number tested below is
            // even.
            if (done % 2 != 0) {
                return true;
            }
            ServerLevel world = server.getLevel(level);
            // The level is no longer loaded, so the script ends.
            if (world == null) {
                return false;
            }
            List<ServerPlayer> online = new ArrayList<>(viewers.size());
            for (UUID id : viewers) {
                ServerPlayer player = server.getPlayerList().getPlayer(id);
                // Players who left or changed dimension drop out. Once none remain, the script
                // ends.
                if (player != null && player.level() == world) {
                    online.add(player);
                }
            }
            if (online.isEmpty()) {
                return false;
            }
            ParticleBatch batch = ParticleBatch.to(world, online);

            // A turning ring of dust rising around the boss.
            if (done <= 50) {
                // The ring climbs from the feet to the top over 30 ticks, then starts again. At
                // tick 14 it is at 14/30 of the height.
                double rise = height * ((done % 30) / 30.0);
                // The ring turns 0.09 radians a tick, and its ten points sit 36 degrees apart.
                double turn = done * 0.09;
                for (int i = 0; i < 10; i++) {
                    double angle = turn + i * (Math.PI / 5);
                    batch.particles(dust, true,
                            at.x + Math.cos(angle) * radius,
                            at.y + rise,
                            at.z + Math.sin(angle) * radius,
                            2, 0.05, 0.15, 0.05, 0.0);
                }
            }

            // Smoke rolling out from under the feet throughout.
            if (done % 6 == 0) {
                batch.particles(ParticleTypes.LARGE_SMOKE, true,
                        at.x, at.y + 0.2, at.z, 8, radius * 0.5, 0.1, radius * 0.5, 0.005);
            }

            // The entrance itself.
            if (done == 14) {
                batch.particles(ParticleTypes.FLASH, true, at.x, at.y + height * 0.6, at.z,
                        1, 0.0, 0.0, 0.0, 0.0);
                batch.particles(ParticleTypes.SONIC_BOOM, true, at.x, at.y + height * 0.5, at.z,
                        1, 0.0, 0.0, 0.0, 0.0);
                batch.particles(dust, true, at.x, at.y + height * 0.5, at.z,
                        60, radius * 0.6, height * 0.4, radius * 0.6, 0.0);
            }

            // Reverse portal particles from the entrance until shortly before the end.
            if (done >= 14 && done <= 44) {
                // This covers the even ticks from 14 to 44, which makes 16 bursts.
                batch.particles(ParticleTypes.REVERSE_PORTAL, true,
                        at.x, at.y + height * 0.5, at.z, 8, radius * 0.4, height * 0.4, radius * 0.4, 0.01);
            }

            batch.send();
            return true;
        }
    }
}
