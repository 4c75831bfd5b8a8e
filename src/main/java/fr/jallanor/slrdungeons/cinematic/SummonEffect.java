package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The shadow's appearance: particles and a sound for a summoned shadow, shown to nearby players
 * who watch cinematics.
 */
public final class SummonEffect {
    /** Players within this many blocks see the effect. */
    private static final double FULL_RANGE = 48.0;

    /** The tick each owner last heard the summon sound, so a mass summon sounds once per tick. */
    private static final Map<UUID, Long> SOUNDED = new HashMap<>();

    private SummonEffect() {
    }

    /**
     * Plays the appearance for one summoned shadow.
     *
     * @param owner who raised it, for the once-per-tick sound; {@code null} for a shadow nobody
     *              commanded, which still gets its own effect
     */
    public static void play(ServerLevel level, Entity shadow, @Nullable UUID owner) {
        if (!Cinematics.enabled(level)) {
            return;
        }
        List<ServerPlayer> watchers = new ArrayList<>();
        Vec3 at = shadow.position();
        for (ServerPlayer player : level.players()) {
            // Squared distances are compared, so 48 blocks becomes 2304.
            if (player.distanceToSqr(at) < FULL_RANGE * FULL_RANGE
                    && Cinematics.wants(player)) {
                watchers.add(player);
            }
        }
        if (watchers.isEmpty()) {
            return;
        }
        double x = at.x;
        double y = at.y;
        double z = at.z;
        // Heights below 1 are raised to 1, so a small shadow still gets a visible spread.
        float height = Math.max(1.0F, shadow.getBbHeight());
        ParticleBatch fx = ParticleBatch.to(level, watchers);
        // The shockwave ring at the feet.
        fx.particles(ModParticles.SHOCKWAVE.get(), true,
                x, y, z, 0, 1.6, 0.0, 0.0, 1.0);
        // Four runes around the shadow.
        for (int i = 0; i < 4; i++) {
            // The runes are four quarter turns apart, rotated by a position-based offset between
            // -1 and 1 radian so neighbouring shadows differ.
            double turn = i * Math.PI / 2.0 + (x + z) % 1.0;
            fx.particles(ModParticles.VIOLET_RUNE.get(), true,
                    x + Math.cos(turn) * 0.85, y + 0.1, z + Math.sin(turn) * 0.85,
                    0, 0.0, 0.01, 0.0, 1.0);
        }
        // Plumes rising from the ground up the body, each a little faster.
        for (int i = 0; i < 6; i++) {
            // Six plumes sit 60 degrees apart. Each starts a tenth of the body height higher, and
            // the upward speed rises from 0.07 to 0.145.
            double turn = i * Math.PI / 3.0;
            fx.particles(ModParticles.SHADOW_WISP.get(), true,
                    x + Math.cos(turn) * 0.35, y + 0.1 + i * height * 0.1, z + Math.sin(turn) * 0.35,
                    0, Math.cos(turn) * 0.02, 0.07 + i * 0.015, Math.sin(turn) * 0.02, 1.0);
        }
        // Embers scattered around the body.
        fx.particles(ModParticles.SOUL_EMBER.get(), true,
                x, y + height * 0.4, z, 10, 0.3, height * 0.3, 0.3, 0.05);
        // Shards flung outward from the feet.
        for (int i = 0; i < 6; i++) {
            double turn = i * Math.PI / 3.0 + 0.4;
            fx.particles(ModParticles.SHADOW_SHARD.get(), true,
                    x, y + 0.3, z, 0, Math.cos(turn) * 0.22, 0.18, Math.sin(turn) * 0.22, 1.0);
        }
        fx.send();

        // One sound per owner per tick; a shadow without an owner always sounds.
        long now = level.getGameTime();
        // The boxed comparison also handles an owner with no entry yet, since get returns null.
        if (owner == null || !Long.valueOf(now).equals(SOUNDED.get(owner))) {
            if (owner != null) {
                SOUNDED.put(owner, now);
            }
            ClientboundSoundPacket sound = new ClientboundSoundPacket(
                    Holder.direct(ModSounds.FX_SOUL.value()), SoundSource.NEUTRAL, x, y, z,
                    0.9F, 0.75F + level.getRandom().nextFloat() * 0.2F, level.getRandom().nextLong());
            for (ServerPlayer watcher : watchers) {
                watcher.connection.send(sound);
            }
        }
    }

    public static void forget(UUID owner) {
        // An owner's entry lasts until this runs; Cinematics calls it on logout.
        SOUNDED.remove(owner);
    }

    public static void forgetAll() {
        SOUNDED.clear();
    }
}
