package fr.jallanor.slrdungeons.gametest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Real-game checks of the loot the bundled room templates hand out.
 *
 * <p>Every loot table a room template names must load from the live registry and give items when
 * opened as a chest, and every loot table the mod ships must be present in the loaded registry.
 * Anything that cannot be read, loaded or rolled is reported with its id named.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class LootGameTests {

    /** The key under which structure templates store a container's loot table. */
    private static final String LOOT_TABLE_KEY = "LootTable";

    /**
     * Openings per loot table. A single roll may legitimately come up empty, so items are demanded
     * <i>somewhere</i> in this many openings.
     */
    private static final int ROLLS = 8;

    private LootGameTests() {}

    // ── every chest the rooms name hands out loot ───────────────────────────

    /**
     * Walks every structure template the mod bundles, collects every {@code LootTable} any of them
     * names, looks each one up in the loaded loot table registry, and opens it against the
     * {@code CHEST} parameter set.
     */
    @GameTest(template = "gametest/platform")
    public static void everyChestLootTableARoomNamesLoadsAndRolls(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();

        // ── 1. gather every table any room asks for ─────────────────────────
        // Structure templates are stored gzipped; the whole tag tree is walked for loot table names.
        FileToIdConverter structures = new FileToIdConverter("structure", ".nbt");
        // Sorted by id so the failure report lists tables in a stable order; each id maps to the
        // templates that name it.
        Map<ResourceLocation, Set<String>> namedBy = new TreeMap<>();
        List<String> problems = new ArrayList<>();
        int scanned = 0;
        for (Map.Entry<ResourceLocation, Resource> entry : structures
                .listMatchingResourcesFromNamespace(server.getResourceManager(), "slrdungeons")
                .entrySet()) {
            // Strips the folder and extension: slrdungeons:structure/rooms/hall.nbt becomes
            // slrdungeons:rooms/hall, the name used in reports.
            ResourceLocation structure = structures.fileToId(entry.getKey());
            scanned++;
            try (InputStream in = entry.getValue().open()) {
                // No size limit on reading, so a large template is never rejected by the tag
                // accounting.
                CompoundTag root = NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap());
                collectLootTables(root, structure.toString(), namedBy, problems);
            } catch (IOException | RuntimeException e) {
                // A template the game cannot read at all is broken regardless of the loot rule.
                problems.add(structure + ": could not be read (" + e + ")");
            }
        }
        // With no templates on the classpath the loop below would run zero times and the test
        // would pass vacuously.
        helper.assertTrue(scanned > 0,
                "No slrdungeons structure templates were found in the loaded data packs");

        // A scan that finds no loot table at all would pass while testing nothing, so an empty
        // harvest is itself the failure.
        helper.assertTrue(!namedBy.isEmpty(), scanned + " room templates were read and none names a loot table"
                + " - either every chest was removed from the rooms or this scan no longer sees them");

        // ── 2. look every one of them up, and open it ───────────────────────
        ReloadableServerRegistries.Holder registries = server.reloadableRegistries();
        // Relative (6, 1, 6) becomes world coordinates inside this test's platform; the CHEST
        // parameter set requires an origin.
        Vec3 origin = helper.absoluteVec(new Vec3(6.0, 1.0, 6.0));
        // Built once and reused for every table and every roll.
        LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.ORIGIN, origin)
                .create(LootContextParamSets.CHEST);
        for (Map.Entry<ResourceLocation, Set<String>> entry : namedBy.entrySet()) {
            ResourceLocation id = entry.getKey();
            String rooms = GameTestSupport.head(entry.getValue());
            LootTable table = registries.getLootTable(ResourceKey.create(Registries.LOOT_TABLE, id));
            // getLootTable answers EMPTY for an id it never loaded.
            if (table == LootTable.EMPTY) {
                problems.add(id + " did not load (named by " + rooms + ")");
                continue;
            }
            try {
                // Counted across all ROLLS openings together, so one non-empty stack in any
                // opening is enough.
                int items = 0;
                for (int roll = 0; roll < ROLLS; roll++) {
                    for (ItemStack stack : table.getRandomItems(params)) {
                        // Empty stacks are not counted as loot.
                        if (!stack.isEmpty()) {
                            items++;
                        }
                    }
                }
                if (items == 0) {
                    problems.add(id + " loaded but gave nothing in " + ROLLS + " openings (named by " + rooms
                            + ")");
                }
            } catch (RuntimeException e) {
                // A table that throws when rolled is as broken as one that fails to load.
                problems.add(id + " threw when opened: " + e);
            }
        }

        // Problems are gathered before asserting, so one run names every broken table, not just
        // the first.
        helper.assertTrue(problems.isEmpty(), problems.size() + " chest loot problem(s) across " + namedBy.size()
                + " table(s): " + GameTestSupport.head(problems));
        helper.succeed();
    }

    // ── every loot table we ship loads — including those no template names ──

    /**
     * Every JSON file under {@code data/slrdungeons/loot_table/} is present in the loaded loot table
     * registry, whether or not any template names it.
     */
    @GameTest(template = "gametest/platform")
    public static void everyShippedLootTableLoads(GameTestHelper helper) {
        MinecraftServer server = helper.getLevel().getServer();

        // Every file we ship, whether or not any template happens to name it.
        FileToIdConverter files = FileToIdConverter.json("loot_table");
        // Sorted, so the missing list below comes out in id order.
        Set<ResourceLocation> shipped = new TreeSet<>();
        for (ResourceLocation file : files.listMatchingResourcesFromNamespace(server.getResourceManager(),
                "slrdungeons").keySet()) {
            // slrdungeons:loot_table/chests/vault.json becomes slrdungeons:chests/vault, the key
            // the registry uses.
            shipped.add(files.fileToId(file));
        }
        helper.assertTrue(!shipped.isEmpty(),
                "No slrdungeons loot table JSON was found in the loaded data packs");

        // Compare what loaded with what we shipped.
        Set<ResourceLocation> loaded = new HashSet<>(
                server.reloadableRegistries().getKeys(Registries.LOOT_TABLE));
        // Only shipped ids are checked; extra loaded tables from other namespaces are ignored.
        List<ResourceLocation> missing = shipped.stream().filter(id -> !loaded.contains(id)).toList();

        helper.assertTrue(missing.isEmpty(), missing.size() + " of " + shipped.size()
                + " shipped loot table(s) did not load - usually an item id that no longer exists; the"
                + " server log names the bad element. Missing: " + GameTestSupport.head(missing));
        helper.succeed();
    }


    // ── walking a structure template NBT ────────────────────────────────────


    /**
     * Records every {@code LootTable} string anywhere in the template's tag tree, together with the
     * template naming it; ids that do not parse are reported as problems.
     */
    private static void collectLootTables(Tag tag, String structure, Map<ResourceLocation, Set<String>> namedBy,
            List<String> problems) {
        if (tag instanceof CompoundTag compound) {
            for (String key : compound.getAllKeys()) {
                Tag child = compound.get(key);
                // Only a string value counts. A LootTable key holding any other tag falls to the
                // else branch and is walked like any other child.
                if (LOOT_TABLE_KEY.equals(key) && child instanceof StringTag name) {
                    ResourceLocation id = ResourceLocation.tryParse(name.getAsString());
                    // tryParse answers null for a malformed id; the walk goes on to the next key
                    // instead of failing the whole template.
                    if (id == null) {
                        problems.add(structure + ": names an invalid loot table id '" + name.getAsString() + "'");
                        continue;
                    }
                    // An id named by several templates gathers all of them; repeats within one
                    // template collapse in the set.
                    namedBy.computeIfAbsent(id, ignored -> new TreeSet<>()).add(structure);
                } else {
                    collectLootTables(child, structure, namedBy, problems);
                }
            }
        } else if (tag instanceof ListTag list) {
            // Lists are walked too, so compounds nested inside lists are reached at any depth.
            for (Tag child : list) {
                collectLootTables(child, structure, namedBy, problems);
            }
        }
    }
}
