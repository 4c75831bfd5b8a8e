/*
 * Registers twelve simple particle types under "slrdungeons" through one deferred register, which
 * register(IEventBus) attaches to the mod bus. Each type carries no data beyond its id. The four
 * shadow and soul types keep the client limiter, while the eight effect types bypass it.
 */
package fr.jallanor.slrdungeons.registry;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Les types de particules du mod. Le paramètre de chaque type indique
 * s'il passe outre le limiteur de particules du client.
 */
public final class ModParticles {

    private ModParticles() {}

    /**
     * Every holder below is added here during class initialisation, so all twelve types are queued
     * before the register is attached.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(Registries.PARTICLE_TYPE, "slrdungeons");

    /**
     * The first four types pass false and remain subject to the client limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW_WISP =
            PARTICLES.register("shadow_wisp", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> VIOLET_RUNE =
            PARTICLES.register("violet_rune", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SOUL_EMBER =
            PARTICLES.register("soul_ember", () -> new SimpleParticleType(false));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHADOW_SHARD =
            PARTICLES.register("shadow_shard", () -> new SimpleParticleType(false));

    /**
     * From here to the end, each type passes true and bypasses the limiter.
     */
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SHOCKWAVE =
            PARTICLES.register("shockwave", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SLASH =
            PARTICLES.register("slash", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> TRAIL =
            PARTICLES.register("trail", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SPARK =
            PARTICLES.register("spark", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> DEFLECT =
            PARTICLES.register("deflect", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> PERIL =
            PARTICLES.register("peril", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SYSTEM_RING =
            PARTICLES.register("system_ring", () -> new SimpleParticleType(true));

    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> SYSTEM_MOTE =
            PARTICLES.register("system_mote", () -> new SimpleParticleType(true));

    /**
     * Takes the mod bus. The holders resolve to particle types only after the particle registry
     * event has fired.
     */
    public static void register(IEventBus modEventBus) {
        PARTICLES.register(modEventBus);
    }
}
