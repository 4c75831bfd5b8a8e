// Stand-in for Minecraft's net.minecraft.world.InteractionHand (not served by any registry): only what slrdungeons calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
