// Stand-in for Minecraft's net.minecraft.resources.FileToIdConverter (not served by any registry): only what slrdungeons calls.
package net.minecraft.resources;

import java.util.List;
import java.util.Map;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Maps ids to files under a directory with an extension ("loot_table" + ".json") and back. */
public class FileToIdConverter {
    private final String prefix;
    private final String extension;

    public FileToIdConverter(String prefix, String extension) {
        this.prefix = prefix;
        this.extension = extension;
    }

    public static FileToIdConverter json(String prefix) {
        return new FileToIdConverter(prefix, ".json");
    }

    public ResourceLocation idToFile(ResourceLocation id) {
        return id.withPath(prefix + "/" + id.getPath() + extension);
    }

    public ResourceLocation fileToId(ResourceLocation file) {
        String path = file.getPath();
        return file.withPath(path.substring(prefix.length() + 1, path.length() - extension.length()));
    }

    public Map<ResourceLocation, Resource> listMatchingResources(ResourceManager manager) {
        return manager.listResources(prefix, file -> file.getPath().endsWith(extension));
    }

    /** Every pack's file of each id, first pack first. */
    public Map<ResourceLocation, List<Resource>> listMatchingResourceStacks(ResourceManager manager) {
        return manager.listResourceStacks(prefix, file -> file.getPath().endsWith(extension));
    }

    public Map<ResourceLocation, Resource> listMatchingResourcesFromNamespace(ResourceManager manager,
            String namespace) {
        return manager.listResources(prefix,
                file -> file.getNamespace().equals(namespace) && file.getPath().endsWith(extension));
    }
}
