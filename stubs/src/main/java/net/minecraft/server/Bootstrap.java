// Stand-in for Minecraft's net.minecraft.server.Bootstrap (not served by any registry): fills the built-in registries
// with the vanilla entries before any mod loads, as the game's launch does.
package net.minecraft.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Initialises the classes whose static fields register the vanilla blocks, items, entity types and so on. */
public final class Bootstrap {
    private static final Logger LOGGER = LoggerFactory.getLogger("Bootstrap");

    /** In the game's registration order; a class missing from the stand-in is skipped. */
    private static final String[] REGISTERING_CLASSES = {
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.item.alchemy.Potions",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.GameRules",
    };

    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static synchronized void bootStrap() {
        if (isBootstrapped) {
            return;
        }
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : REGISTERING_CLASSES) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                LOGGER.debug("Bootstrap: {} is not part of the stand-in", name);
            }
        }
    }
}
