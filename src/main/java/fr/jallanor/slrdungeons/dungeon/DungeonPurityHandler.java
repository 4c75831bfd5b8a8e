package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Keeps vanilla mobs out of our dungeons.
 *
 * <h3>How</h3>
 * This does not test "near a gate": it keeps the actual volumes the dungeons
 * occupy, read from {@link DungeonInstanceSavedData}, and asks directly whether
 * a point is <em>inside one</em>.
 *
 * Natural vanilla spawns inside a volume are refused, and vanilla monsters
 * already inside a volume with a player nearby are removed.
 */
public final class DungeonPurityHandler {

	/**
	 * 200 ticks is ten seconds between volume refreshes; 60 ticks is three seconds between sweeps.
	 */
	private static final int REFRESH = 200;
	private static final int SWEEP = 60;

	/** Last known volumes, per dimension. Absent rather than empty when there are none. */
	private static final Map<ResourceKey<Level>, List<AABB>> VOLUMES = new HashMap<>();

	private DungeonPurityHandler() {}

	@SubscribeEvent
	public static void onLevelTick(LevelTickEvent.Post event) {
		long slrTimer = SlrProfiler.start();
		try {
		// The early returns still pass through the finally, so the profiler timer is always
		// stopped.
		if (!(event.getLevel() instanceof ServerLevel level)) return;
		// A level without players pays nothing.
		if (SlrPlayers.none(level)) return;

		long time = level.getGameTime();
		// On ticks that are multiples of both (every 600), the refresh runs first and the sweep
		// uses the new volumes.
		if (time % REFRESH == 0L) refresh(level);
		if (time % SWEEP == 0L) sweep(level);
		} finally { SlrProfiler.stop("purity", slrTimer); }
	}

	/**
	 * Volumes are per-dimension, so refresh them as soon as a player arrives
	 * rather than waiting up to ten seconds for the next refresh.
	 */
	@SubscribeEvent
	public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		// After the change, the player's level is the destination, so that dimension is the one
		// refreshed.
		if (event.getEntity().level() instanceof ServerLevel level) refresh(level);
	}

	@SubscribeEvent
	public static void onLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
		if (event.getEntity().level() instanceof ServerLevel level) refresh(level);
	}

	private static void refresh(ServerLevel level) {
		// Built in a fresh list and swapped in only on success, so a failed read never leaves a
		// half-filled entry.
		List<AABB> boxes = new ArrayList<>();
		try {
			for (DungeonInstanceSavedData.Instance instance
					: DungeonInstanceSavedData.get(level).listInstances()) {
				// ResourceKey instances are interned, so the identity test matches equal dimension
				// keys.
				if (instance.dimension() != level.dimension()) continue;
				for (DungeonInstanceSavedData.Bounds bounds : instance.occupiedVolumes()) {
					// Both corner blocks are covered in full: min (0,0,0) and max (9,9,9) give a
					// box from 0 to 10 on each axis.
					boxes.add(AABB.encapsulatingFullBlocks(bounds.min(), bounds.max()));
				}
			}
		} catch (RuntimeException | LinkageError problem) {
			// The failure comes from SoloCraft's data; keeping the last known
			// volumes is the safe answer.
			SlrLog.warn("could not read dungeon volumes: {}", problem.toString());
			// The previous volumes for this dimension stay in place.
			return;
		}

		// An empty result drops the key, so lookups and sweeps short-circuit on null.
		if (boxes.isEmpty()) VOLUMES.remove(level.dimension());
		else VOLUMES.put(level.dimension(), boxes);
	}

	/**
	 * Whether a block position is inside one of our dungeons, as of the last
	 * refresh.
	 */
	public static boolean insideADungeon(ServerLevel level, BlockPos where) {
		// Volumes created since the last refresh are not seen until the next one.
		List<AABB> boxes = VOLUMES.get(level.dimension());
		if (boxes == null) return false;
		for (AABB box : boxes) {
			// contains is exclusive at the far edges and blocks are one wide, so
			// test the centre of the block rather than its corner.
			if (box.contains(where.getX() + 0.5D, where.getY() + 0.5D, where.getZ() + 0.5D)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Refuse natural vanilla spawns inside a dungeon volume.
	 */
	@SubscribeEvent
	public static void onNaturalSpawn(FinalizeSpawnEvent event) {
		// During generation the accessor is a region; its backing server level holds the volumes.
		ServerLevel level = event.getLevel().getLevel();
		MobSpawnType how = event.getSpawnType();
		// Only natural, chunk-generation, structure and patrol spawns are refused;
		// spawners and the like are left alone.
		if (how != MobSpawnType.NATURAL && how != MobSpawnType.CHUNK_GENERATION
				&& how != MobSpawnType.STRUCTURE && how != MobSpawnType.PATROL) {
			return;
		}
		if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS_ARE_OURS, true)) return;
		// Only minecraft-namespace mobs are refused; mobs from mods or datapacks spawn freely.
		if (!vanilla(event.getEntity())) return;
		if (insideADungeon(level, event.getEntity().blockPosition())) {
			event.setSpawnCancelled(true);
		}
	}

	/**
	 * Remove vanilla monsters inside dungeon volumes, but only in volumes with a
	 * player near enough to matter.
	 */
	private static void sweep(ServerLevel level) {
		List<AABB> boxes = VOLUMES.get(level.dimension());
		if (boxes == null || !SlrGameRules.enabled(level, SlrGameRules.DUNGEONS_ARE_OURS, true)) return;

		for (AABB box : boxes) {
			if (!anybodyNear(level, box)) continue;
			// Only monsters whose bounding box touches a volume are found; the box is not inflated
			// here.
			for (Monster stray : level.getEntitiesOfClass(Monster.class, box, DungeonPurityHandler::trespasser)) {
				stray.discard();
			}
		}
	}

	private static boolean anybodyNear(ServerLevel level, AABB box) {
		// A player within 32 blocks of any face of the volume, or inside it, counts as near.
		AABB reach = box.inflate(32.0D);
		// Only whether *anyone* is near, so this isn't worth a nearest-search's
		// distance math per box.
		boolean[] found = {false};
		// A one-element array serves as the mutable flag the lambda can set.
		SlrPlayers.each(level, p -> {
			if (!found[0] && reach.contains(p.getX(), p.getY(), p.getZ())) found[0] = true;
		});
		return found[0];
	}

	/** Only living vanilla monsters, never riding ones and never ones a player named. */
	private static boolean trespasser(Monster monster) {
		// Named monsters and passengers are left alone, so mounts and what a player named survive
		// the sweep.
		if (!monster.isAlive() || monster.hasCustomName() || monster.isPassenger()) return false;
		return vanilla(monster);
	}

	private static boolean vanilla(Entity entity) {
		ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
		return id != null && "minecraft".equals(id.getNamespace());
	}
}
