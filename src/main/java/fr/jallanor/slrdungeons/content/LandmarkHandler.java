package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.SiteClaims;
import fr.jallanor.slrdungeons.quest.world.WorldGiver;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.trade.TraderHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/**
 * Raises landmarks in the Overworld one at a time. A poll claims a site from noise, raiseTick
 * holds its chunks and builds once they load, and then the Proving Yard is staffed and hunters are
 * called to it. Sites and the pending queue persist in Data. The rest is static and is reset on
 * server stop.
 */
public final class LandmarkHandler {

	/**
	 * One poll a minute: 1200 ticks at 20 ticks per second.
	 */
	private static final int POLL = 20 * 60;

	/** Distance range from the anchoring hunter within which sites are searched. */
	private static final int NEAR = 700;
	private static final int FAR = 1600;

	/** How far apart two landmarks must stand. */
	private static final int APART = 900;

	/**
	 * Ground fewer than this many blocks above the minimum build height is rejected.
	 */
	private static final int FOUNDATION = 4;
	/** Within this range of a hunter the yard is staffed, and a hunter this close counts as having reached it. */
	private static final int NOTICE_RANGE = 120;

	/**
	 * How often a hunter who has never reached the yard is reminded where it stands: once per in-game day.
	 */
	private static final int INVITE_EVERY = 24_000;

	/**
	 * These tags live in entity persistent data. Renaming TAG_INSTRUCTOR leaves existing
	 * instructors unrecognised, and a second one is spawned.
	 */
	private static final String TAG_INSTRUCTOR = "slrdungeons_landmark_instructor";
	private static final String TAG_QUARTERMASTER = "slrdungeons_landmark_quartermaster";
	private static final String KEY_INSTRUCTOR = "message.slrdungeons.landmark.instructor";
	private static final String KEY_YARD_INVITE = "message.slrdungeons.landmark.yard_invite";

	/** Creatures one of which is picked to instruct at the yard. */
	private static final String[] INSTRUCTOR_ROSTER = { "guild_vanguard", "guild_marksman", "guild_mage" };

	/** How long to wait between fruitless searches, so an empty surface is not rescanned every poll. */
	private static final int RETRY_AFTER_NOWHERE = 20 * 60 * 5;

	/**
	 * Long.MIN_VALUE marks that no search has failed yet. It is tested explicitly because game
	 * time minus Long.MIN_VALUE overflows to a negative number and would never pass the back-off
	 * check.
	 */
	private static long nowhereAt = Long.MIN_VALUE;
	private static boolean unraisedChecked;

	private LandmarkHandler() {
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// Static state outlives a server in the same process. Clearing it here keeps the next
		// world from inheriting this one's raising and back-off.
		raising = null;
		raisingAt = null;
		raisingSince = 0L;
		nowhereAt = Long.MIN_VALUE;
		unraisedChecked = false;
	}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		long slrTimer = SlrProfiler.start();
		try {
			if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
				return;
			}

			boolean yardIsNew = false;

			// raiseTick runs on every tick, not only on polls, while a raising is held or the
			// persisted queue is unchecked. This lets a site be built on the first tick its chunks
			// are ready.
			if (raising != null || !unraisedChecked) {
				yardIsNew = raiseTick(level, Data.get(level));
			}

			if (yardIsNew) {
				inviteHuntersToTheYard(level, Data.get(level), true);
			}

			if (level.getGameTime() % POLL != 0 || SlrPlayers.none(level)) {
				return;
			}

			if (!SlrGameRules.enabled(level, SlrGameRules.LANDMARKS, true)) {
				return;
			}

			Data data = Data.get(level);

			// No new site is claimed while a landmark is still being raised: one raising at a time.
			Landmarks.Kind next = raising == null ? nextUnbuilt(data) : null;

			// A fruitless search backs off for RETRY_AFTER_NOWHERE ticks.
			if (next != null && (nowhereAt == Long.MIN_VALUE || level.getGameTime() - nowhereAt >= RETRY_AFTER_NOWHERE)) {
				if (!claimSiteFor(level, data, next)) {
					nowhereAt = level.getGameTime();
				}
			}

			ensureInstructor(level, data);
			ensureQuartermaster(level, data);
			inviteHuntersToTheYard(level, data, false);
		}
		finally {
			SlrProfiler.stop("landmarks", slrTimer);
		}
	}


	/**
	 * The landmark being raised, where it stands, and since when its chunks have been held.
	 * <p>
	 * Only one raising runs at a time. Its chunks are held by a region ticket from the moment it starts until it is built.
	 */
	@Nullable
	private static Landmarks.Kind raising;
	@Nullable
	private static BlockPos raisingAt;
	private static long raisingSince;

	/**
	 * Radius of the region ticket held around a site while it is raised.
	 */
	private static final int TICKET_RADIUS = 2;

	/**
	 * The ticket is matched on its chunk and radius, so release must pass the same chunk and
	 * TICKET_RADIUS that hold used, or the chunks stay held.
	 */
	private static final TicketType<ChunkPos> TICKET = TicketType.create(
		"slrdungeons_landmark", Comparator.comparingLong(ChunkPos::toLong));

	/**
	 * How long to hold a landmark's chunks waiting for them to arrive before building anyway.
	 */
	private static final int RAISE_PATIENCE = 20 * 30;

	/** Advance the current raising by one tick; returns whether the Proving Yard was just built. */
	private static boolean raiseTick(ServerLevel level, Data data) {
		// With nothing raising, take the next queued site. unraisedChecked stays true, so idle
		// ticks skip this until a claim, reset or server stop clears it.
		if (raising == null) {
			unraisedChecked = true;

			Landmarks.Kind unraised = data.firstUnraised();

			if (unraised == null) {
				return false;
			}

			// An unraised landmark with no recorded site cannot be raised, so drop it from the queue.
			BlockPos where = data.where(unraised);

			if (where == null) {
				data.markRaised(unraised);

				return false;
			}

			raising = unraised;
			raisingAt = where;
			raisingSince = level.getGameTime();

			hold(level, where);

			SlrLog.debug("landmarks: holding {}'s chunks at {} while they generate", unraised.displayName(), where.toShortString());
		}

		BlockPos base = raisingAt;

		if (base == null) {
			raising = null;

			return false;
		}

		boolean ready = chunksReady(level, base);

		// Waits up to 600 ticks (30 seconds) for the chunks, then builds regardless.
		if (!ready && level.getGameTime() - raisingSince < RAISE_PATIENCE) {
			return false;
		}

		if (!ready) {
			SlrLog.debug("landmarks: {}'s chunks never arrived in {} ticks; building anyway", raising.displayName(), RAISE_PATIENCE);
		}

		// The statics are cleared and the ticket released before building, so the next tick is
		// free to start another raising.
		Landmarks.Kind kind = raising;

		raising = null;
		raisingAt = null;

		release(level, base);

		return finish(level, data, kind, base);
	}

	/** Hold the chunks on which a site stands, from the poll that picks it until its walls are up. */
	private static void hold(ServerLevel level, BlockPos where) {
		ChunkPos chunk = new ChunkPos(where);

		level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
	}

	/** Release the chunks held for a site. */
	private static void release(ServerLevel level, BlockPos where) {
		ChunkPos chunk = new ChunkPos(where);

		level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
	}

	/** True once the site and its ring are loaded and generated - reading them must not force worldgen on the tick thread. */
	private static boolean chunksReady(ServerLevel level, BlockPos where) {
		// getChunkNow returns only chunks already fully loaded and never generates one. This
		// checks the 3x3 chunks around the site, inside the radius-2 ticket.
		ChunkPos chunk = new ChunkPos(where);

		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (level.getChunkSource().getChunkNow(chunk.x + dx, chunk.z + dz) == null) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Build a claimed site and, for the Proving Yard, seat its instructor, quartermaster and dummies.
	 *
	 * @return whether {@code kind} is the Proving Yard
	 */
	private static boolean finish(ServerLevel level, Data data, Landmarks.Kind kind, BlockPos base) {
		Landmarks.build(level, base, kind);
		data.markRaised(kind);

		if (kind == Landmarks.Kind.PROVING_YARD) {
			placeInstructor(level, base);
			placeQuartermaster(level, base);

			for (BlockPos spot : Landmarks.provingYardDummySpots(base)) {
				placeDummy(level, spot);
			}
		}

		SlrLog.debug("{} built at {}", kind.displayName(), base.toShortString());

		// When this is true, the caller sends the first invitations at once.
		return kind == Landmarks.Kind.PROVING_YARD;
	}

	@Nullable
	private static Landmarks.Kind nextUnbuilt(Data data) {
		// Kind declaration order sets the build order: the first kind with no recorded site is
		// next.
		for (Landmarks.Kind kind : Landmarks.Kind.values()) {
			if (!data.has(kind)) {
				return kind;
			}
		}

		return null;
	}

	// SITING

	private static int groundAt(ServerLevel level, int x, int z) {
		// Reads the generator's predicted surface from noise, so distant candidates are tested
		// without loading or generating their chunks. Structures and features placed later are not
		// seen.
		return level.getChunkSource().getGenerator().getBaseHeight(x, z,
			Heightmap.Types.WORLD_SURFACE_WG, level, level.getChunkSource().randomState());
	}

	/**
	 * True when a fluid stands at the ground height or one block above or below it.
	 */
	private static boolean underWater(ServerLevel level, int x, int z, int ground) {
		// Same noise-only source as groundAt, so nothing is loaded here either.
		NoiseColumn column = level.getChunkSource().getGenerator().getBaseColumn(x, z, level, level.getChunkSource().randomState());

		for (int dy = -1; dy <= 1; dy++) {
			if (!column.getBlock(ground + dy).getFluidState().isEmpty()) {
				return true;
			}
		}

		return false;
	}

	/** Find open ground and claim it: the site is recorded, then the build waits for its chunks. */
	private static boolean claimSiteFor(ServerLevel level, Data data, Landmarks.Kind kind) {
		return claimSiteFor(level, data, kind, false);
	}

	/** @param immediately build in the same tick; otherwise hand off to {@link #raiseTick}. */
	private static boolean claimSiteFor(ServerLevel level, Data data, Landmarks.Kind kind, boolean immediately) {
		List<ServerPlayer> here = SlrPlayers.in(level);

		if (here.isEmpty()) {
			return false;
		}

		ServerPlayer anchor = here.get(level.random.nextInt(here.size()));
		RandomSource random = level.random;
		List<BlockPos> candidates = new ArrayList<>();

		// Takes at most 60 samples, stopping early once 12 candidates pass.
		for (int attempt = 0; attempt < 60 && candidates.size() < 12; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// The upper bound widens with each attempt, so repeated misses reach farther out. It
			// is 700-1600 on the first attempt, 700-2350 on the eleventh and 700-6025 on the
			// sixtieth.
			int distance = Mth.nextInt(random, NEAR, FAR + attempt * 75);
			int x = (int) Math.round(anchor.getX() + Math.cos(angle) * distance);
			int z = (int) Math.round(anchor.getZ() + Math.sin(angle) * distance);
			int height = groundAt(level, x, z);
			BlockPos ground = new BlockPos(x, height, z);

			// Ground above 170 is rejected unless the kind prefers high ground.
			if (height < level.getMinBuildHeight() + FOUNDATION || (!kind.preferHigh() && height > 170)) {
				continue;
			}

			if (tooCloseToAnother(data, ground) || underWater(level, x, z, height)) {
				continue;
			}

			candidates.add(ground);
		}

		if (candidates.isEmpty()) {
			return false;
		}

		// Kinds that prefer high ground try the highest candidate first.
		if (kind.preferHigh()) {
			candidates.sort(Comparator.comparingInt(Vec3i::getY).reversed());
		}

		// Reserve the landmark's footprint plus a margin.
		double rx = kind.halfX() + 8;
		double rz = kind.halfZ() + 8;

		// A null pick counts as a fruitless search and triggers the back-off.
		BlockPos base = SiteClaims.pick(level, candidates, rx, kind.heightPad(), rz);

		if (base == null) {
			return false;
		}

		// record makes has(kind) true at once, so nextUnbuilt moves past this kind before it is
		// built. markUnraised persists the pending build so it resumes after a restart. Clearing
		// unraisedChecked lets the next tick's raiseTick pick it up.
		data.record(kind, base);
		data.markUnraised(kind);
		unraisedChecked = false;

		if (immediately) {
			// Builds on this tick without holding or checking the site's chunks. finish also
			// removes the kind from the unraised queue.
			finish(level, data, kind, base);
		}

		return true;
	}

	/**
	 * Compares horizontal distance only, squared against 900 x 900 = 810000. Claimed but unbuilt
	 * sites count too, since all() holds every recorded site.
	 */
	private static boolean tooCloseToAnother(Data data, BlockPos ground) {
		for (BlockPos other : data.all().values()) {
			double dx = other.getX() - ground.getX();
			double dz = other.getZ() - ground.getZ();

			if (dx * dx + dz * dz < APART * (double) APART) {
				return true;
			}
		}

		return false;
	}

	// THE PROVING YARD

	/**
	 * Put an instructor back at the Proving Yard when a hunter is near, its post is loaded, and none is there.
	 */
	private static void ensureInstructor(ServerLevel level, Data data) {
		BlockPos where = data.where(Landmarks.Kind.PROVING_YARD);

		if (where == null || !nearEnoughToNotice(level, where)) {
			return;
		}

		BlockPos post = Landmarks.provingYardInstructorSpot(where);

		// Only look when the post's chunk is entity-ticking and its entities are loaded. Otherwise
		// an instructor still in storage would be missed and a second one spawned.
		if (!level.isPositionEntityTicking(post) || !level.areEntitiesLoaded(ChunkPos.asLong(post))) {
			return;
		}

		// A tagged instructor counts as present anywhere in a box inflated by halfX + 6 on every
		// axis, Y and Z included.
		if (!level.getEntitiesOfClass(Mob.class, new AABB(where).inflate(Landmarks.Kind.PROVING_YARD.halfX() + 6),
			LandmarkHandler::isInstructor).isEmpty()) {
			return;
		}

		placeInstructor(level, where);
	}

	private static boolean nearEnoughToNotice(ServerLevel level, BlockPos where) {
		for (ServerPlayer player : SlrPlayers.in(level)) {
			if (player.blockPosition().closerThan(where, NOTICE_RANGE)) {
				return true;
			}
		}

		return false;
	}

	private static void placeInstructor(ServerLevel level, BlockPos base) {
		String creature = INSTRUCTOR_ROSTER[level.random.nextInt(INSTRUCTOR_ROSTER.length)];
		EntityType<?> type = CreatureRegistry.type(creature);

		if (type == null || !(type.create(level) instanceof Mob instructor)) {
			return;
		}

		BlockPos where = Landmarks.provingYardInstructorSpot(base);

		// Centred on the block, facing north at yaw 180.
		instructor.moveTo(where.getX() + 0.5, where.getY(), where.getZ() + 0.5, 180.0F, 0.0F);

		// A blocked post gives up without a message. ensureInstructor tries again on a later poll
		// while a hunter is near.
		if (!level.noCollision(instructor, instructor.getBoundingBox())) {
			instructor.discard();

			return;
		}

		// Persistence keeps the instructor from despawning when no player is near. The tag is what
		// isInstructor and the click handler look for.
		instructor.finalizeSpawn(level, level.getCurrentDifficultyAt(where), MobSpawnType.EVENT, null);
		instructor.setPersistenceRequired();
		instructor.getPersistentData().putBoolean(TAG_INSTRUCTOR, true);
		instructor.setCustomName(instructorName());

		// Scaled as an elite at the middle of Rank C.
		int at = DungeonRank.C.levelAt(0.5);

		SoloCraftCompat.setEntityLevel(instructor, at);
		DungeonMobLevelAdapter.applyGenericScaling(instructor, at, DungeonMobLevelAdapter.MobRole.ELITE);

		level.addFreshEntity(instructor);
	}

	private static void placeDummy(ServerLevel level, BlockPos where) {
		if (!(EntityType.ARMOR_STAND.create(level) instanceof ArmorStand dummy)) {
			return;
		}

		dummy.moveTo(where.getX() + 0.5, where.getY(), where.getZ() + 0.5, 180.0F, 0.0F);
		dummy.setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.LEATHER_CHESTPLATE));
		dummy.setInvulnerable(true);
		dummy.setShowArms(true);

		level.addFreshEntity(dummy);
	}

	public static Component instructorName() {
		return Component.literal(Landmarks.Kind.PROVING_YARD.displayName() + " ").withStyle(ChatFormatting.YELLOW)
			.append(Component.translatableWithFallback(KEY_INSTRUCTOR, "Drill Instructor"));
	}

	public static boolean isInstructor(Entity entity) {
		// An absent tag reads as false, so untagged mobs are never treated as instructors.
		return entity.getPersistentData().getBoolean(TAG_INSTRUCTOR);
	}

	/**
	 * Pins the instructor at his post each time he joins, as the quartermaster is pinned, so he
	 * neither wanders off nor turns on the hunters who come to him.
	 */
	@SubscribeEvent
	public static void onInstructorJoin(EntityJoinLevelEvent event) {
		if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob instructor && isInstructor(instructor)) {
			TraderHandler.stand(instructor);
		}
	}

	@SubscribeEvent
	public static void onInstructorClicked(PlayerInteractEvent.EntityInteract event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !isInstructor(event.getTarget())) {
			return;
		}

		// Cancelling with SUCCESS stops other handling of the click, so only the quest screen
		// opens.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);

		WorldQuests.openFor(player, WorldGiver.INSTRUCTOR);
	}

	// THE QUARTERMASTER

	/**
	 * Put a buyer at the Proving Yard when a hunter is near and no trader is there.
	 */
	private static void ensureQuartermaster(ServerLevel level, Data data) {
		BlockPos where = data.where(Landmarks.Kind.PROVING_YARD);

		if (where == null || !nearEnoughToNotice(level, where)) {
			return;
		}

		staffQuartermaster(level, where);
	}

	/**
	 * Put a buyer at a site that lacks one.
	 *
	 * @return whether a new buyer was placed
	 */
	public static boolean staffQuartermaster(ServerLevel level, BlockPos base) {

		// Traders disabled by game rule: staff nothing.
		if (!SlrGameRules.enabled(level, SlrGameRules.TRADERS, true)) {
			return false;
		}

		BlockPos where = Landmarks.provingYardQuartermasterSpot(base);

		// Same loaded checks as the instructor's, so a stored trader is not missed and duplicated.
		if (!level.isPositionEntityTicking(where) || !level.areEntitiesLoaded(ChunkPos.asLong(where))) {
			return false;
		}

		// Any trader in that box counts, not only one placed here with the quartermaster tag.
		if (!level.getEntitiesOfClass(Mob.class, new AABB(base).inflate(Landmarks.Kind.PROVING_YARD.halfX() + 6),
			TraderHandler::isTrader).isEmpty()) {
			return false;
		}

		return placeQuartermaster(level, base);
	}

	private static boolean placeQuartermaster(ServerLevel level, BlockPos base) {
		// Checked again here because finish calls this directly, without going through
		// staffQuartermaster.
		if (!SlrGameRules.enabled(level, SlrGameRules.TRADERS, true)) {
			return false;
		}

		BlockPos where = Landmarks.provingYardQuartermasterSpot(base);
		EntityType<?> type = CreatureRegistry.type("guild_quartermaster");

		if (type == null || !(type.create(level) instanceof Mob quartermaster)) {
			return false;
		}

		// Yaw 90 faces west, and head and body are set to match.
		float yaw = Landmarks.PROVING_YARD_QUARTERMASTER_YAW;

		quartermaster.moveTo(where.getX() + 0.5, where.getY(), where.getZ() + 0.5, yaw, 0.0F);
		quartermaster.setYHeadRot(yaw);
		quartermaster.setYBodyRot(yaw);

		if (!level.noCollision(quartermaster, quartermaster.getBoundingBox())) {
			quartermaster.discard();

			return false;
		}

		quartermaster.finalizeSpawn(level, level.getCurrentDifficultyAt(where), MobSpawnType.EVENT, null);
		quartermaster.setPersistenceRequired();
		quartermaster.getPersistentData().putBoolean(TAG_QUARTERMASTER, true);

		// addFreshEntity can refuse the entity. It is then discarded, and a later poll may try
		// again.
		if (!level.addFreshEntity(quartermaster)) {
			quartermaster.discard();

			return false;
		}

		SlrLog.debug("the Proving Yard's quartermaster is at {}", where.toShortString());

		return true;
	}

	public static boolean isQuartermaster(Entity entity) {
		return entity.getPersistentData().getBoolean(TAG_QUARTERMASTER);
	}

	// HUNTERS CALLED IN TO THE YARD

	/**
	 * Tell hunters who have never reached the yard where it stands: as soon as it is built, and once per in-game day.
	 * <p>
	 * A hunter near the yard is recorded as having reached it and is not told again.
	 */
	private static void inviteHuntersToTheYard(ServerLevel level, Data data, boolean itIsNew) {
		BlockPos yard = data.where(Landmarks.Kind.PROVING_YARD);

		if (yard == null) {
			return;
		}

		// The daily reminder fires only because this method runs on poll ticks and 24000 is
		// exactly 20 polls of 1200. A POLL that does not divide INVITE_EVERY would skip every
		// reminder. It keys on total game time, not the time of day.
		boolean due = itIsNew || level.getGameTime() % INVITE_EVERY == 0;

		for (ServerPlayer hunter : SlrPlayers.in(level)) {
			if (hunter.blockPosition().closerThan(yard, NOTICE_RANGE)) {
				data.markReachedTheYard(hunter.getUUID());

				continue;
			}

			// Hunters near the yard are recorded on every call, whether due or not.
			if (!due || data.hasReachedTheYard(hunter.getUUID())) {
				continue;
			}

			// Straight-line distance including height, rounded down.
			int away = (int) Math.sqrt(yard.distSqr(hunter.blockPosition()));

			hunter.sendSystemMessage(Component.translatableWithFallback(KEY_YARD_INVITE,
				"%s stands %s, about %s blocks away. Its quartermaster buys what hunters drag out of a gate.",
				Component.literal(Landmarks.Kind.PROVING_YARD.displayName()), EventSupport.heading(hunter.blockPosition(), yard), away)
				.withStyle(ChatFormatting.AQUA));
		}
	}

	/**
	 * Tell one hunter where the yard stands, or that it does not stand yet.
	 *
	 * @return {@code true} when the yard exists
	 */
	public static boolean reportYardLocation(ServerPlayer hunter) {
		ServerLevel overworld = hunter.server.overworld();
		Data data = Data.get(overworld);
		BlockPos yard = data.where(Landmarks.Kind.PROVING_YARD);

		if (yard == null) {
			hunter.sendSystemMessage(Component.translatableWithFallback(
				"message.slrdungeons.landmark.yard_not_yet", "The Proving Yard has not been established in this world yet.")
				.withStyle(ChatFormatting.YELLOW));

			return false;
		}

		// Outside the Overworld a heading would mislead, so plain coordinates are given instead.
		if (hunter.level() != overworld) {
			hunter.sendSystemMessage(Component.translatableWithFallback(
				"message.slrdungeons.landmark.yard_elsewhere", "%s stands in the Overworld, at x %s, z %s.",
				Component.literal(Landmarks.Kind.PROVING_YARD.displayName()), yard.getX(), yard.getZ())
				.withStyle(ChatFormatting.AQUA));

			return true;
		}

		int away = (int) Math.sqrt(yard.distSqr(hunter.blockPosition()));

		hunter.sendSystemMessage(Component.translatableWithFallback(KEY_YARD_INVITE,
			"%s stands %s, about %s blocks away. Its quartermaster buys what hunters drag out of a gate.",
			Component.literal(Landmarks.Kind.PROVING_YARD.displayName()), EventSupport.heading(hunter.blockPosition(), yard), away)
			.withStyle(ChatFormatting.AQUA));

		return true;
	}

	/**
	 * Remind a hunter who has not reached the yard where it stands when they log in.
	 */
	@SubscribeEvent
	public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}

		// Yard data always lives in the Overworld, whatever dimension the player logs into.
		ServerLevel overworld = player.server.overworld();
		Data data = Data.get(overworld);
		BlockPos yard = data.where(Landmarks.Kind.PROVING_YARD);

		if (yard != null && !data.hasReachedTheYard(player.getUUID())) {
			reportYardLocation(player);
		}
	}

	/** Each landmark and where it stands. */
	public static List<String> describe(ServerLevel level) {
		Data data = Data.get(level);
		List<String> lines = new ArrayList<>();

		// built() counts recorded sites, including those not yet raised.
		if (data.built() == 0) {
			lines.add("No landmark has built yet.");

			return lines;
		}

		for (Landmarks.Kind kind : Landmarks.Kind.values()) {
			BlockPos where = data.where(kind);

			if (where == null) {
				lines.add(kind.displayName() + " - not built");
			}
			else if (kind == raising || data.firstUnraised() == kind) {
				lines.add(kind.displayName() + " - claimed at " + where.toShortString() + ", waiting for its chunks");
			}
			else {
				lines.add(kind.displayName() + " - " + where.toShortString());
			}
		}

		return lines;
	}

	/** Place the next unbuilt landmark now, around a hunter. */
	@Nullable
	public static String buildNow(ServerLevel level) {
		Data data = Data.get(level);
		Landmarks.Kind kind = nextUnbuilt(data);

		if (kind == null || SlrPlayers.none(level)) {
			return null;
		}

		// The result is ignored. Success is read from has(kind), which is set as soon as a site is
		// recorded.
		claimSiteFor(level, data, kind, true);

		return data.has(kind) ? kind.displayName() : null;
	}

	/** Samples candidate spots for the next landmark and tallies why they fail. */
	public static String whyNot(ServerLevel level) {
		if (SlrPlayers.none(level)) {
			return "nobody online to anchor the search";
		}

		Data data = Data.get(level);
		Landmarks.Kind kind = nextUnbuilt(data);

		if (kind == null) {
			return "every landmark already stands (" + data.built() + " built)";
		}

		// Always anchors on the first player, unlike claimSiteFor's random one, and takes all 60
		// samples with no cap at 12. The tallies therefore only approximate the claim's odds.
		// Ground too low is tallied as wet.
		ServerPlayer anchor = SlrPlayers.in(level).get(0);
		int wet = 0, high = 0, crowded = 0, clear = 0;
		RandomSource random = level.random;

		for (int attempt = 0; attempt < 60; attempt++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			int distance = Mth.nextInt(random, NEAR, FAR + attempt * 75);
			int px = (int) Math.round(anchor.getX() + Math.cos(angle) * distance);
			int pz = (int) Math.round(anchor.getZ() + Math.sin(angle) * distance);
			int height = groundAt(level, px, pz);
			BlockPos ground = new BlockPos(px, height, pz);

			if (height < level.getMinBuildHeight() + FOUNDATION) {
				wet++;
			}
			else if (!kind.preferHigh() && height > 170) {
				high++;
			}
			else if (tooCloseToAnother(data, ground)) {
				crowded++;
			}
			else if (underWater(level, px, pz, height)) {
				wet++;
			}
			else {
				clear++;
			}
		}

		return String.format("next=%s anchor=%s | of 60 spots: %d wet, %d too high, %d too near another, %d clear",
			kind.displayName(), anchor.blockPosition().toShortString(), wet, high, crowded, clear);
	}

	/** Forget every landmark, so the next pass builds them again somewhere new. */
	public static void reset(ServerLevel level) {
		Data data = Data.get(level);

		// Release any chunks still held for a raising.
		if (raising != null && raisingAt != null) {
			release(level, raisingAt);
		}

		raising = null;
		raisingAt = null;
		nowhereAt = Long.MIN_VALUE;
		unraisedChecked = false;

		for (Landmarks.Kind kind : Landmarks.Kind.values()) {
			data.forget(kind);
		}

		data.forgetWhoReachedTheYard();
	}

	// STORAGE

	/**
	 * Where each landmark stands, which are still to be raised, and which hunters have reached the yard.
	 */
	public static final class Data extends SavedData {

		private static final String NAME = "slrdungeons_landmarks";
		private static final String TAG_LANDMARKS = "landmarks";
		private static final String TAG_KIND = "kind";
		private static final String TAG_X = "x";
		private static final String TAG_Y = "y";
		private static final String TAG_Z = "z";
		private static final String TAG_REACHED = "reachedTheYard";
		private static final String TAG_UNRAISED = "unraised";

		private final Map<String, BlockPos> landmarks = new HashMap<>();
		private final Set<String> unraised = new HashSet<>();
		private final Set<UUID> reachedTheYard = new HashSet<>();

		public static Data get(ServerLevel level) {
			// Loads the saved file on first use in this level, or starts empty.
			return level.getDataStorage().computeIfAbsent(new SavedData.Factory<>(Data::new, Data::load), NAME);
		}

		/**
		 * A save lacking any of the three lists loads with that set empty.
		 */
		private static Data load(CompoundTag tag, HolderLookup.Provider lookup) {
			Data data = new Data();
			ListTag list = tag.getList(TAG_LANDMARKS, Tag.TAG_COMPOUND);

			for (int index = 0; index < list.size(); index++) {
				CompoundTag entry = list.getCompound(index);
				// Keys are Kind ids. A saved id that matches no kind is kept but never looked up,
				// and a duplicate kind keeps the last entry.
				data.landmarks.put(entry.getString(TAG_KIND), new BlockPos(entry.getInt(TAG_X),
					entry.getInt(TAG_Y), entry.getInt(TAG_Z)));
			}

			ListTag stillToRaise = tag.getList(TAG_UNRAISED, Tag.TAG_STRING);

			for (int index = 0; index < stillToRaise.size(); index++) {
				data.unraised.add(stillToRaise.getString(index));
			}

			ListTag reached = tag.getList(TAG_REACHED, Tag.TAG_STRING);

			for (int index = 0; index < reached.size(); index++) {
				try {
					data.reachedTheYard.add(UUID.fromString(reached.getString(index)));
				}
				catch (IllegalArgumentException malformed) {
					SlrLog.debug("landmarks: dropping an unreadable hunter id from {}", TAG_REACHED);
				}
			}

			return data;
		}

		@Override
		public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
			ListTag list = new ListTag();

			this.landmarks.forEach((landmarkKind, where) -> {
				CompoundTag entry = new CompoundTag();

				entry.putString(TAG_KIND, landmarkKind);
				entry.putInt(TAG_X, where.getX());
				entry.putInt(TAG_Y, where.getY());
				entry.putInt(TAG_Z, where.getZ());
				list.add(entry);
			});

			tag.put(TAG_LANDMARKS, list);

			ListTag stillToRaise = new ListTag();

			for (String kind : this.unraised) {
				stillToRaise.add(StringTag.valueOf(kind));
			}

			tag.put(TAG_UNRAISED, stillToRaise);

			ListTag reached = new ListTag();

			for (UUID who : this.reachedTheYard) {
				reached.add(StringTag.valueOf(who.toString()));
			}

			tag.put(TAG_REACHED, reached);

			return tag;
		}

		public boolean has(Landmarks.Kind kind) {
			return this.landmarks.containsKey(kind.id());
		}

		@Nullable
		public BlockPos where(Landmarks.Kind kind) {
			return this.landmarks.get(kind.id());
		}

		public int built() {
			return this.landmarks.size();
		}

		/** Read-only, so a caller cannot drop a landmark from the map without going through {@link #forget}. */
		public Map<String, BlockPos> all() {
			return Collections.unmodifiableMap(this.landmarks);
		}

		public void record(Landmarks.Kind kind, BlockPos where) {
			this.landmarks.put(kind.id(), where);
			setDirty();
		}

		/** Forget a landmark, so the next pass builds one at a fresh site. */
		public void forget(Landmarks.Kind kind) {
			boolean had = this.landmarks.remove(kind.id()) != null;

			// The kind is removed from both sets, and the data is marked dirty if either held it.
			if (this.unraised.remove(kind.id()) | had) {
				setDirty();
			}
		}

		boolean anythingUnraised() {
			return !this.unraised.isEmpty();
		}

		/**
		 * The first landmark, in declaration order, that has been claimed but not yet raised.
		 */
		@Nullable
		Landmarks.Kind firstUnraised() {
			for (Landmarks.Kind kind : Landmarks.Kind.values()) {
				if (this.unraised.contains(kind.id())) {
					return kind;
				}
			}

			return null;
		}

		/** Queue a landmark's walls to be raised when its chunks are loaded. */
		void markUnraised(Landmarks.Kind kind) {
			// Marks dirty only on a change, so repeated calls do not force a save.
			if (this.unraised.add(kind.id())) {
				setDirty();
			}
		}

		/** Mark a landmark as raised, so it is not raised again. */
		void markRaised(Landmarks.Kind kind) {
			if (this.unraised.remove(kind.id())) {
				setDirty();
			}
		}

		/** Whether this hunter has stood in the yard, and so needs no more calling to it. */
		public boolean hasReachedTheYard(UUID who) {
			return this.reachedTheYard.contains(who);
		}

		/** Note a hunter as having reached the yard, so they are no longer called to it. */
		public void markReachedTheYard(UUID who) {
			if (this.reachedTheYard.add(who)) {
				setDirty();
			}
		}

		/** Forget who has reached the yard, so every hunter is called in again. */
		public void forgetWhoReachedTheYard() {
			if (!this.reachedTheYard.isEmpty()) {
				this.reachedTheYard.clear();
				setDirty();
			}
		}
	}
}
