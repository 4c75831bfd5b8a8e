// Stand-in for Minecraft's net.minecraft.server.packs.resources.ResourceProvider (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public interface ResourceProvider {
    Optional<Resource> getResource(ResourceLocation id);
}
