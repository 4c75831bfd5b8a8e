package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.dungeon.runtime.DungeonSiteAllocator;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.init.SololevelingModEntities;

/**
 * Puts a gate in the world for a dungeon of ours.
 *
 * <p>
 * The entity is SoloCraft's datapack gate, and the dungeon is bound to it
 * through SoloCraft's own {@code DatapackDungeonGateHandler}.
 */
public final class GateOpener {

	/**
	 * A gate not yet generated is moved when a player in a dungeon is this close
	 * to its target site.
	 */
	private static final double OCCUPIED_RADIUS = 512;

	private GateOpener() {
	}

	public static boolean open(UseOnContext context, ServerLevel level, ResourceLocation dungeon, DungeonRank rank) {
		// The gate goes on the clicked face and faces back toward the player.
		BlockPos spot = context.getClickedPos().relative(context.getClickedFace());
		return GateOpener.openAt(level, spot, context.getHorizontalDirection().getOpposite().toYRot(), dungeon, rank);
	}

	public static boolean openAt(ServerLevel level, BlockPos spot, float yaw, ResourceLocation dungeon,
			DungeonRank rank) {
		if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
			SlrLog.debug("refused to bind {}: this addon's dungeons are switched off", dungeon);
			return false;
		}
		ProceduralDungeonRank gateRank = SoloCraftCompat.toSoloCraftRank(rank);

		DatapackGateEntity gate = SololevelingModEntities.DATAPACK_GATE.get().create(level);
		if (gate == null) {
			return false;
		}
		// The +0.5 centres the gate on the block.
		gate.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw, 0);

		// set up before binding; a gate that cannot be bound is discarded
		DatapackDungeonGateHandler.initializeSpawn(gate, MobSpawnType.SPAWN_EGG);
		if (!DatapackDungeonGateHandler.bind(gate, dungeon, gateRank)) {
			// Any site booked under this gate's id is given back before it is discarded, so a
			// failed bind leaves no booking behind.
			GateOpener.releaseSite(gate, level);
			gate.discard();
			SlrLog.debug("sigil could not bind {} at rank {}", dungeon, gateRank);
			return false;
		}

		// mark gates of red-gate dungeons
		if (dungeon != null && "slrdungeons".equals(dungeon.getNamespace())
				&& ContentIndex.dungeon(dungeon.getPath()).map(DungeonEntry::redGate).orElse(false)) {
			net.minecraft.nbt.CompoundTag data = gate.getPersistentData();
			data.putBoolean("slrdungeons_red_gate", true);
		}

		// the gate is aimed at a dungeon site before it enters the world
		GateOpener.aimSomewhereReal(gate, level);
		// The gate is added only after it has been aimed. Unless tpy was already set, it never
		// exists in the world without a target.
		level.addFreshEntity(gate);
		level.playSound(null, spot, ModSounds.GATE_SIGIL_OPEN.get(), SoundSource.PLAYERS, 0.9F, 1F);

		return true;
	}

	/**
	 * What {@link #reaimIfOccupied} found to do.
	 */
	public enum Reaim {
		UNCHANGED, MIGRATED, MOVED
	}

	/**
	 * Moves a gate that has not generated its dungeon yet: onto a reserved site
	 * if the old scheme aimed it, and to a random spot if a player in a dungeon
	 * is within {@link #OCCUPIED_RADIUS} blocks of its target. Never returns
	 * {@code null}.
	 */
	public static Reaim reaimIfOccupied(DatapackGateEntity gate, MinecraftServer server) {
		final CompoundTag data = gate.getPersistentData();
		if (data.getBoolean("slr_datapack_gate_generated")) {
			// already generated: too late to move it
			return Reaim.UNCHANGED;
		}

		// A gate that is not on a server level books and releases its site in the overworld.
		final ServerLevel here = gate.level() instanceof ServerLevel level ? level : server.overworld();

		// a gate aimed by the old scheme is moved onto a reserved site
		final boolean migrated = GateOpener.migrateLegacySite(gate, data, here);

		final BlockPos target = BlockPos.containing(data.getDouble("tpx"), data.getDouble("tpy"), data.getDouble("tpz"));
		boolean occupied = false;
		for (ServerPlayer inside : server.getPlayerList().getPlayers()) {
			// The squared distance is compared with 512² = 262144. Only players inside a dungeon
			// count.
			if (SlrWorlds.inADungeon(inside) && inside.blockPosition().distSqr(target) < OCCUPIED_RADIUS * OCCUPIED_RADIUS) {
				occupied = true;
				break;
			}
		}

		if (!occupied) {
			// A gate that is both migrated and occupied reports MOVED, not MIGRATED.
			return migrated ? Reaim.MIGRATED : Reaim.UNCHANGED;
		}

		// give back the site booked for this gate before aiming it elsewhere
		GateOpener.releaseSite(gate, here);

		// seeded from the overworld's game time and the gate's id
		GateOpener.scatter(data, server.overworld().getGameTime() ^ gate.getUUID().getLeastSignificantBits());
		SlrLog.info("Gate {} was aimed at an occupied dungeon site; moved it before generating.", gate.getUUID());
		return Reaim.MOVED;
	}

	/**
	 * Moves a gate the old scheme aimed onto a reserved site.
	 *
	 * @return whether the gate was moved
	 */
	private static boolean migrateLegacySite(DatapackGateEntity gate, CompoundTag data, ServerLevel level) {
		try {
			if (!DungeonSiteAllocator.isLegacySite(data.getDouble("tpx"), data.getDouble("tpz"))) {
				return false;
			}
		} catch (RuntimeException | LinkageError problem) {
			// being unable to tell is not grounds for moving it
			return false;
		}

		if (!GateOpener.claimSite(gate, data, level)) {
			return false;
		}
		SlrLog.debug("gate {} was aimed by the old scheme; moved it onto a reserved site", gate.getUUID());
		return true;
	}

	/**
	 * Aims a gate at a reserved dungeon site, or at a random spot when none can be
	 * booked. A gate that is already aimed is left alone.
	 */
	public static void aimSomewhereReal(DatapackGateEntity gate) {
		GateOpener.aimSomewhereReal(gate, gate.level() instanceof ServerLevel level ? level : null);
	}

	public static void aimSomewhereReal(DatapackGateEntity gate, ServerLevel level) {
		CompoundTag data = gate.getPersistentData();
		// A tpy entry marks a gate as aimed; claimSite and scatter both write it.
		if (data.contains("tpy")) {
			// aimed already: the spot must not be booked twice
			return;
		}

		if (GateOpener.claimSite(gate, data, level)) {
			return;
		}

		// no site booked: aim at random
		GateOpener.scatter(data, gate.getUUID().getMostSignificantBits() ^ gate.getUUID().getLeastSignificantBits());
	}

	/**
	 * Books a dungeon site for a gate and aims the gate at it.
	 *
	 * @return whether a site was booked
	 */
	private static boolean claimSite(DatapackGateEntity gate, CompoundTag data, ServerLevel level) {
		if (level == null) {
			SlrLog.debug("no server level to book a dungeon site for gate {}; aiming at random", gate.getUUID());
			return false;
		}

		try {
			// The pool name must match the one in releaseSite, or bookings are never given back.
			BlockPos site = DungeonSiteAllocator.claim(level, "sololeveling:gates", gate.getUUID());
			if (site == null) {
				SlrLog.warn("the dungeon site pool gave gate {} nothing; aiming at random", gate.getUUID());
				return false;
			}
			data.putDouble("tpx", site.getX());
			data.putDouble("tpy", site.getY());
			data.putDouble("tpz", site.getZ());
			return true;
		} catch (RuntimeException | LinkageError problem) {
			SlrLog.warn("could not book a dungeon site for gate {} ({}); aiming at random", gate.getUUID(), problem.toString());
			return false;
		}
	}

	/**
	 * Aims a gate at a random spot; the same seed always gives the same spot.
	 */
	private static void scatter(CompoundTag data, long seed) {
		final RandomSource random = RandomSource.create(seed);
		// nextInt(599999) gives 0 to 599998, so x and z range from -299999 to 299999; y ranges
		// from 60 to 120.
		data.putDouble("tpx", random.nextInt(599999) - 299999);
		data.putDouble("tpy", 60 + random.nextInt(61));
		data.putDouble("tpz", random.nextInt(599999) - 299999);
	}

	/**
	 * Gives back the dungeon site booked for a gate.
	 */
	public static void releaseSite(DatapackGateEntity gate, ServerLevel level) {
		// With no level there is no booking to give back.
		if (level == null) {
			return;
		}
		try {
			DungeonSiteAllocator.release(level, "sololeveling:gates", gate.getUUID());
		} catch (RuntimeException | LinkageError problem) {
			SlrLog.warn("could not release the dungeon site booked for gate {}: {}", gate.getUUID(), problem.toString());
		}
	}
}
