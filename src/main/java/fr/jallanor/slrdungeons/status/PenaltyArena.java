package fr.jallanor.slrdungeons.status;

import fr.jallanor.slrdungeons.endgame.monarch.BlockUndo;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The penalty arena: a sandstone floor with a kerb and barrier walls, decorated
 * deterministically with coarse dirt, dead bushes and bone blocks.
 */
public final class PenaltyArena {

	/** Half-size: the arena is {@code 2 * HALF + 1} on a side. */
	public static final int HALF = 16;

	/** How high the walls climb above the floor. */
	static final int WALL = 10;

	/**
	 * A palette check, not a build: the veto in build accepts these blocks, so an earlier arena
	 * left in place can be carved over. sweep turns every one of them to air, wherever it came
	 * from.
	 */
	static final int LIMIT = 13132;

	private PenaltyArena() {}

	/** True for a block of the arena's palette. */
	public static boolean isOurs(BlockState state) {
		return state.is(Blocks.SMOOTH_SANDSTONE) || state.is(Blocks.SANDSTONE)
				|| state.is(Blocks.CUT_SANDSTONE) || state.is(Blocks.COARSE_DIRT)
				|| state.is(Blocks.DEAD_BUSH) || state.is(Blocks.BONE_BLOCK)
				|| state.is(Blocks.BARRIER);
	}

	/** Deterministic 0..99 noise, so the floor decorates the same way every time. */
	public static int noise(int dx, int dz) {
		// Noise gives the same answer for the same offsets, so a rebuild decorates the same way.
		// For example, noise(0, 0) is 0, so the centre column gets coarse dirt.
		int h = dx * 73856093 ^ dz * 19349663;
		h ^= h >>> 13;
		h *= 0x5bd1e995;
		h ^= h >>> 15;
		// floorMod keeps the result in 0..99 even when h is negative, where % would give -99..0.
		return Math.floorMod(h, 100); //NOSONAR - an int hash, not crypto
	}

	/** The floor block at a column offset from the centre. */
	public static BlockState floorAt(int dx, int dz) {
		// The outer ring under the walls is always cut sandstone. Inside it, n 0..11 gives coarse
		// dirt, 12..31 sandstone and 32..99 smooth sandstone.
		if (Math.abs(dx) == HALF || Math.abs(dz) == HALF) {
			return Blocks.CUT_SANDSTONE.defaultBlockState();
		}
		int n = noise(dx, dz);
		if (n < 12) return Blocks.COARSE_DIRT.defaultBlockState();
		if (n < 32) return Blocks.SANDSTONE.defaultBlockState();
		return Blocks.SMOOTH_SANDSTONE.defaultBlockState();
	}

	/** The thing standing on the floor at a column offset, or AIR for none. */
	public static BlockState propAt(int dx, int dz) {
		// Nothing stands on the two outermost rings (|d| of 15 or 16), so no prop sits against the
		// kerb.
		if (Math.abs(dx) >= HALF - 1 || Math.abs(dz) >= HALF - 1) {
			return Blocks.AIR.defaultBlockState();
		}
		int n = noise(dx, dz);
		//The centre stays open.
		boolean centre = Math.abs(dx) <= 3 && Math.abs(dz) <= 3;
		if (n < 4 && !centre) {
			return Blocks.DEAD_BUSH.defaultBlockState();
		}
		// Values 97..99 give bone blocks, 3 out of 100, but not in the 7x7 centre.
		if (n >= 97 && !centre) {
			return Blocks.BONE_BLOCK.defaultBlockState();
		}
		return Blocks.AIR.defaultBlockState();
	}

	/**
	 * Carve the arena at {@code centre}, recording every change into {@code undo}.
	 *
	 * <p>Any block in the build box that is neither air nor of the arena's own
	 * palette vetoes the whole carve.
	 *
	 * @return {@code false} when something was in the way or a placement failed;
	 *         a failed placement rolls back what was already written
	 */
	static boolean build(ServerLevel level, BlockPos centre, BlockUndo undo) {
		//Reject before touching a block, so a refusal leaves no trace.
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		// The scan covers the same box as sweep: 33 x 33 columns by 12 layers (dy -1..10), 13068
		// blocks.
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				for (int dy = -1; dy <= WALL; dy++) {
					p.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
					BlockState at = level.getBlockState(p);
					if (!at.isAir() && !isOurs(at)) return false;
				}
			}
		}
		// Leftover palette blocks are cleared without being recorded, so the undo holds only this
		// carve's placements.
		sweep(level, centre);

		BlockState air = Blocks.AIR.defaultBlockState();
		BlockState kerb = Blocks.SANDSTONE.defaultBlockState();
		BlockState gate = Blocks.BARRIER.defaultBlockState();
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				boolean wall = Math.abs(dx) == HALF || Math.abs(dz) == HALF;
				// Every column gets a floor block at y - 1, the wall ring included.
				if (!undo.place(level, p.set(centre.getX() + dx, centre.getY() - 1, centre.getZ() + dz),
						floorAt(dx, dz))) return fail(level, centre, undo);

				// A wall column gets a sandstone kerb at floor height, topped by barriers from dy
				// 1 to WALL.
				BlockState above = wall ? kerb : propAt(dx, dz);
				// Air props are skipped, so no undo entry is written for them.
				if (above != air
						&& !undo.place(level, p.set(centre.getX() + dx, centre.getY(), centre.getZ() + dz), above)) {
					return fail(level, centre, undo);
				}
				if (wall) {
					for (int dy = 1; dy <= WALL; dy++) {
						if (!undo.place(level, p.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz), gate)) {
							return fail(level, centre, undo);
						}
					}
				}
			}
		}
		return true;
	}

	/** A partial carve is undone before giving up. */
	private static boolean fail(ServerLevel level, BlockPos centre, BlockUndo undo) {
		// This goes through clear, so the rollback also sweeps the box and discards drops, not
		// just replays undo.
		clear(level, centre, undo);
		return false;
	}

	/**
	 * Remove the arena: replays {@code undo} when there is one, then turns any
	 * remaining palette block to air and discards loose drops, orbs and tagged
	 * penalty entities around it.
	 */
	static void clear(ServerLevel level, BlockPos centre, @Nullable BlockUndo undo) {
		if (undo != null) {
			undo.undo(level);
		}
		sweep(level, centre);
		//Drops, orbs and tagged penalty entities left in the arena box.
		AABB area = new AABB(centre).inflate(HALF + 2, WALL + 4, HALF + 2);
		// A null exclusion means every matching entity goes. That includes any item or orb in the
		// box, whoever dropped it.
		for (Entity e : level.getEntities((Entity) null, area, entity
				-> entity instanceof ItemEntity || entity instanceof ExperienceOrb
				|| entity.getTags().contains("slrdungeons_penalty"))) {
			e.discard();
		}
	}

	/** Turns every palette block in the build box to air. Idempotent, so it can run blind. */
	private static void sweep(ServerLevel level, BlockPos centre) {
		BlockState air = Blocks.AIR.defaultBlockState();
		BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				for (int dy = -1; dy <= WALL; dy++) {
					p.set(centre.getX() + dx, centre.getY() + dy, centre.getZ() + dz);
					if (isOurs(level.getBlockState(p))) {
						// UPDATE_CLIENTS syncs the change to clients without neighbour block
						// updates.
						level.setBlock(p, air, Block.UPDATE_CLIENTS);
					}
				}
			}
		}
	}
}
