// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootTable (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.storage.loot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * A loot table read from its JSON: pools with a roll count, each roll picking one weighted entry.
 * Only plain item entries (with an optional set_count) give items; other entry kinds give nothing.
 */
public class LootTable {
    public static final LootTable EMPTY = new LootTable(List.of());

    private final List<Pool> pools;

    public LootTable(List<Pool> pools) {
        this.pools = List.copyOf(pools);
    }

    public static LootTable fromJson(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        JsonArray poolArray = json.has("pools") ? json.getAsJsonArray("pools") : new JsonArray();
        for (JsonElement poolElement : poolArray) {
            JsonObject pool = poolElement.getAsJsonObject();
            Range rolls = Range.of(pool.get("rolls"), 1);
            List<Entry> entries = new ArrayList<>();
            JsonArray entryArray = pool.has("entries") ? pool.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement entryElement : entryArray) {
                JsonObject entry = entryElement.getAsJsonObject();
                String type = entry.has("type") ? entry.get("type").getAsString() : "";
                int weight = entry.has("weight") ? entry.get("weight").getAsInt() : 1;
                Item item = null;
                Range count = new Range(1, 1);
                // Here conditions and all functions but set_count are skipped, while Minecraft
                // applies them.
                if (type.endsWith("item") && entry.has("name")) {
                    ResourceLocation id = ResourceLocation.tryParse(entry.get("name").getAsString());
                    if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                        item = BuiltInRegistries.ITEM.get(id);
                    }
                    if (entry.has("functions")) {
                        for (JsonElement function : entry.getAsJsonArray("functions")) {
                            JsonObject fn = function.getAsJsonObject();
                            if (fn.has("function") && fn.get("function").getAsString().endsWith("set_count")) {
                                count = Range.of(fn.get("count"), 1);
                            }
                        }
                    }
                }
                entries.add(new Entry(item, weight, count));
            }
            pools.add(new Pool(rolls, entries));
        }
        return new LootTable(pools);
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) {
        return getRandomItems(params, params.getLevel().getRandom());
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, long seed) {
        // A zero seed is used as is here, while Minecraft reads zero as no seed and rolls with the
        // level's random.
        return getRandomItems(params, RandomSource.create(seed));
    }

    public ObjectArrayList<ItemStack> getRandomItems(LootParams params, RandomSource random) {
        ObjectArrayList<ItemStack> items = new ObjectArrayList<>();
        for (Pool pool : pools) {
            int rolls = pool.rolls().sample(random);
            // Here luck changes neither weights nor rolls, while Minecraft adds quality times luck
            // to weights and bonus_rolls to rolls.
            int totalWeight = pool.entries().stream().mapToInt(Entry::weight).sum();
            for (int i = 0; i < rolls && totalWeight > 0; i++) {
                int pick = random.nextInt(totalWeight);
                for (Entry entry : pool.entries()) {
                    pick -= entry.weight();
                    if (pick < 0) {
                        if (entry.item() != null) {
                            int count = entry.count().sample(random);
                            if (count > 0) {
                                // Here a count over the stack limit stays one stack, while
                                // Minecraft splits it.
                                items.add(new ItemStack(entry.item(), count));
                            }
                        }
                        break;
                    }
                }
            }
        }
        return items;
    }

    /** Rolls the table and puts each stack in a random empty slot of the container. */
    public void fill(Container container, LootParams params, RandomSource random) {
        List<Integer> empty = new ArrayList<>();
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                empty.add(slot);
            }
        }
        Collections.shuffle(empty, new java.util.Random(random.nextLong()));
        for (ItemStack stack : getRandomItems(params, random)) {
            if (empty.isEmpty()) {
                break;
            }
            // Each stack takes one slot here, while Minecraft spreads split stacks over spare
            // slots and logs when room runs out.
            container.setItem(empty.remove(empty.size() - 1), stack);
        }
    }

    public void fill(Container container, LootParams params, long seed) {
        fill(container, params, seed == 0L ? params.getLevel().getRandom() : RandomSource.create(seed));
    }

    public record Pool(Range rolls, List<Entry> entries) {
    }

    public record Entry(Item item, int weight, Range count) {
    }

    public record Range(int min, int max) {
        static Range of(JsonElement json, int fallback) {
            if (json == null) {
                return new Range(fallback, fallback);
            }
            if (json.isJsonPrimitive()) {
                int value = (int) json.getAsFloat();
                return new Range(value, value);
            }
            JsonObject object = json.getAsJsonObject();
            int min = object.has("min") ? (int) object.get("min").getAsFloat() : fallback;
            int max = object.has("max") ? (int) object.get("max").getAsFloat() : min;
            return new Range(min, max);
        }

        int sample(RandomSource random) {
            return max <= min ? min : min + random.nextInt(max - min + 1);
        }
    }
}
