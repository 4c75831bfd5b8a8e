package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;

import java.util.function.IntConsumer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.solocraft.SololevelingMod;
import net.solocraft.entity.BeruDeadBodyEntity;
import net.solocraft.entity.IgrisDeadBodyEntity;
import net.solocraft.entity.ShadowSoulEntity;
import net.solocraft.util.AriseExtractionRules;
import net.solocraft.util.CooldownManager;
import net.solocraft.util.JobSkillManager;
import net.solocraft.util.ManaRules;

/**
 * Reads whether a hunter can cast SoloCraft's Arise, and casts it, reporting how
 * many shadows were raised.
 */
public final class ShadowArise {

	/** Radius around the hunter in which souls are counted. */
	private static final double REACH = 18.0D;

	/** Ticks to wait after the cast before reading the result. */
	private static final int REPORT_DELAY_TICKS = 14;

	private ShadowArise() {
	}

	/**
	 * Every reason the cast can be refused, in the order they are checked.
	 */
	public enum Refusal {
		/**
		 * read() tests these in declaration order, so a hunter failing several checks sees only
		 * the first one.
		 */
		NONE,
		NOT_A_MONARCH,
		UNLEARNED,
		COOLDOWN,
		STORAGE_FULL,
		NOTHING_IN_REACH,
		NO_MANA
	}

	public record Reading(Refusal refusal, int cooldownSeconds, int manaCost) {
	}

	/**
	 * Skills are synced first so the learned-skill check sees the current job. Only COOLDOWN fills
	 * the seconds, and it shows at least 1. Only NO_MANA fills the mana cost.
	 */
	public static Reading read(ServerPlayer hunter) {
		JobSkillManager.syncJobSkills(hunter);

		if (!SoloCraftCompat.isShadowMonarch(hunter)) {
			return new Reading(Refusal.NOT_A_MONARCH, 0, 0);
		}
		if (!JobSkillManager.hasLearnedSkill(hunter, "Arise")) {
			return new Reading(Refusal.UNLEARNED, 0, 0);
		}

		String cooldownKey = JobSkillManager.cooldownKey("Arise");
		if (CooldownManager.isOnCooldown(hunter, cooldownKey)) {
			return new Reading(Refusal.COOLDOWN, Math.max(1, CooldownManager.getRemainingSeconds(hunter, cooldownKey)), 0);
		}

		int spaceLeft = SoloCraftCompat.freeShadowStorage(hunter);
		if (spaceLeft <= 0) {
			return new Reading(Refusal.STORAGE_FULL, 0, 0);
		}

		int souls = soulsInReach(hunter);
		if (souls <= 0) {
			return new Reading(Refusal.NOTHING_IN_REACH, 0, 0);
		}

		double costBasis = ManaRules.costBasis(hunter);
		// Mana is checked only against souls that are both in reach and able to fit in storage.
		int affordable = AriseExtractionRules.affordableSouls(
				SoloCraftCompat.getCurrentMana(hunter),
				costBasis,
				Math.min(spaceLeft, souls));
		if (affordable <= 0) {
			// The cost of a single soul is rounded up, so a cost of 12.2 is shown as 13.
			int cheapest = (int) Math.ceil(AriseExtractionRules.manaCostForSouls(costBasis, 1));
			return new Reading(Refusal.NO_MANA, 0, cheapest);
		}
		return new Reading(Refusal.NONE, 0, 0);
	}

	/**
	 * Casts Arise, then after a short delay shortens the cooldown and reports how
	 * many shadows were added to storage.
	 */
	public static void cast(ServerPlayer hunter, IntConsumer whenRisen) {
		// Storage use is sampled before the cast so the delayed report can count only the shadows
		// this cast added.
		double usedBefore = SoloCraftCompat.shadowStorageUsed(hunter);

		JobSkillManager.cast(hunter.level(), hunter.getX(), hunter.getY(), hunter.getZ(), hunter,
				"Arise");

		// Tell the client when the cast left Arise on cooldown.
		if (CooldownManager.isOnCooldown(hunter, JobSkillManager.cooldownKey("Arise"))) {
			FeelNetwork.sendMove(hunter, FeelNetwork.MOVE_ARISE);
		}

		// If the hunter has died or left by the time the delay ends, whenRisen is never called.
		SololevelingMod.queueServerWork(REPORT_DELAY_TICKS, () -> {
			if (!hunter.isAlive() || hunter.hasDisconnected()) {
				return;
			}
			shortenCooldown(hunter);
			// The difference is rounded and floored at 0, so a storage count that drops reports 0
			// risen.
			int risen = (int) Math.max(0, Math.round(SoloCraftCompat.shadowStorageUsed(hunter) - usedBefore));
			whenRisen.accept(risen);
		});
	}

	/**
	 * Cuts the remaining Arise cooldown by the hunter's evolution percentage,
	 * capped at 90%.
	 */
	private static void shortenCooldown(ServerPlayer hunter) {
		int cutPercent = SystemEvolution.ariseCutPercent(hunter);
		if (cutPercent <= 0) {
			return;
		}
		String key = JobSkillManager.cooldownKey("Arise");
		int left = CooldownManager.getRemainingTicks(hunter, key);
		// A remaining cooldown of one tick or less is left alone.
		if (left <= 1) {
			return;
		}

		// The cut is capped at 90% and the result is at least one tick. With 200 ticks left, a 25%
		// cut leaves 150, and a 95% cut is capped to leave 20.
		CooldownManager.set(hunter, key, Math.max(1, left * (100 - Math.min(90, cutPercent)) / 100));
	}

	/**
	 * Souls and Igris or Beru bodies within reach that this hunter may extract.
	 */
	private static int soulsInReach(ServerPlayer hunter) {
		if (!(hunter.level() instanceof ServerLevel level)) {
			return 0;
		}
		// The box extends 18 blocks each way from the hunter's position, forming a 36-block cube.
		AABB box = new AABB(hunter.position(), hunter.position()).inflate(REACH);

		var shades = level.getEntitiesOfClass(ShadowSoulEntity.class, box,
				shade -> ours(hunter, shade)).size();

		// Igris and Beru bodies each count as one soul, just like a shadow soul.
		shades += level.getEntitiesOfClass(IgrisDeadBodyEntity.class, box,
				body -> ours(hunter, body)).size();
		shades += level.getEntitiesOfClass(BeruDeadBodyEntity.class, box,
				body -> ours(hunter, body)).size();

		return shades;
	}

	/**
	 * Whether a living soul or body may be extracted by this hunter.
	 */
	private static boolean ours(ServerPlayer hunter, Entity shade) {
		// Both owner tags must allow this hunter. A blank dkc_spawned_by counts as unowned.
		if (shade == null || !shade.isAlive()) {
			return false;
		}
		// A recorded owner other than this hunter rules the soul out.
		if (shade.getPersistentData().hasUUID("slr_arise_owner")
				&& !hunter.getUUID().equals(shade.getPersistentData().getUUID("slr_arise_owner"))) {
			return false;
		}
		String owner = shade.getPersistentData().getString("dkc_spawned_by");
		return owner.isBlank() || owner.equals(hunter.getStringUUID());
	}
}
