package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.util.ShadowExperienceManager;
import net.solocraft.util.ShadowExperienceRules;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Dungeon shadows gaining levels by fighting: the damage a {@link DungeonShadowEntity} deals is recorded in a ledger on the victim, and on the kill each contributor's share of {@link ShadowExperienceManager#targetXpPool the XP pool} is granted to its owner's roster entry.
 *
 * <p>Grading only happens between SoloCraft's own shadow level cap and {@link #levelCap}; a levelled-up body that is still around is rescaled through {@link SoloCraftCompat#setEntityLevel} and {@link ShadowMonarchManager#grantCombatXp}.
 *
 * <p>What a shadow earns is scaled down by {@link #EXTENSION_RATE} and the shadow XP game rule.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ShadowLevelling {

	/** The damage ledger tag on the victim. */
	public static final String LEDGER = "slrdungeons_shadow_ledger";

	/**
	 * Ledger layout: a compound holding a total and a hits list of {owner, shadow_id,
	 * shadow_entity, damage}.
	 */
	private static final String TOTAL = "total";

	private static final String HITS = "hits";

	private static final String HIT_OWNER = "owner";

	private static final String HIT_SHADOW_ID = "shadow_id";

	private static final String HIT_ENTITY = "shadow_entity";

	private static final String HIT_DAMAGE = "damage";

	/**
	 * SoloCraft's roster tag on the owner.
	 */
	private static final String ROOT = "sololeveling_shadow_monarch";

	private static final String SHADOWS = "shadows";

	private static final String ENTRY_ID = "id";

	private static final String ENTRY_NAME = "name";

	private static final String ENTRY_TYPE = "type";

	private static final String ENTRY_LEVEL = "level";

	private static final String ENTRY_XP = "xp";

	/**
	 * Roster entry field holding the highest level granted here beyond SoloCraft's own shadow level cap.
	 */
	public static final String ADMIN_LEVEL_FLOOR = "admin_level_floor";

	/**
	 * Fraction of SoloCraft's contribution XP a shadow keeps per kill.
	 */
	public static final double EXTENSION_RATE = 0.25;

	/**
	 * Upper bound on the level cap.
	 */
	private static final int HARD_CEILING = 1_000_000;

	public static final String KEY_LEVEL_UP = "message.slrdungeons.shadow.level_up";

	/**
	 * Ceiling on tracked damage, so ledger totals always stay finite.
	 */
	private static final double MAX_TRACKED_DAMAGE = 1.0e9;

	private ShadowLevelling() {
	}

	/**
	 * Records who swung and how hard, on the server side only.
	 */
	@SubscribeEvent
	public static void onDamage(LivingDamageEvent.Post event) {
		LivingEntity victim = event.getEntity();
		if (victim.level().isClientSide()) {
			return;
		}
		DungeonShadowEntity shadow = soldierBehind(event.getSource());
		// only a shadow's hit, or any hit on a dungeon mob, is of interest
		if (shadow == null && !(victim instanceof DungeonMobEntity)) {
			return;
		}
		if (!eligibleVictim(victim)) {
			return;
		}
		// The damage after reductions. Zero, negative, NaN and infinite amounts are ignored.
		double dealt = event.getNewDamage();
		if (dealt <= 0 || !Double.isFinite(dealt)) {
			return;
		}
		if (shadow == null) {
			// A non-shadow hit is added only to a dungeon mob that already has a ledger, so a mob
			// that no shadow has touched never gets one.
			if (victim instanceof DungeonMobEntity dm && dm.getPersistentData().contains(LEDGER, Tag.TAG_COMPOUND)) {
				CompoundTag svData = dm.getPersistentData().getCompound(LEDGER);
				// other hits still count toward the total, so a shadow's share stays proportional
				svData.putDouble(TOTAL, bounded(svData.getDouble(TOTAL) + dealt));
			}
			return;
		}
		UUID owner = ownerOf(shadow);
		String rosterId = ShadowMonarchManager.getShadowRosterId(shadow);
		if (owner == null || rosterId == null || rosterId.isEmpty()) {
			return;
		}
		CompoundTag data = victim.getPersistentData();
		// When the tag is absent, getCompound and getList hand back new empty tags; the puts below
		// store them.
		CompoundTag ledger = data.getCompound(LEDGER);
		ledger.putDouble(TOTAL, bounded(ledger.getDouble(TOTAL) + dealt));
		ListTag hits = ledger.getList(HITS, Tag.TAG_COMPOUND);
		CompoundTag hit = null;
		// one hit record per owner and roster id
		for (int i = 0; i < hits.size(); i++) {
			CompoundTag candidate = hits.getCompound(i);
			if (candidate.hasUUID(HIT_OWNER) && owner.equals(candidate.getUUID(HIT_OWNER))
					&& rosterId.equals(candidate.getString(HIT_SHADOW_ID))) {
				hit = candidate;
				break;
			}
		}
		if (hit == null) {
			hit = new CompoundTag();
			hit.putUUID(HIT_OWNER, owner);
			hit.putString(HIT_SHADOW_ID, rosterId);
			hits.add(hit);
		}
		// The body id is overwritten with the latest hitter, so a resummoned shadow with the same
		// roster id keeps one record.
		hit.putUUID(HIT_ENTITY, shadow.getUUID());
		hit.putDouble(HIT_DAMAGE, bounded(hit.getDouble(HIT_DAMAGE) + dealt));
		ledger.put(HITS, hits);
		data.put(LEDGER, ledger);
	}

	/**
	 * Reads the ledger at death, removes it, and grants every online contributor in the same level their share of the XP pool.
	 */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onDeath(LivingDeathEvent event) {
		LivingEntity victim = event.getEntity();
		if (!(victim.level() instanceof ServerLevel level) || !eligibleVictim(victim)) {
			return;
		}
		CompoundTag data = victim.getPersistentData();
		if (!data.contains(LEDGER, Tag.TAG_COMPOUND)) {
			return;
		}
		CompoundTag ledger = data.getCompound(LEDGER);
		// Removed before granting, so a second death event for the same victim grants nothing.
		data.remove(LEDGER);

		// game rule scale - zero turns shadow growth off
		double percent = SlrGameRules.scale(level, SlrGameRules.SHADOW_XP, 1.0);
		// The negated test also rejects NaN.
		if (!(percent > 0)) {
			return;
		}
		int pool = ShadowExperienceManager.targetXpPool(victim);
		// the share denominator is never below the victim's max health
		double total = Math.max(1.0, Math.max(victim.getMaxHealth(), ledger.getDouble(TOTAL)));

		ListTag hits = ledger.getList(HITS, Tag.TAG_COMPOUND);
		for (int i = 0; i < hits.size(); i++) {
			CompoundTag hit = hits.getCompound(i);
			if (!hit.hasUUID(HIT_OWNER)) {
				continue;
			}
			ServerPlayer serverPlayer = level.getServer().getPlayerList().getPlayer(hit.getUUID(HIT_OWNER));
			// A contributor's owner must be online and in the victim's level.
			if (serverPlayer == null || serverPlayer.level() != level) {
				continue;
			}
			// The body may be gone. The XP is still granted and only the rescale is skipped.
			Entity live = hit.hasUUID(HIT_ENTITY) ? level.getEntity(hit.getUUID(HIT_ENTITY)) : null;
			grant(serverPlayer, hit.getString(HIT_SHADOW_ID), live, pool, hit.getDouble(HIT_DAMAGE), total, percent);
		}
	}

	/**
	 * Grants one contributor's share to one roster entry. Only entries at or above SoloCraft's shadow level cap and below {@link #levelCap} are graded; XP past the cap is kept just short of the next level. {@code body} is optional and is rescaled when it is still alive.
	 *
	 * @return the number of levels gained
	 */
	public static int grant(ServerPlayer owner, String rosterId, @Nullable Entity body, int pool, double damage, double total, double percent) {
		// no entry, or one without a source, grades nothing
		CompoundTag entry = entryById(owner, rosterId);
		if (entry == null || ShadowRoster.sourceOf(entry).isBlank()) {
			return 0;
		}
		int level = Math.max(1, entry.getInt(ENTRY_LEVEL));
		int soloCap = ShadowMonarchManager.shadowLevelCap(owner);
		int cap = levelCap(owner);
		// Grading happens only from SoloCraft's cap up to, but not including, this file's cap.
		if (level < soloCap || level >= cap) {
			return 0;
		}

		int award = award(pool, damage, total, level, percent);
		if (award <= 0) {
			return 0;
		}

		String type = entry.getString(ENTRY_TYPE);
		// A long keeps the stored XP plus the award from overflowing an int.
		long xp = Math.max(0, entry.getInt(ENTRY_XP)) + (long) award;
		int start = level;
		int need = xpNeeded(level, type);
		// For example, with no family and level 10, need = 35 + 150 = 185. 200 XP reaches level 11
		// with 15 left, and the next need is 200.
		while (level < cap && xp >= need) {
			xp -= need;
			level++;
			need = xpNeeded(level, type);
		}
		// at the cap, the stored XP stays strictly under the next level's need
		if (level >= cap) {
			xp = Math.min(xp, need - 1);
		}
		entry.putInt(ENTRY_LEVEL, level);
		entry.putInt(ENTRY_XP, (int) Math.max(0, Math.min(Integer.MAX_VALUE, xp)));
		if (level > soloCap) {
			// The floor only ever rises.
			entry.putInt(ADMIN_LEVEL_FLOOR, Math.max(entry.getInt(ADMIN_LEVEL_FLOOR), level));
		}
		// Stores the roster compound the entry was edited in back on the owner.
		owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));

		if (level > start) {
			applyToBody(owner, rosterId, body, level);
			String name = entry.getString(ENTRY_NAME);
			if (name.isBlank()) {
				name = ShadowRoster.displayName(ShadowRoster.sourceOf(entry));
			}
			owner.displayClientMessage(Component.translatable(KEY_LEVEL_UP, ShadowLegion.nameComponent(entry), level), true);
			if (SlrLog.isDebugEnabled()) {
				SlrLog.debug("shadow xp: {}'s {} ({}) {} -> {} (cap {}, SoloCraft's {})", owner.getGameProfile().getName(),
						name, rosterId, start, level, cap, soloCap);
			}
		}
		return level - start;
	}

	/**
	 * The slice of one kill's XP a contributor keeps: SoloCraft's contribution share, times {@link #EXTENSION_RATE} and {@code percent}, at least 1 when anything is earned.
	 */
	public static int award(int pool, double damage, double total, int shadowLevel, double percent) {
		int theirs = ShadowExperienceRules.contributionXp(pool, damage, total, shadowLevel);
		if (theirs <= 0 || !(percent > 0) || !Double.isFinite(percent)) {
			return 0;
		}
		double ours = theirs * EXTENSION_RATE * percent;
		// A positive contribution never rounds to nothing. For example, theirs 1 × 0.25 × 1.0 =
		// 0.25 is raised to 1.
		return (int) Math.max(1, Math.min((long) Integer.MAX_VALUE, Math.round(ours)));
	}

	/**
	 * The highest level a shadow can be graded to: the higher of SoloCraft's shadow level cap and the hunter's level, bounded by {@link #HARD_CEILING}.
	 */
	public static int levelCap(Player owner) {
		int soloCap = ShadowMonarchManager.shadowLevelCap(owner);
		int hunter = SoloCraftCompat.getProgressLevel(owner);
		// For example, a SoloCraft cap of 50 and hunter level 80 give 80. A hunter below the
		// SoloCraft cap leaves grading closed.
		return Math.min(HARD_CEILING, Math.max(soloCap, hunter));
	}

	/**
	 * XP to go from {@code level} to level+1, scaled by the shadow's type.
	 */
	public static int xpNeeded(int level, String type) {
		double family = switch (type == null ? "" : type) {
			case "iron" -> 1.4;
			case "igris" -> 1.75;
			case "kaisel" -> 2.0;
			case "tusk" -> 2.25;
			case "beru" -> 3.0;
			case "kamish" -> 4.0;
			case "high_orc" -> 1.2;
			default -> 1.0;
		};
		// For example, "igris" at level 10 gives ceil(185 × 1.75) = 324.
		long base = 35L + 15L * Math.max(1, level);
		return (int) Math.max(1.0, Math.min(Integer.MAX_VALUE, Math.ceil(base * family)));
	}

	/**
	 * Rescales the summoned body when it is alive and still carries this roster id; anything else is left alone.
	 */
	private static void applyToBody(ServerPlayer owner, String rosterId, @Nullable Entity body, int level) {
		// The roster id check skips a body that now carries a different entry.
		if (!(body instanceof LivingEntity living) || !living.isAlive() || living.isRemoved()
				|| !rosterId.equals(ShadowMonarchManager.getShadowRosterId(living))) {
			return;
		}
		SoloCraftCompat.setEntityLevel(living, level);
		try {
			// The zero-XP call lets SoloCraft apply the new level to the body. Linkage errors are
			// caught too, so a mismatch with that library is logged instead of breaking the kill.
			ShadowMonarchManager.grantCombatXp(owner, rosterId, living, 0, 0, 1.0);
		} catch (RuntimeException | LinkageError problem) {
			SlrLog.warn("shadow xp: SoloCraft could not rescale {}: {}", rosterId, problem.toString());
		}
	}

	/**
	 * Who is graded: hostile mobs that are neither players nor shadows of any kind; dungeon mobs only when they are not worthless.
	 */
	private static boolean eligibleVictim(LivingEntity victim) {
		// Shadows of either mod, players and worthless dungeon mobs never yield XP.
		return victim instanceof Mob
				&& victim instanceof Enemy
				&& !(victim instanceof Player)
				&& !(victim instanceof DungeonShadowEntity)
				&& !ShadowMonarchManager.isShadowEntity(victim)
				&& !ShadowMonarchManager.isTrackedShadowEntity(victim)
				&& (!(victim instanceof DungeonMobEntity) || !HunterKillXp.worthless(victim));
	}

	/**
	 * The shadow behind a hit, if any - the attacking entity first, then the direct entity.
	 */
	@Nullable
	private static DungeonShadowEntity soldierBehind(DamageSource source) {
		if (source.getEntity() instanceof DungeonShadowEntity shadow) {
			return shadow;
		}
		return source.getDirectEntity() instanceof DungeonShadowEntity shadow ? shadow : null;
	}

	/**
	 * The shadow's own owner id first, SoloCraft's recorded owner as the fallback.
	 */
	@Nullable
	private static UUID ownerOf(DungeonShadowEntity shadow) {
		UUID owner = shadow.ownerId();
		return owner != null ? owner : ShadowMonarchManager.getShadowOwnerUUID(shadow);
	}

	/**
	 * The owner's roster entry with exactly this id, or {@code null}.
	 */
	@Nullable
	public static CompoundTag entryById(Player owner, String rosterId) {
		if (owner == null || rosterId == null || rosterId.isEmpty()) {
			return null;
		}
		ListTag shadows = owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
		for (int i = 0; i < shadows.size(); i++) {
			CompoundTag entry = shadows.getCompound(i);
			if (rosterId.equals(entry.getString(ENTRY_ID))) {
				return entry;
			}
		}
		return null;
	}

	private static double bounded(double value) {
		// NaN and infinity become the ceiling, and negative values become 0.
		return Double.isFinite(value) ? Math.max(0.0, Math.min(MAX_TRACKED_DAMAGE, value)) : MAX_TRACKED_DAMAGE;
	}

}
