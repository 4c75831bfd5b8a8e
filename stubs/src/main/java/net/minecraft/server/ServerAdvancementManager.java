// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager (not served by any registry): only what slrdungeons calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The advancements the server knows, by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    @Nullable
    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }

    /** Adds an advancement (stand-in: data packs are not read for advancements). */
    public AdvancementHolder add(ResourceLocation id, Advancement advancement) {
        AdvancementHolder holder = new AdvancementHolder(id, advancement);
        advancements.put(id, holder);
        return holder;
    }
}
