package fr.jallanor.slrdungeons.loot.rune;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DungeonPurityHandler;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.guild.GuildDirective;
import fr.jallanor.slrdungeons.guild.GuildDirectiveHandler;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.story.RunWatch;
import fr.jallanor.slrdungeons.story.StoryGoal;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Harvesting Mana Crystals (amethyst clusters and large buds) inside a dungeon.
 * <ul>
 *   <li>A right-click on a crystal starts a {@value #PULL}-tick pull; moving away or the crystal
 *       disappearing cancels it. When it completes the block is destroyed without drops and the
 *       player is paid.</li>
 *   <li>Mining a crystal inside a dungeon is denied with a hint, except in creative or while sneaking.</li>
 *   <li>Placing crystals inside a dungeon is denied outside creative.</li>
 *   <li>Each cut pays rank-scaled mana crystals and has a game-rule chance at a rune.</li>
 * </ul>
 */
public final class ManaCrystalHandler {

	// Ticks of holding still before a crystal comes loose.
	private static final int PULL = 40;
	private static final double SLIP = 3.0D;

	/** One in-progress pull: the crystal, the ticks left, and the rank looked up when it started. */
	private record Pull(BlockPos where, int left, DungeonRank rank) {}

	/**
	 * Keyed by player UUID, so each player has at most one pull. Entries leave on completion,
	 * cancellation or logout.
	 */
	private static final Map<UUID, Pull> PULLING = new HashMap<>();

	private ManaCrystalHandler() {}

	@SubscribeEvent
	public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		BlockPos where = event.getPos();
		// The game rule defaults to enabled.
		if (!isCrystal(level, where) || !SlrGameRules.enabled(level, SlrGameRules.MANA_CRYSTALS, true)) {
			return;
		}
		// Outside a dungeon the cluster behaves normally.
		if (!DungeonPurityHandler.insideADungeon(level, where)) {
			return;
		}
		// The click is cancelled before the duplicate check, so a repeated click during a pull
		// still does nothing vanilla.
		event.setCanceled(true);
		event.setCancellationResult(InteractionResult.SUCCESS);
		// A second click neither restarts the countdown nor moves it to another crystal.
		if (PULLING.containsKey(player.getUUID())) {
			return; // one pull at a time
		}
		// The rank is looked up once, when the pull starts.
		PULLING.put(player.getUUID(), new Pull(where,
				PULL, rankNear(level, where)));
		level.playSound(null, where, ModSounds.FX_CHIME.get(), SoundSource.BLOCKS, 1.0F, 0.8F);
		player.sendSystemMessage(SystemAuthority.say(player,
				Component.translatable("message.slrdungeons.crystal.pulling"), ChatFormatting.AQUA));
	}

	@SubscribeEvent
	public static void onPlayerTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
			return;
		}
		Pull pull = PULLING.get(player.getUUID());
		if (pull == null) {
			return;
		}
		BlockPos where = pull.where();
		// 36 is 6 blocks squared, measured from the player's block position. Cancelling is silent.
		if (!isCrystal(level, where) // the crystal is gone
				|| player.blockPosition().distSqr(where) > 36.0D) {
			PULLING.remove(player.getUUID());
			return;
		}
		// The pull starts at 40, so the payout lands on the 40th tick after the click.
		int left = pull.left() - 1;
		if (left > 0) {
			PULLING.put(player.getUUID(), new Pull(where, left, pull.rank()));
			// Particles climb as the pull progresses.
			if (left % 4 == 0) {
				double climb = 1.0D - (left / (double) PULL);
				level.sendParticles(ParticleTypes.END_ROD, where.getX() + 0.5D, where.getY() + climb, where.getZ() + 0.5D,
						2, 0.18D, 0.10D, 0.18D, 0.01D);
			}
			return;
		}
		// The entry is removed before the block breaks, so it is gone even if a later step throws.
		PULLING.remove(player.getUUID());
		// Pull complete: break the crystal without drops and pay out.
		level.destroyBlock(where, false);
		level.sendParticles(ParticleTypes.FLASH, where.getX() + 0.5D, where.getY() + 0.6D, where.getZ() + 0.5D, 1, 0.0D, 0.0D, 0.0D, 0.0D);
		level.playSound(null, where, ModSounds.FX_SHATTER.get(), SoundSource.BLOCKS, 1.2F, 1.3F);
		pay(player, level, pull.rank());
	}

	@SubscribeEvent
	public static void onBlockBreak(BlockEvent.BreakEvent event) {
		if (!(event.getPlayer() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		// Creative or sneaking players break crystals normally.
		if (player.isCreative() || player.isShiftKeyDown() || player.isSecondaryUseActive()) {
			return;
		}
		BlockPos where = event.getPos();
		if (!isCrystal(level, where)) {
			return;
		}
		// Inside a dungeon crystals can only be harvested by pulling them.
		if (DungeonPurityHandler.insideADungeon(level, where)) {
			event.setCanceled(true);
			player.displayClientMessage(Component.translatable("message.slrdungeons.crystal.mine_hint")
					.withStyle(ChatFormatting.GOLD), true);
		}
	}

	@SubscribeEvent
	public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
			return;
		}
		if (player.isCreative()) {
			return;
		}
		// Crystals cannot be placed inside a dungeon, so they cannot be placed and cut again.
		if ((event.getPlacedBlock().is(Blocks.AMETHYST_CLUSTER) || event.getPlacedBlock().is(Blocks.LARGE_AMETHYST_BUD))
				&& DungeonPurityHandler.insideADungeon(level, event.getPos())) {
			event.setCanceled(true);
		}
	}

	/** Pay out one harvested crystal: rank-scaled mana crystals, or a rune on a successful roll. */
	private static void pay(ServerPlayer player, ServerLevel level, DungeonRank rank) {
		RunWatch.noteCrystalCut(player);
		GuildDirectiveHandler.note(player, GuildDirective.StoryKind.HARVEST, rank);
		// 2-4 crystals scaled by the player's fortune, with extra for the highest ranks.
		int crystals = (int) Math.round((2 + level.random.nextInt(3)) * SkillHandler.fortune(player));
		// Each high rank guarantees a floor bonus. SS with 4 gives max(5, 6) = 6. NATIONAL with 1
		// gives max(3, 2) = 3. GOD with 2 gives max(6, 6) = 6. With a base of 0, only these ranks
		// still pay: 1, 2 or 4.
		if (rank == DungeonRank.SS) {
			crystals = Math.max(crystals + 1, (int) Math.round(crystals * 1.5));
		} else if (rank == DungeonRank.NATIONAL) {
			crystals = Math.max(crystals + 2, crystals * 2);
		} else if (rank == DungeonRank.GOD) {
			crystals = Math.max(crystals + 4, crystals * 3);
		}
		// Crystals are always paid; the rune is only an extra.
		give(player, new ItemStack(SoloCraftItems.manaCrystal(rank), crystals));

		// The game rule defaults to 12 percent. A value of 0 never rolls a rune, and 100 or more
		// always does.
		int chance = SlrGameRules.count(level, SlrGameRules.CRYSTAL_RUNE_PERCENT, 12);
		if (level.random.nextInt(100) < chance) {
			RuneSkill skill = RuneSkill.forRank(level.random, rank);
			// With no rune for the rank, the roll falls through to the plain cut message.
			if (skill != null) {
				give(player, new ItemStack(ModItems.runeFor(skill)));
				player.sendSystemMessage(SystemAuthority.say(player,
						Component.translatable("message.slrdungeons.crystal.rune",
								Component.literal(skill.displayName())), skill.accent()));
				StoryHandler.note(player, StoryGoal.LEARN, 1);
				SlrLog.debug("{} cut the {} rune out of a crystal", player.getGameProfile().getName(), skill.id());
				// The return skips the cut message, so a rune message replaces it.
				return;
			}
		}
		player.sendSystemMessage(SystemAuthority.say(player,
				Component.translatable("message.slrdungeons.crystal.cut", crystals), ChatFormatting.AQUA));
	}

	/** Hands the stack over through {@link PendingRewards}. */
	private static void give(ServerPlayer player, ItemStack stack) {
		PendingRewards.give(player, stack);
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Without this, a pull left open at logout would resume on the next login.
		PULLING.remove(event.getEntity().getUUID());
	}

	/** The dungeon id of the first living, non-shadow dungeon mob within 64 blocks of the player, or empty. */
	private static String nearestDungeonId(ServerLevel level, ServerPlayer player) {
		DungeonMobEntity creature = level.getEntitiesOfClass(DungeonMobEntity.class,
						new net.minecraft.world.phys.AABB(player.blockPosition()).inflate(64.0),
						mob -> mob.isAlive() && !(mob instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity))
				.stream().findFirst().orElse(null);
		return creature == null ? "" : creature.definition().dungeonId();
	}

	private static boolean isCrystal(ServerLevel level, BlockPos where) {
		return level.getBlockState(where).is(Blocks.AMETHYST_CLUSTER) || level.getBlockState(where).is(Blocks.LARGE_AMETHYST_BUD);
	}

	/** The rank the crystal was found in: the known dungeon instance whose occupied volumes (with 8 blocks of
	 *  slack) contain {@code where}, else a non-shadow dungeon mob within 64 blocks, else the dimension name
	 *  suffix, else E. */
	private static DungeonRank rankNear(ServerLevel level, BlockPos where) {
		// LinkageError is caught too, so a missing or mismatched class in the instance lookup
		// falls back like a runtime failure.
		try {
			DungeonInstanceSavedData data = DungeonInstanceSavedData.get(level.getServer());
			for (DungeonInstanceSavedData.Instance instance : data.listInstances()) {
				if (instance.dimension() != level.dimension()) {
					continue;
				}
				for (DungeonInstanceSavedData.Bounds bounds : instance.occupiedVolumes()) {
					// The bounds are inclusive and widened by 8 on every axis. The first matching
					// instance with a known id wins.
					if (where.getX() >= bounds.min().getX() - 8 && where.getX() <= bounds.max().getX() + 8
							&& where.getY() >= bounds.min().getY() - 8 && where.getY() <= bounds.max().getY() + 8
							&& where.getZ() >= bounds.min().getZ() - 8 && where.getZ() <= bounds.max().getZ() + 8) {
						// Instances the content index does not know fall through to the lookups below.
						if (instance.dungeonId() != null) {
							java.util.Optional<fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry> entry =
									fr.jallanor.slrdungeons.dungeon.definition.ContentIndex.dungeon(instance.dungeonId().getPath());
							if (entry.isPresent()) {
								return entry.get().rank();
							}
						}
					}
				}
			}
		} catch (RuntimeException | LinkageError failure) {
			// A failing instance lookup must never break a cut — fall back to the lookups below.
			SlrLog.debug("crystal: the dungeon instance lookup failed, falling back: {}", failure.toString());
		}
		// This takes the first mob in the returned list, not necessarily the closest, and does not
		// require it to be alive.
		DungeonMobEntity creature = level.getEntitiesOfClass(DungeonMobEntity.class,
						new net.minecraft.world.phys.AABB(where).inflate(64.0),
						mob -> !(mob instanceof fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity))
				.stream().findFirst().orElse(null);
		if (creature != null) {
			return creature.dungeonRank();
		}
		// Dungeon dimensions carry their rank as a name suffix; anything else counts as E.
		String dimPath = level.dimension().location().getPath().toLowerCase(java.util.Locale.ROOT);
		// The suffix only maps S to E. SS, NATIONAL and GOD never come from the dimension name,
		// and any other suffix counts as E.
		if (dimPath.contains("dungeon_dimension_")) {
			if (dimPath.endsWith("_s")) return DungeonRank.S;
			if (dimPath.endsWith("_a")) return DungeonRank.A;
			if (dimPath.endsWith("_b")) return DungeonRank.B;
			if (dimPath.endsWith("_c")) return DungeonRank.C;
			if (dimPath.endsWith("_d")) return DungeonRank.D;
			if (dimPath.endsWith("_e")) return DungeonRank.E;
		}
		return DungeonRank.E;
	}
}
