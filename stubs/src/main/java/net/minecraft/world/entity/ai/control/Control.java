// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.Control (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.control;

/** A part of a mob's body the AI drives. */
public interface Control {
}
