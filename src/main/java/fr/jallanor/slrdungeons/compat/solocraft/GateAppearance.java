/*
 * Each SoloCraft datapack gate on the server is checked when it joins a level and again whenever
 * SlrPoll reports it due at RECHECK_INTERVAL, provided the texture-fix config switch is on. The
 * gate's binding is resolved to one of this addon's dungeons, and the gate gets the red texture
 * only if that dungeon is a red-gate one. Turning a gate red also posts a news item carrying the
 * rank converted from SoloCraft's. The gate is then named after its dungeon and rank, and two
 * persistent-data keys record which pair it was named for.
 */
package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.dungeon.access.GateAccessHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;

/**
 * Gives SoloCraft's datapack gates the texture and name of the dungeon of this
 * addon they are bound to: red only for red-gate dungeons, blue otherwise.
 */
@SuppressWarnings("null")
public final class GateAppearance {

	private static final String BLUE = "portalgate2";
	private static final String RED = "portalgatered";

	/** How often, in ticks, a gate is looked at again. */
	private static final int RECHECK_INTERVAL = 20;

	/**
	 * These keys hold the dungeon id and rank id the current name was built from, so applyName can
	 * skip its work while neither has changed.
	 */
	private static final String TAG_NAMED_DUNGEON = "slrdungeons_gate_named_dungeon";
	private static final String TAG_NAMED_RANK = "slrdungeons_gate_named_rank";

	private GateAppearance() {
	}

	/** A gate is seen the moment it joins a server level. */
	@SubscribeEvent
	public static void onEntityJoin(EntityJoinLevelEvent event) {
		if (event.getLevel().isClientSide()) {
			return;
		}
		if (event.getEntity() instanceof DatapackGateEntity gate) {
			GateAppearance.apply(gate);
		}
	}

	/** ... and looked at again every {@link #RECHECK_INTERVAL} ticks. */
	@SubscribeEvent
	public static void onEntityTick(EntityTickEvent.Post event) {
		if (event.getEntity() instanceof DatapackGateEntity gate && !gate.level().isClientSide()) {
			if (SlrPoll.due(gate, GateAppearance.RECHECK_INTERVAL)) {
				GateAppearance.apply(gate);
			}
		}
	}

	private static void apply(DatapackGateEntity gate) {
		if (!SlrConfig.fixGateTexture()) {
			return;
		}

		// An unbound gate, or one bound outside the slrdungeons namespace, gives an empty Optional
		// and so falls back to BLUE.
		final Optional<DungeonEntry> dungeon = GateAppearance.ourDungeon(gate);
		final String wanted = dungeon.map(DungeonEntry::redGate).orElse(false)
				? GateAppearance.RED : GateAppearance.BLUE;
		// Work happens only when the texture differs, so a gate that is already red does not post
		// the news item again on every recheck.
		if (!wanted.equals(gate.getTexture())) {
			gate.setTexture(wanted);
			SlrLog.debug("Gate {} textured {}", gate.getUUID(), wanted);

			// wanted can only be RED when a dungeon is present, so the dungeon.get() call below
			// cannot fail.
			if (GateAppearance.RED.equals(wanted) && gate.level() instanceof ServerLevel level) {
				DatapackDungeonGateHandler.rank(gate).map(SoloCraftCompat::fromSoloCraftRank)
						.ifPresent(rank -> NewsFeed.redGateOpened(
								level, dungeon.get().id(), rank, gate.blockPosition()));
			}
		}

		applyName(gate, dungeon);
	}

	/** Names the gate after its dungeon and rank, with the name tag hidden. */
	private static void applyName(DatapackGateEntity gate, Optional<DungeonEntry> dungeon) {
		Optional<DungeonRank> rank = GateAccessHandler.gateRank(gate);
		// Without both a dungeon of ours and a rank, the gate's existing name is left untouched.
		if (dungeon.isEmpty() || rank.isEmpty()) {
			return;
		}

		String dungeonId = dungeon.get().id();
		String rankId = rank.get().id();
		CompoundTag data = gate.getPersistentData();
		if (dungeonId.equals(data.getString(TAG_NAMED_DUNGEON))
				&& rankId.equals(data.getString(TAG_NAMED_RANK))) {
			return;
		}

		Component wanted = Component.translatable("gate.slrdungeons.named",
				Component.translatable("dungeon.slrdungeons." + dungeon.get().id()), rank.get().id())
				.withStyle(rank.get().colour());
		// The rendered strings are compared, so a gate already showing the same text is not
		// renamed.
		if (!gate.hasCustomName() || !wanted.getString().equals(gate.getCustomName().getString())) {
			gate.setCustomName(wanted);
			SlrLog.debug("Gate {} named {}", gate.getUUID(), wanted.getString());
		}
		if (gate.isCustomNameVisible()) {
			gate.setCustomNameVisible(false);
		}

		// Recorded only after naming succeeds, so later rechecks with the same dungeon and rank
		// return early at the check above.
		data.putString(TAG_NAMED_DUNGEON, dungeonId);
		data.putString(TAG_NAMED_RANK, rankId);
	}

	/**
	 * The dungeon of this addon the gate is bound to, if any.
	 */
	private static Optional<DungeonEntry> ourDungeon(DatapackGateEntity gate) {
		Optional<ResourceLocation> bound = DatapackDungeonGateHandler.binding(gate);
		if (bound.isEmpty()) {
			return Optional.empty();
		}
		ResourceLocation id = bound.get();
		// Only ids in this addon's namespace are looked up, and the lookup uses the path alone.
		if (!id.getNamespace().equals("slrdungeons")) {
			return Optional.empty();
		}
		return ContentIndex.dungeon(id.getPath());
	}
}
