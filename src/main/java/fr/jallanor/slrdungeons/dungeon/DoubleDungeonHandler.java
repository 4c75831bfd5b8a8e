package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.material.RankGateSigilItem;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/**
 * Double Dungeon: a dungeon boss killed by a player or a shadow may drop a
 * sigil bound to a harder dungeon, two ranks above the cleared one.
 *
 * <p>The roll is deterministic in the instance and dungeon ids, and each boss
 * rolls only once.</p>
 */
public final class DoubleDungeonHandler {

	/** How many ranks above the cleared dungeon the hidden one sits. */
	private static final int RANK_JUMP = 2;
	/** Set on the boss once it has rolled - a repeated death event must not get a second roll. */
	private static final String TAG_REVEALED = "slrdungeons_double_revealed";

	private DoubleDungeonHandler() {
	}

	@SubscribeEvent
	public static void onBossDeath(LivingDeathEvent event) {
		// Shadows are dungeon mobs too, so they are excluded here; only a real dungeon boss can
		// roll.
		if (!(event.getEntity() instanceof DungeonMobEntity boss) || boss instanceof DungeonShadowEntity) {
			return;
		}
		if (boss.tier() != MobTier.BOSS) {
			return;
		}
		if (!(boss.level() instanceof ServerLevel level)) {
			return;
		}
		// Bosses spawned as ability adds do not roll.
		if (!SlrWorlds.inADungeon(level) || boss.getPersistentData().getBoolean("slrdungeons_ability_add")) {
			return;
		}
		if (!SlrGameRules.enabled(level, SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())
				|| !SlrGameRules.enabled(level, SlrGameRules.DOUBLE_DUNGEONS, true)
				|| chanceIn(level) <= 0.0) {
			return;
		}
		// A kill from any other source returns before the boss is tagged, so a later death event
		// from a player or shadow can still roll.
		var source = event.getSource().getEntity();
		if (!(source instanceof ServerPlayer) && !(source instanceof DungeonShadowEntity)) {
			return;
		}
		// Only one roll per boss.
		if (boss.getPersistentData().getBoolean(TAG_REVEALED)) {
			return;
		}
		// The tag is set before the roll, so a failed roll or an unknown dungeon still uses up the
		// boss's one roll.
		boss.getPersistentData().putBoolean(TAG_REVEALED, true);

		var dungeon = ContentIndex.dungeon(boss.definition().dungeonId()).orElse(null);
		if (dungeon == null || !rolled(boss, dungeon)) {
			return;
		}
		DungeonEntry hidden = hiddenDungeon(dungeon, boss);
		if (hidden == null) {
			return;
		}

		BlockPos at = boss.blockPosition();
		ItemStack sigil = RankGateSigilItem.bindTo(new ItemStack(ModItems.RANK_SIGILS.get(hidden.rank()).get()), hidden.id());
		ItemEntity drop = new ItemEntity(level, at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, sigil);
		// The sigil never despawns and can be picked up at once.
		drop.setUnlimitedLifetime();
		drop.setNoPickUpDelay();
		level.addFreshEntity(drop);
		level.playSound(null, at, ModSounds.DOUBLE_DUNGEON.get(), SoundSource.HOSTILE, 2.4f, 1.0f);
		SlrLog.debug("double dungeon: {} was hiding {}", dungeon.id(), hidden.id());
	}

	/** Deterministic: the same dungeon in the same instance always splits or not. */
	private static boolean rolled(DungeonMobEntity boss, DungeonEntry dungeon) {
		String instance = SoloCraftCompat.getDungeonInstanceId(boss);
		// The seed is the instance id's hash, or the boss UUID's when there is no instance, times
		// 31 plus the dungeon id's hash. Every boss of one dungeon in one instance therefore draws
		// the same first double and succeeds or fails together. With a chance of 0.1, it succeeds
		// when that draw is below 0.1.
		long seed = (instance.isEmpty() ? boss.getUUID().toString() : instance).hashCode();
		seed = seed * 31L + dungeon.id().hashCode();
		return new Random(seed).nextDouble() < chanceIn(boss.level());
	}

	private static double chanceIn(Level level) {
		return SlrGameRules.scale(level, SlrGameRules.DOUBLE_CHANCE, SlrConfig.doubleDungeonChance());
	}

	/**
	 * The dungeon the sigil is bound to: a random other dungeon two ranks
	 * above the cleared one, capped at S. At S only RED GATE dungeons qualify
	 * while any RED GATE dungeon exists.
	 */
	private static DungeonEntry hiddenDungeon(DungeonEntry dungeon, DungeonMobEntity boss) {
		int rankCap = DungeonRank.S.ordinal();
		// The target is capped at S, so every dungeon within two ranks of S, or at S itself,
		// targets S.
		int jump = Math.min(rankCap, dungeon.rank().ordinal() + RANK_JUMP);
		DungeonRank target = DungeonRank.values()[jump];
		List<DungeonEntry> base = ContentIndex.dungeonList().stream()
				.filter(d -> d.rank() == target)
				.filter(d -> !d.id().equals(dungeon.id()))
				.filter(d -> jump < rankCap || d.redGate()
						|| ContentIndex.dungeonList().stream().noneMatch(DungeonEntry::redGate))
				.toList();
		if (base.isEmpty()) {
			return null;
		}
		// Only whether a sigil drops is seeded. Which dungeon it names comes from the boss's own
		// random and can differ between kills.
		return base.get(boss.getRandom().nextInt(base.size()));
	}
}
