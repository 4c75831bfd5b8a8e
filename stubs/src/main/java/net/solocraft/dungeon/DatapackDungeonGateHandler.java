// Stand-in for SoloCraft's net.solocraft.dungeon.DatapackDungeonGateHandler (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.MobSpawnType;
import net.solocraft.entity.DatapackGateEntity;

/**
 * Binds datapack gates to dungeons. Everything is kept in the gate's persistent data under the {@code slr_datapack_gate_*}
 * keys: the bound dungeon, its rank, whether the gate was placed by hand, and whether its dungeon was generated.
 * The dungeons on offer per rank are those registered with {@link #registerDungeon}: at server start, those the data
 * packs define ({@link DatapackDungeonLoader}).
 */
public final class DatapackDungeonGateHandler {

    public static final String TAG_DUNGEON = "slr_datapack_gate_dungeon";
    public static final String TAG_RANK = "slr_datapack_gate_rank";
    public static final String TAG_MANUAL = "slr_datapack_gate_manual";
    public static final String TAG_INITIALIZED = "slr_datapack_gate_initialized";
    public static final String TAG_GENERATED = "slr_datapack_gate_generated";

    private static final Map<ResourceLocation, DungeonOption> OPTIONS = new LinkedHashMap<>();

    private DatapackDungeonGateHandler() {}

    /** A dungeon a gate of some rank can lead to, with the creature types its runs hold and its boss's type. */
    public record DungeonOption(ResourceLocation id, ProceduralDungeonRank rank, List<ResourceLocation> mobs,
                                @Nullable ResourceLocation boss) {}

    /** Makes a dungeon available to gates of {@code rank} (what loading a datapack dungeon does). */
    public static synchronized void registerDungeon(ResourceLocation id, ProceduralDungeonRank rank,
                                                    List<ResourceLocation> mobs, @Nullable ResourceLocation boss) {
        OPTIONS.put(id, new DungeonOption(id, rank, List.copyOf(mobs), boss));
    }

    /** The registered dungeon of that id, if any. */
    public static synchronized Optional<DungeonOption> option(ResourceLocation id) {
        return Optional.ofNullable(OPTIONS.get(id));
    }

    /** Takes a dungeon off the gates' offer (what a reload does to a dungeon its packs no longer define). */
    public static synchronized void unregisterDungeon(ResourceLocation id) {
        OPTIONS.remove(id);
    }

    /** Sets up a new gate: not yet bound, not generated, manual when a player placed it with the spawn egg. */
    public static void initializeSpawn(DatapackGateEntity gate, MobSpawnType spawnType) {
        CompoundTag tag = gate.getPersistentData();
        tag.putBoolean(TAG_INITIALIZED, true);
        tag.putBoolean(TAG_MANUAL, spawnType == MobSpawnType.SPAWN_EGG);
        tag.putBoolean(TAG_GENERATED, false);
    }

    /**
     * Binds the gate to a dungeon at a rank. Refused (false) when the gate is already bound to another dungeon or
     * its dungeon was already generated.
     */
    public static boolean bind(DatapackGateEntity gate, ResourceLocation dungeon, ProceduralDungeonRank rank) {
        if (gate == null || dungeon == null || rank == null) return false;
        CompoundTag tag = gate.getPersistentData();
        String bound = tag.getString(TAG_DUNGEON);
        if (!bound.isBlank() && !bound.equals(dungeon.toString())) return false;
        if (tag.getBoolean(TAG_GENERATED)) return false;
        tag.putString(TAG_DUNGEON, dungeon.toString());
        tag.putString(TAG_RANK, rank.name());
        return true;
    }

    public static Optional<ResourceLocation> binding(DatapackGateEntity gate) {
        String bound = gate.getPersistentData().getString(TAG_DUNGEON);
        return bound.isBlank() ? Optional.empty() : Optional.ofNullable(ResourceLocation.tryParse(bound));
    }

    public static Optional<ProceduralDungeonRank> rank(DatapackGateEntity gate) {
        String raw = gate.getPersistentData().getString(TAG_RANK);
        for (ProceduralDungeonRank rank : ProceduralDungeonRank.values()) {
            if (rank.name().equals(raw)) return Optional.of(rank);
        }
        return Optional.empty();
    }

    /** A set-up gate whose dungeon has not been chosen yet. */
    public static boolean isAwaitingSelection(DatapackGateEntity gate) {
        return gate.getPersistentData().getBoolean(TAG_INITIALIZED) && binding(gate).isEmpty();
    }

    public static boolean isGenerated(DatapackGateEntity gate) {
        return gate.getPersistentData().getBoolean(TAG_GENERATED);
    }

    public static boolean isManual(DatapackGateEntity gate) {
        return gate.getPersistentData().getBoolean(TAG_MANUAL);
    }

    /** The registered dungeons of a rank, in registration order. */
    public static synchronized List<DungeonOption> optionsForRank(ProceduralDungeonRank rank) {
        List<DungeonOption> found = new ArrayList<>();
        for (DungeonOption option : OPTIONS.values()) {
            if (option.rank() == rank) found.add(option);
        }
        return found;
    }
}
