package fr.jallanor.slrdungeons.endgame.monarch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The journal of a fog's block edits.
 *
 * <p>Each position remembers the state it held before its first edit, so undoing
 * puts back exactly what was there. Capped, so a fog never edits more than
 * {@code limit} blocks.</p>
 */
public final class BlockUndo {

    /**
     * Insertion order is the order positions were first edited; undo walks it backwards.
     */
    private final Map<Long, BlockState> originals = new LinkedHashMap<>();
    private final int limit;

    public BlockUndo(int limit) {
        // A zero or negative limit becomes 1, so a journal can always take at least one block.
        this.limit = Math.max(1, limit);
    }

    /**
     * Whether the fog is allowed to edit this block. Block entities - chests,
     * furnaces, anything the player keeps items or state in - are left alone,
     * so rebuilding the fog can never touch their contents.
     */
    public static boolean touchable(ServerLevel level, BlockPos pos) {
        return level.getBlockEntity(pos) == null;
    }

    /**
     * Put {@code state} at {@code pos}, remembering what was there the first
     * time this journal touched it.
     *
     * @return {@code true} if the state was placed (or already in place)
     */
    public boolean place(ServerLevel level, BlockPos pos, BlockState state) {
        BlockState now = level.getBlockState(pos);
        // Block states are shared instances, so identity comparison works here. A block already in
        // the wanted state is never journaled, and undo leaves it alone.
        if (now == state) return true;
        if (!touchable(level, pos)) return false;
        long key = pos.asLong();
        // Only the first edit of a position stores an original. Later edits to the same position
        // keep the earlier one, so undo restores the pre-fog state.
        if (!originals.containsKey(key)) {
            // The cap counts distinct positions. A position already journaled can still be
            // re-edited when the journal is full.
            if (originals.size() >= limit) return false;
            originals.put(key, now);
        }
        // Sends the change to clients without the neighbour-update flag.
        level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        return true;
    }

    /**
     * Restore every position to what it held before the fog touched it, in
     * reverse order of placement. Returns how many blocks were put back.
     */
    public int undo(ServerLevel level) {
        // Copied to a list because the map cannot be iterated in reverse.
        List<Map.Entry<Long, BlockState>> entries = new ArrayList<>(originals.entrySet());
        for (int index = entries.size() - 1; index >= 0; index--) {
            Map.Entry<Long, BlockState> entry = entries.get(index);
            BlockPos pos = BlockPos.of(entry.getKey());
            if (!touchable(level, pos)) continue;
            level.setBlock(pos, entry.getValue(), Block.UPDATE_CLIENTS);
        }
        originals.clear();
        // Counts every journaled position, whether or not its block had changed since.
        return entries.size();
    }

    public int size() {
        return originals.size();
    }

    public boolean isEmpty() {
        return originals.isEmpty();
    }

    public boolean contains(BlockPos pos) {
        return originals.containsKey(pos.asLong());
    }

    /** The state a position held before the fog touched it, or {@code null}. */
    public BlockState original(BlockPos pos) {
        return originals.get(pos.asLong());
    }

    /* ---------- Persistence ---------- */

    public CompoundTag save() {
        ListTag palette = new ListTag();
        // Each distinct state is written to the palette once, and "states" holds palette indices.
        // Example: stone, stone, snow saves a palette of 2 and states [0, 0, 1].
        Map<BlockState, Integer> index = new HashMap<>();
        long[] positions = new long[originals.size()];
        int[] states = new int[originals.size()];
        int at = 0;
        for (Map.Entry<Long, BlockState> entry : originals.entrySet()) {
            Integer slot = index.get(entry.getValue());
            if (slot == null) {
                slot = palette.size();
                index.put(entry.getValue(), slot);
                palette.add(NbtUtils.writeBlockState(entry.getValue()));
            }
            positions[at] = entry.getKey();
            states[at] = slot;
            at++;
        }
        CompoundTag tag = new CompoundTag();
        tag.put("palette", palette);
        tag.put("positions", new LongArrayTag(positions));
        tag.put("states", new IntArrayTag(states));
        // Saved so a reloaded journal keeps the same cap.
        tag.putInt("limit", limit);
        return tag;
    }

    public static BlockUndo load(CompoundTag tag) {
        // With no stored limit the journal is effectively uncapped.
        BlockUndo undo = new BlockUndo(tag.contains("limit") ? tag.getInt("limit") : Integer.MAX_VALUE);
        // 10 is the NBT compound tag type, so entries of any other type are not read.
        ListTag paletteTag = tag.getList("palette", 10);
        List<BlockState> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            palette.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK.asLookup(), paletteTag.getCompound(i)));
        }
        long[] positions = tag.getLongArray("positions");
        int[] states = tag.getIntArray("states");
        // If the arrays differ in length, the extra entries of the longer one are dropped.
        for (int i = 0; i < Math.min(positions.length, states.length); i++) {
            // Entries pointing outside the palette are skipped rather than failing the load.
            if (states[i] < 0 || states[i] >= palette.size()) continue;
            // The limit is not checked here, so a loaded journal may hold more than limit entries.
            // Save order is kept, so undo order survives a reload.
            undo.originals.put(positions[i], palette.get(states[i]));
        }
        return undo;
    }
}
