// Stand-in for Minecraft's net.minecraft.core.particles.ParticleOptions (not served by any registry): only what slrdungeons calls.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
