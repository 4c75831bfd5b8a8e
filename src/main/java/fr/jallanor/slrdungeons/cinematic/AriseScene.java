package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.solocraft.entity.BeruDeadBodyEntity;
import net.solocraft.entity.IgrisDeadBodyEntity;
import net.solocraft.entity.ShadowSoulEntity;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Gathers the rise points of each hunter's shadows and, once the rises have gone quiet, plays one
 * RISE card with particle columns for nearby players.
 */
public final class AriseScene {

    /** Length of the card, in ticks. */
    public static final int LENGTH = 50;
    /** Ticks without a new rise before a hunter's gathered rises are played. */
    static final int QUIET_TICKS = 3;
    /** Ticks between the columns of two successive rise points. */
    static final int STAGGER = 5;
    /** Ticks each column lasts: its rune, its violet curls, then the column itself. */
    static final int COLUMN_TICKS = 24;
    static final int RING_TICKS = 10;
    /** Column tick of the closing shockwave. */
    static final int SHOCK_TICK = 20;
    /** Radius around the first rise point within which players see the columns. */
    static final double WATCHERS = 48.0;
    /** Ticks the card may hold the hunter's camera. */
    static final int FIGHT_WINDOW = 60;

    /** Persisted flag marking a hunter who has been covered by the arise card. */
    private static final String FIRST_ARISE_FLAG = "slrdungeons_scene_arise";

    /** Accent colour of the card. */
    public static final int VIOLET = 0x6A1BB5;

    /**
     * True when local is non-negative and falls in the same two-tick pair as moment, so 20 matches
     * 20 and 21. Columns draw only on even ticks, and STAGGER is odd, so half the columns reach
     * each age on odd ticks; matching the pair lets every column hit each moment exactly once.
     */
    static boolean at(int local, int moment) {
        return local >= 0 && local / 2 == moment / 2;
    }

    /** Rise points gathered for one hunter before the card is played. */
    private static final class Pending {
        /**
         * Dimension the points were gathered in; a rise elsewhere starts a new gathering.
         */
        private final ResourceKey<Level> level;
        private final List<Vec3> points = new ArrayList<>();
        /**
         * Counts every rise, including those past the 16 stored points.
         */
        private int total;
        /**
         * Game time of the latest rise, compared against QUIET_TICKS in flush.
         */
        private long last;

        private Pending(ResourceKey<Level> level) {
            this.level = level;
        }
    }

    /**
     * Keyed by hunter UUID; filled by noteRise, emptied by flush, forget and forgetAll.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    private AriseScene() {}

    /**
     * Every living soul or dead body sitting on this very spot.
     */
    private static List<Entity> risenFrom(ServerLevel serverLevel, Vec3 spot) {
        // The zero-size box inflated by 0.25 is a half-block cube centred on the spot. The null
        // first argument excludes no entity.
        return serverLevel.getEntities((Entity) null, new AABB(spot, spot).inflate(0.25), entity -> entity.isAlive()
                && (entity instanceof ShadowSoulEntity
                || entity instanceof IgrisDeadBodyEntity
                || entity instanceof BeruDeadBodyEntity));
    }

    /**
     * Whether a shadow is rising from this spot right now.
     */
    public static boolean isRiseSpot(ServerLevel serverLevel, Vec3 spot) {
        return !risenFrom(serverLevel, spot).isEmpty();
    }

    /**
     * Records a risen shadow for its owner's card. Returns false when it did not rise from a soul or body, or
     * when no owner can be found.
     */
    public static boolean noteRise(ServerLevel serverLevel, Entity soul) {
        Vec3 spot = soul.position();
        List<Entity> grave = risenFrom(serverLevel, spot);
        if (grave.isEmpty()) return false;

        // The first body tagged with an owner wins; the soul's own owner is only a fallback.
        UUID hunter = null;
        for (Entity body : grave) {
            if (body.getPersistentData().hasUUID("slr_arise_owner")) {
                hunter = body.getPersistentData().getUUID("slr_arise_owner");
                break;
            }
        }
        if (hunter == null) hunter = ShadowMonarchManager.getShadowOwnerUUID(soul);
        if (hunter == null) return false;

        Pending night = PENDING.get(hunter);
        // Points gathered in another dimension are discarded, not played.
        if (night == null || !night.level.equals(serverLevel.dimension())) {
            night = new Pending(serverLevel.dimension());
            PENDING.put(hunter, night);
        }
        // At most 16 columns are drawn, but total keeps counting, so the card's number can exceed
        // the columns shown.
        if (night.points.size() < 16) night.points.add(spot);
        night.total++;
        night.last = serverLevel.getGameTime();
        return true;
    }

    /**
     * Whether this hunter can be shown the card. Also flags them in their persisted data.
     */
    public static boolean covers(ServerPlayer hunter) {
        // Only hunters who pass canShow are flagged. The flag is set on every call that returns
        // true, not just the first.
        if (!Cinematics.canShow(hunter)) return false;
        CompoundTag mind = hunter.getPersistentData();
        // The PlayerPersisted compound is created on first use so the flag has somewhere to go.
        if (!mind.contains("PlayerPersisted")) mind.put("PlayerPersisted", new CompoundTag());
        mind.getCompound("PlayerPersisted").putBoolean(FIRST_ARISE_FLAG, true);
        return true;
    }

    /**
     * Plays the card for every hunter whose rises have been quiet for QUIET_TICKS, and drops those whose
     * level is gone.
     */
    static void flush(MinecraftServer server) {
        if (PENDING.isEmpty()) return;
        // An explicit iterator lets entries be removed while looping.
        var nights = PENDING.entrySet().iterator();
        while (nights.hasNext()) {
            var night = nights.next();
            Pending pending = night.getValue();
            ServerLevel world = server.getLevel(pending.level);
            // The level is gone, so the points are dropped without playing.
            if (world == null) {
                nights.remove();
                continue;
            }
            // With the last rise at game time 100, the card plays at 103 or later.
            if (world.getGameTime() - pending.last < QUIET_TICKS) continue;
            // Removed before playing, so a later rise starts a fresh gathering.
            nights.remove();
            // This is null when the hunter is offline; the columns still play for watchers.
            ServerPlayer owner = server.getPlayerList().getPlayer(night.getKey());
            play(world, owner, pending.points, pending.total);
        }
    }

    /**
     * Sends the RISE card to the hunter and runs the columns for every nearby player who wants them.
     *
     * @return whether the hunter was shown the card
     */
    public static boolean play(ServerLevel serverLevel, @Nullable ServerPlayer hunter, List<Vec3> spots, int count) {
        if (spots.isEmpty() || !Cinematics.enabled(serverLevel)) return false;
        boolean screened = false;

        // The card is sent only to a hunter standing in the same level as the rises.
        if (hunter != null && hunter.level() == serverLevel && Cinematics.canShow(hunter)) {
            boolean takesCamera = Cinematics.mayTakeCamera(hunter, FIGHT_WINDOW);
            Cinematics.send(hunter, Cinematics.Kind.ARISE, takesCamera, hunter.getId(), hunter.position(),
                    Component.translatable("cinematic.slrdungeons.arise.kicker"),
                    Component.translatable("cinematic.slrdungeons.arise"),
                    Component.translatable("cinematic.slrdungeons.arise.under", Math.max(1, count)), VIOLET, LENGTH,
                    List.copyOf(spots));
            screened = true;
        }
        // Viewers are picked around the first rise point.
        Vec3 nearest = spots.get(0);
        List<UUID> watching = new ArrayList<>();
        for (ServerPlayer other : SlrPlayers.in(serverLevel)) {
            // Compares squared distances, 48 blocks, the same as WATCHERS. Only the first point
            // counts, so far-off points can have no viewers near them.
            if (other.position().distanceToSqr(nearest) > WATCHERS * WATCHERS) continue;
            if (!Cinematics.wants(other)) continue;
            watching.add(other.getUUID());
        }
        if (!watching.isEmpty()) {
            // The viewer list is fixed here; nobody joins once the columns start.
            Cinematics.run(new Columns(serverLevel.dimension(), List.copyOf(spots), watching));
        }
        return screened;
    }

    /** Drops a hunter's gathered rises. */
    static void forget(UUID id) {
        PENDING.remove(id);
    }

    static void forgetAll() {
        PENDING.clear();
    }

    /**
     * Particle columns at every rise point, each starting STAGGER ticks after the previous one, shown to the
     * same viewers throughout.
     */
    private static final class Columns implements Cinematics.Script {
        private final ResourceKey<Level> level;
        private final List<Vec3> points;
        private final List<UUID> viewers;
        /**
         * Ticks run so far; the first tick is 1.
         */
        private int done;

        private Columns(ResourceKey<Level> level, List<Vec3> points, List<UUID> viewers) {
            this.level = level;
            this.points = points;
            this.viewers = viewers;
        }

        @Override
        public boolean tick(MinecraftServer server) {
            // With 3 points this is 2 * 5 + 24 = 34 ticks. The last column starts at (n-1) *
            // STAGGER and runs COLUMN_TICKS more.
            int span = (points.size() - 1) * STAGGER + COLUMN_TICKS;
            if (++done > span) return false;
            // Particles are drawn on even ticks only. Odd ticks still return true so the script
            // keeps running.
            if (done % 2 != 0) return true;
            ServerLevel world = server.getLevel(level);
            if (world == null) return false;

            List<ServerPlayer> audience = new ArrayList<>(viewers.size());
            for (UUID id : viewers) {
                ServerPlayer viewer = server.getPlayerList().getPlayer(id);
                if (viewer != null && viewer.level() == world) audience.add(viewer);
            }
            // The script ends early once no viewer is still online and in the level.
            if (audience.isEmpty()) return false;

            ParticleBatch batch = ParticleBatch.to(world, audience);
            for (int task = 0; task < points.size(); task++) {
                // Point i starts at done = i * STAGGER and draws for ages 0 to 24 inclusive.
                int age = done - task * STAGGER;
                if (age < 0 || age > COLUMN_TICKS) continue;
                Vec3 at = points.get(task);
                // Height grows from 0.4 at age 0 to 3.52 at age 24.
                double rise = 0.4 + age * 0.13;
                // Each column's pattern is rotated 1.7 rad from the previous one so they don't
                // line up.
                double turn = task * 1.7;

                // The column breaks out: a rune ring flashes beneath it with a small shockwave and embers.
                if (age >= 1 && age <= 2) {
                    for (int rune = 0; rune < 6; rune++) {
                        double angle = turn + rune * Math.PI / 3.0;
                        batch.particles(ModParticles.VIOLET_RUNE.get(), true,
                                at.x + Math.cos(angle) * 1.25, at.y + 0.15, at.z + Math.sin(angle) * 1.25,
                                0, 0, 0.004, 0, 1);
                    }
                    batch.particles(ModParticles.SHOCKWAVE.get(), true, at.x, at.y, at.z, 0, 2, 0, 0, 1);
                    batch.particles(ModParticles.SOUL_EMBER.get(), true, at.x, at.y + 0.2, at.z,
                            10, 0.6, 0.1, 0.6, 0.03);
                }

                // Violet curls wind around the column, tightening as it climbs.
                if (age <= 10) {
                    // The radius shrinks from 1.9 to 0.9 by age 10.
                    double reach = 1.9 - 0.1 * age;
                    for (int curl = 0; curl < 3; curl++) {
                        double angle = turn + age * 0.4 + curl * Math.PI * 2.0 / 3.0;
                        double ss = Math.cos(angle);
                        double tt = Math.sin(angle);
                        batch.particles(ModParticles.SHADOW_WISP.get(), true,
                                at.x + ss * reach, at.y + 0.1, at.z + tt * reach,
                                0, -ss * 0.07, 0.02, -tt * 0.07, 1);
                    }
                }
                // Two wisps of smoke drifting up the column.
                for (int puff = 0; puff < 2; puff++) {
                    double drift = (puff == 0 ? 1 : -1) * 0.12;
                    batch.particles(ModParticles.SHADOW_WISP.get(), true,
                            at.x + drift, at.y + 0.2 + puff * rise * 0.3, at.z - drift,
                            0, drift * 0.1, 0.060 + 0.030 * puff, -drift * 0.1, 1);
                }
                if (age >= 2) helix(batch, at.x, at.y, at.z, rise, age, turn);

                if (at(age, 12)) {
                    batch.particles(ModParticles.SOUL_EMBER.get(), true, at.x, at.y + 1.0, at.z,
                            18, 0.35, 0.8, 0.35, 0.06);
                }
                if (at(age, SHOCK_TICK)) {
                    // The closing break: two shockwaves, a ring of shards, a ring of smoke and a flash.
                    batch.particles(ModParticles.SHOCKWAVE.get(), true, at.x, at.y, at.z, 0, 5, 0, 0, 1);
                    batch.particles(ModParticles.SHOCKWAVE.get(), true, at.x, at.y + 0.02, at.z,
                            0, 2.8, 0, 0, 1);
                    for (int shard = 0; shard < 14; shard++) {
                        double angle = turn + shard * Math.PI * 2.0 / 14.0;
                        batch.particles(ModParticles.SHADOW_SHARD.get(), true, at.x, at.y + 0.6, at.z,
                                0, Math.cos(angle) * 0.38, 0.22, Math.sin(angle) * 0.38, 1);
                    }
                    for (int puff = 0; puff < 8; puff++) {
                        double angle = turn + puff * Math.PI / 4.0;
                        batch.particles(ModParticles.SHADOW_WISP.get(), true, at.x, at.y + 0.2, at.z,
                                0, Math.cos(angle) * 0.16, 0.010, Math.sin(angle) * 0.16, 1);
                    }
                    batch.particles(ParticleTypes.FLASH, true, at.x, at.y + 1.0, at.z, 1, 0, 0, 0, 0);
                }
            }
            // One send carries every column's particles for this tick.
            batch.send();
            return true;
        }

        /** Embers spiralling up the column in three arms, narrowing towards the top. */
        private static void helix(ParticleBatch batch, double x, double y, double z, double rise, int age,
                                  double turn) {
            for (int arm = 0; arm < 3; arm++) {
                double phase = turn + arm * Math.PI * 2.0 / 3.0 + age * 0.55;
                for (int step = 0; step < 2; step++) {
                    double alt = rise * (0.35 + 0.32 * step);
                    // Higher steps sit nearer the axis. At rise 3.52, step 0 is at alt 1.23 with
                    // radius 0.56, and step 1 at alt 2.36 with radius 0.39. alt stays below rise +
                    // 1.4, so the radius stays positive.
                    double radius = 0.75 * (1.0 - alt / (rise + 1.4));
                    double rho = phase + step * 0.8;
                    double px = x + Math.cos(rho) * radius;
                    double pz = z + Math.sin(rho) * radius;
                    batch.particles(ModParticles.SOUL_EMBER.get(), true, px, y + alt, pz, 0, 0, 0.02, 0, 1);
                }
            }
        }
    }
}
