// Stand-in for Minecraft's net.minecraft.client.particle.ParticleEngine (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

/** The client's live particles: made by the registered providers, ticked each client tick until removed. */
public class ParticleEngine {
    private static final int MAX_PARTICLES = 16384;
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();
    private final List<Particle> particles = new ArrayList<>();
    private ClientLevel level;

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
        particles.clear();
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, ParticleProvider<T> provider) {
        providers.put(type, provider);
    }

    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration,
            ResourceLocation name) {
        providers.put(type, registration.create(new NamedSprites(name)));
    }

    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z, double xSpeed,
            double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(options.getType());
        if (provider == null || level == null) {
            return null;
        }
        Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        if (particle != null) {
            add(particle);
        }
        return particle;
    }

    /**
     * Adds at once to a single list in this stub; Minecraft queues new particles until its next
     * tick and caps them per render type.
     */
    public void add(Particle particle) {
        if (particles.size() >= MAX_PARTICLES) {
            particles.remove(0);
        }
        particles.add(particle);
    }

    public void tick() {
        for (Iterator<Particle> it = particles.iterator(); it.hasNext(); ) {
            Particle particle = it.next();
            particle.tick();
            if (!particle.isAlive()) {
                it.remove();
            }
        }
    }

    public int count() {
        return particles.size();
    }

    public void clearParticles() {
        particles.clear();
    }

    /** The sprites of a particle type: one per name, all the whole atlas region. */
    private record NamedSprites(ResourceLocation name) implements SpriteSet {
        /**
         * Returns the same sprite for every age in this stub, where Minecraft's sprite set picks
         * among the type's loaded sprites by age.
         */
        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            return new TextureAtlasSprite(name);
        }

        @Override
        public TextureAtlasSprite get(RandomSource random) {
            return new TextureAtlasSprite(name);
        }
    }
}
