package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowLevelling;
import fr.jallanor.slrdungeons.progress.HunterKillXp;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.LevelUpProcedure;
import net.solocraft.util.LevelCapRules;
import net.solocraft.util.LevelRewardRules;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Kill experience: what a hunter earns from dungeon creatures, and how shadows level from
 * their own kills.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class KillXpGameTests {

	/** Where the ordinary creatures of the rounds stand, relative to the structure's origin. */
	private static final BlockPos VICTIM_SPOT = new BlockPos(3, 1, 3);
	/** A second spot for another creature. */
	private static final BlockPos OTHER_SPOT = new BlockPos(9, 1, 3);
	/** Where a shadow's victim stands. */
	private static final BlockPos THIRD_SPOT = new BlockPos(3, 1, 9);

	/** Level of the creatures handed to the rounds. */
	private static final int VICTIM_LEVEL = 60;

	/** SoloCraft's key inside persistent data. */
	private static final String ROOT = "sololeveling_shadow_monarch";

	private static final String SHADOWS = "shadows";
	private static final String ENTRY_ID = "id";
	private static final String ENTRY_TYPE = "type";
	private static final String ENTRY_LEVEL = "level";
	private static final String ENTRY_XP = "xp";
	private static final String ENTRY_SUMMONED = "summoned";

	/** The SoloCraft roster type of a soldier. */
	private static final String KNIGHT = ShadowArchetypes.rosterType("soldier");

	/** The creature the soldier is preferably raised from. */
	private static final String PREFERRED_SOURCE = "grey_fang";

	private KillXpGameTests() {
	}

	/**
	 * Killing a creature we placed pays the hunter's SoloCraft progression, and a kill that
	 * crosses the level line levels the hunter up.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void killingOurCreaturePaysAndLevels(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
		GameTestSupport.finish(helper, () -> {
			SololevelingModVariables.PlayerVariables vars = hunterWithSystem(hunter, 10);

			// One round for the principle - the number is judged by the pure test below.
			DungeonMobEntity first = placed(helper, requireTier(MobTier.NORMAL), VICTIM_SPOT, VICTIM_LEVEL);
			helper.assertTrue(HunterKillXp.earns(first),
					"a levelled creature placed by the game is not eligible for kill experience");
			helper.assertTrue(HunterKillXp.payout(level, first) > 0,
					"a level-" + VICTIM_LEVEL + " creature is worth no base experience");

			double before = vars.Xp;
			killAsHunter(helper, first, hunter);
			helper.assertTrue(vars.Xp > before,
					"killing a level-" + VICTIM_LEVEL + " " + first.definition().id()
							+ " added no SoloCraft XP: " + before + " -> " + vars.Xp);
			double paid = vars.Xp - before;

			// The second round stands half a kill short of the threshold and carries the hunter over it.
			int levelBefore = (int) vars.Level;
			// Worked example: if the first kill paid 40 XP, Xp is set to the threshold minus 20,
			// so a second kill that pays the same 40 ends 20 past the line. This only holds
			// because the second victim has the same definition, tier and level as the first.
			vars.Xp = LevelCapRules.requiredXpFor(levelBefore) - paid / 2.0;
			double pointsBefore = vars.SkillPoints;
			DungeonMobEntity second = placed(helper, requireTier(MobTier.NORMAL), OTHER_SPOT, VICTIM_LEVEL);
			killAsHunter(helper, second, hunter);

			// Let SoloCraft's own level-up run on the new experience.
			LevelUpProcedure.execute(level, hunter.getX(), hunter.getY(), hunter.getZ(), hunter);

			int gained = (int) vars.Level - levelBefore;
			helper.assertTrue(gained >= 1, "a kill past the level line did not level the hunter up: level "
					+ levelBefore + " -> " + (int) vars.Level + ", xp " + vars.Xp);
			// Each level gained must grant at least the skill points SoloCraft's rules assign to it.
			helper.assertTrue(
					vars.SkillPoints >= pointsBefore + LevelRewardRules.skillPointsForLevels(gained),
					"levelling " + gained + " level(s) granted " + (vars.SkillPoints - pointsBefore)
							+ " skill points, expected at least "
							+ LevelRewardRules.skillPointsForLevels(gained));
		}, hunter);
	}

	/**
	 * A boss kill pays in proportion to what the hunter faced: strong rewards bigger, the weak
	 * reward nothing, and the dial turns the value -- here straight to nothing.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void bossesPayMoreThanOrdinaryCreatures(GameTestHelper helper) {
		// Only the proportions between tiers are checked, not exact values.
		int normal = HunterKillXp.worth(VICTIM_LEVEL, MobTier.NORMAL, 1.0);
		int elite = HunterKillXp.worth(VICTIM_LEVEL, MobTier.ELITE, 1.0);
		int boss = HunterKillXp.worth(VICTIM_LEVEL, MobTier.BOSS, 1.0);
		helper.assertTrue(normal >= 1 && elite > normal && boss >= normal * 10,
				"kill worth at level " + VICTIM_LEVEL + ": normal " + normal + ", elite " + elite
						+ ", boss " + boss + " - a boss should pay at least ten ordinary kills");

		helper.assertTrue(HunterKillXp.worth(VICTIM_LEVEL, MobTier.NORMAL, 0.0) == 0,
				"slrKillXpPercent 0 still pays");
		helper.assertTrue(HunterKillXp.worth(0, MobTier.BOSS, 1.0) == 0,
				"a creature with no level pays");
		helper.succeed();
	}

	/**
	 * Adds of an ability and creatures commanded into existence pay no kill experience beyond
	 * SoloCraft's own token.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void addsAndSummonedCreaturesPayNothing(GameTestHelper helper) {
		ServerLevel level = helper.getLevel();
		ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
		GameTestSupport.finish(helper, () -> {
			SololevelingModVariables.PlayerVariables vars = hunterWithSystem(hunter, 10);
			// proof must hold whatever the gamerule is set to, so compute SoloCraft's own limit
			boolean progressionOnly = level.getGameRules()
					.getBoolean(SololevelingModGameRules.SOLO_DUNGEON_PROGRESSION_ONLY);
			// The gamerule is an integer in tenths: a rule value of 10 gives a multiplier of 1.0
			// and a ceiling of 3.000001. The tiny epsilon absorbs floating-point rounding, and a
			// negative rule is clamped to 0 so the ceiling never drops below zero.
			double ruleMultiplier = level.getGameRules().getInt(SololevelingModGameRules.SOLO_LEVELING_XP_MULTIPLIER) / 10.0;
			double ceiling = progressionOnly ? 0.0
					: 3.0 * Math.max(0.0, ruleMultiplier) + 1.0e-6;

			CreatureDefinition kind = requireTier(MobTier.NORMAL);
			DungeonMobEntity add = placed(helper, kind, VICTIM_SPOT, VICTIM_LEVEL);
			// This flag alone must make earns() refuse the creature, even though it was placed
			// like any other.
			add.getPersistentData().putBoolean("slrdungeons_ability_add", true);
			helper.assertTrue(!HunterKillXp.earns(add), "an ability's add is eligible for kill experience");
			double before = vars.Xp;
			killAsHunter(helper, add, hunter);
			helper.assertTrue(vars.Xp - before <= ceiling,
					"killing an ability's add paid " + (vars.Xp - before) + " XP (SoloCraft's own token"
							+ " allows " + ceiling + ")");

			// This goes through GameTestSupport.summon rather than placed(), so the creature
			// should carry the unearned mark checked on the next line.
			DungeonMobEntity commanded = GameTestSupport.summon(helper, kind, OTHER_SPOT, VICTIM_LEVEL);
			helper.assertTrue(commanded.getPersistentData().getBoolean("slrdungeons_unearned_kill"),
					"a creature placed the way /summon places it was not marked as unearned");
			helper.assertTrue(!HunterKillXp.earns(commanded),
					"a /summon'ed creature is eligible for kill experience");
			before = vars.Xp;
			killAsHunter(helper, commanded, hunter);
			helper.assertTrue(vars.Xp - before <= ceiling,
					"killing a /summon'ed level-" + VICTIM_LEVEL + " creature paid "
							+ (vars.Xp - before) + " XP (SoloCraft's own token allows " + ceiling + ")");
		}, hunter);
	}

	/**
	 * A soldier starting at SoloCraft's shadow cap levels up to its owner's level and no further.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
	public static void shadowStopsAtOwnerLevel(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			GameTestSupport.soloCraft(monarch).Level = 14.0;
			int soloCap = ShadowMonarchManager.shadowLevelCap(monarch);
			int ourCap = ShadowLevelling.levelCap(monarch);
			// entry() hands back the compound inside the stored roster list, so the writes below
			// change player data directly. commit() then puts the root back under its key.
			String id = brandedEntry(helper, monarch, KNIGHT, soldierSource()).getString(ENTRY_ID);
			CompoundTag entry = entry(monarch, id);
			// Starting exactly at SoloCraft's cap means every level from here on is the addon's to
			// give. Below that cap the addon pays nothing, as shadowLevelsPastSoloCraftCap checks.
			entry.putInt(ENTRY_LEVEL, soloCap);
			entry.putInt(ENTRY_XP, 0);
			commit(monarch);

			// Forty big kills: the soldier must climb to its owner's level and stop there.
			for (int kill = 0; kill < 40; kill++) {
				// Forty grants of 1000 are meant to overshoot. If they ever fall short of ourCap,
				// the level assertion fails before the cap behaviour is ever tested.
				ShadowLevelling.grant(monarch, id, null, 1000, 1.0, 1.0, 1.0);
			}
			CompoundTag after = entry(monarch, id);
			helper.assertTrue(after.getInt(ENTRY_LEVEL) == ourCap,
					"forty big kills took a soldier from " + soloCap + " to "
							+ after.getInt(ENTRY_LEVEL) + ", expected its owner's level " + ourCap);
			// At its owner's level, a further grant must report 0 and leave the level alone.
			helper.assertTrue(ShadowLevelling.grant(monarch, id, null, 1000, 1.0, 1.0, 1.0) == 0
					&& entry(monarch, id).getInt(ENTRY_LEVEL) == ourCap,
					"a soldier at its owner's level kept levelling");
		}, monarch);
	}

	/**
	 * A kill that pushes a soldier over the level SoloCraft may give it records the new level in
	 * the roster entry, so that it survives SoloCraft's normalisation, a dismissal and a new summon.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
	public static void shadowLevelsPastSoloCraftCap(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			GameTestSupport.soloCraft(monarch).Level = 30.0;
			int soloCap = ShadowMonarchManager.shadowLevelCap(monarch);
			int ourCap = ShadowLevelling.levelCap(monarch);
			// If the addon's cap did not exceed SoloCraft's, nothing below could show levelling
			// past SoloCraft's cap.
			helper.assertTrue(ourCap > soloCap, "a level-30 hunter's shadow cap is " + ourCap
					+ ", no higher than SoloCraft's " + soloCap);

			String id = brandedEntry(helper, monarch, KNIGHT, soldierSource()).getString(ENTRY_ID);
			CompoundTag entry = entry(monarch, id);
			// Math.max keeps the level at 1 or more when SoloCraft's cap is 0 or 1.
			entry.putInt(ENTRY_LEVEL, Math.max(1, soloCap - 1));
			entry.putInt(ENTRY_XP, 0);
			commit(monarch);
			// Below SoloCraft's cap, levelling belongs to SoloCraft. The addon's grant must return
			// 0 and touch neither the level nor the xp.
			helper.assertTrue(ShadowLevelling.grant(monarch, id, null, 500, 1.0, 1.0, 1.0) == 0
					&& entry(monarch, id).getInt(ENTRY_LEVEL) == Math.max(1, soloCap - 1)
					&& entry(monarch, id).getInt(ENTRY_XP) == 0,
					"a soldier below SoloCraft's own cap was paid by the addon as well");

			// One point short of the next level: the very kill that crosses it must record it.
			entry = entry(monarch, id);
			entry.putInt(ENTRY_LEVEL, soloCap);
			// One point short, so any kill paying at least one point crosses exactly one level.
			entry.putInt(ENTRY_XP, ShadowLevelling.xpNeeded(soloCap, entry.getString(ENTRY_TYPE)) - 1);
			commit(monarch);
			DungeonShadowEntity soldier = summonOut(helper, monarch, id);
			// This empties the action bar first, so the later drain sees only what the kill
			// produced.
			GameTestSupport.drainLines(monarch, true);

			// A vanilla zombie, so the payout comes from the shadow's kill and not from
			// dungeon-creature rules.
			killWith(helper, soldier, EntityType.ZOMBIE);

			CompoundTag after = entry(monarch, id);
			helper.assertTrue(after != null, "the soldier's roster entry is gone after its kill");
			int reached = after.getInt(ENTRY_LEVEL);
			helper.assertTrue(reached == soloCap + 1, "a soldier at SoloCraft's cap (" + soloCap
					+ ") one point short of the next level killed a zombie and is level " + reached);
			// A level above SoloCraft's cap needs a floor at least as high. Otherwise SoloCraft's
			// normalisation trims it back.
			helper.assertTrue(after.getInt("admin_level_floor") >= reached,
					"a level above SoloCraft's cap was written without admin_level_floor"
							+ ", so SoloCraft will trim it back");
			helper.assertTrue(after.getInt(ENTRY_XP) < ShadowLevelling.xpNeeded(reached, after.getString(ENTRY_TYPE)),
					"the entry holds more xp (" + after.getInt(ENTRY_XP) + ") than its next level costs");

			// The owner is told about the level-up on the action bar.
			List<Component> bar = GameTestSupport.drainLines(monarch, true);
			helper.assertTrue(bar.stream().anyMatch(line -> GameTestSupport.mentions(line,
					"message.slrdungeons.shadow.level_up")), "the owner was not told the soldier levelled up; "
					+ "the action bar said " + bar);

			// SoloCraft's own roster normalisation must keep the recorded level.
			ShadowMonarchManager.grantCombatXp(monarch, id, null, 0, 0.0, 1.0);
			helper.assertTrue(entry(monarch, id).getInt(ENTRY_LEVEL) == reached,
					"SoloCraft's roster normalisation took the soldier from level " + reached
							+ " to " + entry(monarch, id).getInt(ENTRY_LEVEL));

			// The level survives a dismissal and a new summon.
			ShadowLegion.dismiss(monarch, id);
			helper.assertTrue(entry(monarch, id).getInt(ENTRY_LEVEL) == reached,
					"dismissing the soldier lost its level");
			DungeonShadowEntity again = summonOut(helper, monarch, id);
			// getEntityLevel returns a double, so it is rounded before being compared to the
			// integer entry level.
			helper.assertTrue((int) Math.round(SoloCraftCompat.getEntityLevel(again)) == reached,
					"the soldier summoned again stands at level "
							+ SoloCraftCompat.getEntityLevel(again) + ", its entry says " + reached);
			// The soldier is dismissed so it does not stay in the level after the test.
			ShadowLegion.dismiss(monarch, id);
		}, monarch);
	}

	// --- fixtures ---------------------------------------------------------

	/** A SoloCraft player at a level and multiplier this test decides itself. */
	private static SololevelingModVariables.PlayerVariables hunterWithSystem(ServerPlayer hunter, int level) {
		SololevelingModVariables.PlayerVariables vars = GameTestSupport.soloCraft(hunter);
		// These flags mark the player as a SoloCraft player for this test. The multiplier of 1.0
		// stops a leftover value from scaling the payout.
		vars.Player = true;
		vars.systemReleased = false;
		vars.Level = level;
		vars.Xp = 0.0;
		vars.xpmultiplier = 1.0;
		return vars;
	}

	private static CreatureDefinition requireTier(MobTier tier) {
		// smallest() gives the same definition on every call, and the half-kill arithmetic in the
		// first test relies on that.
		return GameTestSupport.smallest(tier).orElseThrow(() ->
				GameTestSupport.failure("The roster has no dungeon creature of tier " + tier.id()));
	}

	/**
	 * Places a levelled dungeon creature the way a spawn event does, with its free will removed.
	 */
	private static DungeonMobEntity placed(GameTestHelper helper, CreatureDefinition definition,
			BlockPos relative, int presetLevel) {
		EntityType<?> type = CreatureRegistry.type(definition.id());
		if (type == null) {
			throw GameTestSupport.failure(definition.id() + " has no registered entity type");
		}
		Entity entity = GameTestSupport.create(helper, type, relative);
		if (entity instanceof DungeonMobEntity creature) {
			ServerLevel level = helper.getLevel();
			// The level is set before finalizeSpawn, so spawn-time logic sees the preset level
			// rather than rolling its own.
			SoloCraftCompat.setEntityLevel(creature, presetLevel);
			creature.finalizeSpawn(level, level.getCurrentDifficultyAt(creature.blockPosition()),
					MobSpawnType.EVENT, null);
			// The creature is made passive before it enters the level, so it never gets a tick to
			// act.
			creature.removeFreeWill();
			if (!level.addFreshEntity(creature)) {
				throw GameTestSupport.failure(definition.id() + " was refused when it was added to the level");
			}
			return creature;
		}
		throw GameTestSupport.failure(definition.id() + " built a " + entity.getClass().getName());
	}

	/** Brings the victim to one health and strikes it as the hunter. */
	private static void killAsHunter(GameTestHelper helper, DungeonMobEntity victim, ServerPlayer hunter) {
		// One health plus zero invulnerability frames means a single blow kills. A recent hit
		// cannot swallow it.
		victim.setHealth(1.0F);
		victim.invulnerableTime = 0;
		// A player-attack source credits the kill to the hunter, which is what triggers the
		// payout.
		victim.hurt(helper.getLevel().damageSources().playerAttack(hunter), 100.0F);
		helper.assertTrue(!victim.isAlive(), "a " + victim.definition().id()
				+ " on one health survived " + hunter.getGameProfile().getName() + "'s blow");
	}

	/** Has the shadow kill a fresh, motionless creature of the given type. */
	private static void killWith(GameTestHelper helper, DungeonShadowEntity killer, EntityType<?> type) {
		Entity victim = GameTestSupport.create(helper, type, THIRD_SPOT);
		helper.assertTrue(victim instanceof LivingEntity, EntityType.getKey(type) + " is not a living thing to kill");
		if (victim instanceof Mob mob) {
			// With no AI the victim cannot move away or fight back before the blow lands.
			mob.setNoAi(true);
		}
		helper.getLevel().addFreshEntity(victim);
		LivingEntity living = (LivingEntity) victim;
		// A mob-attack source credits the kill to the shadow.
		living.hurt(helper.getLevel().damageSources().mobAttack(killer), 10000.0F);
		helper.assertTrue(!living.isAlive(), "the soldier's blow did not kill the " + EntityType.getKey(type));
	}

	/**
	 * The creature the soldier is raised from: {@code grey_fang} when it exists, otherwise the
	 * first ordinary dungeon creature by id.
	 */
	private static String soldierSource() {
		// Sorting before findFirst makes the fallback choice the same on every run.
		return CreatureRegistry.find(PREFERRED_SOURCE).map(CreatureDefinition::id).orElseGet(() ->
				CreatureRegistry.all().stream()
						.filter(definition -> definition.tier() == MobTier.NORMAL)
						.filter(GameTestSupport::dungeonBorn)
						.map(CreatureDefinition::id).sorted().findFirst()
						.orElseThrow(() -> GameTestSupport.failure("No ordinary dungeon creature to raise")));
	}

	// --- the compound, as SoloCraft wrote it ------------------------------

	private static ListTag rosterList(ServerPlayer owner) {
		return owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, CompoundTag.TAG_COMPOUND);
	}

	private static CompoundTag entry(ServerPlayer owner, String id) {
		ListTag shadows = rosterList(owner);
		for (int index = 0; index < shadows.size(); index++) {
			// This matches on id only, and returns null when no entry has it.
			if (id.equals(shadows.getCompound(index).getString(ENTRY_ID))) {
				return shadows.getCompound(index);
			}
		}
		return null;
	}

	/** Commit edits made to a compound already read out of the player. */
	private static void commit(ServerPlayer owner) {
		owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
	}

	/** Adds one shadow of the given SoloCraft type and brands it as having risen from a creature. */
	private static CompoundTag brandedEntry(GameTestHelper helper, ServerPlayer owner, String type, String creatureId) {
		// Ids are snapshotted first, so the new entry can be told apart from shadows the owner
		// already had.
		Set<String> before = new HashSet<>();
		ListTag existing = rosterList(owner);
		for (int index = 0; index < existing.size(); index++) {
			before.add(existing.getCompound(index).getString(ENTRY_ID));
		}
		helper.assertTrue(ShadowMonarchManager.modifyShadowAmount(owner, type, 1),
				"SoloCraft refused to give " + owner.getGameProfile().getName() + " another " + type);
		CompoundTag fresh = null;
		ListTag shadows = rosterList(owner);
		for (int index = 0; index < shadows.size(); index++) {
			CompoundTag candidate = shadows.getCompound(index);
			// The entry must be new and of the requested type. If several qualify, the last one in
			// the list wins.
			if (!before.contains(candidate.getString(ENTRY_ID)) && type.equals(candidate.getString(ENTRY_TYPE))) {
				fresh = candidate;
			}
		}
		helper.assertTrue(fresh != null, "SoloCraft raised the " + type + " capacity but created no entry");
		// This branding ties the shadow to a dungeon creature and gives it that creature's display
		// name.
		fresh.putString("slrdungeons_source", creatureId);
		fresh.putString("name", ShadowRoster.displayName(creatureId));
		commit(owner);
		return fresh;
	}

	private static DungeonShadowEntity summonOut(GameTestHelper helper, ServerPlayer owner, String id) {
		ShadowLegion.Result result = ShadowLegion.summon(owner, id);
		helper.assertValueEqual(result, ShadowLegion.Result.SUMMONED, "summoning " + id);
		CompoundTag entry = entry(owner, id);
		// The live soldier is found through the UUID the summon wrote into the entry. A missing
		// entry or UUID leaves found null, and the next assertion fails.
		Entity found = entry != null && entry.hasUUID(ENTRY_SUMMONED)
				? owner.serverLevel().getEntity(entry.getUUID(ENTRY_SUMMONED)) : null;
		helper.assertTrue(found instanceof DungeonShadowEntity,
				"the Legion reported " + id + " summoned but no soldier answers to it");
		DungeonShadowEntity soldier = (DungeonShadowEntity) found;
		// Freed of its own will, the soldier only acts through what the test does.
		soldier.removeFreeWill();
		return soldier;
	}
}
