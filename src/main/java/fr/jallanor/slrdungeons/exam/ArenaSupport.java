/*
 * Static helpers shared by two arena trials, the exam and the boss rush, covering where an arena
 * sits, keeping its chunks loaded, gathering a party, saving and restoring each hunter's way home,
 * spawning and leashing tagged creatures, and keeping the items of a hunter who dies there. A
 * hunter's return point and item stash live in the "PlayerPersisted" compound, which survives
 * death. rememberWayHome is meant to run before bringIn, and sendHome later uses the saved point
 * and removes it. fallen() flags a hunter in the shared STASHING set, and then onDrops keeps that
 * death's drops while onRespawn hands them back.
 */
package fr.jallanor.slrdungeons.exam;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.duel.Duels;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.endgame.monarch.Spoils;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.status.PenaltyZone;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EventSupport;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.party.PartyService;

/**
 * Helpers shared by the Licence Examination and the Boss Rush: arena placement and chunk tickets,
 * gathering the party, the hunter's way home, spawning and leashing creatures, and the stash of
 * items a hunter falls with.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ArenaSupport {
	private ArenaSupport() {
	}

	/** Entity tags marking the creatures of the exam and of the boss rush. */
	public static final String EXAM_TAG = "slrdungeons_exam";

	public static final String RUSH_TAG = "slrdungeons_bossrush";

	/**
	 * Key, inside the persisted compound, of a compound holding dim, x, y, z, yaw and pitch.
	 */
	static final String TAG_RETURN = "slrdungeons_arena_return";

	/**
	 * Key, inside the persisted compound, of a list of saved item stacks.
	 */
	static final String TAG_STASH = "slrdungeons_arena_stash";

	/** The arena rows: one for the exam, one for the boss rush. */
	static final int EXAM_ROW = 1;

	/**
	 * Row indexes feed centre(), where each row shifts z by 512 blocks.
	 */
	static final int RUSH_ROW = 2;

	/** Polling interval, in ticks. */
	static final int POLL = 10;

	/** Thirty seconds, in ticks. */
	static final long PREPARE_LIMIT = 600L;

	/** How close a teammate has to stand to be drawn in. */
	static final double PARTY_RANGE = 16.0;

	/** Radius around the centre within which creatures are spawned. */
	static final double SPREAD = 9.0;

	/** The radius, in chunks, of the ticket that keeps an arena loaded. */
	private static final int TICKET_RADIUS = 3;

	/** Region ticket keeping an arena's chunks loaded. */
	private static final TicketType<ChunkPos> TICKET = TicketType.create("slrdungeons_exam", Comparator.comparingLong(ChunkPos::toLong));

	/** Players whose next death's drops are stashed and given back on respawn. */
	private static final Set<UUID> STASHING = new HashSet<>();

	/**
	 * Red gates and dungeons with a null or blank boss id are left out, both here and in
	 * firstDungeon and creaturesOfRank.
	 */
	static boolean usable(DungeonEntry entry) {
		return !entry.redGate() && entry.bossId() != null && !entry.bossId().isBlank();
	}

	/**
	 * Picks the usable dungeon of the rank with the lowest minLevel, breaking ties by id, or null
	 * when the rank has none.
	 */
	@Nullable
	public static DungeonEntry firstDungeon(List<DungeonEntry> dungeons, DungeonRank rank) {
		return dungeons.stream().filter(entry -> entry.rank() == rank && usable(entry)).min(Comparator.comparingInt(DungeonEntry::minLevel)
				.thenComparing(DungeonEntry::id)).orElse(null);
	}

	/**
	 * The long cast keeps the subtraction from overflowing, and the result never drops below 0; a
	 * margin of 10 turns 50 into 40, and a margin of 60 gives 0.
	 */
	public static int requiredLevel(int topLevel, int promoLevels) {
		return (int) Math.max(0, (long) topLevel - GateOffer.margin(promoLevels));
	}

	/**
	 * Raises the level to at least 1, then fits it into the dungeon's band; with a band of 20 to
	 * 30, level 0 becomes 20 and 45 becomes 30. If minLevel is above maxLevel, minLevel wins.
	 */
	public static int bandLevel(DungeonEntry dungeon, int level) {
		return Math.max(dungeon.minLevel(), Math.min(dungeon.maxLevel(), Math.max(1, level)));
	}

	public static String word(DungeonRank rank) {
		return rank.id().toLowerCase(Locale.ROOT);
	}

	/**
	 * Lower-case ids of every rank, in enum order.
	 */
	static List<String> rankWords() {
		List<String> out = new java.util.ArrayList<>();
		for (DungeonRank rank : DungeonRank.values()) {
			out.add(word(rank));
		}
		return out;
	}

	/**
	 * Negative input prints "0:00", 125 prints "2:05", and minutes are not capped, so 3600 prints
	 * "60:00".
	 */
	public static String clock(long seconds) {
		long safe = Math.max(0, seconds);
		return String.format(Locale.ROOT, "%d:%02d", safe / 60, safe % 60);
	}

	/**
	 * Food and potion items always count as healing. Any other item is judged by its registry
	 * path, and paths starting with "runestone" are refused even if they contain "healing".
	 */
	public static boolean isHealing(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		if (stack.has(DataComponents.FOOD) || stack.getItem() instanceof PotionItem) {
			return true;
		}
		String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
		if (path.startsWith("runestone")) {
			return false;
		}
		return path.contains("health_potion") || path.contains("healing");
	}

	public static boolean isTrialCreature(@Nullable Entity entity) {
		return entity != null && (entity.getTags().contains(EXAM_TAG) || entity.getTags().contains(RUSH_TAG));
	}

	/**
	 * Slot moves the centre along x and row moves it along z, 512 blocks per step, at y 200; the
	 * +8 puts the centre in the middle of a chunk. Row 1, slot 0 gives (6000008, 200, 6000520).
	 */
	static BlockPos centre(int row, int slot) {
		return new BlockPos(6000008 + slot * 512, 200, 6000008 + row * 512);
	}

	/**
	 * Returns the lowest slot in [0, cap) that is not in use, or -1 when every slot is taken or
	 * cap is 0 or less.
	 */
	static int freeSlot(Set<Integer> used, int cap) {
		for (int slot = 0; slot < cap; slot++) {
			if (!used.contains(slot)) {
				return slot;
			}
		}
		return -1;
	}

	/**
	 * The ticket is keyed by the centre's chunk with radius 3, so release must be given the same
	 * centre to remove it.
	 */
	static void hold(ServerLevel level, BlockPos centre) {
		ChunkPos chunk = new ChunkPos(centre);
		level.getChunkSource().addRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
	}

	static void release(ServerLevel level, BlockPos centre) {
		ChunkPos chunk = new ChunkPos(centre);
		level.getChunkSource().removeRegionTicket(TICKET, chunk, TICKET_RADIUS, chunk);
	}

	/**
	 * Checks only the 3x3 chunks around the centre, a smaller area than the ticket covers.
	 */
	static boolean chunksReady(ServerLevel level, BlockPos centre) {
		ChunkPos chunk = new ChunkPos(centre);
		for (int dx = -1; dx <= 1; dx++) {
			for (int dz = -1; dz <= 1; dz++) {
				if (!level.hasChunk(chunk.x + dx, chunk.z + dz)) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean busy(Player player) {
		return EndlessTower.inRun(player) || LicenceExam.inExam(player) || BossRush.inRush(player) || Duels.engaged(player) || StatueTrialHandler.inTrial(player)
				|| PenaltyZone.inZone(player);
	}

	/**
	 * Returns "already" when the hunter is in another activity, "dungeon" when in a dungeon or
	 * spectating, and null when they may enter.
	 */
	@Nullable
	static String whereRefusal(ServerPlayer hunter) {
		if (busy(hunter)) {
			return "already";
		}
		return SlrWorlds.inADungeon(hunter) || hunter.isSpectator() ? "dungeon" : null;
	}

	/**
	 * The leader is always first and is not checked. A mate joins only if alive, in the same
	 * level, not spectating, within 16 blocks (compared squared, against 256) and free to enter.
	 */
	static List<ServerPlayer> partyOf(ServerPlayer leader) {
		List<ServerPlayer> party = new java.util.ArrayList<>();
		party.add(leader);
		for (ServerPlayer mate : PartyService.onlineMembers(leader)) {
			if (mate != leader && mate.isAlive() && mate.level() == leader.level() && !mate.isSpectator() && mate.distanceToSqr(leader) <= PARTY_RANGE * PARTY_RANGE
					&& whereRefusal(mate) == null) {
				party.add(mate);
			}
		}
		return party;
	}

	public static boolean goneElsewhere(ServerPlayer hunter) {
		return !hunter.isAlive() || hunter.isSpectator() || SlrWorlds.inADungeon(hunter);
	}

	/**
	 * Lines the party up along x, 1.5 blocks apart and centred on the centre block's middle, at z
	 * = centre - 10.5; three hunters get offsets -1.5, 0 and 1.5. Resetting fallDistance keeps the
	 * teleport from carrying fall damage.
	 */
	static void bringIn(ServerLevel level, BlockPos centre, List<ServerPlayer> party) {
		int slot = 0;
		for (ServerPlayer hunter : party) {
			double x = centre.getX() + 0.5 + (slot++ - (party.size() - 1) / 2.0) * 1.5;
			hunter.teleportTo(level, x, centre.getY(), centre.getZ() - 14 + 3.5, 0.0F, 0.0F);
			hunter.fallDistance = 0.0F;
		}
	}

	/** Whether a hunter has left the arena's level, wandered out of its bounds or fallen below it. */
	static boolean strayed(ServerPlayer hunter, ServerLevel level, BlockPos centre) {
		double cx = centre.getX() + 0.5;
		double cz = centre.getZ() + 0.5;
		// The bounds are a square 17 blocks each way from the centre block's middle, with a floor
		// 6 blocks below the centre.
		return hunter.level() != level || Math.abs(hunter.getX() - cx) > 17.0 || Math.abs(hunter.getZ() - cz) > 17.0
				|| hunter.getY() < centre.getY() - 6;
	}

	/**
	 * Overwrites any earlier return point, so it has to run while the hunter still stands outside
	 * the arena.
	 */
	static void rememberWayHome(ServerPlayer hunter) {
		CompoundTag back = new CompoundTag();
		back.putString("dim", hunter.level().dimension().location().toString());
		back.putDouble("x", hunter.getX());
		back.putDouble("y", hunter.getY());
		back.putDouble("z", hunter.getZ());
		back.putFloat("yaw", hunter.getYRot());
		back.putFloat("pitch", hunter.getXRot());
		persisted(hunter).put(TAG_RETURN, back);
	}

	public static void forgetWayHome(Player hunter) {
		persisted(hunter).remove(TAG_RETURN);
	}

	/**
	 * Removes the return point before teleporting, so it is used at most once, and it is lost if
	 * there is no server. An unparsable or unloaded dimension sends the hunter to the overworld's
	 * shared spawn.
	 */
	static void sendHome(ServerPlayer hunter) {
		CompoundTag persisted = persisted(hunter);
		if (!persisted.contains(TAG_RETURN, Tag.TAG_COMPOUND)) {
			return;
		}
		CompoundTag back = persisted.getCompound(TAG_RETURN);
		persisted.remove(TAG_RETURN);
		MinecraftServer server = hunter.getServer();
		if (server == null) {
			return;
		}
		ResourceLocation dim = ResourceLocation.tryParse(back.getString("dim"));
		ServerLevel level = dim == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dim));
		if (level == null) {
			level = server.overworld();
			BlockPos spawn = level.getSharedSpawnPos();
			hunter.teleportTo(level, spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0F, 0.0F);
		} else {
			hunter.teleportTo(level, back.getDouble("x"), back.getDouble("y"), back.getDouble("z"), back.getFloat("yaw"), back.getFloat("pitch"));
		}
		hunter.fallDistance = 0.0F;
	}

	/**
	 * Dropping the return point stops onLogin from moving this hunter, and the flag makes onDrops
	 * keep the drops of their next death.
	 */
	public static void fallen(ServerPlayer hunter) {
		forgetWayHome(hunter);
		STASHING.add(hunter.getUUID());
	}

	/**
	 * Creates the "PlayerPersisted" compound when it is missing and returns the stored compound,
	 * so writes to it land in the player's data.
	 */
	static CompoundTag persisted(Player player) {
		CompoundTag data = player.getPersistentData();
		if (!data.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
			data.put("PlayerPersisted", new CompoundTag());
		}
		return data.getCompound("PlayerPersisted");
	}

	/**
	 * Bold, coloured text that runs the command when clicked and shows the hover text.
	 */
	static Component button(String key, ChatFormatting colour, String command, Component hover) {
		return Component.translatable(key).withStyle(style -> style.withColor(colour).withBold(true).withClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
				.withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hover)));
	}

	/** Spawns a creature of the run near the centre, tagged with the run, and sets it on the nearest hunter of the run. */
	@Nullable
	static Mob place(ServerLevel level, BlockPos centre, String creatureId, int mobLevel, DungeonMobLevelAdapter.MobRole role, String tag, String tagKey, long runId,
			Set<UUID> credit, @Nullable Consumer<Mob> after) {
		// The level is clamped to 1..1000. The run tag, the run id under tagKey and the optional
		// extra setup are applied inside the spawn callback.
		Mob mob = EventSupport.spawnCreature(level, creatureId, centre, SPREAD, Math.max(1, Math.min(1000, mobLevel)), role, made -> {
			made.addTag(tag);
			made.getPersistentData().putLong(tagKey, runId);
			if (after != null) {
				after.accept(made);
			}
		});
		if (mob == null) {
			return null;
		}
		// Starts the creature at its current max health.
		mob.setHealth(mob.getMaxHealth());
		ServerPlayer near = SlrPlayers.nearest(level, mob.blockPosition(), 48);
		// Sets a target only if the nearest player within 48 blocks is in the credit set and is
		// not in creative mode; otherwise the creature is left without one.
		if (near != null && credit.contains(near.getUUID()) && !near.isCreative()) {
			mob.setTarget(near);
		}
		return mob;
	}

	/** Brings creatures that wandered out of the arena back to its centre, and forgets dead or missing ones. */
	static void leash(ServerLevel level, BlockPos centre, Set<UUID> creatures) {
		double cx = centre.getX() + 0.5;
		double cz = centre.getZ() + 0.5;
		creatures.removeIf(id -> {
			Entity creature = level.getEntity(id);
			if (creature == null || !creature.isAlive()) {
				return true;
			}
			if (Math.abs(creature.getX() - cx) > 17.0 || Math.abs(creature.getZ() - cz) > 17.0
					|| creature.getY() < centre.getY() - 4) {
				creature.teleportTo(cx, centre.getY(), cz);
				creature.fallDistance = 0.0F;
			}
			return false;
		});
	}

	/**
	 * Ids not found in this level are simply cleared from the set.
	 */
	static void discardAll(ServerLevel level, Set<UUID> creatures) {
		for (UUID id : creatures) {
			Entity creature = level.getEntity(id);
			if (creature != null) {
				creature.discard();
			}
		}
		creatures.clear();
	}

	/** Ids of the creatures of the given tier in the usable dungeons of a rank, without duplicates. */
	static List<String> creaturesOfRank(List<DungeonEntry> dungeons, DungeonRank rank, MobTier tier) {
		java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
		for (DungeonEntry entry : dungeons) {
			if (entry.rank() != rank || !usable(entry)) {
				continue;
			}
			for (String id : entry.creatureIds()) {
				if (CreatureRegistry.find(id).filter(definition -> definition.tier() == tier).isPresent()) {
					out.add(id);
				}
			}
		}
		return new java.util.ArrayList<>(out);
	}

	/** Stashes the drops of a hunter who fell in an arena, instead of dropping them, until respawn. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDrops(LivingDropsEvent event) {
		// STASHING.remove both checks and uses up the flag, so only one death is stashed per call
		// to fallen. LOWEST priority lets other handlers change the drop list first.
		if (!(event.getEntity() instanceof ServerPlayer hunter) || !STASHING.remove(hunter.getUUID())) {
			return;
		}
		CompoundTag persisted = persisted(hunter);
		// Appends to any stash not yet handed back, and skips empty stacks.
		ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
		for (ItemEntity drop : event.getDrops()) {
			ItemStack stack = drop.getItem();
			if (!stack.isEmpty()) {
				stash.add(stack.save(hunter.registryAccess()));
			}
		}
		persisted.put(TAG_STASH, stash);
		// Cancelling keeps the drops from spawning in the world.
		event.setCanceled(true);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer hunter)) {
			return;
		}
		// Clears the flag even when no drops event used it, so it cannot catch a later death.
		STASHING.remove(hunter.getUUID());
		CompoundTag persisted = persisted(hunter);
		if (!persisted.contains(TAG_STASH, Tag.TAG_LIST)) {
			return;
		}
		ListTag stash = persisted.getList(TAG_STASH, Tag.TAG_COMPOUND);
		persisted.remove(TAG_STASH);
		List<ItemStack> back = new java.util.ArrayList<>();
		for (int i = 0; i < stash.size(); i++) {
			// Entries that fail to parse are silently left out, so the message counts only the
			// stacks that came back.
			ItemStack.parse(hunter.registryAccess(), stash.getCompound(i)).ifPresent(back::add);
		}
		Spoils.restore(hunter, back);
		if (!back.isEmpty()) {
			hunter.sendSystemMessage(Component.translatable("message.slrdungeons.arena.stash_returned", back.size()).withStyle(ChatFormatting.GRAY));
		}
	}

	/** Sends a hunter who logs in outside a running trial back to where they stood before entering the arena. */
	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		// Skipped while the hunter is still in an exam or boss rush, so their return point stays
		// in place.
		if (!(event.getEntity() instanceof ServerPlayer hunter) || LicenceExam.inExam(hunter) || BossRush.inRush(hunter)) {
			return;
		}
		if (persisted(hunter).contains(TAG_RETURN, Tag.TAG_COMPOUND)) {
			sendHome(hunter);
			hunter.sendSystemMessage(Component.translatable("message.slrdungeons.arena.returned").withStyle(ChatFormatting.GRAY));
		}
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		// The static set lives longer than one server run in the same process, so it is emptied on
		// stop.
		STASHING.clear();
	}
}
