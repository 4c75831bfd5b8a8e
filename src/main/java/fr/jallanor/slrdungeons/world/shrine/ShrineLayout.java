package fr.jallanor.slrdungeons.world.shrine;

import fr.jallanor.slrdungeons.world.event.CampLayout;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The fixed shape of a shrine: a round deepslate floor on a cobbled footing,
 * a blackstone plinth at the centre and four pylons crowned with the kind's
 * light. Other kinds are laid by {@link VestigeLayouts}.
 */
public final class ShrineLayout {
    /** Floor radius, in blocks. */
    public static final double RADIUS = 4.5;
    /** How deep the footing under the floor may reach. */
    private static final int FOOTING = 3;

    private ShrineLayout() {
    }

    /**
     * Height of the orb above the centre block.
     */
    public static final double ORB_HEIGHT = 3.35;

    /**
     * Top of the dais above the centre block.
     */
    public static final double DAIS_TOP = 1.0;

    /**
     * Where the kind's heart floats: above the plinth for a shrine, its
     * marked place otherwise (see {@link VestigeLayouts#heart}).
     */
    public static Vec3 orb(final BlockPos centre, final ShrineKind kind) {
        return kind.shrine() ? orb(centre) : VestigeLayouts.heart(centre, kind);
    }

    /**
     * The orb above a shrine's centre.
     */
    public static Vec3 orb(final BlockPos centre) {
        return new Vec3(centre.getX() + 0.5, centre.getY() + ORB_HEIGHT, centre.getZ() + 0.5);
    }

    /**
     * Lay the structure around {@code centre}. Every changed block is recorded
     * with its previous state so it can be undone.
     */
    public static List<CampLayout.Placed> build(final ServerLevel level, final BlockPos centre,
            final ShrineKind kind) {
        if (!kind.shrine()) {
            return VestigeLayouts.build(level, centre, kind);
        }
        final List<CampLayout.Placed> placed = new ArrayList<>();

        // ceil(4.5) = 5, so the square runs -5..5 and the distance test trims it to a disc: (4, 2)
        // at 4.47 is kept, (3, 4) at 5.0 is not.
        final int reach = (int) Math.ceil(RADIUS);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                final double dist = Math.sqrt(dx * dx + dz * dz);
                if (dist > RADIUS) {
                    continue;
                }
                final BlockPos ground = centre.offset(dx, 0, dz);
                // A floor block that could not go down, unloaded or occupied, gets no footing
                // beneath it.
                if (!level.isLoaded(ground) || !put(level, ground, floor(dx, dz, dist), placed)) {
                    continue;
                }
                // footing: cobbled deepslate under the floor, down to the
                // first block that cannot be replaced
                for (int sink = 1; sink <= FOOTING; sink++) {
                    final BlockPos deep = ground.below(sink);
                    if (!replaceable(level, deep)
                            || !put(level, deep, Blocks.COBBLED_DEEPSLATE.defaultBlockState(), placed)) {
                        break;
                    }
                }
            }
        }

        // altar plinth, topped with a light block
        put(level, centre.above(1), Blocks.POLISHED_BLACKSTONE_BRICKS.defaultBlockState(), placed);
        put(level, centre.above(2), Blocks.CHISELED_POLISHED_BLACKSTONE.defaultBlockState(), placed);
        // The orb at ORB_HEIGHT 3.35 sits inside this light block, which spans 3.0 to 4.0 above
        // the centre.
        put(level, centre.above(3), Blocks.LIGHT.defaultBlockState()
                .setValue(LightBlock.LEVEL, 12), placed);

        // pylons: chiselled stubs with the kind's light
        for (final int[] corner : new int[][] { { 3, 3 }, { -3, 3 }, { 3, -3 }, { -3, -3 } }) {
            final BlockPos pylon = centre.offset(corner[0], 1, corner[1]);
            if (put(level, pylon, Blocks.CHISELED_DEEPSLATE.defaultBlockState(), placed)) {
                put(level, pylon.above(), kind.light(), placed);
            }
        }
        return placed;
    }

    /**
     * @return how many blocks put back the way they were.
     */
    public static int undo(final ServerLevel level, final List<CampLayout.Placed> placed) {
        return CampLayout.undo(level, placed);
    }

    /** The floor, banded toward a brick rim. */
    private static BlockState floor(final int dx, final int dz, final double dist) {
        // Examples: (0, 0) is polished; (1, 1) at 1.41 is tiles; (3, 0) at 3.0 and (2, 2) at 2.83
        // are chiselled; (3, 1) at 3.16 is polished; anything past 3.9 is brick.
        if (dist > 3.9) {
            return Blocks.DEEPSLATE_BRICKS.defaultBlockState();
        }
        final boolean axis = (dx == 0 || dz == 0 || Math.abs(dx) == Math.abs(dz)) && dist > 2.6;
        if (axis) {
            return Blocks.CHISELED_DEEPSLATE.defaultBlockState();
        }
        return dist > 3.1 || dist < 1.2
                ? Blocks.POLISHED_DEEPSLATE.defaultBlockState()
                : Blocks.DEEPSLATE_TILES.defaultBlockState();
    }

    /** A loaded, replaceable block with no fluid in it. */
    static boolean replaceable(final ServerLevel level, final net.minecraft.core.BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        // A replaceable block holding fluid, such as water, counts as occupied, so put never
        // overwrites fluid.
        return level.isLoaded(pos)
                && (state.isAir() || state.canBeReplaced())
                && level.getFluidState(pos).isEmpty();
    }

    static boolean put(final ServerLevel level, final BlockPos pos, final BlockState state,
            final List<CampLayout.Placed> placed) {
        if (!replaceable(level, pos)) {
            return false;
        }
        final BlockState before = level.getBlockState(pos);
        // Flag 3 updates neighbours and sends the change to clients. A failed set is not recorded,
        // so undo never touches that block.
        if (!level.setBlock(pos, state, 3)) {
            return false;
        }
        // before is read ahead of setBlock, and the stored after-state is read back from the level
        // rather than taken from the argument. pos is made immutable because a caller may pass a
        // mutable position.
        placed.add(new CampLayout.Placed(pos.immutable(), before, level.getBlockState(pos)));
        return true;
    }
}
