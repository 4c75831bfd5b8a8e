// Stand-in for SoloCraft's loading of datapack dungeons (mod "sololeveling", not served by any registry): reads what
// data packs define under data/<namespace>/slr/dungeons and offers it to datapack gates.
package net.solocraft.dungeon;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Reads every {@code data/<namespace>/slr/dungeons/<id>.json} of the loaded packs (a later pack's file of an id wins)
 * and registers {@code <namespace>:<id>} with {@link DatapackDungeonGateHandler#registerDungeon} at the rank the file
 * names, with the entity types of its creatures and of its boss:
 * {@code {"rank": "E", "mobs": ["ns:creature", ...], "boss": "ns:boss"}} (rank one of {@link ProceduralDungeonRank}'s
 * names; mobs and boss may be left out). A reload replaces what the previous load registered. Files without a known
 * rank are skipped with an error in the log.
 */
public final class DatapackDungeonLoader {

    /** The data directory of datapack dungeons, below data/<namespace>/. */
    public static final String DIRECTORY = "slr/dungeons";

    private static final Logger LOGGER = LoggerFactory.getLogger(DatapackDungeonLoader.class);
    private static final Set<ResourceLocation> LOADED = new LinkedHashSet<>();

    private DatapackDungeonLoader() {}

    /** Registers the packs' dungeons, dropping those of the previous load; returns how many were registered. */
    public static synchronized int load(ResourceManager manager) {
        LOADED.forEach(DatapackDungeonGateHandler::unregisterDungeon);
        LOADED.clear();
        FileToIdConverter files = FileToIdConverter.json(DIRECTORY);
        for (Map.Entry<ResourceLocation, Resource> entry : files.listMatchingResources(manager).entrySet()) {
            ResourceLocation id = files.fileToId(entry.getKey());
            try (Reader reader = entry.getValue().openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                ProceduralDungeonRank rank = ProceduralDungeonRank.valueOf(
                        json.get("rank").getAsString().toUpperCase(Locale.ROOT));
                List<ResourceLocation> mobs = new ArrayList<>();
                if (json.has("mobs")) json.getAsJsonArray("mobs").forEach(mob -> mobs.add(ResourceLocation.parse(mob.getAsString())));
                ResourceLocation boss = json.has("boss") ? ResourceLocation.parse(json.get("boss").getAsString()) : null;
                DatapackDungeonGateHandler.registerDungeon(id, rank, mobs, boss);
                LOADED.add(id);
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't load datapack dungeon {} from {}: {}", id, entry.getKey(), e.toString());
            }
        }
        LOGGER.info("Loaded {} datapack dungeons", LOADED.size());
        return LOADED.size();
    }
}
