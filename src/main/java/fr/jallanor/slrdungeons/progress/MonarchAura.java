package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.system.SystemAura;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.joml.Vector3f;

/**
 * The Monarch's aura: a turning ring of violet dust at his feet, and a column of shadow rising
 * from him.
 *
 * <p>The ring is sent to every nearby watcher, the bearer included; the rising column only to the
 * other watchers. A complete Monarch gets more points, an ink counter-ring and occasional runes.
 *
 * <p>The player's tier is cached and re-read at most every {@link #RECHECK_TICKS} ticks; only
 * "is a player near me" is asked live, and it is a scan of players, not of the level.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class MonarchAura {

    /** A pulse every 4 ticks. */
    private static final int PULSE = 4;

    /** How long a cached tier is trusted, in ticks. */
    private static final long RECHECK_TICKS = 40L;

    /** Only players closer than this see the aura. */
    private static final double WATCHERS = 32.0D;

    /** Ticks for one full turn of the ring. */
    private static final double TURN_TICKS = 160.0D;

    private static final DustParticleOptions VIOLET = new DustParticleOptions(new Vector3f(0.45F, 0.12F, 0.78F), 1.1F);
    private static final DustParticleOptions INK = new DustParticleOptions(new Vector3f(0.05F, 0.02F, 0.08F), 1.4F);

    /** The cached tier of each player. */
    private static final Map<UUID, Known> KNOWN = new HashMap<>();

    /** The tier he reads as, and when it was read. */
    private record Known(MonarchIdentity.Tier tier, long at) {
    }

    private MonarchAura() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Cheap checks come first; the tier lookup and the player scan run only on a due pulse.
        if (!(event.getEntity() instanceof ServerPlayer player) || !SlrPoll.due(player, PULSE)) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Crouching hides the aura, as does being dead, invisible or a spectator.
        if (player.isSpectator() || player.isInvisible() || !player.isAlive() || player.isCrouching()) {
            return;
        }
        if (!SlrGameRules.enabled(level, SlrGameRules.MONARCH_AURA, true)) {
            return;
        }
        if (!SystemAura.wanted(player)) {
            return;
        }

        // Goes through the cache, so MonarchIdentity is asked at most once per RECHECK_TICKS per
        // player.
        MonarchIdentity.Tier tier = tier(player, level.getGameTime());
        if (tier == MonarchIdentity.Tier.NONE) {
            return;
        }

        // One scan for the nearby watchers, the bearer included.
        List<ServerPlayer> watchers = new ArrayList<>();
        for (ServerPlayer other : level.players()) {
            // Squared distances avoid a square root: 32 blocks compares against 1024.
            if (other.distanceToSqr(player) <= WATCHERS * WATCHERS) {
                watchers.add(other);
            }
        }
        if (watchers.isEmpty()) {
            return;
        }

        boolean complete = tier == MonarchIdentity.Tier.COMPLETE;
        long now = level.getGameTime();

        // The ring, sent as one batch to every watcher.
        ring(ParticleBatch.to(level, watchers), player, now, complete);

        // The rising column, for the other watchers only.
        watchers.remove(player);
        if (!watchers.isEmpty()) {
            rising(ParticleBatch.to(level, watchers), player, now, complete);
        }
    }

    /**
     * The tier he is read as right now, from {@link #KNOWN}; re-read when the cached one is
     * {@link #RECHECK_TICKS} old or the game time went backwards.
     */
    public static MonarchIdentity.Tier tier(ServerPlayer player, long now) {
        Known known = KNOWN.get(player.getUUID());
        // Example: read at tick 100, reused up to 139, re-read at 140; a smaller game time also
        // forces a re-read.
        if (known == null || now - known.at() >= RECHECK_TICKS || now < known.at()) {
            known = new Known(MonarchIdentity.tier(player), now);
            KNOWN.put(player.getUUID(), known);
        }
        return known.tier();
    }

    /** The floor ring, turning. A complete Monarch gets an ink point between each violet one. */
    private static void ring(ParticleBatch batch, ServerPlayer player, long now, boolean complete) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        int points = complete ? 5 : 3;
        double radius = complete ? 1.15D : 0.85D;
        // Position in the 160-tick turn as an angle: tick 40 is a quarter turn, tick 160 starts
        // over.
        double turn = ((now % (long) TURN_TICKS) / TURN_TICKS) * Math.PI * 2.0D;

        for (int point = 0; point < points; point++) {
            // Points spread evenly: 5 points stand 72 degrees apart, 3 stand 120 apart.
            double angle = turn + (point * Math.PI * 2.0D / points);
            batch.particles(VIOLET, x + Math.cos(angle) * radius, y + 0.08D, z + Math.sin(angle) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);

        // The ink point, halfway between two violet ones.
        if (complete) {
            // Half the spacing: with 5 points, 36 degrees past each violet one.
            double between = angle + (Math.PI / points);
            batch.particles(INK, x + Math.cos(between) * radius, y + 0.06D, z + Math.sin(between) * radius,
                    1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }

        // A thin ground smoke.
        batch.particles(ParticleTypes.SMOKE, x, y + 0.2D, z, 1, 0.35D, 0.05D, 0.35D, 0.005D);
        batch.send();
    }

    /** The column that rises from the bearer. */
    private static void rising(ParticleBatch batch, ServerPlayer player, long now, boolean complete) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        double height = player.getBbHeight();

        // A wisp coiling around him, embers over his body, and now and then a rune for the complete Monarch.
        double angle = (now / 4.0D) * 1.9D;
        batch.particles((ParticleOptions) ModParticles.SHADOW_WISP.get(), x + Math.cos(angle) * 0.3D, y + 0.15D,
                z + Math.sin(angle) * 0.3D, 0, Math.cos(angle) * 0.01D, 0.045D, Math.sin(angle) * 0.01D, 1.0D);
        batch.particles((ParticleOptions) ModParticles.SOUL_EMBER.get(), x, y + height * 0.4D, z, complete ? 2 : 1,
                0.3D, height * 0.3D, 0.3D, 0.02D);
        // Integer division: true for one 4-tick window in every 32 ticks of game time.
        if (complete && (now / 4) % 8 == 0) {
            batch.particles((ParticleOptions) ModParticles.VIOLET_RUNE.get(),
                    x + Math.cos(-angle) * 0.9D, y + 0.1D, z + Math.sin(-angle) * 0.9D, 0,
                    0.0D, 0.01D, 0.0D, 1.0D);
            }
        batch.send();
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Dropped so the map does not keep players who left; a returning player is read afresh.
        KNOWN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // The map is static and would otherwise outlive the server within the same process.
        KNOWN.clear();
    }
}
