/*
 * Game tests check three things: which shadow soldiers a hunter can travel to, how a raised
 * creature is bound to an entry in the SoloCraft shadow roster, and how many shadow storage places
 * the System's tier opens. Each test mocks one or two monarch players and passes its checks to
 * GameTestSupport.finish together with those players. The roster lives in the player's persistent
 * NBT, as a compound under ROOT holding a SHADOWS list of entry compounds. The tests and helpers
 * edit that NBT in place, call commit, and then call ShadowRoster, ShadowTravel, ShadowLegion or
 * ShadowStorage. Game rules changed by the capacity test are reset in its finally block, and
 * travel cooldowns are cleared with ShadowTravel.forget.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.army.ShadowTravel;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowStorage;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.ShadowPost;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemTier;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.procedures.ShadowStorageTiersProcedure;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Game tests for travelling to standing shadow soldiers, for where a raised creature is placed in
 * the roster, and for the shadow storage places the System's tiers open.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ShadowTravelGameTests {
	/**
	 * Batch shared by the roster-binding and travel tests.
	 */
	private static final String BATCH = "slrdungeons_travel";

	/**
	 * Batch holding only the capacity test, which changes level-wide game rules and sets them back
	 * in its finally block.
	 */
	private static final String SLOTS_BATCH = "slrdungeons_shadow_slots";

	/** The creature raised when the registry has it; otherwise the first ordinary dungeon creature. */
	private static final String PREFERRED_SOURCE = "grey_fang";

	/**
	 * Key of the compound in the player's persistent data that holds the roster; roster, entry,
	 * commit and handBuiltEntry all read or write under it.
	 */
	private static final String ROOT = "sololeveling_shadow_monarch";
	/**
	 * Key of the list of entry compounds inside the ROOT compound.
	 */
	private static final String SHADOWS = "shadows";
	/**
	 * Unique string id of an entry; entry looks entries up by it, and a body's SHADOW_ID is
	 * compared against it.
	 */
	private static final String ENTRY_ID = "id";
	private static final String ENTRY_TYPE = "type";
	private static final String ENTRY_NAME = "name";
	/**
	 * The raise tests set this to a marker value (17 or 23) on another creature's entry, then
	 * check that the raise left it unchanged.
	 */
	private static final String ENTRY_LEVEL = "level";
	private static final String ENTRY_RANK = "rank";
	private static final String ENTRY_STARTING_RANK = "starting_rank";
	/**
	 * UUID of the body standing for an entry; live resolves it to an entity, and the raise tests
	 * check that it is cleared from an entry a body was moved off.
	 */
	private static final String ENTRY_SUMMONED = "summoned";
	/**
	 * Key on a shadow body's own persistent data naming the roster entry id it stands for.
	 */
	private static final String SHADOW_ID = "sl_shadow_id";

	/** The SoloCraft roster type granted for branded entries. */
	private static final String KNIGHT = ShadowArchetypes.rosterType("soldier");

	/** Prefix of the persisted skill point counts the System's tier is read from. */
	private static final String TAG_SKILL = "slrdungeons_skill_";

	/** A roster type no archetype defines, for an entry a raise cannot take over. */
	private static final String UNGROWABLE = "slrdungeons_no_such_type";

	/**
	 * Holds only static test methods and helpers, so it is never instantiated.
	 */
	private ShadowTravelGameTests() {}

	/**
	 * The shadow storage holds SoloCraft's own places plus those the System's tier opens, scaled by
	 * slrShadowSlotsPercent and switched off with slrSystemEvolution.
	 */
	@GameTest(template = "gametest/platform", batch = SLOTS_BATCH)
	public static void capacityRisesWithTheSystem(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
		// The rule handles are fetched once, outside the lambda, so that both the try body and the
		// finally block can set them.
		GameRules.IntegerValue percent = helper.getLevel().getGameRules()
				.getRule(SlrGameRules.SHADOW_SLOTS_PERCENT);
		GameRules.BooleanValue evolution = helper.getLevel().getGameRules()
				.getRule(SlrGameRules.SYSTEM_EVOLUTION);
		GameTestSupport.finish(helper, () -> {
			try {
				// soloCraftBase returns a double, so the comparison with 20 allows a small
				// tolerance instead of using ==.
				double base = ShadowStorage.soloCraftBase(SoloCraftCompat.getHunterLevel(monarch));
				helper.assertTrue(Math.abs(base - 20) < 1e-6, "SoloCraft's own places for a level-0 hunter read "
						+ base + ", expected " + 20);
				helper.assertTrue(SystemEvolution.activeTier(monarch) == SystemTier.NASCENT,
						"a hunter who has invested nothing is not Nascent");
				helper.assertTrue(ShadowStorage.bonus(monarch) == 0,
						"a Nascent System opened " + ShadowStorage.bonus(monarch) + " places");
				// apply writes the current total into SoloCraft's capacity field, which
				// expectCapacity then reads; every tier or rule change below is followed by apply
				// for that reason.
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch, 20, "a Nascent System");

				// Points spent on skills raise the System's tier.
				GameTestSupport.persisted(monarch).putInt(TAG_SKILL + Skill.HASTE.id(), 2);
				helper.assertTrue(SystemEvolution.activeTier(monarch) == SystemTier.AWAKENED,
						"3 invested should be the Awakened System, read " + SystemEvolution.activeTier(monarch));
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch, 20 + SystemTier.AWAKENED.shadowSlots(),
						"the Awakened System");

				// VITALITY is added while HASTE stays at 2, so the invested total rises again (39
				// according to the message) and the tier climbs to Commander.
				GameTestSupport.persisted(monarch).putInt(TAG_SKILL + Skill.VITALITY.id(), 8);
				helper.assertTrue(SystemEvolution.activeTier(monarch) == SystemTier.COMMANDER,
						"39 invested should be the Commander's System, read " + SystemEvolution.activeTier(monarch));
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch, 20 + SystemTier.COMMANDER.shadowSlots(),
						"the Commander's System");

				// SoloCraft's own tier ladder must not undo the places the System opened.
				ShadowStorageTiersProcedure.execute(monarch);
				expectCapacity(helper, monarch, 20 + SystemTier.COMMANDER.shadowSlots(),
						"the Commander's System, once SoloCraft's own ladder has run");
				// Without this check, the Awakened and Commander capacity checks above could both
				// pass even if the two tiers opened the same number of places.
				helper.assertTrue(SystemTier.COMMANDER.shadowSlots() > SystemTier.AWAKENED.shadowSlots(),
						"the tier ladder does not actually open more places as it climbs");

				// The share of the tier's places granted follows slrShadowSlotsPercent.
				percent.set(50, helper.getLevel().getServer());
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch,
						20 + Math.round(SystemTier.COMMANDER.shadowSlots() / 2F),
						"slrShadowSlotsPercent at 50");

				// At 0 percent no share of the tier's places is granted, so only SoloCraft's base
				// of 20 is left.
				percent.set(0, helper.getLevel().getServer());
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch, 20, "slrShadowSlotsPercent at 0");

				// With slrSystemEvolution off, no tier opens any place.
				percent.set(100, helper.getLevel().getServer());
				evolution.set(false, helper.getLevel().getServer());
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch, 20, "slrSystemEvolution off");

				// Turning the rule back on restores the full Commander bonus without any change to
				// the invested skill points.
				evolution.set(true, helper.getLevel().getServer());
				ShadowStorage.apply(monarch);
				expectCapacity(helper, monarch,
						20 + SystemTier.COMMANDER.shadowSlots(), "slrSystemEvolution back on");
			} finally {
				// Restore the defaults for the other tests in this batch.
				percent.set(100, helper.getLevel().getServer());
				// Runs even when an assertion above throws, so that the rules go back to 100 and
				// true.
				evolution.set(true, helper.getLevel().getServer());
			}
		}, monarch);
	}

	/**
	 * A hunter whose places are all spent has no room to raise, until a tier opens more places.
	 */
	@GameTest(template = "gametest/platform", batch = "slrdungeons_players")
	public static void aRaisePastTheCapIsRefused(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			// Fill every place the Nascent System gives.
			ShadowStorage.apply(monarch);
			// The capacity is a double in SoloCraft; truncating it gives the place count that is
			// then written as usage.
			int nascent = (int) SoloCraftCompat.shadowStorageCapacity(monarch);
			// Writes SoloCraft's usage field directly, so that every place is taken without
			// raising anything.
			GameTestSupport.soloCraft(monarch).shadowstorageusage = nascent;
			helper.assertTrue(!SoloCraftCompat.hasShadowStorageRoom(monarch),
					"a hunter with all " + nascent + " places spent was still told they had room");

			// The Commander's System opens its places on top of the spent ones.
			GameTestSupport.persisted(monarch).putInt(TAG_SKILL + Skill.VITALITY.id(), 8);
			ShadowStorage.apply(monarch);
			// The free count is capacity minus usage, which is (nascent + Commander places) minus
			// nascent, leaving exactly the Commander places, whatever nascent is.
			helper.assertTrue(SoloCraftCompat.freeShadowStorage(monarch) == SystemTier.COMMANDER.shadowSlots(),
					"the Commander's System left " + SoloCraftCompat.freeShadowStorage(monarch)
							+ " free places, expected " + SystemTier.COMMANDER.shadowSlots());
			helper.assertTrue(SoloCraftCompat.hasShadowStorageRoom(monarch),
					"a tier that opened places did not give the hunter room to raise");

			// ...but only the places the tier opened.
			GameTestSupport.soloCraft(monarch).shadowstorageusage = nascent + SystemTier.COMMANDER.shadowSlots();
			helper.assertTrue(!SoloCraftCompat.hasShadowStorageRoom(monarch),
					"a hunter who spent the tier's places too was still told they had room");
		}, monarch);
	}

	/**
	 * A raise that finds no slot to take brands nothing and leaves the entry of whoever holds the
	 * slot untouched.
	 */
	@GameTest(template = "gametest/platform", batch = BATCH)
	public static void aRaiseWithNoSlotOfItsOwnBrandsNothing(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			String mine = source();
			// otherSource excludes mine, so the two creatures always differ.
			String other = otherSource(mine);

			// An entry of another creature, under a type nothing can replace, bound to the new body.
			CompoundTag occupied = handBuiltEntry(monarch, UNGROWABLE, other, 17);
			String occupiedId = occupied.getString(ENTRY_ID);
			DungeonShadowEntity risen = body(helper, mine);
			// The body and the entry are bound in both directions: the body names the entry id,
			// and the entry names the body's UUID.
			risen.getPersistentData().putString(SHADOW_ID, occupiedId);
			occupied.putUUID(ENTRY_SUMMONED, risen.getUUID());
			// The entry was edited in place, so the root is stored again before ShadowRoster reads
			// it.
			commit(monarch);

			// The Binding carries a placement, a standing flag and, when placed, the entry the
			// body now uses.
			ShadowRoster.Binding binding = ShadowRoster.bindToFreshEntry(monarch, risen);
			helper.assertValueEqual(binding.placement(), ShadowRoster.Placement.NO_SLOT,
					"a raise onto an occupied entry that cannot be replaced");
			helper.assertTrue(!binding.standing(), "a raise with no slot was told it could stand");

			// The refused raise must leave the other creature's entry untouched.
			CompoundTag after = entry(monarch, occupiedId);
			helper.assertTrue(after != null, "the occupied entry disappeared");
			helper.assertValueEqual(ShadowRoster.sourceOf(after), other, "the occupied entry's creature after a refused raise");
			helper.assertTrue(!after.hasUUID(ENTRY_SUMMONED),
					"the refused raise left its own body bound to somebody else's entry");
			helper.assertTrue(after.getInt(ENTRY_LEVEL) == 17,
					"the occupied soldier's level was touched by a raise that was refused");

			// Branding must refuse an entry that belongs to another creature.
			helper.assertTrue(!ShadowRoster.brand(monarch, risen, mine),
					"an entry belonging to another creature was branded anyway");
			helper.assertValueEqual(ShadowRoster.sourceOf(entry(monarch, occupiedId)), other,
					"the occupied entry's creature after a refused brand");
			// Removes the body this test spawned from the level.
			risen.discard();
		}, monarch);
	}

	/**
	 * A raise onto an entry that can be replaced is moved to a fresh entry branded with the creature
	 * it brought out, and the displaced soldier keeps its own data.
	 */
	@GameTest(template = "gametest/platform", batch = BATCH)
	public static void aRaiseWithRoomBrandsTheRightCreature(GameTestHelper helper) {
		ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			String mine = source();
			String other = otherSource(mine);

			// brandedEntry produces a KNIGHT entry, a type a raise can take over, unlike
			// UNGROWABLE in the test above.
			CompoundTag occupied = brandedEntry(helper, monarch, other);
			occupied.putInt(ENTRY_LEVEL, 23);
			String occupiedId = occupied.getString(ENTRY_ID);

			DungeonShadowEntity risen = body(helper, mine);
			// The occupied entry is bound to the new body, so the raise must move it onto a fresh entry.
			risen.getPersistentData().putString(SHADOW_ID, occupiedId);
			// The entry is bound to the new body as in the no-slot test; only the entry's type
			// differs, and the outcome is expected to change from NO_SLOT to PLACED.
			occupied.putUUID(ENTRY_SUMMONED, risen.getUUID());
			commit(monarch);

			ShadowRoster.Binding binding = ShadowRoster.bindToFreshEntry(monarch, risen);
			helper.assertValueEqual(binding.placement(), ShadowRoster.Placement.PLACED,
					"a raise onto an occupied entry that can be replaced");
			CompoundTag fresh = binding.entry();
			helper.assertTrue(fresh != null, "a placed raise came back without an entry");
			// The fresh entry's id must differ from the occupied one; being placed back on the
			// same entry would overwrite the other creature's data.
			helper.assertTrue(!fresh.getString(ENTRY_ID).equals(occupiedId),
					"the raise was placed on the very entry it was supposed to be moved off");
			// Branding the fresh entry must succeed, because it has no other creature's source on
			// it.
			helper.assertTrue(ShadowRoster.brand(monarch, risen, mine),
					"a fresh entry refused the creature that was raised onto it");
			helper.assertValueEqual(ShadowRoster.sourceOf(entry(monarch, fresh.getString(ENTRY_ID))), mine,
					"the fresh entry's creature");

			CompoundTag left = entry(monarch, occupiedId);
			helper.assertValueEqual(ShadowRoster.sourceOf(left), other, "the displaced soldier's creature");
			// Level 23 was set before the raise; any other value means the raise wrote over the
			// displaced entry.
			helper.assertTrue(left.getInt(ENTRY_LEVEL) == 23,
					"the displaced soldier's level was rewritten by somebody else's raise");
			helper.assertTrue(!left.hasUUID(ENTRY_SUMMONED),
					"the displaced soldier's entry still points at the body that was moved off it");
			risen.discard();
		}, monarch);
	}

	/**
	 * Only the hunter's own standing soldiers are listed as places to travel to.
	 */
	@GameTest(template = "gametest/platform", batch = BATCH)
	public static void postsAreOnlyYourOwnStandingSoldiers(GameTestHelper helper) {
		ServerPlayer mine = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		ServerPlayer theirs = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			String creature = source();
			// Two entries for this hunter and one for the other; only the first and the stranger's
			// are summoned, so resting stays unsummoned.
			String standing = brandedEntry(helper, mine, creature).getString(ENTRY_ID);
			String resting = brandedEntry(helper, mine, creature).getString(ENTRY_ID);
			String strangers = brandedEntry(helper, theirs, creature).getString(ENTRY_ID);

			DungeonShadowEntity soldier = summonOut(helper, mine, standing);
			summonOut(helper, theirs, strangers);

			// The travel rows are read once and used for all the checks below, apart from the one
			// after dismissal.
			List<ShadowPost> posts = ShadowTravel.posts(mine);
			Set<String> ids = new HashSet<>();
			posts.forEach(post -> ids.add(post.rosterId()));

			helper.assertTrue(ids.contains(standing), "the hunter's own standing soldier is not on their travel page");
			helper.assertTrue(!ids.contains(resting),
					"a soldier resting in the roster was offered as somewhere to travel to");
			helper.assertTrue(!ids.contains(strangers),
					"another hunter's soldier was listed on this hunter's travel page");

			ShadowPost row = posts.stream().filter(post -> post.rosterId().equals(standing)).findFirst().orElse(null);
			helper.assertTrue(row != null, "the standing soldier vanished between two reads");
			helper.assertTrue(row.reachable(),
					"a soldier standing in the hunter's own world was drawn as unreachable");
			helper.assertValueEqual(row.creatureId(), creature, "the row's creature");
			helper.assertValueEqual(row.dimension(), helper.getLevel().dimension().location().toString(),
					"the row's world");
			// The soldier is summoned near the hunter in the same small test area, so its distance
			// should stay well under 32 blocks.
			helper.assertTrue(row.distance() >= 0 && row.distance() < 32,
					"a soldier standing beside its hunter reads " + row.distance() + " blocks away");

			// Call it back and it is no longer somewhere the hunter can step to.
			ShadowLegion.dismiss(mine, standing);
			helper.assertTrue(ShadowTravel.posts(mine).stream().noneMatch(post -> post.rosterId().equals(standing)),
					"a dismissed soldier is still listed as standing somewhere");
			// Either a removed or a dead entity counts as gone.
			helper.assertTrue(soldier.isRemoved() || !soldier.isAlive(), "the dismissed soldier is still in the world");
		}, mine, theirs);
	}

	/**
	 * A step moves the hunter to where their own soldier stands, and refuses any other hunter.
	 */
	@GameTest(template = "gametest/platform", batch = BATCH)
	public static void aStepMovesTheHunterAndRefusesEverybodyElse(GameTestHelper helper) {
		ServerPlayer mine = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		ServerPlayer theirs = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
		GameTestSupport.finish(helper, () -> {
			// Start both hunters without a cooldown.
			ShadowTravel.forget(mine.getUUID());
			ShadowTravel.forget(theirs.getUUID());

			String id = brandedEntry(helper, mine, source()).getString(ENTRY_ID);
			DungeonShadowEntity soldier = summonOut(helper, mine, id);
			// The relative block (1, 1, 10) is turned into world coordinates, and the soldier is
			// moved there so that the hunter's step covers a measurable distance.
			Vec3 post = helper.absoluteVec(Vec3.atBottomCenterOf(new BlockPos(1, 1, 10)));
			soldier.teleportTo(post.x, post.y, post.z);

			helper.assertValueEqual(ShadowTravel.travel(theirs, id), ShadowTravel.Result.UNKNOWN,
					"stepping to somebody else's soldier");
			// The refused hunter must still be more than a block from the post, that is, left
			// where it stood.
			helper.assertTrue(theirs.position().distanceTo(post) > 1.0, "a refused step still moved the hunter who asked for it");

			helper.assertValueEqual(ShadowTravel.travel(mine, id), ShadowTravel.Result.DONE, "stepping to the hunter's own standing soldier");
			// Within half a block counts as arriving at the soldier's position.
			helper.assertTrue(mine.position().distanceTo(post) < 0.5,
					"the hunter is " + mine.position().distanceTo(post) + " blocks from the soldier they stepped to");

			// A second step within the cooldown is refused.
			helper.assertValueEqual(ShadowTravel.travel(mine, id), ShadowTravel.Result.RESTING,
					"a second step inside the cooldown");
			// While a step is refused as RESTING, the reported cooldown must be positive; after
			// forget it must be zero.
			helper.assertTrue(ShadowTravel.cooldownSeconds(mine) > 0,
					"the cooldown reported no seconds left while refusing for it");
			ShadowTravel.forget(mine.getUUID());
			helper.assertTrue(ShadowTravel.cooldownSeconds(mine) == 0, "the cooldown outlived being forgotten");

			// A dismissed soldier is no longer a destination.
			ShadowLegion.dismiss(mine, id);
			// After dismissal the entry has no standing body, so the id is treated the same as one
			// nobody owns.
			helper.assertValueEqual(ShadowTravel.travel(mine, id), ShadowTravel.Result.UNKNOWN,
					"stepping to a soldier that is no longer standing");

			helper.assertValueEqual(ShadowTravel.travel(mine, "not-a-roster-id"), ShadowTravel.Result.UNKNOWN,
					"stepping to an id nobody owns");
		}, mine, theirs);
	}

	/**
	 * Checks that SoloCraft's capacity field and ShadowStorage.capacity agree with each other and
	 * with the expected value; the double field is truncated to int before comparing.
	 */
	private static void expectCapacity(GameTestHelper helper, ServerPlayer hunter, int expected, String when) {
		int held = (int) SoloCraftCompat.shadowStorageCapacity(hunter);
		helper.assertTrue(held == expected,
				"with " + when + " the shadow storage holds " + held + " places, expected " + expected);
		helper.assertTrue(ShadowStorage.capacity(hunter) == expected,
				"with " + when + " ShadowStorage reports " + ShadowStorage.capacity(hunter)
					+ " places while SoloCraft's field holds " + held);
	}

	private static String source() {
		// Uses the preferred creature when the registry has it, and otherwise the first id
		// otherSource yields.
		return CreatureRegistry.find(PREFERRED_SOURCE).map(CreatureDefinition::id).orElseGet(() -> otherSource(""));
	}

	private static String otherSource(String not) {
		// Keeps NORMAL-tier, dungeon-born creatures other than not, and sorts the ids so the
		// choice is the same on every run; for example, ids b, a, c with not = a give b. If none
		// qualify, it throws the support failure.
		return CreatureRegistry.all().stream()
				.filter(definition -> definition.tier() == MobTier.NORMAL)
				.filter(GameTestSupport::dungeonBorn)
				.map(CreatureDefinition::id)
				.filter(id -> !id.equals(not))
				.sorted()
				.findFirst()
				.orElseThrow(() -> GameTestSupport.failure("No ordinary dungeon creature to raise"));
	}

	private static List<CompoundTag> roster(ServerPlayer owner) {
		// getCompound and getList return empty tags when a key is missing, so a player without a
		// roster gives an empty list and not an exception.
		ListTag shadows = owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
		List<CompoundTag> entries = new ArrayList<>();
		for (int index = 0; index < shadows.size(); index++) {
			// The tests edit the returned compounds in place and then call commit; they never
			// build a new list.
			entries.add(shadows.getCompound(index));
		}
		return entries;
	}

	private static CompoundTag entry(ServerPlayer owner, String id) {
		for (CompoundTag entry : roster(owner)) {
			// Linear search by id, returning null when no entry matches.
			if (id.equals(entry.getString(ENTRY_ID))) return entry;
		}
		return null;
	}

	private static void commit(ServerPlayer owner) {
		// Stores the roster root under ROOT again after entries were edited in place; each hand
		// edit in these tests is followed by this before a roster or legion call.
		owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
	}

	/** Grants one fresh entry through SoloCraft and brands it with the given creature. */
	private static CompoundTag brandedEntry(GameTestHelper helper, ServerPlayer owner, String creatureId) {
		Set<String> before = new HashSet<>();
		// The ids seen before the grant are recorded, so that the entry SoloCraft adds can be told
		// apart from existing ones.
		roster(owner).forEach(existing -> before.add(existing.getString(ENTRY_ID)));
		// SoloCraft is asked to grow the KNIGHT count by one; a false return fails the test before
		// any entry is looked for.
		helper.assertTrue(ShadowMonarchManager.modifyShadowAmount(owner, KNIGHT, 1),
				"SoloCraft refused to give " + owner.getGameProfile().getName() + " another " + KNIGHT);
		CompoundTag fresh = null;
		for (CompoundTag entry : roster(owner)) {
			if (before.contains(entry.getString(ENTRY_ID))) continue;
			// If several new KNIGHT entries appeared, the last one in roster order is taken.
			if (KNIGHT.equals(entry.getString(ENTRY_TYPE))) fresh = entry;
		}
		helper.assertTrue(fresh != null, "SoloCraft raised the " + KNIGHT + " capacity but created no entry");
		// The source key is written as a literal string, the same one handBuiltEntry uses and
		// ShadowRoster.sourceOf is checked against.
		fresh.putString("slrdungeons_source", creatureId);
		fresh.putString(ENTRY_NAME, ShadowRoster.displayName(creatureId));
		commit(owner);
		return fresh;
	}

	/**
	 * Builds an entry by hand and appends it to the roster without going through SoloCraft, so it
	 * can use a type SoloCraft would not grant; it starts at rank 0 with a random UUID as its id.
	 */
	private static CompoundTag handBuiltEntry(ServerPlayer owner, String type, String creatureId, int level) {
		CompoundTag entry = new CompoundTag();
		entry.putString(ENTRY_ID, UUID.randomUUID().toString());
		entry.putString(ENTRY_TYPE, type);
		entry.putString(ENTRY_NAME, ShadowRoster.displayName(creatureId));
		entry.putString("slrdungeons_source", creatureId);
		entry.putInt(ENTRY_LEVEL, level);
		entry.putInt(ENTRY_RANK, 0);
		entry.putInt(ENTRY_STARTING_RANK, 0);

		// The root and the list may be newly created empty tags when missing, so both are put back
		// explicitly before the entry is read back.
		CompoundTag root = owner.getPersistentData().getCompound(ROOT);
		ListTag shadows = root.getList(SHADOWS, Tag.TAG_COMPOUND);
		shadows.add(entry);
		root.put(SHADOWS, shadows);
		owner.getPersistentData().put(ROOT, root);
		// Returns the instance re-read from the roster, which is the one later in-place edits and
		// commit act on.
		return entry(owner, entry.getString(ENTRY_ID));
	}

	private static DungeonShadowEntity body(GameTestHelper helper, String creatureId) {
		// The entity comes from the registered shadow type; a null result fails the test before
		// setSourceId is called on it.
		DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get().create(helper.getLevel());
		helper.assertTrue(shadow != null, "the shadow entity type built nothing");
		shadow.setSourceId(creatureId);
		// The body is placed at the support class's hunter spot in the test's world coordinates.
		Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(GameTestSupport.HUNTER_SPOT));
		shadow.moveTo(at.x, at.y, at.z, 0, 0);
		shadow.removeFreeWill();
		// addFreshEntity returns false when the level does not accept the entity, and that fails
		// the test.
		helper.assertTrue(helper.getLevel().addFreshEntity(shadow), "the level refused a shadow of " + creatureId);
		return shadow;
	}

	private static DungeonShadowEntity live(ServerPlayer owner, String id) {
		CompoundTag entry = entry(owner, id);
		// Returns null when the entry is absent or has no summoned UUID, before any entity lookup.
		if (entry == null || !entry.hasUUID(ENTRY_SUMMONED)) return null;
		Entity found = owner.serverLevel().getEntity(entry.getUUID(ENTRY_SUMMONED));
		// Only a DungeonShadowEntity that is alive and not removed counts; anything else found
		// under the UUID gives null.
		return found instanceof DungeonShadowEntity shadow && shadow.isAlive() && !shadow.isRemoved() ? shadow : null;
	}

	/** Summons one entry through the Legion and returns the soldier standing for it. */
	private static DungeonShadowEntity summonOut(GameTestHelper helper, ServerPlayer owner, String id) {
		// Summons through ShadowLegion, then uses live to check that the entry's summoned UUID
		// resolves to a living soldier.
		helper.assertValueEqual(ShadowLegion.summon(owner, id), ShadowLegion.Result.SUMMONED, "summoning " + id);
		DungeonShadowEntity soldier = live(owner, id);
		helper.assertTrue(soldier != null, "the Legion reported " + id + " summoned but no soldier answers to it");
		soldier.removeFreeWill();
		return soldier;
	}
}
