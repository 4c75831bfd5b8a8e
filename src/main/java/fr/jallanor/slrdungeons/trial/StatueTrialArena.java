package fr.jallanor.slrdungeons.trial;

import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LightBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The shape of the Statue trial's hall, relative to its centre.
 *
 * <p>The shell can be cut a few columns a tick ({@link StatueHallBuilder}); the dressing follows
 * once the shell stands.
 */
public final class StatueTrialArena {

	/** Half the hall's footprint. */
	public static final int HALF = 30;
	/** Y of the hall's floor. */
	public static final int FLOOR_Y = 24;
	/** Height of the hall, floor to ceiling. */
	public static final int HEIGHT = 22;
	/** The Statue's Z: the far end of the hall. */
	public static final int DAIS_Z = -22;

	/** Half the dais's width. */
	private static final int DAIS_HALF = 8;
	/** Height of the dais. */
	private static final int DAIS_HEIGHT = 2;

	/** The tablet's Z. */
	private static final int TABLET_DZ = DAIS_Z + 5;
	/** Half the tablet's width. */
	private static final int TABLET_HALF = 1;
	/** The tablet's height. */
	private static final int TABLET_ROWS = 3;

	/** How far the hall's shell reaches from its centre. */
	public static final int REACH = HALF + 2;

	private StatueTrialArena() {
	}

	/**
	 * The noise the hall's surface texturing is rolled against.
	 *
	 * <p>Seeded off the centre so the hall rolls the same every time it is cut.
	 */
	public static RandomSource seedFor(BlockPos centre) {
		// The same centre always yields the same sequence of rolls. Both build() and the builder
		// start from this, so a hall cut in slices matches one cut at once.
		return RandomSource.create(centre.asLong() ^ 0x57A70EL);
	}

	/**
	 * Cuts the hall all at once.
	 */
	public static void build(ServerLevel level, BlockPos centre) {
		RandomSource random = seedFor(centre);

		// Keep this order (dx outer, dz inner) in step with StatueHallBuilder's queue. Rolls are
		// drawn in sequence, so changing either order reshuffles the texture.
		for (int dx = -REACH; dx <= REACH; dx++) {
			for (int dz = -REACH; dz <= REACH; dz++) {
				shellColumn(level, centre, dx, dz, random);
			}
		}

		dress(level, centre, random);
	}

	/**
	 * Cuts one column of the hall: emptied inside the walls, solid below the floor, above the
	 * ceiling and outside the walls.
	 *
	 * @param random the {@link #seedFor} the hall was started with
	 */
	public static void shellColumn(ServerLevel level, BlockPos centre, int dx, int dz,
			RandomSource random) {
		// FLOOR_Y and HEIGHT are absolute heights, since every offset subtracts the centre's Y.
		// inside spans -30..30, leaving a two-block wall out to REACH.
		int top = FLOOR_Y + HEIGHT;
		boolean inside = Math.abs(dx) <= HALF && Math.abs(dz) <= HALF;

		// Y 22 to 48: two layers below the floor, and two above the ceiling at 46.
		for (int y = FLOOR_Y - 2; y <= top + DAIS_HEIGHT; y++) {
			BlockPos at = centre.offset(dx, y - centre.getY(), dz);

			/*
			 * Inside the walls the hall is empty.
			 */
			if (inside && y >= FLOOR_Y && y <= top) {
				level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
				continue;
			}

			// Y 23, the layer under the floor, is always plain bricks and draws no roll. Every
			// other solid block draws one, so changing which blocks roll shifts every later roll.
			level.setBlock(at, shell(random, y == FLOOR_Y - 1), Block.UPDATE_CLIENTS);
		}
	}

	/**
	 * What is done to the hall once its shell is cut: the floor, the pillars, the Statue's dais,
	 * the tablet, and the light.
	 *
	 * <p>These are cut after the shell, which would otherwise overwrite them.
	 */
	public static void dress(ServerLevel level, BlockPos centre, RandomSource random) {
		int top = FLOOR_Y + HEIGHT;

		floor(level, centre, random);
		colonnade(level, centre, top);
		// After floor(): the bottom step is laid at the floor's own Y, and floor() would tile over
		// it.
		dais(level, centre);
		raiseTablet(level, centre);
		lighting(level, centre, top);
		// Last, because light() skips any non-air block and so must see the stone already placed.
		lightTheScene(level, centre);
	}

	private static BlockState shell(RandomSource random, boolean structural) {
		if (structural) {
			return Blocks.DEEPSLATE_BRICKS.defaultBlockState();
		}

		// 1 in 10 cracked, 2 in 10 tiles, 7 in 10 bricks.
		int roll = random.nextInt(10);
		if (roll == 0) {
			return Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
		}
		return roll < 3 ? Blocks.DEEPSLATE_TILES.defaultBlockState() : Blocks.DEEPSLATE_BRICKS.defaultBlockState();
	}

	private static void floor(ServerLevel level, BlockPos centre, RandomSource random) {
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				BlockState block;
				// A seven-wide polished aisle (dx -3..3). Elsewhere, 1 in 12 tiles is cracked.
				if (Math.abs(dx) <= 3) {
					block = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
				} else {
					block = random.nextInt(12) == 0
							? Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState()
							: Blocks.DEEPSLATE_TILES.defaultBlockState();
				}

				// The floor sits at FLOOR_Y itself, a layer the shell left as air.
				level.setBlock(centre.offset(dx, FLOOR_Y - centre.getY(), dz), block, Block.UPDATE_CLIENTS);
			}
		}
	}

	/**
	 * Two-by-two pillars down both sides of the hall, carved at foot and head.
	 */
	private static void colonnade(ServerLevel level, BlockPos centre, int top) {
		int inset = 8;
		int side = 10;

		BlockState stone = Blocks.POLISHED_DEEPSLATE.defaultBlockState();
		BlockState carved = Blocks.CHISELED_DEEPSLATE.defaultBlockState();

		// Pillars stand at dz -22, -12, -2, 8 and 18 and dx ±22. Each grows toward +x and +z, so
		// the east pillars span dx 22..23. They run from Y 25 to 45.
		for (int dz = -HALF + inset; dz <= HALF - inset; dz += side) {
			for (int dx : new int[] { -HALF + inset, HALF - inset }) {
				for (int y = FLOOR_Y + 1; y <= top - 1; y++) {
					BlockState block = y == FLOOR_Y + 1 || y == top - 1 ? carved : stone;
					level.setBlock(centre.offset(dx, y - centre.getY(), dz), block, Block.UPDATE_CLIENTS);
					level.setBlock(centre.offset(dx + 1, y - centre.getY(), dz), block, Block.UPDATE_CLIENTS);
					level.setBlock(centre.offset(dx, y - centre.getY(), dz + 1), block, Block.UPDATE_CLIENTS);
					level.setBlock(centre.offset(dx + 1, y - centre.getY(), dz + 1), block, Block.UPDATE_CLIENTS);
				}
			}
		}
	}

	/**
	 * The Statue's stepped platform at the far end of the hall.
	 */
	private static void dais(ServerLevel level, BlockPos centre) {
		BlockState block = Blocks.POLISHED_DEEPSLATE.defaultBlockState();

		for (int dx = -DAIS_HALF; dx <= DAIS_HALF; dx++) {
			for (int dz = DAIS_Z - DAIS_HALF; dz <= DAIS_Z + DAIS_HALF; dz++) {
				for (int step = 0; step < DAIS_HEIGHT; step++) {
					/*
					 * Each step is two blocks narrower on every side than the one below it.
					 */
					int inset = step * 2;
					// With DAIS_HALF 8, step 0 is 17 × 17 at Y 24 and step 1 is 13 × 13 at Y 25,
					// spanning dz -28..-16.
					if (Math.abs(dx) > DAIS_HALF - inset || Math.abs(dz - DAIS_Z) > DAIS_HALF - inset) {
						continue;
					}

					level.setBlock(centre.offset(dx, FLOOR_Y + step - centre.getY(), dz),
							block, Block.UPDATE_CLIENTS);
				}
			}
		}
	}

	// ------------------------------------------------------------- the tablet

	/** Where the gate's tablet stands on the dais. */
	public static BlockPos tablet(BlockPos centre) {
		// Y 26, standing on the top step. dz -17 lies inside that step's -28..-16.
		return centre.offset(0, FLOOR_Y + DAIS_HEIGHT - centre.getY(), TABLET_DZ);
	}

	/**
	 * Raises the gate's tablet onto the dais: {@link #TABLET_ROWS} blocks high, three wide.
	 */
	public static void raiseTablet(ServerLevel level, BlockPos centre) {
		BlockPos foot = tablet(centre);
		BlockState block = Blocks.CHISELED_DEEPSLATE.defaultBlockState();

		for (int dx = -TABLET_HALF; dx <= TABLET_HALF; dx++) {
			for (int row = 0; row < TABLET_ROWS; row++) {
				level.setBlock(foot.offset(dx, row, 0), block, Block.UPDATE_CLIENTS);
			}
		}
	}

	/**
	 * Breaks the tablet off the dais, with dust, smoke and sound.
	 *
	 * @return whether any tablet blocks were there
	 */
	public static boolean shatterTablet(ServerLevel level, BlockPos centre) {
		BlockPos foot = tablet(centre);

		boolean anything = false;
		for (int dx = -TABLET_HALF; dx <= TABLET_HALF; dx++) {
			for (int row = 0; row < TABLET_ROWS; row++) {
				BlockPos at = foot.offset(dx, row, 0);
				BlockState state = level.getBlockState(at);
				if (state.isAir()) {
					continue;
				}

				anything = true;
				level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
						at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5,
						16, 0.3, 0.3, 0.3, 0.1);
				// UPDATE_ALL, unlike the building code, so neighbours react to the removal.
				level.setBlock(at, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
			}
		}

		// With nothing left to break, no effects play: a second call is silent and returns false.
		if (!anything) {
			return false;
		}

		double x = foot.getX() + 0.5;
		double y = foot.getY() + 1.0;
		double z = foot.getZ() + 0.5;
		level.sendParticles(ParticleTypes.EXPLOSION, x, y, z, 4, 0.8, 0.8, 0.3, 0.0);
		level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 80, 1.4, 1.2, 0.5, 0.03);
		level.sendParticles(ParticleTypes.CRIT, x, y, z, 60, 1.2, 1.0, 0.4, 0.35);

		level.playSound(null, foot, ModSounds.FX_RUBBLE.get(), SoundSource.HOSTILE, 4.0F, 0.82F);
		level.playSound(null, foot, ModSounds.FX_CLANG.get(), SoundSource.HOSTILE, 2.4F, 0.78F);
		return true;
	}

	private static void lighting(ServerLevel level, BlockPos centre, int top) {
		// Lanterns sit at dx ±30, the inner edge of the air. There are six to a side (dz -25..25
		// by 10) at Y 29 and 41, and six on each end wall at Y 41.
		int inset = HALF - 5;
		for (int dz = -inset; dz <= inset; dz += 10) {
			for (int dx : new int[] { -HALF, HALF }) {
				for (int y : new int[] { FLOOR_Y + 5, top - 5 }) {
					level.setBlock(centre.offset(dx, y - centre.getY(), dz),
							Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
				}
			}
		}

		for (int dx = -inset; dx <= inset; dx += 10) {
			level.setBlock(centre.offset(dx, top - 5 - centre.getY(), -HALF),
					Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
			level.setBlock(centre.offset(dx, top - 5 - centre.getY(), HALF),
					Blocks.SEA_LANTERN.defaultBlockState(), Block.UPDATE_CLIENTS);
		}
	}

	// ------------------------------------------------------------------ light

	/**
	 * Places invisible {@link Blocks#LIGHT} blocks over the places a player walks, stands and
	 * looks at: the middle of the hall, the standing places, the dais, the tablet and the throne.
	 */
	public static void lightTheScene(ServerLevel level, BlockPos centre) {
		int floor = FLOOR_Y - centre.getY();

		/*
		 * Down the middle of the hall.
		 */
		for (int dz = HALF - 2; dz >= -12; dz -= 5) {
			// Nine lights at dz 28, 23 … -12, at Y 27.
			light(level, centre.offset(0, floor + 3, dz), 13);
		}

		/*
		 * Above the standing places.
		 */
		for (BlockPos spot : previewSpots(centre)) {
			light(level, spot.offset(0, 3, 2), 14);
		}

		/*
		 * The Statue's dais.
		 */
		int step = floor + DAIS_HEIGHT;
		for (int dx : new int[] { -DAIS_HALF, DAIS_HALF }) {
			for (int dz : new int[] { DAIS_Z - DAIS_HALF + 2, DAIS_Z + DAIS_HALF }) {
				// Corners of the dais: dx ±8, dz -28 and -14, at Y 28.
				light(level, centre.offset(dx, step + 2, dz), 13);
			}
		}

		/*
		 * The tablet and the throne.
		 */
		light(level, tablet(centre).offset(0, 1, 3), 15);
		light(level, throne(centre).offset(0, 6, 2), 15);
	}

	/** Light goes in only where there is air or light already: stone is left alone. */
	private static void light(ServerLevel level, BlockPos at, int strength) {
		BlockState there = level.getBlockState(at);
		// On a second run, an existing light's level is replaced rather than doubled.
		if (!there.isAir() && !there.is(Blocks.LIGHT)) {
			return;
		}

		level.setBlock(at, Blocks.LIGHT.defaultBlockState().setValue(LightBlock.LEVEL, strength),
				Block.UPDATE_CLIENTS);
	}

	/**
	 * Where the players stand, looking up the hall.
	 */
	public static BlockPos entrance(BlockPos centre) {
		// (0, 25, 26), four blocks in from the near wall.
		return centre.offset(0, FLOOR_Y + 1 - centre.getY(), HALF - 4);
	}

	/** The throne, above the dais. */
	public static BlockPos throne(BlockPos centre) {
		return centre.offset(0, FLOOR_Y + 3 - centre.getY(), DAIS_Z);
	}

	/**
	 * A standing place on the dais, beside the tablet.
	 */
	public static BlockPos arrival(BlockPos centre) {
		// (3, 26, -17): one block clear of the tablet's edge, standing on the top step.
		return centre.offset(3, FLOOR_Y + 2 - centre.getY(), TABLET_DZ);
	}

	/**
	 * Three standing places on the hall floor.
	 */
	public static BlockPos[] previewSpots(BlockPos centre) {
		int y = FLOOR_Y + 1 - centre.getY();
		// near = -8 and far = -2, giving spots at (-14, -8), (14, -8) and (-7, -2), all standing
		// at Y 25.
		int near = TABLET_DZ + 9;
		int far = near + 6;
		int side = 14;

		return new BlockPos[] {
				centre.offset(-side, y, near),
				centre.offset(side, y, near),
				centre.offset(-side / 2, y, far),
		};
	}
}
