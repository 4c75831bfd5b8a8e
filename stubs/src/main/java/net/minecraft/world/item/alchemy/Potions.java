// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potions (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;

public final class Potions {
    public static final Holder<Potion> WATER = of("water");
    public static final Holder<Potion> HEALING = of("healing");
    public static final Holder<Potion> STRONG_HEALING = of("strong_healing");
    public static final Holder<Potion> LONG_SWIFTNESS = of("long_swiftness");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = of("long_fire_resistance");
    public static final Holder<Potion> LONG_STRENGTH = of("long_strength");
    public static final Holder<Potion> STRONG_REGENERATION = of("strong_regeneration");

    private Potions() {
    }

    /**
     * Gives a direct holder of a potion with no effects, whereas Minecraft registers its potions
     * and hands out registry references.
     */
    private static Holder<Potion> of(String name) {
        return Holder.direct(new Potion(name));
    }
}
