/*
 * Lays out numbered duel arenas far out in the world, one per slot along the X axis, and answers
 * geometry questions about them. build checks the 21 by 21 area around a centre and clears blocks
 * left by an earlier arena. It then places a floor, lamps and a wall ring through a BlockUndo, so
 * takeDown can reverse exactly those placements. When no undo record is at hand, takeDown falls
 * back to removing arena block types by scan. box, inside and contains are three differently sized
 * tests of the same arena, for entity searches, coordinates and block positions.
 */
package fr.jallanor.slrdungeons.duel;

import fr.jallanor.slrdungeons.endgame.monarch.BlockUndo;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

final class DuelArena {

    static final int ORIGIN_X = 6_000_008;
    static final int ORIGIN_Z = -6_000_008;
    static final int SLOT_SPACING = 512;
    static final int FLOOR_Y = 200;

    static final int HALF = 10;
    static final int WALL_HEIGHT = 5;

    static final int MAX = 8;

    static final int UNDO_LIMIT = 2_000;

    private DuelArena() {
    }

    /**
     * Slots sit SLOT_SPACING blocks apart on X, share one Z and take the floor height as Y; slot 2
     * gives (6_001_032, 200, -6_000_008).
     */
    static BlockPos centre(int slot) {
        return new BlockPos(ORIGIN_X + slot * SLOT_SPACING, FLOOR_Y, ORIGIN_Z);
    }

    /**
     * Matches by block type only, so any polished blackstone, polished blackstone bricks or
     * shroomlight counts as arena material, wherever it came from.
     */
    static boolean ours(BlockState state) {
        return state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                || state.is(Blocks.POLISHED_BLACKSTONE)
                || state.is(Blocks.SHROOMLIGHT);
    }

    /**
     * The centre block's unit box grown by 11 sideways and 8 up and down; for a centre at X
     * 6_000_008 and Y 200 it spans X 5_999_997 to 6_000_020 and Y 192 to 209.
     */
    static AABB box(BlockPos centre) {
        return new AABB(centre).inflate(HALF + 1.0, 8.0, HALF + 1.0);
    }

    /**
     * Measured from the middle of the centre block: up to 11.5 out on X and Z, which is one block
     * past the walls, and Y from 196 up to 217.
     */
    static boolean inside(BlockPos centre, double x, double y, double z) {
        double cx = centre.getX() + 0.5;
        double cz = centre.getZ() + 0.5;
        return Math.abs(x - cx) <= HALF + 1.5
                && Math.abs(z - cz) <= HALF + 1.5
                && y >= FLOOR_Y - 4
                && y <= 217.0;
    }

    /**
     * Block test within 10 of the centre on X and Z, from the floor layer at Y 199 up to Y 205,
     * one above the top wall row.
     */
    static boolean contains(BlockPos centre, BlockPos pos) {
        return Math.abs(pos.getX() - centre.getX()) <= HALF
                && Math.abs(pos.getZ() - centre.getZ()) <= HALF
                && pos.getY() >= FLOOR_Y - 1
                && pos.getY() <= FLOOR_Y + WALL_HEIGHT;
    }

    /**
     * Start points lie 7 blocks north (lower Z) or south of the centre block's middle, standing on
     * the floor; with markYaw, yaw 0 faces south and 180 faces north, so each fighter faces the
     * centre.
     */
    static Vec3 mark(BlockPos centre, boolean northMark) {
        return new Vec3(centre.getX() + 0.5, FLOOR_Y, centre.getZ() + 0.5 + (northMark ? -7 : 7));
    }

    static float markYaw(boolean northMark) {
        return northMark ? 0f : 180f;
    }

    /**
     * Returns null when the area is blocked or a placement fails, after undoing what was placed.
     * The centre's own Y is used here, so callers pass a centre at FLOOR_Y for the layout to match
     * contains and inside.
     */
    @Nullable
    static BlockUndo build(ServerLevel level, BlockPos centre) {
        // Refuse the spot if anything other than air or our own leftover blocks is in the way.
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        // Set when leftover arena blocks are found, so they are cleared first and the build starts
        // from air.
        boolean dirty = false;
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                for (int dy = -1; dy <= WALL_HEIGHT; dy++) {
                    probe.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    BlockState existing = level.getBlockState(probe);
                    if (ours(existing)) {
                        dirty = true;
                    } else if (!existing.isAir()) {
                        return null;
                    }
                }
            }
        }
        if (dirty) {
            clearLeftovers(level, centre);
        }

        BlockUndo undo = new BlockUndo(UNDO_LIMIT);
        BlockState floor = Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        BlockState lamp = Blocks.SHROOMLIGHT.defaultBlockState();
        BlockState wall = Blocks.POLISHED_BLACKSTONE.defaultBlockState();

        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                boolean rim = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
                probe.set(centre.getX() + dx, centre.getY() - 1, centre.getZ() + dz);
                // Lamps go where both offsets are multiples of 5 off the rim, meaning dx and dz
                // each in -5, 0 or 5: nine shroomlights in the floor.
                BlockState ground = (!rim && dx % 5 == 0 && dz % 5 == 0) ? lamp : floor;
                // The floor takes 441 placements and the 80 rim columns 5 wall blocks each, 841 in
                // all, against the 2_000 given to BlockUndo; a false from place rolls back
                // everything recorded so far.
                if (!undo.place(level, probe.immutable(), ground)) {
                    undo.undo(level);
                    return null;
                }
                if (rim) {
                    for (int dy = 0; dy < WALL_HEIGHT; dy++) {
                        probe.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                        if (!undo.place(level, probe.immutable(), wall)) {
                            undo.undo(level);
                            return null;
                        }
                    }
                }
            }
        }
        return undo;
    }

    /**
     * Without a non-empty undo record the arena is removed by type scan, which also clears
     * arena-type blocks that build did not place.
     */
    static void takeDown(ServerLevel level, BlockPos centre, @Nullable BlockUndo undo) {
        if (undo != null && !undo.isEmpty()) {
            undo.undo(level);
        } else {
            clearLeftovers(level, centre);
        }
    }

    private static void clearLeftovers(ServerLevel level, BlockPos centre) {
        BlockState air = Blocks.AIR.defaultBlockState();
        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (int dx = -HALF; dx <= HALF; dx++) {
            for (int dz = -HALF; dz <= HALF; dz++) {
                for (int dy = -1; dy <= WALL_HEIGHT; dy++) {
                    probe.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
                    if (ours(level.getBlockState(probe))) {
                        // UPDATE_CLIENTS sends the change to clients without triggering neighbour
                        // block updates.
                        level.setBlock(probe, air, Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
    }
}
