package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.army.ArmyOrder;
import fr.jallanor.slrdungeons.army.ArmyOrders;
import fr.jallanor.slrdungeons.army.Expeditions;
import fr.jallanor.slrdungeons.army.GeneralAura;
import fr.jallanor.slrdungeons.army.VeteranPerk;
import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.network.LegionEntry;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Game tests for the army: orders, general auras, veterans and expeditions.
 *
 * <p>Creatures used as targets or victims have their AI removed, so the outcome depends on the
 * code under test rather than on pathfinding.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ArmyGameTests {

    private static final String BATCH = "slrdungeons_army";

    /** The source most tests raise, grey fang. */
    private static final String PREFERRED_SOURCE = "grey_fang";

    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String SHADOWS = "shadows";
    private static final String ENTRY_ID = "id";
    private static final String ENTRY_TYPE = "type";
    private static final String ENTRY_SUMMONED = "summoned";

    private static final String TAG_KILLS = "slrdungeons_shadow_kills";
    private static final String TAG_GRADE = "slrdungeons_shadow_grade";

    /** SoloCraft's roster type for a soldier - the only capacity these tests raise. */
    private static final String KNIGHT = ShadowArchetypes.rosterType("soldier");

    /** Where melee tests place the creature to be killed. */
    private static final BlockPos KILL_SPOT = new BlockPos(2, 1, 2);

    /**
     * One minute in milliseconds, the unit expedition times are measured in.
     */
    private static final long MINUTE = 60_000L;

    private ArmyGameTests() {
    }

    // ==== Orders =========================================================================

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void ordersPersistAndReachLaterSoldiers(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, source()).getString(ENTRY_ID);

            // The order is given while no soldier is out: it must be written to the hunter's
            // persisted data.
            ArmyOrders.Report report = ArmyOrders.give(monarch, ArmyOrder.DEFEND, null);
            helper.assertValueEqual(report.outcome(), ArmyOrders.Outcome.GIVEN, "a Defend order from a Monarch");
            helper.assertTrue(GameTestSupport.persisted(monarch).contains("slrdungeons_army_order", Tag.TAG_COMPOUND),
                    "the Defend order was not written to the hunter's persisted data");

            // A re-read from the saved data must agree.
            ArmyOrders.forget(monarch.getUUID());
            ArmyOrders.Standing reread = ArmyOrders.standing(monarch);
            helper.assertValueEqual(reread.order(), ArmyOrder.DEFEND, "the order read back from the save");
            helper.assertTrue(reread.anchor() != null, "the Defend post did not survive a re-read");

            // A soldier summoned only now must inherit the order.
            DungeonShadowEntity soldier = summonOut(helper, monarch, id);
            helper.assertValueEqual(ArmyOrders.standingFor(soldier).order(), ArmyOrder.DEFEND,
                    "the order a soldier called out after it was given obeys");
            Vec3 post = ArmyOrders.heldPost(soldier);
            helper.assertTrue(post != null, "a soldier summoned beside its post does not hold it");

            // A defender engages inside its ring around the post and nothing beyond it.
            Mob near = creature(helper, EntityType.ZOMBIE, post.add(3.0, 0, 0));
            Mob far = creature(helper, EntityType.ZOMBIE, post.add(20.0, 0, 0));
            helper.assertTrue(ArmyOrders.mayEngage(soldier, near, false),
                    "a defender refused a creature inside its ring");
            helper.assertTrue(!ArmyOrders.mayEngage(soldier, far, true),
                    "a defender would chase a creature twenty blocks out");
            helper.assertTrue(ArmyOrders.holdsPosition(soldier), "a defender does not hold position");

            // Guard answers only what attacks the hunter, and not when it is far away.
            ArmyOrders.give(monarch, ArmyOrder.GUARD, null);
            helper.assertTrue(!ArmyOrders.mayEngage(soldier, near, false),
                    "a guard would pick a fight with something that never attacked its hunter");
            helper.assertTrue(ArmyOrders.mayEngage(soldier, near, true),
                    "a guard ignored its hunter's attacker");
            // Distance overrides the attacker flag: even the hunter's attacker is refused at 20
            // blocks.
            helper.assertTrue(!ArmyOrders.mayEngage(soldier, far, true),
                    "a guard would take up an attacker left twenty blocks behind - "
                            + "enforce() drops it again half a second later, and the soldier twitches");

            // Return must behave exactly as it did before orders existed.
            ArmyOrders.give(monarch, ArmyOrder.RETURN, null);
            // Under Return a far creature is engageable and position is not held, as before orders
            // existed.
            helper.assertTrue(!ArmyOrders.holdsPosition(soldier)
                    && ArmyOrders.mayEngage(soldier, far, false),
                    "Return still holds the soldier back from what it did before orders existed");

            ShadowLegion.dismiss(monarch, id);
        }, monarch);
    }

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void attackOrderPointsTheArmy(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, source()).getString(ENTRY_ID);
            DungeonShadowEntity soldier = summonOut(helper, monarch, id);
            // Unlike the Defend test's targets, this zombie is added to the level, so the soldier
            // can hold it as a real target.
            Mob zombie = creature(helper, EntityType.ZOMBIE, Vec3.atBottomCenterOf(helper.absolutePos(KILL_SPOT)));
            helper.getLevel().addFreshEntity(zombie);

            // A soldier already in the world must be pointed at the target at once.
            ArmyOrders.Report report = ArmyOrders.give(monarch, ArmyOrder.ATTACK, zombie);
            helper.assertValueEqual(report.outcome(), ArmyOrders.Outcome.GIVEN, "an Attack order with a target");
            helper.assertTrue(report.obeying() >= 1, "no soldier took the Attack order");
            helper.assertTrue(soldier.getTarget() == zombie, "the soldier out is not aimed at the target");

            // Once its target is cleared, enforcing the order points it back at the ordered target.
            soldier.setTarget(null);
            // Enforcing a standing Attack order restores the ordered target when the soldier has
            // none.
            ArmyOrders.enforce(soldier);
            helper.assertTrue(soldier.getTarget() == zombie,
                    "the order did not re-point a soldier whose target was cleared");

            // Orders a player would actually give by mistake.
            ArmyOrders.Report none = ArmyOrders.give(monarch, ArmyOrder.ATTACK, null);
            helper.assertValueEqual(none.outcome(), ArmyOrders.Outcome.NO_TARGET, "an Attack with nothing to attack");
            helper.assertTrue(!ArmyOrders.validTarget(monarch, monarch),
                    "a hunter may send their army at themselves");
            helper.assertTrue(!ArmyOrders.validTarget(monarch, soldier),
                    "a hunter may send their army at its own soldier");

            // And a stranger gives nothing: every order first crosses the ownership gate.
            ArmyOrders.Report refused = ArmyOrders.give(stranger, ArmyOrder.RETURN, null);
            // A refusal carries both the REFUSED outcome and the Legion's reason, and both are
            // checked.
            helper.assertTrue(refused.outcome() == ArmyOrders.Outcome.REFUSED
                            && refused.refusal() == ShadowLegion.Result.NOT_MONARCH,
                    "an order from a hunter who does not command the Legion was " + refused);

            ArmyOrders.give(monarch, ArmyOrder.RETURN, null);
            zombie.discard();
            ShadowLegion.dismiss(monarch, id);
        }, monarch, stranger);
    }

    // ==== Generals =======================================================================

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void generalAuraStrongestOnlyAndFades(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String generalId = graded(helper, monarch, ShadowGrade.GENERAL);
            String marshalId = graded(helper, monarch, ShadowGrade.MARSHAL);
            String plainId = brandedEntry(helper, monarch, source()).getString(ENTRY_ID);

            DungeonShadowEntity general = summonOut(helper, monarch, generalId);
            DungeonShadowEntity marshal = summonOut(helper, monarch, marshalId);
            DungeonShadowEntity plain = summonOut(helper, monarch, plainId);
            helper.assertValueEqual(ShadowPromotionHandler.gradeOf(general), ShadowGrade.GENERAL, "the General's grade");
            helper.assertValueEqual(ShadowPromotionHandler.gradeOf(marshal), ShadowGrade.MARSHAL, "the Marshal's grade");

            long now = helper.getLevel().getGameTime();

            // The General lifts the soldiers around it, but not itself.
            helper.assertTrue(GeneralAura.pulse(general, now) >= 1, "the General's pulse reached nobody");
            // A General grants +0.1 and a Marshal +0.15, and only the strongest aura in range
            // applies.
            expectAura(helper, plain, 0.1, "beside a General");
            // A pulse does not reach its own source. The General wears nothing until another
            // shadow's aura covers it.
            expectAura(helper, general, 0, "on the General itself before the Marshal pulsed");

            // A Marshal's stronger aura replaces it...
            GeneralAura.pulse(marshal, now);
            expectAura(helper, plain, 0.15, "beside a General and a Marshal");

            // ...on the General as well.
            expectAura(helper, general, 0.15, "on a General beside a Marshal");

            // A weaker aura pulsing again must not stack on the stronger one.
            GeneralAura.pulse(general, now);
            // Re-pulsing the weaker General after the Marshal must leave +0.15. Auras replace one
            // another by strength and never add, so the result is not 0.25.
            expectAura(helper, plain, 0.15,
                    "after the General pulsed again - auras must not stack");

            // Once no pulse renews it, the aura fades.
            GeneralAura.sweep(helper.getLevel(), now + 30L + 1L);
            expectAura(helper, plain, 0, "once no pulse renewed it");

            // Every soldier summoned here is dismissed so none outlives the test.
            for (String id : List.of(generalId, marshalId, plainId)) {
                ShadowLegion.dismiss(monarch, id);
            }
        }, monarch);
    }

    // ==== Veterans =======================================================================

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void veteranAtHundredKillsSurvivesDismiss(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, source()).getString(ENTRY_ID);
            DungeonShadowEntity soldier = summonOut(helper, monarch, id);

            // Ninety-nine kills is not a veteran. Set directly because the boundary under test is
            // the threshold, not the counting.
            soldier.getPersistentData().putInt(TAG_KILLS, 99);
            helper.assertTrue(!Veterans.isVeteran(soldier.getPersistentData()),
                    "a soldier was a veteran before its hundredth kill");

            // The hundredth kill goes through real damage attributed to the soldier. The promotion
            // is therefore tested on the normal kill path.
            killWith(helper, soldier, EntityType.ZOMBIE);

            // The hundredth kill is a real one, so the promotion happens on the path a hunter walks.
            String title = Veterans.titleFor(id);
            VeteranPerk perk = Veterans.perkFor(id);
            helper.assertValueEqual(Veterans.titleOf(soldier.getPersistentData()), title,
                    "the veteran's title");
            helper.assertValueEqual(Veterans.perkOf(soldier.getPersistentData()), perk,
                    "the veteran's perk");
            helper.assertValueEqual(soldier.veteranTitle(), title, "the synced title the nameplate reads");
            helper.assertValueEqual(soldier.veteranPerk(), perk, "the perk the soldier fights with");

            // Written back to the roster, because that is what persists across a summon.
            helper.assertValueEqual(Veterans.titleOf(entry(monarch, id)), title, "the title on the roster entry");

            // The hunter's first veteran grants a title.
            helper.assertTrue(HunterTitles.has(monarch, "veteran_commander"),
                    "the hunter's first veteran did not grant veteran_commander");

            // And the Legion page entry must carry the veteran too.
            LegionEntry card = ShadowLegion.entriesFor(monarch).stream()
                    .filter(each -> each.rosterId().equals(id)).findFirst().orElse(null);
            helper.assertTrue(card != null
                            && title.equals(card.veteranTitle())
                            && perk.id().equals(card.veteranPerk()),
                    "the Legion page's entry does not carry the veteran: " + card);

            // Dismiss, summon, identical: the veteran's title and perk outlived its summon.
            ShadowLegion.dismiss(monarch, id);
            DungeonShadowEntity again = summonOut(helper, monarch, id);
            helper.assertValueEqual(again.veteranTitle(), title, "the title of the veteran summoned again");
            helper.assertValueEqual(again.veteranPerk(), perk, "the perk of the veteran summoned again");
            ShadowLegion.dismiss(monarch, id);
        }, monarch);
    }

    // ==== Expeditions ====================================================================

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void expeditionBlocksSummonAndPays(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, source()).getString(ENTRY_ID);
            // Expedition times are wall-clock milliseconds, not game ticks. `now` is captured once
            // so later calls can pass chosen future instants instead of waiting.
            long now = System.currentTimeMillis();

            // A soldier standing in the world cannot be sent anywhere.
            summonOut(helper, monarch, id);
            helper.assertValueEqual(Expeditions.send(monarch, id, DungeonRank.C, now).result(),
                    Expeditions.SendResult.OUT, "sending a soldier that is standing in the world");
            ShadowLegion.dismiss(monarch, id);

            // Resting, it goes. A C gate takes fifteen minutes.
            Expeditions.Sent sent = Expeditions.send(monarch, id, DungeonRank.C, now);
            helper.assertValueEqual(sent.result(), Expeditions.SendResult.SENT, "sending a resting soldier to a C gate");
            // A C gate takes fifteen minutes: 15 × 60,000 = 900,000 ms after the send.
            helper.assertValueEqual(sent.returnsAt(), now + 15L * MINUTE, "a C expedition's return time");

            // Away, it can be neither summoned nor sent again.
            helper.assertValueEqual(ShadowLegion.summon(monarch, id), ShadowLegion.Result.UNABLE,
                    "summoning a soldier that is away");
            helper.assertTrue(live(monarch, id) == null,
                    "a soldier away on an expedition is standing in the world");
            helper.assertValueEqual(Expeditions.send(monarch, id, DungeonRank.E, now).result(),
                    Expeditions.SendResult.AWAY, "sending a soldier that is already away");

            // Nothing comes home a minute early.
            helper.assertTrue(Expeditions.returnDue(monarch, now + 14L * MINUTE).isEmpty(),
                    "an expedition came back a minute early");

            // At its time it settles, the reward is paid and the soldier is no longer away.
            Item crystal = SoloCraftItems.manaCrystal(DungeonRank.C);
            int before = monarch.getInventory().countItem(crystal);
            List<Expeditions.Returned> back = Expeditions.returnDue(monarch, now + 15L * MINUTE);
            helper.assertValueEqual(back.size(), 1, "expeditions settled at their return time");
            helper.assertTrue(monarch.getInventory().countItem(crystal) > before,
                    "the expedition paid no C mana crystal");
            // NBT returns 0 for an absent long, so this passes whether the return time was cleared
            // or removed.
            helper.assertTrue(entry(monarch, id).getLong("slrdungeons_expedition_returns") == 0L,
                    "the settled expedition is still marked away");

            // A wounded soldier cannot be summoned until it is healed.
            if (back.get(0).wounded()) {
                helper.assertValueEqual(Expeditions.unavailable(entry(monarch, id), now + 15L * MINUTE),
                        Expeditions.Away.WOUNDED, "a soldier that came back wounded");
                helper.assertValueEqual(ShadowLegion.summon(monarch, id), ShadowLegion.Result.UNABLE,
                        "summoning a wounded soldier");
                Expeditions.healAll(monarch);
            }
            helper.assertValueEqual(ShadowLegion.summon(monarch, id), ShadowLegion.Result.SUMMONED,
                    "summoning a soldier home from its expedition");

            ShadowLegion.dismiss(monarch, id);
        }, monarch);
    }

    @GameTest(template = "gametest/platform", batch = BATCH)
    public static void expeditionCapAndRefusals(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            long now = System.currentTimeMillis();
            int cap = Expeditions.cap(monarch);

            // A hunter can always send at least three expeditions at a time.
            helper.assertTrue(cap >= 3, "a hunter's expedition cap is " + cap);

            List<String> ids = new ArrayList<>();
            // This loop uses `<=` on purpose and raises cap + 1 soldiers. The first cap go out,
            // and the extra one is left to hit the cap.
            for (int index = 0; index <= cap; index++) {
                ids.add(brandedEntry(helper, monarch, source()).getString(ENTRY_ID));
            }

            for (int index = 0; index < cap; index++) {
                helper.assertValueEqual(
                        Expeditions.send(monarch, ids.get(index), DungeonRank.E, now).result(),
                        Expeditions.SendResult.SENT,
                        "expedition " + (index + 1) + " of " + cap);
            }
            helper.assertValueEqual(Expeditions.send(monarch, ids.get(cap), DungeonRank.E, now).result(),
                    Expeditions.SendResult.CAP, "an expedition past the cap");

            // A rank no expedition exists for is a different refusal from a full book.
            helper.assertValueEqual(
                    Expeditions.send(monarch, ids.get(cap), DungeonRank.SS, now).result(),
                    Expeditions.SendResult.BAD_RANK, "an expedition above S");

            // And a soldier that is not there is a different refusal again.
            helper.assertValueEqual(
                    Expeditions.send(monarch, "no_such_soldier", DungeonRank.E, now).result(),
                    Expeditions.SendResult.UNKNOWN, "an expedition for a soldier that does not exist");

            // Nothing of the hunter's army leaves with a hunter who does not command it.
            String strangers = brandedEntry(helper, stranger, source()).getString(ENTRY_ID);
            helper.assertValueEqual(
                    Expeditions.send(stranger, strangers, DungeonRank.E, now).result(),
                    Expeditions.SendResult.NOT_MONARCH,
                    "an expedition from a hunter who does not command the Legion");

            // The wound table is pinned: higher grades come back whole far more often, and an
            // S gate wounds most rank-and-file soldiers.
            helper.assertTrue(Math.abs(Expeditions.woundChance(DungeonRank.S, ShadowGrade.NORMAL)
                    - 0.8) < 1e-9
                            && Math.abs(Expeditions.woundChance(DungeonRank.S, ShadowGrade.MARSHAL)
                            - 0.25) < 1e-9
                            && Math.abs(Expeditions.woundChance(DungeonRank.E, ShadowGrade.MARSHAL) - 0.05) < 1e-9
                            && Math.abs(Expeditions.woundChance(DungeonRank.C, ShadowGrade.KNIGHT) - 0.10) < 1e-9,
                    "the wound odds moved from 80/25/5/10%");

            // Bring every soldier home and healed before the test ends.
            Expeditions.finishAll(monarch, now);
            Expeditions.healAll(monarch);
        }, monarch, stranger);
    }

    // ==== Fixtures =======================================================================

    /** The preferred source when it is registered, otherwise any ordinary dungeon creature. */
    private static String source() {
        // Without grey fang, the fallback is sorted by id, so every run raises the same creature.
        // The test fails if no normal-tier, dungeon-born creature exists.
        return CreatureRegistry.find(PREFERRED_SOURCE).map(CreatureDefinition::id).orElseGet(() -> CreatureRegistry.all()
            .stream()
            .filter(definition -> definition.tier() == MobTier.NORMAL).filter(GameTestSupport::dungeonBorn)
            .map(CreatureDefinition::id).sorted().findFirst()
            .orElseThrow(() -> GameTestSupport.failure("No ordinary dungeon creature to raise")));
    }

    /** Every roster entry, open: they are mutated in place. */
    private static List<CompoundTag> roster(ServerPlayer owner) {
        // Missing or wrongly typed NBT yields an empty compound or list, so a hunter without
        // SoloCraft data has an empty roster rather than an error. The compounds returned are the
        // stored ones, so edits reach the player's data.
        ListTag shadows = owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        List<CompoundTag> entries = new ArrayList<>();
        for (int index = 0; index < shadows.size(); index++) {
            entries.add(shadows.getCompound(index));
        }
        return entries;
    }

    /** The one roster entry with this id, read fresh. */
    private static CompoundTag entry(ServerPlayer owner, String id) {
        for (CompoundTag entry : roster(owner)) {
            if (id.equals(entry.getString(ENTRY_ID))) {
                return entry;
            }
        }
        // A missing entry fails the test instead of returning null.
        throw GameTestSupport.failure("roster entry " + id + " is gone");
    }

    /**
     * Raises one more soldier through SoloCraft's own capacity, brands it as one of this mod's
     * and returns its roster entry.
     */
    private static CompoundTag brandedEntry(GameTestHelper helper, ServerPlayer owner, String creatureId) {
        // Ids are snapshotted before the capacity is raised, so the new soldier is found as the
        // one entry whose id was not there before.
        Set<String> before = new HashSet<>();
        roster(owner).forEach(known -> before.add(known.getString(ENTRY_ID)));

        helper.assertTrue(ShadowMonarchManager.modifyShadowAmount(owner, KNIGHT, 1),
                "SoloCraft refused to give " + owner.getGameProfile().getName() + " another " + KNIGHT);

        CompoundTag fresh = null;
        for (CompoundTag entry : roster(owner)) {
            // Only a new entry of the soldier roster type counts. If several qualify, the last one
            // in roster order wins.
            if (!before.contains(entry.getString(ENTRY_ID)) && KNIGHT.equals(entry.getString(ENTRY_TYPE))) {
                fresh = entry;
            }
        }
        helper.assertTrue(fresh != null, "SoloCraft raised the " + KNIGHT + " capacity but created no entry");

        // And this mod brands it, as its own path would: this is what makes it one of ours.
        fresh.putString("slrdungeons_source", creatureId);
        fresh.putString("name", ShadowRoster.displayName(creatureId));
        // The root compound is written back under its own key after its entry was edited in place,
        // so the hunter's data holds the same tag the entry belongs to.
        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
        return fresh;
    }

    /** A fresh soldier with its grade already earned. */
    private static String graded(GameTestHelper helper, ServerPlayer owner, ShadowGrade grade) {
        CompoundTag entry = brandedEntry(helper, owner, source());
        // The kills and grade are written to the roster entry before any summon, so the summoned
        // shadow starts at that grade.
        entry.putInt(TAG_KILLS, grade.killsNeeded());
        entry.putString(TAG_GRADE, grade.id());
        return entry.getString(ENTRY_ID);
    }

    /** The living soldier a summoned entry points at, or null. */
    private static DungeonShadowEntity live(ServerPlayer owner, String id) {
        CompoundTag entry = entry(owner, id);
        // An entry without a summoned UUID has no soldier in the world.
        if (!entry.hasUUID(ENTRY_SUMMONED)) {
            return null;
        }
        Entity found = owner.serverLevel().getEntity(entry.getUUID(ENTRY_SUMMONED));
        // An entity found by UUID may be dead or already removed. Only a living, present shadow
        // counts as summoned.
        return found instanceof DungeonShadowEntity shadow && shadow.isAlive() && !shadow.isRemoved() ? shadow : null;
    }

    /** Summons a soldier for real and strips its goals, so no test fights the mod's own AI. */
    private static DungeonShadowEntity summonOut(GameTestHelper helper, ServerPlayer owner, String id) {
        helper.assertValueEqual(ShadowLegion.summon(owner, id), ShadowLegion.Result.SUMMONED,
                "summoning " + id);
        DungeonShadowEntity soldier = live(owner, id);
        helper.assertTrue(soldier != null, "the Legion reported " + id + " summoned but no soldier answers to it");
        // The soldier's goals are removed so its own AI cannot change targets or positions between
        // calls under test.
        soldier.removeFreeWill();
        return soldier;
    }

    /** A creature without AI at the given spot; it is not added to the level. */
    private static Mob creature(GameTestHelper helper, EntityType<?> type, Vec3 at) {
        Entity made = type.create(helper.getLevel());
        helper.assertTrue(made instanceof Mob, EntityType.getKey(type) + " is not a mob");
        Mob mob = (Mob) made;
        // With no AI the creature stays where it is placed, so distance checks against it are
        // fixed.
        mob.setNoAi(true);
        mob.moveTo(at.x, at.y, at.z, 0, 0);
        return mob;
    }

    /** Kills a creature with a blow attributed to the soldier. */
    private static void killWith(GameTestHelper helper, DungeonShadowEntity killer, EntityType<?> type) {
        // Unlike creature(), the victim is added to the level, so its death goes through the
        // level's kill handling.
        Entity victim = GameTestSupport.create(helper, type, KILL_SPOT);
        helper.assertTrue(victim instanceof LivingEntity, EntityType.getKey(type) + " is not a living thing to kill");
        if (victim instanceof Mob mob) {
            mob.setNoAi(true);
        }
        helper.getLevel().addFreshEntity(victim);

        LivingEntity living = (LivingEntity) victim;
        // 10,000 damage is far beyond a zombie's health, so a single blow kills. The damage source
        // names the soldier as the attacker, so the kill is credited to it.
        living.hurt(helper.getLevel().damageSources().mobAttack(killer), 10_000.0F);
        helper.assertTrue(!living.isAlive(),
                "the soldier's blow did not kill the " + EntityType.getKey(type));
    }

    /** Asserts the aura bonus a shadow currently wears. */
    private static void expectAura(GameTestHelper helper, LivingEntity shadow, double expected, String when) {
        double wearing = GeneralAura.wearing(shadow);
        helper.assertTrue(Math.abs(wearing - expected) < 1.0e-6,
                "the aura " + when + " is +" + wearing + ", expected +" + expected);
    }

    /**
     * A soldier's own name is sent as a translation key, so each client reads it in its own
     * language; a chosen name is sent as written.
     */
    @GameTest(template = "gametest/platform")
    public static void aSoldierIsNamedInTheReadersLanguage(GameTestHelper helper) {
        CompoundTag entry = new CompoundTag();
        entry.putString("slrdungeons_source", "grey_fang");
        entry.putString("name", ShadowRoster.displayName("grey_fang"));

        Component own = ShadowLegion.nameComponent(entry);
        // A soldier's own name travels as the key entity.slrdungeons.<source>, which each client
        // translates.
        helper.assertTrue(own.getContents() instanceof TranslatableContents key
                        && key.getKey().equals("entity.slrdungeons.grey_fang"),
                "a soldier's own name travels as " + own + " rather than as its translation key");

        // A chosen name is the holder's own and is not translated.
        entry.putString("name", "Rex");
        Component chosen = ShadowLegion.nameComponent(entry);
        helper.assertValueEqual(chosen.getString(), "Rex", "a chosen name");
        // Once the name differs from the display name, it is sent as literal text.
        helper.assertFalse(chosen.getContents() instanceof TranslatableContents,
                "a chosen name was sent as a translation key");

        helper.succeed();
    }
}
