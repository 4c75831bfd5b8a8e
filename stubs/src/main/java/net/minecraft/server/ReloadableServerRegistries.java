// Stand-in for Minecraft's net.minecraft.server.ReloadableServerRegistries (not served by any registry): only what slrdungeons calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.storage.loot.LootTable;

public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** The data-driven registries reloaded with data packs; the stand-in holds loot tables. */
    public static class Holder {
        private final Map<ResourceLocation, LootTable> lootTables = new HashMap<>();

        public Holder() {
        }

        /** Reads every loot table JSON under data/<namespace>/loot_table. */
        public static Holder load(ResourceManager manager) {
            Holder holder = new Holder();
            FileToIdConverter converter = FileToIdConverter.json("loot_table");
            for (Map.Entry<ResourceLocation, Resource> entry : converter.listMatchingResources(manager).entrySet()) {
                try (Reader reader = entry.getValue().openAsReader()) {
                    JsonElement json = JsonParser.parseReader(reader);
                    holder.lootTables.put(converter.fileToId(entry.getKey()), LootTable.fromJson(json.getAsJsonObject()));
                } catch (IOException | RuntimeException e) {
                    org.slf4j.LoggerFactory.getLogger(Holder.class).error("Couldn't parse loot table {}", entry.getKey(), e);
                }
            }
            return holder;
        }

        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return lootTables.getOrDefault(key.location(), LootTable.EMPTY);
        }

        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registry) {
            if (registry.equals(Registries.LOOT_TABLE)) {
                return List.copyOf(lootTables.keySet());
            }
            // Registries other than loot tables give an empty list in this stub, whereas
            // Minecraft's holder also lists the keys of predicates and item modifiers.
            return List.of();
        }
    }
}
