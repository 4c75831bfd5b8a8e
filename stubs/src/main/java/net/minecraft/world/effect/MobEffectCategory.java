// Stand-in for Minecraft's net.minecraft.world.effect.MobEffectCategory (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.effect;

/** Whether an effect helps, harms or neither. */
public enum MobEffectCategory {
    BENEFICIAL,
    HARMFUL,
    NEUTRAL
}
