/*
 * An immutable record of one contract. Its canonical constructor clamps the numbers, so a contract
 * always needs at least one kill and never holds negative progress. Progress changes by building a
 * new record through advanced. save and load turn the record into and out of the NBT compound that
 * ContractManager stores on the item.
 */
package fr.jallanor.slrdungeons.quest;

import fr.jallanor.slrdungeons.api.DungeonRank;

import net.minecraft.nbt.CompoundTag;

/**
 * One dungeon contract: an objective, issued against a rank, with its progress.
 * Stored on the contract item (`CustomData`).
 *
 * <p>An expedition carries the id of the dungeon it names.
 */
public record DungeonContract(
        ContractObjective objective,
        DungeonRank rank,
        int required,
        int progress,
        String dungeonId) {

    /**
     * These key names are stored on items, so renaming one would make contracts saved earlier fail
     * to load.
     */
    private static final String TAG_OBJECTIVE = "objective";
    private static final String TAG_RANK = "rank";
    private static final String TAG_REQUIRED = "required";
    private static final String TAG_PROGRESS = "progress";
    private static final String TAG_DUNGEON = "dungeon";

    /**
     * Every path that builds the record runs through here, including load, so a missing required
     * value of 0 becomes 1 and a null dungeon id becomes empty.
     */
    public DungeonContract {
        required = Math.max(1, required);
        progress = Math.max(0, progress);
        dungeonId = dungeonId == null ? "" : dungeonId;
    }

    /** A contract that names no dungeon. */
    public DungeonContract(ContractObjective objective, DungeonRank rank, int required, int progress) {
        this(objective, rank, required, progress, "");
    }

    public boolean complete() {
        return progress >= required;
    }

    /**
     * Progress is capped at required. For example, progress 4 of 5 advanced by 3 gives 5, not 7.
     */
    public DungeonContract advanced(int by) {
        return new DungeonContract(objective, rank, required,
                Math.min(required, progress + by), dungeonId);
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        // The objective is saved by its enum name, while the rank is saved by its id. Both parse
        // back because tryParse checks names and ids without regard to case.
        tag.putString(TAG_OBJECTIVE, objective.name());
        tag.putString(TAG_RANK, rank.id());
        tag.putInt(TAG_REQUIRED, required);
        tag.putInt(TAG_PROGRESS, progress);
        // The dungeon key is written only for a non-empty id, and on load a missing key reads back
        // as an empty string.
        if (!dungeonId.isEmpty()) tag.putString(TAG_DUNGEON, dungeonId);
        return tag;
    }

    public static @org.jetbrains.annotations.Nullable DungeonContract load(CompoundTag tag) {
        if (tag == null || !tag.contains(TAG_OBJECTIVE)) return null;
        ContractObjective objective = ContractObjective.tryParse(tag.getString(TAG_OBJECTIVE));
        DungeonRank rank = DungeonRank.tryParse(tag.getString(TAG_RANK)).orElse(null);
        // An unknown objective or rank returns null. read then treats the stack as blank, so the
        // next use rolls a fresh contract over it.
        if (objective == null || rank == null) return null;
        return new DungeonContract(objective, rank,
                tag.getInt(TAG_REQUIRED), tag.getInt(TAG_PROGRESS), tag.getString(TAG_DUNGEON));
    }
}
