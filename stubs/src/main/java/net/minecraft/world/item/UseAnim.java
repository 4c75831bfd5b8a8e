// Stand-in for Minecraft's net.minecraft.world.item.UseAnim (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public enum UseAnim {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
