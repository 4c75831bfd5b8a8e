package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The clouds around a God creature: while a hunter in a dungeon is within range of a living God
 * creature, ambient particles surround them — and stop shortly after they leave its range.
 *
 * <p>The particles are server-sent to the hunter, once every poll.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GodAtmosphere {

    /** One check every half second. */
    private static final int POLL = 10;

    /**
     * How often the surroundings are searched for a God: the verdict keeps for a few seconds, so
     * that stepping out of range between two checks does not stop the effect at once.
     */
    private static final long LOOKUP_TICKS = 20L;
    /**
     * The effect lasts GRACE_TICKS (5 seconds) past the last sighting. Searches run at most every
     * LOOKUP_TICKS, on top of the POLL gate.
     */
    private static final long GRACE_TICKS = 100L;
    private static final double RANGE = 96.0D;

    private static final int CHIME_TICKS = 200;

    private static final int CLOUDS = 6;
    private static final double CLOUD_SPREAD = 5.0D;
    private static final double CLOUD_HEIGHT = 0.2D;

    private static final int MOTES = 3;
    private static final double MOTE_SPREAD = 7.0D;
    private static final double MOTE_HEIGHT = 2.5D;

    private static final int ASH = 8;
    private static final double ASH_SPREAD = 8.0D;
    private static final double ASH_HEIGHT = 3.0D;

    /** Per hunter: last search, last sighting, and whether the effect is on. */
    private static final class Air {
        /**
         * These starting values make the first poll search at once, and start the effect off: at
         * game time 0, 0 - (-(100 + 1)) = 101 is past the grace.
         */
        private long lookedAt = -LOOKUP_TICKS;
        private long lastSeen = -(GRACE_TICKS + 1);
        private boolean on;
    }

    /**
     * Keyed by player UUID. Entries are dropped on logout, on leaving dungeons, and on server
     * stop.
     */
    private static final Map<java.util.UUID, Air> HUNTERS = new HashMap<>();

    private GodAtmosphere() {
    }

    // ------------------------------------------------------------------------ Surveillance.

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !SlrPoll.due(player, POLL)) {
            return;
        }
        long timer = SlrProfiler.start();
        try {
            ServerLevel level = player.serverLevel();
            if (!SlrWorlds.inADungeon(level)) {
                // Leaving the dungeon drops the state, so coming back starts with a fresh search
                // and the effect off.
                clear(player);
                return;
            }
            long now = level.getGameTime();
            Air air = HUNTERS.computeIfAbsent(player.getUUID(), id -> new Air());
            if (now - air.lookedAt >= LOOKUP_TICKS) {
                air.lookedAt = now;
                if (godNear(player)) {
                    air.lastSeen = now;
                }
            }
            // Checked on every poll, not only on searches, so the grace runs out between two
            // searches. Example: seen at 1000, still on at 1100, off at 1110.
            boolean inside = now - air.lastSeen <= GRACE_TICKS;
            if (inside != air.on) {
                air.on = inside;
                SlrLog.debug("god atmosphere: the clouds {} {}", inside ? "gather around" : "part from",
                        player.getGameProfile().getName());
            }
            // A dead hunter keeps its state but gets no particles.
            if (inside && player.isAlive()) {
                breathe(player, level, now);
            }
        } finally {
            // Runs even on the early return, so every start of the timer is matched by a stop.
            SlrProfiler.stop("god_atmosphere", timer);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        HUNTERS.remove(event.getEntity().getUUID());
    }

    /** The per-hunter state does not outlive the server. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        HUNTERS.clear();
    }

    /** Whether the effect is currently on for the hunter, grace included. */
    public static boolean surrounds(ServerPlayer player) {
        Air air = HUNTERS.get(player.getUUID());
        return air != null && air.on;
    }

    /** Whether a living God creature is within range; the search stops at the first one. */
    private static boolean godNear(ServerPlayer player) {
        List<DungeonMobEntity> found = new ArrayList<>(1);
        // The limit of 1 stops the search at the first living God creature.
        player.serverLevel().getEntities(EntityTypeTest.forClass(DungeonMobEntity.class),
                player.getBoundingBox().inflate(RANGE),
                creature -> creature.isAlive() && GodDominion.isGodCreature(creature),
                found, 1);
        return !found.isEmpty();
    }

    // ------------------------------------------------------------------------ Particles.

    private static void breathe(ServerPlayer player, ServerLevel level, long now) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        // Sent to this hunter only, without the long-distance override.
        level.sendParticles(player, ParticleTypes.CLOUD, false,
                x, y + CLOUD_HEIGHT, z, CLOUDS, CLOUD_SPREAD, 0.3D, CLOUD_SPREAD, 0.01D);
        level.sendParticles(player, ParticleTypes.END_ROD, false,
                x, y + MOTE_HEIGHT, z, MOTES, MOTE_SPREAD, 1.5D, MOTE_SPREAD, 0.005D);
        level.sendParticles(player, ParticleTypes.WHITE_ASH, false,
                x, y + ASH_HEIGHT, z, ASH, ASH_SPREAD, 2.0D, ASH_SPREAD, 0.0D);
        // Offset by the entity id, so hunters do not all chime on the same tick. The pitch falls
        // between 0.7 and 1.2.
        if ((now + player.getId()) % CHIME_TICKS == 0L) {
            player.playNotifySound(ModSounds.FX_CHIME.get(), SoundSource.AMBIENT, 0.5F,
                    0.7F + level.random.nextFloat() * 0.5F);
        }
    }

    private static void clear(ServerPlayer player) {
        Air air = HUNTERS.remove(player.getUUID());
        if (air != null && air.on) {
            SlrLog.debug("god atmosphere: the clouds part from {}", player.getGameProfile().getName());
        }
    }
}
