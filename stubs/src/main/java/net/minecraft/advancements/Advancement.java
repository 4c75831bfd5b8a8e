// Stand-in for Minecraft's net.minecraft.advancements.Advancement (not served by any registry): only what slrdungeons calls.
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/** An advancement: its parent and the names of the criteria that complete it. */
public record Advancement(Optional<ResourceLocation> parent, Set<String> criteria) {
}
