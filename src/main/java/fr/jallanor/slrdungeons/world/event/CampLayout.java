/*
 * Builds a fixed camp of a campfire, eight fence posts and a wool tent around a centre point,
 * fitting each piece to the ground of its own column and skipping any piece that does not fit.
 * build returns one Placed record per block it actually set, in layout order. undo walks such a
 * list backwards to put the replaced states back. save and load turn the list into an NBT list and
 * back, so a camp can still be undone after a reload. The class holds no state beyond the fixed
 * layout.
 */
package fr.jallanor.slrdungeons.world.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A small camp that can be built into the world and undone again, keeping track of what each
 * placed block replaced.
 */
public final class CampLayout {

    /**
     * A block set by build: its position, the state it replaced, and the state read back from the
     * level after setting, which can differ from the requested piece state once the world has
     * adjusted it.
     */
    public record Placed(BlockPos pos, BlockState before, BlockState placed) {}

    /**
     * A layout entry: dx and dz offset the column from the centre, and dy counts up from that
     * column's ground, not from the centre's height.
     */
    private record Piece(int dx, int dy, int dz, BlockState state) {}

    private static final List<Piece> LAYOUT = layout();
    /**
     * Largest height difference, in blocks, allowed between a column's ground and the centre.
     */
    private static final int STEP = 2;

    private CampLayout() {}

    /**
     * Campfire first, then the posts (four at distance 5 on the axes, four on the diagonals at
     * 4,4), then for each of the three dx values two brown wool blocks and one ridge block; 18
     * pieces in all, kept as an immutable copy.
     */
    private static List<Piece> layout() {
        List<Piece> pieces = new ArrayList<>();
        pieces.add(new Piece(0, 0, 0, Blocks.CAMPFIRE.defaultBlockState()));
        int[][] posts = {{5, 0}, {-5, 0}, {0, 5}, {0, -5}, {4, 4}, {-4, 4}, {4, -4}, {-4, -4}};
        for (int[] p : posts) {
            pieces.add(new Piece(p[0], 0, p[1], Blocks.OAK_FENCE.defaultBlockState()));
        }
        // A small tent: two rows of brown wool with a white wool ridge between them.
        for (int dx = -1; dx <= 1; dx++) {
            pieces.add(new Piece(dx, 0, 2, Blocks.BROWN_WOOL.defaultBlockState()));
            pieces.add(new Piece(dx, 0, 4, Blocks.BROWN_WOOL.defaultBlockState()));
            // The ridge stands one block above the ground of the z = 3 column, so build's
            // sturdy-floor check, which only covers dy 0, does not apply to it.
            pieces.add(new Piece(dx, 1, 3, Blocks.WHITE_WOOL.defaultBlockState()));
        }
        return List.copyOf(pieces);
    }

    /** Raise the camp around {@code centre}, returning what went where. */
    public static List<Placed> build(ServerLevel level, BlockPos centre) {
        List<Placed> placed = new ArrayList<>();
        for (Piece piece : LAYOUT) {
            BlockPos column = centre.offset(piece.dx(), 0, piece.dz());
            if (!level.isLoaded(column)) {
                continue;
            }
            // The heightmap gives the first open block above the topmost motion-blocking, non-leaf
            // block, so for dy 0 the block below is that ground. Example: centre at y 64 and a
            // ground position at y 67 differ by 3, which is over STEP, so the piece is skipped.
            BlockPos ground = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, column);
            if (Math.abs(ground.getY() - centre.getY()) > STEP) {
                continue; // too deep a step from the centre
            }
            BlockPos pos = ground.above(piece.dy());
            BlockState before = level.getBlockState(pos);
            // Only air or replaceable blocks without fluid are overwritten.
            if ((!before.isAir() && !before.canBeReplaced())
                || !level.getFluidState(pos).isEmpty()) {
                continue;
            }
            if (piece.dy() == 0
                    && !level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) {
                continue; // nothing sturdy to stand on
            }
            if (!level.setBlock(pos, piece.state(), Block.UPDATE_ALL)) {
                continue;
            }
            // The state is read back rather than taken from the piece, so undo compares against
            // what the world really holds.
            placed.add(new Placed(pos, before, level.getBlockState(pos)));
        }
        return placed;
    }

    /** Put back what the camp replaced, newest first, skipping blocks that have changed since. */
    public static int undo(ServerLevel level, List<Placed> placed) {
        int restored = 0;
        // Walking newest first means that if a list names the same position twice, the earliest
        // replaced state is the one left in place.
        for (int i = placed.size() - 1; i >= 0; i--) {
            Placed block = placed.get(i);
            if (!level.isLoaded(block.pos())) {
                continue;
            }
            BlockState now = level.getBlockState(block.pos());
            // Comparison is by block, not full state, so property changes such as a fence
            // connecting still count as unchanged; any cauldron matches any other, since filling
            // one swaps the block.
            boolean same = now.is(block.placed().getBlock())
                || (block.placed().is(BlockTags.CAULDRONS) && now.is(BlockTags.CAULDRONS));
            if (!same) {
                continue; // the block has changed since, leave it standing
            }
            // Clearing the block entity first keeps any container contents from spilling when the
            // block is replaced.
            Clearable.tryClear(level.getBlockEntity(block.pos()));
            level.setBlock(block.pos(), block.before(), Block.UPDATE_ALL);
            restored++;
        }
        return restored;
    }

    /**
     * Each entry holds the position packed into a long and the two block states as compounds; load
     * reads the same keys.
     */
    public static ListTag save(List<Placed> placed) {
        ListTag list = new ListTag();
        for (Placed block : placed) {
            CompoundTag e = new CompoundTag();
            e.putLong("pos", block.pos().asLong());
            e.put("before", NbtUtils.writeBlockState(block.before()));
            e.put("placed", NbtUtils.writeBlockState(block.placed()));
            list.add(e);
        }
        return list;
    }

    public static List<Placed> load(ListTag list, HolderGetter<Block> blocks) {
        List<Placed> placed = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            // Entries without a compound under placed are dropped rather than loaded with a
            // guessed state.
            if (e.contains("placed", Tag.TAG_COMPOUND)) {
                placed.add(new Placed(BlockPos.of(e.getLong("pos")),
                    NbtUtils.readBlockState(blocks, e.getCompound("before")),
                    NbtUtils.readBlockState(blocks, e.getCompound("placed"))));
            }
        }
        return placed;
    }
}
