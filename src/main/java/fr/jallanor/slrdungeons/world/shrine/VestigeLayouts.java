package fr.jallanor.slrdungeons.world.shrine;

import fr.jallanor.slrdungeons.world.event.CampLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.GrindstoneBlock;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SkullBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.phys.Vec3;

/**
 * The layouts of the vestiges (stele, breach, camp), with {@link #heart}
 * marking where each one's heart hangs. Every block is laid through
 * {@link ShrineLayout}'s {@code put}, so a rebuild can be undone exactly.
 */
final class VestigeLayouts {
    private VestigeLayouts() {
    }

    /**
     * Where a vestige's heart hangs: in front of the stele's pillar, at the
     * centre of the Breach's ring, just above the camp's fire.
     */
    static Vec3 heart(final BlockPos centre, final ShrineKind kind) {
        // The STELE heart lies in block (0, 3, 2), just in front of the pillar's arm at dz = 1 and
        // beside the light at (0, 3, 3). The BREACH heart lies in its light block at (0, 3, 0).
        return switch (kind) {
            // in front of the pillar, beside its hidden light
            case STELE -> new Vec3(centre.getX() + 0.5, centre.getY() + 3.4, centre.getZ() + 2.5);
            // the centre of the ring
            case BREACH -> new Vec3(centre.getX() + 0.5, centre.getY() + 3.5, centre.getZ() + 0.5);
            // low on the campfire
            case CAMP -> new Vec3(centre.getX() + 0.5, centre.getY() + 0.52, centre.getZ() + 0.5);
            // Shrines do not reach here through ShrineLayout.orb(centre, kind), which sends them
            // to the plinth first.
            default -> ShrineLayout.orb(centre);
        };
    }

    /** Lay {@code kind}'s layout around {@code centre}; everything is recorded for undo. */
    static List<CampLayout.Placed> build(final ServerLevel level, final BlockPos centre,
            final ShrineKind kind) {
        final Mason m = new Mason(level, centre);
        switch (kind) {
            case STELE -> stele(m);
            case BREACH -> breach(m);
            case CAMP -> camp(m);
            default -> {
            }
        }
        return m.placed;
    }

    // the stele: a round cracked floor, a cross-shaped pillar banded with
    // crying obsidian, a thin spire crowned with amethyst and four soul braziers.

    private static void stele(final Mason m) {
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                final double d = Math.sqrt(dx * dx + dz * dz);
                // The loop runs to ±4 but the floor is a disc of radius 3.6: (3, 2) at 3.61 is
                // dropped, (2, 2) at 2.83 kept.
                if (d > 3.6) {
                    continue;
                }
                final boolean runesAxis = (dx == 0 || dz == 0) && d > 2.6;
                final BlockState floor = runesAxis
                        ? Blocks.CHISELED_DEEPSLATE.defaultBlockState()
                        : d > 2.6
                                ? (crack(dx, dz, 3) ? Blocks.CRACKED_DEEPSLATE_BRICKS : Blocks.DEEPSLATE_BRICKS)
                                        .defaultBlockState()
                                : (crack(dx, dz, 4) ? Blocks.CRACKED_DEEPSLATE_TILES : Blocks.DEEPSLATE_TILES)
                                        .defaultBlockState();
                if (m.put(dx, 0, dz, floor)) {
                    m.footing(dx, dz, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), 3);
                }
            }
        }

        // the pillar: a 3x3 base with chiselled corners, a cross-shaped column above
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The corners rise one block only. The cross runs up to y = 5 and the spire
                // carries on to y = 10, eleven blocks in all, matching ShrineKind.height for
                // STELE.
                final boolean corner = dx != 0 && dz != 0;
                m.put(dx, 1, dz, corner
                        ? Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState()
                        : Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                if (!corner) {
                    m.put(dx, 2, dz, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
                    m.put(dx, 3, dz, Blocks.POLISHED_DEEPSLATE.defaultBlockState());
                    // crying obsidian arms around a polished core
                    final boolean sealed = dx == 0 && dz == 0;
                    m.put(dx, 4, dz, sealed
                            ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                            : Blocks.CRYING_OBSIDIAN.defaultBlockState());
                    m.put(dx, 5, dz, Blocks.DEEPSLATE_TILES.defaultBlockState());
                }
            }
        }
        // the spire, crowned with amethyst
        m.put(0, 6, 0, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        m.put(0, 7, 0, Blocks.CRYING_OBSIDIAN.defaultBlockState());
        m.put(0, 8, 0, Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState());
        m.put(0, 9, 0, Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState());
        m.put(0, 10, 0, Blocks.AMETHYST_CLUSTER.defaultBlockState());

        // braziers: soul campfires on walls at the corners
        for (final int[] corner : new int[][] { { 2, 2 }, { -2, 2 }, { 2, -2 }, { -2, -2 } }) {
            // The campfire goes up only if its wall did. (±2, ±2) lies at 2.83, inside the floor.
            if (m.put(corner[0], 1, corner[1], Blocks.POLISHED_BLACKSTONE_WALL.defaultBlockState())) {
                m.put(corner[0], 2, corner[1], Blocks.SOUL_CAMPFIRE.defaultBlockState());
            }
        }

        // a hidden light beside the heart
        m.put(0, 3, 3, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 9));
    }

    // the shattered gate: an upright ring of obsidian and blackstone, burst
    // open on one side, with ruin spilled around it.

    private static void breach(final Mason m) {
        final double radius = 4.3;
        final double centreY = 3.5;

        // the ring stone: a band around the ring's radius in the x-y plane
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = 0; dy <= 8; dy++) {
                // The ring stands in the x-y plane at z = 0. A block stays when its distance from
                // (0, 3.5) is within 0.75 of 4.3, that is 3.55 to 5.05; dy 0..8 gives the nine
                // blocks of ShrineKind.height for BREACH. Below dy = 0 the ring is cut off: (0, 0)
                // at 3.5 is dropped, (1, 0) at 3.64 kept.
                final double d = Math.sqrt((double) dx * dx + (dy - centreY) * (dy - centreY));
                final double thick = Math.abs(d - radius);
                if (thick > 0.75) {
                    continue;
                }
                // atan2 gives -180..180 degrees, 0 toward +x and 90 straight up, so the gap spans
                // the upper -x side.
                final double ang = Math.toDegrees(Math.atan2(dy - centreY, dx));
                // the gap it burst through, high on the west side
                final boolean gap = ang > 100 && ang < 152;
                if (gap) {
                    continue;
                }
                // every fifth segment is crying obsidian
                final int seg = (int) Math.floor((ang + 360) / 24.0);
                final BlockState stone = seg % 5 == 0
                        ? Blocks.CRYING_OBSIDIAN.defaultBlockState()
                        : thick > 0.45
                                ? Blocks.BLACKSTONE.defaultBlockState()
                                : Blocks.OBSIDIAN.defaultBlockState();
                m.put(dx, dy, 0, stone);
                // the ring has width: a polished rim on both faces, now and
                // then gilded
                if (thick <= 0.35) {
                    // Segments 10 and 17 get gilded rims; 10 is also a crying obsidian segment.
                    final BlockState rim = seg % 7 == 3
                            ? Blocks.GILDED_BLACKSTONE.defaultBlockState()
                            : Blocks.POLISHED_BLACKSTONE.defaultBlockState();
                    m.put(dx, dy, 1, rim);
                    m.put(dx, dy, -1, rim);
                }
            }
        }

        // rubble spilled on the west side
        final int[][] rubble = { { -4, 0, 0 }, { -3, 0, 1 }, { -3, 0, -1 }, { -2, 0, 0 }, { -4, 0, 2 }, { -5, 0, -1 },
                { -3, 1, 0 }, { -1, 0, 2 }, { -2, 0, -2 }, { -5, 0, 1 } };
        final BlockState[] rubbleKinds = {
                Blocks.BLACKSTONE.defaultBlockState(),
                Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState(),
                Blocks.OBSIDIAN.defaultBlockState(),
                Blocks.BLACKSTONE_SLAB.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE.defaultBlockState(),
                Blocks.CRYING_OBSIDIAN.defaultBlockState(),
                Blocks.BLACKSTONE_SLAB.defaultBlockState(),
                Blocks.COBBLED_DEEPSLATE_WALL.defaultBlockState(),
                Blocks.POLISHED_BLACKSTONE_BRICK_SLAB.defaultBlockState(),
        };
        for (int i = 0; i < rubble.length; i++) {
            m.put(rubble[i][0], rubble[i][1], rubble[i][2], rubbleKinds[i]);
        }

        // amethyst scattered around the ring
        for (final int[] crystal : new int[][] { { 3, 2 }, { -2, 3 }, { 4, -2 }, { 1, -3 }, { -5, -2 } }) {
            m.put(crystal[0], 0, crystal[1], Blocks.AMETHYST_CLUSTER.defaultBlockState());
        }

        // a hidden light at the ring's centre
        m.put(0, 3, 0, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, 10));
    }

    // the camp: a cold campfire with log seats, two tents and scattered stores.

    private static void camp(final Mason m) {
        // fireplace
        m.put(0, 0, 0, Blocks.CAMPFIRE.defaultBlockState().setValue(CampfireBlock.LIT, false));

        // log seats: one along x north of the fire, two along z to either side
        m.grounded(-1, 0, -2,
                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        m.grounded(0, 0, -2,
                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        m.grounded(1, 0, -2,
                Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.X));
        for (final int dz : new int[] { 0, 1 }) {
            m.grounded(2, 0, dz,
                    Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
            m.grounded(-2, 0, dz,
                    Blocks.STRIPPED_SPRUCE_LOG.defaultBlockState().setValue(RotatedPillarBlock.AXIS, Direction.Axis.Z));
        }

        // two tents: a white one to the west, webbed, and a brown one to the east
        tent(m, -8, Blocks.WHITE_WOOL.defaultBlockState(), Blocks.LIGHT_GRAY_CARPET.defaultBlockState(), true);
        tent(m, 4, Blocks.BROWN_WOOL.defaultBlockState(), Blocks.RED_CARPET.defaultBlockState(), false);

        // stores: stacked barrels, a barrel on its side, a grindstone and a cauldron
        if (m.grounded(-2, 0, -4,
                Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP))) {
            m.put(-2, 1, -4, Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.UP));
        }
        m.grounded(-1, 0, -4,
                Blocks.BARREL.defaultBlockState().setValue(BarrelBlock.FACING, Direction.SOUTH));
        m.grounded(1, 0, -4,
                Blocks.GRINDSTONE.defaultBlockState().setValue(GrindstoneBlock.FACE, AttachFace.FLOOR));
        m.grounded(2, 0, -4, Blocks.CAULDRON.defaultBlockState());

        // a webbed fence post and a skull in the dirt
        if (m.grounded(-3, 0, 3, Blocks.OAK_FENCE.defaultBlockState())) {
            m.put(-3, 1, 3, Blocks.OAK_FENCE.defaultBlockState());
            m.put(-3, 2, 3, Blocks.COBWEB.defaultBlockState());
        }
        m.grounded(3, 0, 3,
                Blocks.SKELETON_SKULL.defaultBlockState().setValue(SkullBlock.ROTATION, 6));
    }

    /** A wool tent with a ridge, a closed back, a bedroll and a fence pole at the front. */
    private static void tent(final Mason m, final int ox, final BlockState wool,
            final BlockState carpet, final boolean webbed) {
        // Each row is an A-frame five wide: wool on the ground at ox and ox+4, leaning walls at
        // ox+1 and ox+3 on y = 1, the ridge at ox+2 on y = 2. A leaning wall goes up only above a
        // base that stood.
        for (int dz = -2; dz <= 1; dz++) {
            final boolean back = dz == -2;

            if (m.grounded(ox, 0, dz, wool)) {
                m.put(ox + 1, 1, dz, wool); // left side wall
            }
            if (m.grounded(ox + 4, 0, dz, wool)) {
                m.put(ox + 3, 1, dz, wool); // right side wall
            }
            m.put(ox + 2, 2, dz, wool); // ridge
            // The back row also fills the ground between the sides and the gap under the ridge,
            // closing the tent.
            if (back) {
                m.grounded(ox + 1, 0, dz, wool);
                m.grounded(ox + 2, 0, dz, wool);
                m.grounded(ox + 3, 0, dz, wool);
                m.put(ox + 2, 1, dz, wool); // back wall, solid
            }
        }
        // the bedroll down the middle
        m.grounded(ox + 2, 0, -1, carpet);
        m.grounded(ox + 2, 0, 0, carpet);
        // Both tents get one cobweb by the bedroll; the flag only picks the side, ox+1 or ox+3.
        if (webbed) {
            m.put(ox + 1, 0, -1, Blocks.COBWEB.defaultBlockState());
        } else {
            m.put(ox + 3, 0, -1, Blocks.COBWEB.defaultBlockState());
        }

        // the fence pole at the door
        m.grounded(ox + 2, 0, 2,
                Blocks.OAK_FENCE.defaultBlockState());
        m.put(ox + 2, 1, 2, Blocks.OAK_FENCE.defaultBlockState());
    }

    /**
     * A fixed scatter, so the same point always cracks the same way.
     */
    private static boolean crack(final int dx, final int dz, final int mod) {
        // floorMod keeps the remainder non-negative for negative offsets, so the test behaves the
        // same on every side of the centre. (0, 0) gives 0 and cracks; (1, 1) gives 21, and 21 mod
        // 4 = 1, so it does not.
        return Math.floorMod(dx * 7 + dz * 13 + dx * dz, mod) == 0;
    }

    // places blocks relative to the centre and records them for undo

    private static final class Mason {
        final ServerLevel level;
        final BlockPos centre;
        final List<CampLayout.Placed> placed = new ArrayList<>();

        Mason(final ServerLevel level, final BlockPos centre) {
            this.level = level;
            this.centre = centre;
        }

        boolean put(final int dx, final int dy, final int dz, final BlockState state) {
            final BlockPos pos = centre.offset(dx, dy, dz);
            return level.isLoaded(pos) && ShrineLayout.put(level, pos, state, placed);
        }

        /** Only where there is ground to stand on. */
        boolean grounded(final int dx, final int dy, final int dz, final BlockState state) {
            final BlockPos pos = centre.offset(dx, dy, dz);
            // replaceable already fails on any fluid, so !replaceable alone would accept water
            // below; the fluid test rules that out. The target block itself is checked by put.
            return level.isLoaded(pos.below())
                    && !ShrineLayout.replaceable(level, pos.below())
                    && level.getFluidState(pos.below()).isEmpty()
                    && put(dx, dy, dz, state);
        }

        void footing(final int dx, final int dz, final BlockState state, final int depth) {
            for (int down = 1; down <= depth; down++) {
                final BlockPos pos = centre.offset(dx, -down, dz);
                // Stops at the first block that cannot be replaced or set, so the footing fills
                // gaps down to depth and never cuts into solid ground.
                if (!ShrineLayout.replaceable(level, pos) || !ShrineLayout.put(level, pos, state, placed)) {
                    return;
                }
            }
        }
    }
}
