// Stand-in for FML's net.neoforged.fml.common.EventBusSubscriber (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import net.neoforged.api.distmarker.Dist;

/**
 * Marks a class whose static {@code @SubscribeEvent} methods {@link net.neoforged.fml.ModLoader} registers
 * on the bus it names, on the dists it names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    /** The dists on which the class is registered. */
    Dist[] value() default {Dist.CLIENT, Dist.DEDICATED_SERVER};

    /** The mod whose bus receives the class; empty means the mod that owns the class's location. */
    String modid() default "";

    /** Which bus: the game bus ({@code NeoForge.EVENT_BUS}) or the mod's own bus. */
    Bus bus() default Bus.GAME;

    enum Bus {
        /** {@code NeoForge.EVENT_BUS}. */
        GAME,
        /** The mod-specific bus handed to the {@code @Mod} constructor. */
        MOD
    }
}
