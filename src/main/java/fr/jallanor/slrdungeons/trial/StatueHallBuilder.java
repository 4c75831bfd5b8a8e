package fr.jallanor.slrdungeons.trial;

import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;

/**
 * Cuts the Statue trial's hall on demand, a slice of work each server tick.
 */
public final class StatueHallBuilder {

	/** How much of a tick may be spent cutting the hall. */
	private static final long NANOS_PER_TICK_BUDGET = 2_000_000L;

	/**
	 * The ticket that keeps the hall's chunks loaded while it is being cut.
	 */
	private static final TicketType<ChunkPos> TICKET =
			TicketType.create("slrdungeons_statue_hall", Comparator.comparingLong(ChunkPos::toLong));

	/** The radius held around the hall's centre. */
	private static final int TICKET_RADIUS = 3;

	/** Give up waiting for the chunks after this many ticks, and cut anyway. */
	private static final int CHUNK_PATIENCE = 400;

	private final ServerLevel level;
	private final BlockPos centre;
	private final RandomSource random;
	/**
	 * Column offsets (dx, dz) still to cut. They are queued in the same order build() visits them,
	 * so the shared random hands out the same rolls. With REACH 32 that is 65 × 65 = 4225 columns.
	 */
	private final Deque<int[]> columns = new ArrayDeque<>();
	private final long started;
	private boolean finished;
	/** Whether the ticket is still being held. */
	private boolean held;

	public StatueHallBuilder(ServerLevel level, BlockPos centre) {
		this.level = level;
		this.centre = centre;
		this.random = StatueTrialArena.seedFor(centre);
		this.started = level.getGameTime();
		for (int dx = -StatueTrialArena.REACH; dx <= StatueTrialArena.REACH; dx++) {
			for (int dz = -StatueTrialArena.REACH; dz <= StatueTrialArena.REACH; dz++) {
				this.columns.add(new int[] { dx, dz });
			}
		}

		ChunkPos chunk = new ChunkPos(centre);
		// Added once here. It is removed only in releaseChunks, which must pass the same type,
		// position, radius and value.
		level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
		this.held = true;

		SlrLog.debug("trial: {} columns queued for the hall at {}; holding its {} chunks",
				this.columns.size(), centre, chunkCount());
	}

	public boolean finished() {
		return this.finished;
	}

	public BlockPos centre() {
		return this.centre;
	}

	public ServerLevel level() {
		return this.level;
	}

	/**
	 * Cuts a few more columns. Reports {@link #finished()} once the hall stands.
	 */
	public void step() {
		if (this.finished) {
			return;
		}
		long slrTimer = SlrProfiler.start();
		try {
		/*
		 * Wait for the chunks to exist before cutting any of the shell, so a slow load delays the
		 * hall. After CHUNK_PATIENCE ticks, cut anyway.
		 */
		if (!chunksReady()) {
			// Counted in game ticks since construction. At 20 ticks a second, 400 ticks is 20
			// seconds.
			if (this.level.getGameTime() - this.started < CHUNK_PATIENCE) {
				return;
			}
			SlrLog.debug(
					"trial: the hall's chunks at {} never arrived in {} ticks; cutting on the server thread instead",
					this.centre, CHUNK_PATIENCE);
		}

		long deadline = System.nanoTime() + NANOS_PER_TICK_BUDGET;
		// A do-while, so each step cuts at least one column even when the budget is already spent.
		// The deadline is checked only between columns, so a step can overrun by one column.
		do {
			int[] column = this.columns.poll();
			if (column == null) {
				break;
			}
			StatueTrialArena.shellColumn(this.level, this.centre, column[0], column[1], this.random);
		} while (!this.columns.isEmpty() && System.nanoTime() < deadline);

		if (this.columns.isEmpty()) {
			// Runs in the same step as the last column, and only after the whole shell, which
			// would overwrite the dressing.
			StatueTrialArena.dress(this.level, this.centre, this.random);
			releaseChunks();
			this.finished = true;
			SlrLog.debug("trial: the hall at {} is cut, {} ticks after it was asked for", this.centre,
					this.level.getGameTime() - this.started);
		}
		} finally {
			SlrProfiler.stop("statue-hall", slrTimer);
		}
	}

	/**
	 * Lets the hall's chunks go, when a trial never starts in it.
	 *
	 * <p>{@link #step()} lets go by itself as the hall finishes.
	 */
	public void abandon() {
		releaseChunks();
	}

	private void releaseChunks() {
		// Makes release idempotent: abandon() after the hall has finished, or called twice,
		// removes nothing more.
		if (!this.held) {
			return;
		}
		this.held = false;

		ChunkPos chunk = new ChunkPos(this.centre);
		this.level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
	}

	private boolean chunksReady() {
		// >> 4 floors, so negative coordinates land in the right chunk: x = -1 is chunk -1. This
		// checks only the footprint's chunks, not the ticket's whole radius.
		int fromX = (this.centre.getX() - StatueTrialArena.REACH) >> 4;
		int toX = (this.centre.getX() + StatueTrialArena.REACH) >> 4;
		int fromZ = (this.centre.getZ() - StatueTrialArena.REACH) >> 4;
		int toZ = (this.centre.getZ() + StatueTrialArena.REACH) >> 4;
		for (int x = fromX; x <= toX; x++) {
			for (int z = fromZ; z <= toZ; z++) {
				if (!this.level.hasChunk(x, z)) {
					return false;
				}
			}
		}
		return true;
	}

	private int chunkCount() {
		// Example: centre x = 0 gives (32 >> 4) - (-32 >> 4) + 1 = 2 + 2 + 1 = 5, so 25 chunks in
		// all.
		int across = ((this.centre.getX() + StatueTrialArena.REACH) >> 4)
				- ((this.centre.getX() - StatueTrialArena.REACH) >> 4) + 1;
		int along = ((this.centre.getZ() + StatueTrialArena.REACH) >> 4)
				- ((this.centre.getZ() - StatueTrialArena.REACH) >> 4) + 1;
		return across * along;
	}
}
