/*
 * Builds a two-storey guild hall from blocks around a base position and gives the handler the
 * spots where it places people inside. build runs fixed steps in order. First it clears and fills
 * the plot, paves it and rings it with a low fence. Then it raises the ground walls, upper floor,
 * upper walls and a stepped roof. Last it cuts the doorway and windows, lays the stairs and sets
 * the counter, lamps and desk. Later steps overwrite blocks from earlier ones, so the order
 * matters. All offsets are relative to base, whose y is the floor layer, and the front wall is at
 * +z.
 */
package fr.jallanor.slrdungeons.guild;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class GuildHallBuilder {

    /**
     * Half the side of the footprint: walls stand at offsets -11 and +11, giving a 23 by 23
     * outline.
     */
    public static final int HALF = 11;
    /**
     * Storey heights in blocks: ground walls fill y 1 to 6, the upper floor sits at y 6, upper
     * walls fill y 7 to 11 and the roof starts at y 12.
     */
    public static final int GROUND_HEIGHT = 6;
    public static final int UPPER_HEIGHT = 5;

    private static final int PLOT = 5;

    private GuildHallBuilder() {
    }

    /**
     * Centre of the three-wide front opening in the +z wall, one block above the paving.
     */
    public static BlockPos doorway(BlockPos base) {
        return base.offset(0, 1, HALF);
    }

    /** The director's desk on the upper floor, toward the back wall. */
    public static BlockPos office(BlockPos base) {
        // Lands at y 7, standing on the upper floor at y 6, and at z -7, just in front of the desk
        // that furnish lays at z -8.
        return base.offset(0, 1 + GROUND_HEIGHT, -(HALF - 4));
    }

    /** A random spot on the ground floor. */
    public static BlockPos floor(BlockPos base, RandomSource random) {
        // Offsets run -8 to 7 in x and -7 to 6 in z, so the spot is always inside the walls,
        // though it may fall on the counter or the stairs.
        return base.offset(random.nextInt(16) - 8, 1, random.nextInt(14) - 7);
    }

    public static void build(ServerLevel level, BlockPos base, GuildPalette palette) {
        // Seeded from the base position, so a given base always yields the same sequence.
        RandomSource random = RandomSource.create(base.asLong() ^ 0x6c7a11L);
        clearPlot(level, base);
        pave(level, base, palette);
        walls(level, base, palette, GROUND_HEIGHT, 1);
        floorSlab(level, base, palette, GROUND_HEIGHT);
        walls(level, base, palette, UPPER_HEIGHT, 1 + GROUND_HEIGHT);
        roof(level, base, palette);

        // These run after the shell, so the air, glass and stair blocks they set are not
        // overwritten by walls or the upper floor.
        openings(level, base, palette);
        stairs(level, base, palette);
        counter(level, base, palette);
        furnish(level, base, palette, random);
    }

    private static void set(ServerLevel level, BlockPos at, BlockState state) {
        // UPDATE_CLIENTS sends each change to players without notifying neighbouring blocks.
        level.setBlock(at, state, Block.UPDATE_CLIENTS);
    }

    private static void clearPlot(ServerLevel level, BlockPos base) {
        // Covers a 33 by 33 square, offsets -16 to 16, five blocks past the walls, so the paved
        // yard and fence are included.
        int reach = HALF + 5;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Clears up to 26 above base, past the roof's last layer at 23.
                for (int dy = 1; dy <= GROUND_HEIGHT + UPPER_HEIGHT + 15; dy++) {
                    set(level, base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
                // Only air from y 0 down to y -4 becomes dirt, so caves or overhangs under the
                // plot are filled while existing ground and fluids stay.
                for (int dy = 0; dy >= -4; dy--) {
                    BlockPos below = base.offset(dx, dy, dz);
                    if (level.getBlockState(below).isAir()) {
                        set(level, below, Blocks.DIRT.defaultBlockState());
                    }
                }
            }
        }
    }

    private static void pave(ServerLevel level, BlockPos base, GuildPalette palette) {
        int reach = HALF + 5;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Floor material covers the footprint out to the walls; the band from 12 to 16
                // gets the path material.
                boolean inside = Math.abs(dx) <= HALF && Math.abs(dz) <= HALF;
                set(level, base.offset(dx, 0, dz), inside ? palette.floor() : palette.path());
            }
        }
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // A one-block fence on the outer edge at offset 16; on the +z side the five blocks
                // with |dx| up to 2 stay open as a gateway in line with the doorway.
                if (Math.abs(dx) == reach || Math.abs(dz) == reach) {
                    boolean gateway = (dz == reach) && Math.abs(dx) <= 2;
                    if (!gateway) {
                        set(level, base.offset(dx, 1, dz), palette.trim());
                    }
                }
            }
        }
    }

    private static void walls(ServerLevel level, BlockPos base, GuildPalette palette, int height, int from) {
        for (int dy = from; dy < from + height; dy++) {
            for (int dx = -HALF; dx <= HALF; dx++) {
                for (int dz = -HALF; dz <= HALF; dz++) {
                    // Only the perimeter ring is set; the interior is left for floorSlab and the
                    // furniture.
                    if (Math.abs(dx) == HALF || Math.abs(dz) == HALF) {
                        // Corner columns use the trim material.
                        boolean corner = Math.abs(dx) == HALF && Math.abs(dz) == HALF;
                        set(level, base.offset(dx, dy, dz), corner ? palette.trim() : palette.wall());
                    }
                }
            }
        }
    }

    /**
     * Covers the interior at y 6, the top row of the ground walls, from -10 to 10 in x and z. A 5
     * by 5 opening at x -2 to 2, z -10 to -6 is left for the stairs.
     */
    private static void floorSlab(ServerLevel level, BlockPos base, GuildPalette palette, int at) {
        for (int dx = -HALF + 1; dx <= HALF - 1; dx++) {
            for (int dz = -HALF + 1; dz <= HALF - 1; dz++) {
                // The stairwell well stays open down to the ground floor.
                if (dx >= -2 && dx <= 2 && dz <= -HALF + 5 && dz >= -HALF + 1) {
                    continue;
                }
                set(level, base.offset(dx, at, dz), palette.floor());
            }
        }
    }

    private static void roof(ServerLevel level, BlockPos base, GuildPalette palette) {
        int top = 1 + GROUND_HEIGHT + UPPER_HEIGHT;
        // Each layer is a hollow ring one block higher and one further in. Step 0 is at y 12 over
        // the wall line at ±11. The break below stops after step 11, a single cap block at y 23.
        for (int step = 0; step <= HALF; step++) {
            int inset = step;
            int y = top + step;
            if (inset > HALF) {
                break;
            }
            for (int dx = -HALF + inset; dx <= HALF - inset; dx++) {
                for (int dz = -HALF + inset; dz <= HALF - inset; dz++) {
                    boolean edge = dx == -HALF + inset || dx == HALF - inset
                            || dz == -HALF + inset || dz == HALF - inset;
                    // Only the ring edge is set, so the roof is hollow; at step 11 the ring is the
                    // single cap block.
                    if (edge || step >= HALF) {
                        set(level, base.offset(dx, y, dz), palette.roof());
                    }
                }
            }
            if (HALF - inset <= 0) {
                break;
            }
        }
    }

    private static void openings(ServerLevel level, BlockPos base, GuildPalette palette) {
        // A three-wide, three-high doorway at y 1 to 3 in the +z wall.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = 1; dy <= 3; dy++) {
                set(level, base.offset(dx, dy, HALF), Blocks.AIR.defaultBlockState());
            }
        }
        // Lamps over the doorway.
        for (int dx = -2; dx <= 2; dx++) {
            set(level, base.offset(dx, GROUND_HEIGHT - 2, HALF), palette.lamp());
        }
        // Windows on all four walls, on both storeys.
        for (int along = -8; along <= 8; along += 3) {
            // along takes -8, -5, -2, 1, 4 and 7, each paired with y 2 and 3 on the ground storey
            // and y 8 and 9 upstairs, on all four walls.
            for (int dy : new int[] {2, 3, 2 + GROUND_HEIGHT, 3 + GROUND_HEIGHT}) {
                // Not where the doorway sits.
                if (Math.abs(along) <= 1 && dy <= 3) {
                    // The skip covers along 1 on every wall, not only the front, so no wall has a
                    // ground-floor window at offset 1.
                    continue;
                }
                set(level, base.offset(along, dy, HALF), palette.glass());
                set(level, base.offset(along, dy, -HALF), palette.glass());
                set(level, base.offset(HALF, dy, along), palette.glass());
                set(level, base.offset(-HALF, dy, along), palette.glass());
            }
        }
    }

    private static void stairs(ServerLevel level, BlockPos base, GuildPalette palette) {
        // Six steps climbing toward +z: step 0 is at y 1, z -10, and step 5 is at y 6, z -5, level
        // with the upper floor just past the stairwell edge.
        for (int step = 0; step < GROUND_HEIGHT; step++) {
            int dz = -HALF + 1 + step;
            for (int dx = -1; dx <= 1; dx++) {
                set(level, base.offset(dx, 1 + step, dz), palette.floor());
                // Clears from above each tread up to y 7, giving headroom and removing any block
                // in the path.
                for (int dy = 2 + step; dy <= GROUND_HEIGHT + 1; dy++) {
                    set(level, base.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    private static void counter(ServerLevel level, BlockPos base, GuildPalette palette) {
        // A nine-block counter at x -8, z -3 to 5, with a trim base at y 1 and a slab top at y 2;
        // the quartermaster's spot at x -9 lies behind it toward the -x wall.
        for (int dz = -3; dz <= 5; dz++) {
            set(level, base.offset(-HALF + 3, 1, dz), palette.trim());
            set(level, base.offset(-HALF + 3, 2, dz), palette.slab());
        }
    }

    private static void furnish(ServerLevel level, BlockPos base, GuildPalette palette, RandomSource random) {
        // Lamps on a grid at -9, -4, 1 and 6 in both x and z, sixteen per storey. One layer is set
        // into the upper floor at y 6 and one at y 11, the top row under the roof.
        for (int dx = -HALF + 2; dx <= HALF - 2; dx += 5) {
            for (int dz = -HALF + 2; dz <= HALF - 2; dz += 5) {
                set(level, base.offset(dx, GROUND_HEIGHT, dz), palette.lamp());
                set(level, base.offset(dx, GROUND_HEIGHT + UPPER_HEIGHT, dz), palette.lamp());
            }
        }
        // The desk runs five blocks at z -8, behind the director's spot, with a lamp at z -9
        // between it and the back wall.
        BlockPos desk = office(base);
        for (int dx = -2; dx <= 2; dx++) {
            set(level, desk.offset(dx, 0, -1), palette.trim());
            set(level, desk.offset(dx, 1, -1), palette.slab());
        }
        set(level, desk.offset(0, 0, -2), palette.lamp());
    }
}
