package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.huntersociety.GateClock;
import fr.jallanor.slrdungeons.compat.huntersociety.HunterSocietyCompat;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.FamousHunters;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.world.event.EscapeeCamps;
import fr.jallanor.slrdungeons.world.event.GoldenGates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.entity.Portal1Entity;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.procedures.GateBreakChanceProcedure;
import net.solocraft.util.StoryModeIntroSavedData;

/**
 * The dungeon break: when an unbroken gate bound to one of our dungeons runs
 * out its life, the creatures of that dungeon may come out near it — and stay out.
 *
 * <h3>When it fires</h3>
 * Every gate tick, but cheaply: the common case is "not expired yet" and is
 * settled by comparing {@code PortalLife} to {@link #breakAt()}. Only a gate that
 * has reached that point does any real work, and it is then flagged so it is
 * decided only once.
 *
 * <h3>What breaking means</h3>
 * The dungeon's creatures spawn near where the gate stood at a random level
 * inside the dungeon's range, the server is told, and the break is passed on to
 * the news feed and the escapee camps.
 *
 * <h3>What this reads from Solo Leveling</h3>
 * {@link SololevelingModGameRules#SOLO_DUNGEON_BREAK} is honoured alongside our
 * own switches, so both sides read the same gamerule.
 */
public final class DungeonBreakHandler {

	/**
	 * The persistent-data flag marking a gate as decided. Lives on the entity
	 * so it survives chunk reloads and server restarts.
	 */
	private static final String TAG_BROKEN = "slrdungeons_broken";

	/**
	 * Set on every creature that came out of a gate, holding the id of the
	 * dungeon it came from. Persists with the entity.
	 */
	public static final String TAG_ESCAPED = "slrdungeons_escaped";

	/** How far the breaking creatures scatter from the gate block. */
	private static final double SCATTER = 6.0D;

	/** How far from a gate a hunter must be to count for it, in blocks. */
	private static final double WITNESS_REACH = 160.0D;

	/** The point in a gate's life at which it breaks. */
	private static double breakAt() {
		// Read fresh on every call, so a change in the configured gate lifetime moves the break
		// point of gates already standing.
		return GateClock.breakAt(HunterSocietyCompat.gateLifetimeTicks());
	}

	private DungeonBreakHandler() {}

	/**
	 * One sweep every five minutes, for old escapees nobody has come back for.
	 */
	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// 6000 ticks is five minutes at 20 ticks a second. Each server level runs its own sweep.
		if (level.getGameTime() % 6000L != 0L) return;
		long slrTimer = SlrProfiler.start();
		try { forgetOldEscapees(level); }
		finally { SlrProfiler.stop("escapee-sweep", slrTimer); }
	}

	@SubscribeEvent
	public static void onGateTick(EntityTickEvent.Post event) {
		// Only the server decides breaks; the client copy of a gate never touches the flag.
		if (!(event.getEntity() instanceof DatapackGateEntity gate) || gate.level().isClientSide) return;

		CompoundTag data = gate.getPersistentData();
		// A decided gate costs one NBT read per tick from here on.
		if (data.getBoolean(TAG_BROKEN)) return;

		// Break on the gate's own life clock.
		if (data.getDouble("PortalLife") < breakAt()) return;

		// A golden gate does not break; it fades away instead.
		if (GoldenGates.isGolden(gate)) {
			// The flag is set before fading, so the fade runs once and the golden gate never
			// reaches the break checks.
			data.putBoolean(TAG_BROKEN, true);
			if (gate.level() instanceof ServerLevel gl) {
				GoldenGates.fade(gl, gate);
			}
			return;
		}
		// Off when the whole custom-dungeon system is off, OR independently when
		// just the breaks are.
		if (!SlrGameRules.enabled(gate.level(), SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) return;
		if (!SlrGameRules.enabled(gate.level(), SlrGameRules.BREAKS, SlrConfig.dungeonBreakEnabled())) return;
		if (!(gate.level() instanceof ServerLevel level)) return;
		if (!level.getLevelData().getGameRules().getBoolean(SololevelingModGameRules.SOLO_DUNGEON_BREAK)) return;

		// From this point the gate is decided one way or another; do not re-check
		// every tick while it sits there spent.
		data.putBoolean(TAG_BROKEN, true);

		// A gate that has already been used does not break.
		if (gate.getEntityData().get(Portal1Entity.DATA_usedbefore)) return;

		// The bound dungeon is the subject of the break; without it there is
		// nothing to release.
		Optional<DungeonEntry> dungeon = boundDungeon(gate);
		// Gates not bound to one of our dungeons are already flagged, so they are never looked at
		// again.
		if (dungeon.isEmpty()) return;
		DungeonEntry entry = dungeon.get();

		// A gate only breaks when a hunter within reach could actually have taken
		// it by level. One that nobody near could enter simply closes.
		int margin = levelMargin(level);
		List<ServerPlayer> ready = huntersWithTheLevel(level, gate, entry, margin);
		// This is final: the gate is flagged, so a hunter who arrives later does not bring back
		// the chance of a break.
		if (ready.isEmpty()) {
			SlrLog.debug(
					"gate for {} expired without breaking: no hunter within {} blocks has the level for it (needs {}: minimum {} less a margin of {})",
					entry.id(), (int) WITNESS_REACH, entry.minLevel() - margin, entry.minLevel(), margin);
			return;
		}
		// Ranks SoloCraft knows use its own break chance; a gate beyond them
		// rolls against the STRONGEST hunter in the crowd instead.
		boolean breaks = entry.rank().beyondSoloCraft()
				? rollAboveS(level, entry, ready)
				: GateBreakChanceProcedure.shouldBreak(level, gate);
		// A failed roll is final too; the flag set above stops any re-roll on the next tick.
		if (!breaks) {
			SlrLog.debug("gate for {} expired without breaking", entry.id());
			return;
		}

		// The creatures gather around the gate's block position at the tick it expired.
		breakOpen(level, gate.blockPosition(), entry);
	}

	/**
	 * How far below its rank's floor a gate may be offered, from the
	 * {@code gateLevelMargin} gamerule.
	 */
	public static int levelMargin(Level level) {
		return GateOffer.margin(SlrGameRules.count(
				level, SlrGameRules.GATE_LEVEL_MARGIN, 15));
	}

	/**
	 * True when {@code hunter} holds enough level to take gates of
	 * {@code dungeon}: their level sits within {@code margin} of the dungeon's
	 * minimum. {@link Player} rather than {@link ServerPlayer}, so a client-side
	 * caller can use the very same rule the server enforces.
	 */
	public static boolean hasTheLevel(Player hunter, DungeonEntry dungeon, int margin) {
		return GateOffer.hasTheLevel(SoloCraftCompat.getProgressLevel(hunter), dungeon.minLevel(), margin);
	}

	/**
	 * The online hunters who could have taken this gate: inside {@link #WITNESS_REACH}
	 * of it, not spectating, and holding the level for it (within the
	 * {@code margin}).
	 */
	private static List<ServerPlayer> huntersWithTheLevel(
			ServerLevel level, DatapackGateEntity gate, DungeonEntry dungeon, int margin) {
		// Squared distances avoid a square root per player: 160 blocks gives 25600.
		double reach = WITNESS_REACH * WITNESS_REACH;
		List<ServerPlayer> ready = new ArrayList<>();
		for (ServerPlayer p : SlrPlayers.in(level)) {
			// Spectators never count as witnesses, even when they have the level.
			if (p.isSpectator() || p.distanceToSqr(gate) > reach) continue;
			if (hasTheLevel(p, dungeon, margin)) ready.add(p);
		}
		return ready;
	}

	/**
	 * Roll whether a gate beyond S breaks, against the strongest hunter who could
	 * have taken it. The chance depends on how many ranks the gate stands above
	 * that hunter's earned {@code HunterRank}.
	 */
	private static boolean rollAboveS(ServerLevel level, DungeonEntry dungeon, List<ServerPlayer> ready) {
		// In Story Mode no such gate breaks while the dungeon break grace is still running.
		if (level.getServer().overworld().getGameRules()
				.getBoolean(SololevelingModGameRules.SOLO_LEVELING_STORY_MODE)
				&& StoryModeIntroSavedData.get(level).hasDungeonBreakGrace()) {
			SlrLog.debug(
					"gate for {} held: story mode's dungeon break grace is still running", dungeon.id());
			return false;
		}
		// The caller passes a non-empty list, so who is always set after the loop. Strongest stays
		// 0 only when that hunter's earned rank reads 0.
		int strongest = 0;   // HunterRank numeric; 0 == never evaluated
		ServerPlayer who = null;
		for (ServerPlayer p : ready) {
			int earned = SoloCraftCompat.getEarnedHunterRank(p);
			// The who == null test makes the first hunter count even with a rank of 0 or below. On
			// ties the first hunter found is kept.
			if (who == null || earned > strongest) { strongest = earned; who = p; }
		}
		int giftedRank = dungeon.rank().numeric();
		// Can be zero or negative when the hunter's earned rank matches or passes the gate's.
		// Those cases fall into the gap <= 1 band.
		int gap = giftedRank - strongest;   // ranks the gate stands above the hunter
		double chance = breakChanceForGap(gap);
		// nextDouble is in [0, 1), so a chance of 0.45 breaks on 45% of rolls.
		boolean breaks = level.getRandom().nextDouble() < chance;
		SlrLog.debug(
				"gate for {} (rank {}) rolled at {} against {}, HunterRank {} ({}; licence reads \"{}\"), {} rank(s) apart: {}",
				dungeon.id(), dungeon.rank().id(), chance,
				who == null ? "nobody" : who.getGameProfile().getName(),
				strongest,
				strongest == 0 ? "never evaluated" : DungeonRank.fromNumeric(strongest).id() + "-rank",
				who == null ? "" : SoloCraftCompat.getHunterRankName(who),
				gap, breaks ? "breaks" : "holds");
		return breaks;
	}

	/**
	 * Chance a gate this many ranks above the strongest local hunter breaks:
	 * the wider the gap, the less likely.
	 */
	private static double breakChanceForGap(int gap) {
		// For example, a gate three ranks above the strongest hunter breaks 30% of the time, and
		// one five or more above breaks 18%.
		if (gap <= 1) return 0.65;
		if (gap == 2) return 0.45;
		if (gap == 3) return 0.30;
		return 0.18;
	}

	/** The dungeon this gate opens into, read from SoloCraft's datapack binding. */
	private static Optional<DungeonEntry> boundDungeon(DatapackGateEntity gate) {
		// Bindings from any other namespace give an empty result, so those gates never break here.
		return DatapackDungeonGateHandler.binding(gate)
				.filter(id -> "slrdungeons".equals(id.getNamespace()))
				.map(ResourceLocation::getPath)
				.flatMap(ContentIndex::dungeon);
	}

	/**
	 * Open the gate: spawn the dungeon's creatures at a random level inside its
	 * range and announce it.
	 */
	private static void breakOpen(ServerLevel level, BlockPos where, DungeonEntry dungeon) {
		List<String> roster = dungeon.creatureIds();
		// With an empty roster nothing at all follows: no sound, announcement, news or camp, and
		// the gate stays flagged.
		if (roster.isEmpty()) return;

		RandomSource random = level.getRandom();
		int wanted = escapeeCount(dungeon.rank());
		// The whole group shares one level. For a range of 20 to 30, nextInt(11) gives 20 to 30
		// inclusive. The max(1, …) keeps the bound positive if max < min, which yields min.
		int spawnLevel = dungeon.minLevel()
				+ random.nextInt(Math.max(1, dungeon.maxLevel() - dungeon.minLevel() + 1));

		int released = 0;
		// Up to four tries per wanted creature; an E gate wanting 4 makes at most 16 tries and may
		// release fewer.
		for (int attempt = 0; attempt < wanted * 4 && released < wanted; attempt++) {
			// The roster is drawn with repetition, so one kind can fill the whole group.
			EntityType<? extends Mob> type = CreatureRegistry.mobType(roster.get(random.nextInt(roster.size()))).get();
			Mob creature = type == null ? null : type.create(level);
			if (creature == null) continue;

			// Each creature gets its own scatter spot.
			BlockPos spot = scatter(level, where, random);
			creature.moveTo(spot.getX() + 0.5D, spot.getY(), spot.getZ() + 0.5D,
					random.nextFloat() * 360.0F, 0.0F);
			// The collision test runs before finalizeSpawn, so a creature that does not fit is
			// dropped before any spawn setup.
			if (!level.noCollision(creature, creature.getBoundingBox())) {
				creature.discard();
				continue;
			}
			// MobSpawnType.EVENT is not among the types DungeonPurityHandler refuses.
			creature.finalizeSpawn(level, level.getCurrentDifficultyAt(spot), MobSpawnType.EVENT, null);
			DungeonMobLevelAdapter.applyGenericScaling(
					creature, spawnLevel, DungeonMobLevelAdapter.MobRole.NORMAL);
			// Mark the creature as having come out of a gate, and make it stay put.
			creature.getPersistentData().putString(TAG_ESCAPED, dungeon.id());
			// Persistence stops natural despawning; after this only the escapee sweep or death
			// removes the creature.
			creature.setPersistenceRequired();
			// The age clock forgetOldEscapees reads; onEscapeeJoin also uses it to restore the
			// tag.
			creature.getPersistentData().putLong(ESCAPED_AT, level.getGameTime());
			creature.addTag(ESCAPEE_TAG);
			// Only creatures the level accepted are counted in released.
			if (level.addFreshEntity(creature)) released++;
			else creature.discard();
		}

		// Sound and announcement happen even when every attempt failed; the message then reports
		// zero.
		level.playSound(null, where, ModSounds.DUNGEON_BREAK.get(), SoundSource.HOSTILE, 3.0F, 1.0F);
		announce(level, where, dungeon, released);
		// The Famous Hunters may answer the break.
		FamousHunters.maybeAnswer(level, where, dungeon.rank());
		NewsFeed.dungeonBroke(level, dungeon.id(), dungeon.rank(),
				where, released);
		// Creatures that actually came out are noted for the escapee camps.
		if (released > 0) {
			EscapeeCamps.noteBreak(
					level, where, dungeon, spawnLevel, level.getGameTime());
		}
		SlrLog.debug(
				"dungeon break: {} released {} creature(s) at level {} near {}",
				dungeon.id(), released, spawnLevel, where);
	}

	/**
	 * How many creatures a gate of this rank releases, scaled by
	 * {@code dungeonBreakScale} and never fewer than one.
	 */
	private static int escapeeCount(DungeonRank rank) {
		int base = switch (rank) {
			case E -> 4;
			case D -> 6;
			case C -> 8;
			case B -> 10;
			case A -> 13;
			case S -> 16;
			case SS -> 17;
			case NATIONAL -> 18;
			case GOD -> 20;
		};
		// Example: an A gate (13) at scale 0.5 rounds 6.5 to 7. Any scale that rounds to 0 still
		// gives 1.
		return Math.max(1, (int) Math.round(base * SlrConfig.dungeonBreakScale()));
	}

	/**
	 * A spawn spot near the gate entity, snapped to the surface.
	 */
	private static BlockPos scatter(ServerLevel level, BlockPos gate, RandomSource random) {
		// Distance falls between 2 and 8 blocks, so creatures never land on the gate block itself.
		double angle = random.nextDouble() * Math.PI * 2.0D;
		double distance = 2.0D + random.nextDouble() * SCATTER;
		int x = gate.getX() + (int) Math.round(Math.cos(angle) * distance);
		int z = gate.getZ() + (int) Math.round(Math.sin(angle) * distance);

		// The heightmap ignores the Y passed in and returns the first open block above the
		// column's top motion-blocking block, leaves excepted.
		BlockPos surface = level.getHeightmapPos(
				Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				new BlockPos(x, gate.getY(), z));
		// A surface far above or below the gate (a roof, a cliff) is not near
		// where it stood; stay beside the gate instead.
		return Math.abs(surface.getY() - gate.getY()) <= 24 ? surface : gate.offset(1, 0, 1);
	}

	/**
	 * Tell the server what broke, with the rank and dungeon name coloured in the
	 * dungeon's own rank colour.
	 */
	private static void announce(ServerLevel level, BlockPos where, DungeonEntry dungeon, int released) {
		// Nothing is broadcast when the level has no server.
		if (level.getServer() == null) return;
		Component name = Component.translatable("dungeon.slrdungeons." + dungeon.id())
				.withStyle(dungeon.rank().colour());
		level.getServer().getPlayerList().broadcastSystemMessage(Component.translatable(
				"message.slrdungeons.break.announce",
				Component.literal(dungeon.rank().id()).withStyle(dungeon.rank().colour()),
				name, released, where.getX(), where.getY(), where.getZ())
				.withStyle(ChatFormatting.RED), false);
	}

	// ─── Escapees ───────────────────────────────────────────────────────────────

	/**
	 * Tag carried by every creature that came out of a gate.
	 */
	public static final String ESCAPEE_TAG = "slrdungeons_escapee";

	/** When it broke out, for the sake of forgetting the ones nobody came for. */
	public static final String ESCAPED_AT = "slrdungeons_escaped_at";

	/**
	 * How long an escapee is kept before it may be let go, in ticks: six
	 * in-game days.
	 */
	private static final long ESCAPEE_LIFETIME = 6 * 24000L;

	/** An escapee with a player this close, in blocks, is not let go. */
	private static final double ESCAPEE_REACH = 160.0D;

	/**
	 * True when this creature arrived through one of our gates: it carries the
	 * escapee tag or the escaped mark.
	 */
	public static boolean escaped(Entity entity) {
		// Either marker counts, so a creature whose tag was lost still counts through its
		// persistent data.
		return entity.getTags().contains(ESCAPEE_TAG) || !entity.getPersistentData().getString(TAG_ESCAPED).isEmpty();
	}

	/** Give a joining dungeon creature back its escapee tag when it carries a break time. */
	@SubscribeEvent
	public static void onEscapeeJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) return;
		// Only DungeonMobEntity creatures get their tag restored; other mobs with a break time are
		// left as they are.
		if (!(event.getEntity() instanceof DungeonMobEntity creature)) return;
		if (creature.getTags().contains(ESCAPEE_TAG)) return;
		// The tag is what the five-minute sweep filters on, so restoring it brings the creature
		// back under that sweep.
		if (creature.getPersistentData().contains(ESCAPED_AT)) creature.addTag(ESCAPEE_TAG);
	}

	/** Whether the gate-break channel is usable in this world at all. */
	public static boolean breaksEnabled(Level level) {
		return SlrGameRules.enabled(level, SlrGameRules.BREAKS, SlrConfig.dungeonBreakEnabled())
				&& level.getLevelData().getGameRules().getBoolean(SololevelingModGameRules.SOLO_DUNGEON_BREAK);
	}

	/**
	 * Let go of the escapees nobody came for: those that broke out at least
	 * {@link #ESCAPEE_LIFETIME} ago, with no player within {@link #ESCAPEE_REACH}.
	 * Camp members are never let go here.
	 */
	public static void forgetOldEscapees(ServerLevel level) {
		long now = level.getGameTime();
		int gone = 0;
		List<Mob> letGo = new ArrayList<>();
		// Removals are collected first and done after the loop, so the entity collection is not
		// changed while it is being iterated.
		for (Entity entity : level.getAllEntities()) {
			if (!(entity instanceof Mob mob)) continue;
			if (!mob.getTags().contains(ESCAPEE_TAG)) continue;
			// A creature that belongs to a camp is kept where it stands.
			if (mob.getTags().contains("slrdungeons_camp_member")) continue;

			CompoundTag data = mob.getPersistentData();
			// An escapee without a break time is never let go here.
			if (!data.contains(ESCAPED_AT)) continue;
			long age = now - data.getLong(ESCAPED_AT);
			// 6 × 24000 = 144000 ticks, about two hours at 20 ticks a second.
			if (age < ESCAPEE_LIFETIME) continue;
			// Any player within 160 blocks keeps the creature, whatever its age.
			if (SlrPlayers.nearest(level, mob.blockPosition(), ESCAPEE_REACH) != null) continue;
			letGo.add(mob);
		}
		for (Mob mob : letGo) { mob.discard(); gone++; }
		if (gone > 0) SlrLog.debug("let go of {} escapee(s) nobody came for", gone);
	}
}
