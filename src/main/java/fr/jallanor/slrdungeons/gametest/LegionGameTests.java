package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowService;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.RosterLookup;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.story.RunWatch;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.entity.ShadowSoulEntity;
import net.solocraft.procedures.Ability3ResetProcedure;
import net.solocraft.util.ItemStackData;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Proves the Shadow Legion itself: who may command it, what a command
 * costs, and that a soldier keeps its grade, kills and Dominion however
 * many times it is dismissed, discarded or summoned again.
 *
 * Also covers the roster side: a roster entry answers to one body at a
 * time, a raise files a fresh entry, the roster lookup follows same-tick
 * changes, and only real kills count towards a promotion.
 */
@PrefixGameTestTemplate(false)
@GameTestHolder("slrdungeons")
public final class LegionGameTests {

    /** Preferred normal soldier; falls back to any dungeon-born one. */
    private static final String PREFERRED_SOURCE = "grey_fang";

    /** Mirrors of the roster's save-data layout. */
    private static final String ROOT = "sololeveling_shadow_monarch";
    private static final String SHADOWS = "shadows";
    private static final String ENTRY_ID = "id";
    private static final String ENTRY_TYPE = "type";
    private static final String ENTRY_LEVEL = "level";
    private static final String ENTRY_XP = "xp";
    private static final String ENTRY_RANK = "rank";
    private static final String ENTRY_SUMMONED = "summoned";

    private static final String KNIGHT = ShadowArchetypes.rosterType("soldier");

    /** Mirrors of the risen entity's stamps. */
    private static final String SHADOW_ID = "sl_shadow_id";
    private static final String SHADOW_TYPE = "sl_shadow_type";
    private static final String SHADOW_OWNER = "sl_shadow_owner";
    private static final String SHADOW_GENERATION = "sl_shadow_generation";
    private static final String SHADOW_INVENTORY = "sl_shadow_inventory";
    private static final String SHADOW_BASE_HEALTH = "sl_shadow_base_health";
    private static final String SHADOW_BASE_ATTACK = "sl_shadow_base_attack";
    private static final String SHADOW_APPLIED_LEVEL = "sl_shadow_applied_level";
    private static final String SHADOW_APPLIED_RANK = "sl_shadow_applied_rank";
    private static final String TAG_KILLS = "slrdungeons_shadow_kills";
    private static final String TAG_GRADE = "slrdungeons_shadow_grade";
    private static final String TAG_DOMINION = "slrdungeons_dominion";

    /** The health modifier a grade adds to a soldier. */
    private static final ResourceLocation GRADE_HEALTH = SlrDungeons.id("shadow_grade_health");
    /** The Dominion modifier's id. */
    private static final ResourceLocation DOMINION = ShadowService.DOMINION_ID;

    /** Where killWith spawns its victims. */
    private static final BlockPos KILL_SPOT = new BlockPos(2, 1, 2);

    private LegionGameTests() {
    }

    // ===== Who may command the Legion =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void summonRefusedForNonMonarchAndSpectator(GameTestHelper helper) {
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, false, false, false, false);
        ServerPlayer camera = GameTestSupport.mockMonarch(helper, GameType.SPECTATOR, true, false, false, false);
        ServerPlayer fallen = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);

        GameTestSupport.finish(helper, () -> {
            String source = soldierSource();

            // --- A summon order from a hunter who is not the Monarch. ---
            String strangersSoldier = brandedEntry(helper, stranger, KNIGHT, source).getString(ENTRY_ID);
            // The second argument picks the order: true asks about a summon, false about a
            // dismiss. A null answer means allowed.
            expectRefusal(helper, ShadowLegion.refusal(stranger, true), ShadowLegion.Result.NOT_MONARCH,
                    "a summon order from a hunter who is not the Shadow Monarch");
            // A hunter who is not the Monarch may still dismiss their own
            // soldiers, but is refused a summon.
            helper.assertTrue(ShadowLegion.refusal(stranger, false) == null,
                    "a hunter who lost the job may no longer dismiss their own soldiers: "
                            + ShadowLegion.refusal(stranger, false));
            helper.assertValueEqual(ShadowLegion.summon(stranger, strangersSoldier), ShadowLegion.Result.NOT_MONARCH,
                    "summoning a soldier as a hunter who is not the Shadow Monarch");
            // A refused summon must leave no body standing for the entry.
            helper.assertTrue(live(stranger, strangersSoldier) == null,
                    "a refused summon still left a soldier standing");

            // A hunter holding the System is obeyed like the Monarch.
            ServerPlayer holder = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, false, true, false, false);
            helper.assertTrue(ShadowLegion.refusal(holder, true) == null,
                    "a hunter holding the System was refused a summon: "
                            + ShadowLegion.refusal(holder, true));

            // --- Summon and dismiss orders from a spectator. ---
            String camerasSoldier = brandedEntry(helper, camera, KNIGHT, source).getString(ENTRY_ID);
            expectRefusal(helper, ShadowLegion.refusal(camera, true), ShadowLegion.Result.UNABLE,
                    "a summon order from a spectator");
            expectRefusal(helper, ShadowLegion.refusal(camera, false), ShadowLegion.Result.UNABLE,
                    "a dismiss order from a spectator");
            helper.assertValueEqual(ShadowLegion.summon(camera, camerasSoldier), ShadowLegion.Result.UNABLE,
                    "summoning a soldier as a spectator");

            // --- A summon order from a player on the death screen. ---
            float health = fallen.getHealth();
            // Health is set to 0 to stand in for the death screen, and the finally block restores
            // it so the player is not left dead for the rest of the test.
            fallen.setHealth(0f);
            try {
                expectRefusal(helper, ShadowLegion.refusal(fallen, true), ShadowLegion.Result.UNABLE,
                        "a summon order from a hunter on the death screen");
            } finally {
                fallen.setHealth(health);
            }

            // --- The control case, or the refusals above prove nothing: ---
            helper.assertTrue(ShadowLegion.refusal(monarch, true) == null,
                    "the Shadow Monarch is refused a summon: " + ShadowLegion.refusal(monarch, true));
        }, stranger, camera, fallen, monarch);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void creativeSummonIsFree(GameTestHelper helper) {
        ServerPlayer creative = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        ServerPlayer poor = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
        ServerPlayer paying = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String source = soldierSource();

            // --- Creative summons for free whatever the mana. ---
            CompoundTag free = brandedEntry(helper, creative, KNIGHT, source);
            int cost = ShadowLegion.summonCost(free);
            // The Creative case only proves anything when the cost is above the 7 MP given.
            // Otherwise even a charged summon could leave 7 behind.
            helper.assertTrue(cost > 7,
                    "a soldier costs " + cost + " MP; the test needs a cost above the 7 MP it leaves");
            GameTestSupport.soloCraft(creative).MP = 7;
            summonOut(helper, creative, free.getString(ENTRY_ID));
            // Mana is compared with a tolerance rather than exact equality.
            helper.assertTrue(Math.abs(SoloCraftCompat.getCurrentMana(creative) - 7) < 1e-6,
                    "a summon in Creative took mana: 7 -> " + SoloCraftCompat.getCurrentMana(creative));

            // --- A Survival hunter without mana is still refused. ---
            CompoundTag unaffordable = brandedEntry(helper, poor, KNIGHT, source);
            GameTestSupport.soloCraft(poor).MP = 0;
            helper.assertValueEqual(ShadowLegion.summon(poor, unaffordable.getString(ENTRY_ID)),
                    ShadowLegion.Result.NO_MANA,
                    "a summon with no mana");
            helper.assertTrue(live(poor, unaffordable.getString(ENTRY_ID)) == null,
                    "a summon refused for mana still built a soldier");

            // --- And a Survival hunter with mana is charged exactly the cost. ---
            CompoundTag paid = brandedEntry(helper, paying, KNIGHT, source);
            int price = ShadowLegion.summonCost(paid);
            // With a price of 10, the hunter starts with 13 MP and must end with exactly 3.
            GameTestSupport.soloCraft(paying).MP = price + 3;
            summonOut(helper, paying, paid.getString(ENTRY_ID));
            helper.assertTrue(Math.abs(SoloCraftCompat.getCurrentMana(paying) - 3) < 1e-6,
                    "a summon costing " + price + " left " + SoloCraftCompat.getCurrentMana(paying)
                            + " of " + (price + 3) + " MP, not 3");
        }, creative, poor, paying);
    }

    // ===== Bulk commands =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void bulkSummonReportsOnce(GameTestHelper helper) {
        ServerPlayer creative = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        ServerPlayer paying = GameTestSupport.mockMonarch(helper, GameType.SURVIVAL, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String source = soldierSource();

            // --- Summon All on three idle soldiers in Creative raises them
            // all, spends nothing and reports at most once. ---
            List<String> army = new ArrayList<>();
            for (int soldier = 0; soldier < 3; soldier++) {
                army.add(brandedEntry(helper, creative, KNIGHT, source).getString(ENTRY_ID));
            }
            // This clears any earlier chat, so only the lines sent by Summon All are counted.
            GameTestSupport.drainLines(creative, false);
            ShadowLegion.BulkResult out = ShadowLegion.summonAll(creative);
            List<Component> said = GameTestSupport.drainLines(creative, false);
            helper.assertTrue(out.done() == 3 && out.manaSpent() == 0 && out.skippedNoMana() == 0,
                    "Summon All in Creative with three idle soldiers came to " + out);
            // One order may be reported with one line or with none, but never with one line per
            // soldier.
            helper.assertTrue(said.size() <= 1,
                    "Summon All sent " + said.size() + " chat lines for one order");
            for (String id : army) {
                DungeonShadowEntity soldier = live(creative, id);
                helper.assertTrue(soldier != null,
                        "Summon All reported three out but " + id + " is not standing");
                // Free will is removed so a soldier cannot wander off before the dismiss below.
                soldier.removeFreeWill();
            }

            // --- A second Summon All with every soldier out summons nobody. ---
            ShadowLegion.BulkResult again = ShadowLegion.summonAll(creative);
            // Every soldier is already out, so nothing is summoned again.
            helper.assertTrue(again.done() == 0,
                    "Summon All summoned soldiers who were already out: " + again);

            // --- Dismiss All pulls every soldier back at once. ---
            ShadowLegion.BulkResult back = ShadowLegion.dismissAll(creative);
            helper.assertTrue(back.done() == 3, "Dismiss All with three soldiers out came to " + back);
            for (String id : army) {
                helper.assertTrue(live(creative, id) == null, "Dismiss All left " + id + " standing");
            }

            // --- Summon All with mana for two of three soldiers summons two,
            // counts the one it skipped, and debits exactly for the two. ---
            List<String> paid = new ArrayList<>();
            int total = 0;
            for (int soldier = 0; soldier < 3; soldier++) {
                CompoundTag entry = brandedEntry(helper, paying, KNIGHT, source);
                paid.add(entry.getString(ENTRY_ID));
                total += ShadowLegion.summonCost(entry);
            }
            // Mana for the first two plus one, not enough for the third.
            int oneLess = total - ShadowLegion.summonCost(entry(paying, paid.get(2)));
            GameTestSupport.soloCraft(paying).MP = oneLess + 1;
            ShadowLegion.BulkResult shortOrder = ShadowLegion.summonAll(paying);
            helper.assertTrue(shortOrder.done() == 2 && shortOrder.skippedNoMana() == 1,
                    "Summon All with mana for two of three soldiers came to " + shortOrder);
            helper.assertTrue(shortOrder.manaSpent() == oneLess
                            && Math.abs(SoloCraftCompat.getCurrentMana(paying) - 1) < 1e-6,
                    "Summon All reported " + shortOrder.manaSpent() + " MP spent, expected " + oneLess
                            + "; the hunter has " + SoloCraftCompat.getCurrentMana(paying) + " left, expected 1");
            // The soldiers summoned above are dismissed so they do not outlive the test.
            ShadowLegion.dismissAll(paying);
        }, creative, paying);
    }

    // ===== Carried items =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void legionDismissDropsStoredInventory(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, KNIGHT, soldierSource()).getString(ENTRY_ID);
            DungeonShadowEntity soldier = summonOut(helper, monarch, id);
            Vec3 where = soldier.position();

            // Give the soldier a stored inventory to carry.
            ListTag stored = new ListTag();
            stored.add(ItemStackData.save(new ItemStack(Items.DIAMOND, 3), soldier.registryAccess()));
            soldier.getPersistentData().put(SHADOW_INVENTORY, stored);

            // A dismissed soldier must hand its stored items to its hunter,
            // neither dropping them nor losing them.
            helper.assertValueEqual(ShadowLegion.dismiss(monarch, id), ShadowLegion.Result.DISMISSED,
                    "dismissing the soldier");

            // This searches within 4 blocks of where the soldier stood for live diamond item
            // entities.
            List<ItemEntity> dropped = level.getEntitiesOfClass(ItemEntity.class,
                    new AABB(where, where).inflate(4.0), item -> item.isAlive()
                            && item.getItem().is(Items.DIAMOND));
            int onTheGround = dropped.stream().mapToInt(item -> item.getItem().getCount()).sum();
            // The dropped diamonds are discarded before the assertion, so a failure still leaves
            // no items behind.
            dropped.forEach(Entity::discard); // leave the level exactly as found
            helper.assertTrue(onTheGround == 0,
                    onTheGround + " of the soldier's diamonds were left on the ground");

            int carried = monarch.getInventory().countItem(Items.DIAMOND) + PendingRewards.waiting(monarch);
            helper.assertTrue(monarch.getInventory().countItem(Items.DIAMOND) == 3, "a dismissed soldier carrying three diamonds handed its hunter "
                    + carried + " - the Legion threw its inventory away");
        }, monarch);
    }

    // ===== Promotions must survive every way a soldier can leave the world =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void gradeSurvivesDiscardWithoutCarry(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String id = promotedSoldier(helper, monarch);
            DungeonShadowEntity soldier = live(monarch, id);
            helper.assertTrue(soldier != null, "the promoted soldier is not standing");
            // A discard runs no death handling, so the roster entry must
            // already hold what the promotion wrote when it was earned.
            soldier.discard();
            expectGradeCameBack(helper, monarch, id, "a discard");
        }, monarch);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void gradeSurvivesSoloCraftDismissShadows(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String id = promotedSoldier(helper, monarch);

            // SoloCraft's own Dismiss Shadows.
            Ability3ResetProcedure.execute(level, monarch.getX(), monarch.getY(), monarch.getZ(), monarch);
            // The soldier must actually be gone, or the check that follows proves nothing.
            helper.assertTrue(live(monarch, id) == null,
                    "SoloCraft's Dismiss Shadows did not send the soldier back, so this proves nothing");
            // The grade lives on the roster, not on the entity, so the
            // recall must not have been able to take it.
            expectGradeCameBack(helper, monarch, id, "SoloCraft's Dismiss Shadows");
        }, monarch);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void gradeSurvivesDimensionDismiss(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String id = promotedSoldier(helper, monarch);
            // SoloCraft's dismissal of the loaded shadows on a dimension change.
            int sent = ShadowMonarchManager.dismissLoadedOwnedShadows(monarch,
                    monarch.serverLevel().dimension());
            // At least one shadow must be sent back, and this soldier must be among the gone.
            helper.assertTrue(sent >= 1 && live(monarch, id) == null,
                    "dismissLoadedOwnedShadows sent " + sent + " back and the soldier is "
                            + (live(monarch, id) == null ? "gone" : "still standing"));
            expectGradeCameBack(helper, monarch, id, "a dimension change");
        }, monarch);
    }

    // ===== Re-linking a summoned shadow to its roster entry =====

    /**
     * A SoloCraft stock soldier bound to a creature-branded roster entry is
     * swapped for the creature's shadow. The new body must keep the entry's
     * grade and kills, and scale from the creature's own base health rather
     * than the base the stock soldier captured.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion", timeoutTicks = 120)
    public static void swapResummonKeepsScalingAndGrade(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        // The SoloCraft stock type is looked up by id, and the test fails at once if it is not
        // registered.
        EntityType<?> stockType = EntityType.byString("sololeveling:shadow_sold_1")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_sold_1"));
        String source = soldierSource();

        String id;
        double creatureBase;
        Entity stock;
        try {
            CompoundTag entry = brandedEntry(helper, monarch, KNIGHT, source);
            id = entry.getString(ENTRY_ID);
            entry.putInt(ENTRY_LEVEL, 2);
            entry.putInt(TAG_KILLS, 30);
            entry.putString(TAG_GRADE, ShadowGrade.ELITE.id());
            commit(monarch);

            // The creature's own base health, read from a body that is never
            // added to the level.
            DungeonShadowEntity reference =
                    CreatureRegistry.SHADOW_TYPE.get().create(level);
            helper.assertTrue(reference != null, "Could not build a dungeon shadow to read the creature's base from");
            reference.setSourceId(source);
            creatureBase = reference.getAttribute(Attributes.MAX_HEALTH).getBaseValue();

            // A stock soldier bound to the entry and stamped as already
            // scaled for it at level 2.
            stock = GameTestSupport.create(helper, stockType, new BlockPos(9, 1, 9));
            CompoundTag data = stock.getPersistentData();
            data.putString(SHADOW_ID, id);
            data.putString(SHADOW_TYPE, KNIGHT);
            data.putUUID(SHADOW_OWNER, monarch.getUUID());
            ShadowRoster.stampGeneration(monarch, stock);
            // These stamps claim the stock body was already scaled for this entry at level 2 from
            // a base health of 1.0. If the swap copied them, the creature's scaling would start
            // from that 1.0, and the check below would catch it.
            data.putDouble(SHADOW_BASE_HEALTH, 1.0);
            data.putDouble(SHADOW_BASE_ATTACK, 0.5);
            data.putInt(SHADOW_APPLIED_LEVEL, 2);
            data.putInt(SHADOW_APPLIED_RANK, entry.getInt(ENTRY_RANK));
            entry.putUUID(ENTRY_SUMMONED, stock.getUUID());
            commit(monarch);
            level.addFreshEntity(stock);
        } catch (RuntimeException setupFailed) {
            // finish is never reached when setup throws, so the players are released here before
            // the failure is rethrown.
            GameTestSupport.release(monarch);
            throw setupFailed;
        }

        final String soldierId = id;
        final double base = creatureBase;
        final Entity stockBody = stock;
        // The swap is given 20 ticks, inside the 120-tick timeout.
        helper.runAfterDelay(20, () -> GameTestSupport.finish(helper, () -> {
            // The stock soldier must be gone once its replacement stands.
            helper.assertTrue(stockBody.isRemoved(),
                    "SoloCraft's stock soldier is still standing for our creature");
            DungeonShadowEntity swapped = live(monarch, soldierId);
            helper.assertTrue(swapped != null,
                    "no creature shadow answers to the roster entry - the swap failed or did not re-bind the roster");
            // Free will is removed so the re-summoned shadow cannot act on its own during the
            // checks.
            swapped.removeFreeWill(); // keep the soldier from acting on its own
            helper.assertValueEqual(swapped.sourceId(), source, "the re-summoned shadow's creature");
            helper.assertValueEqual(ShadowPromotionHandler.gradeOf(swapped), ShadowGrade.ELITE,
                    "the re-summoned shadow's grade");
            // The kill tally must be carried over from the roster entry.
            helper.assertTrue(ShadowPromotionHandler.killsOf(swapped) == 30,
                    "the re-summoned shadow has " + ShadowPromotionHandler.killsOf(swapped) + " kills, not 30");
            CompoundTag swappedData = swapped.getPersistentData();
            // The check passes when the base is not stamped at all, or when it is stamped with
            // anything but the stock soldier's 1.0.
            helper.assertTrue(!swappedData.contains(SHADOW_BASE_HEALTH)
                            || Math.abs(swappedData.getDouble(SHADOW_BASE_HEALTH) - 1.0) > 1e-6,
                    "the creature kept the stock soldier's captured base health (1.0), so its level scaling starts from the wrong body");
            // The base health must not fall below the creature's own.
            double now = swapped.getAttribute(Attributes.MAX_HEALTH).getBaseValue();
            // A small tolerance lets a base equal to the creature's own pass.
            helper.assertTrue(now >= base - 1e-3,
                    "the re-summoned creature's base health is " + now + ", below the creature's own " + base);
            ShadowLegion.dismiss(monarch, soldierId);
        }, monarch));
    }

    // ===== Dominion across a re-summon =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void dominionSurvivesResummon(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            CompoundTag entry = brandedEntry(helper, monarch, KNIGHT, soldierSource());
            String id = entry.getString(ENTRY_ID);
            entry.putDouble(TAG_DOMINION, 1.5);
            commit(monarch);

            DungeonShadowEntity first = summonOut(helper, monarch, id);
            // An entry Dominion of 1.5 must show up as +0.5 of base on both max health and attack
            // damage. For a base health of 20, that adds 10.
            expectDominion(helper, first, 0.5, "the first summon");
            float firstMax = first.getMaxHealth();

            // Dismissed and summoned again, the soldier must carry the same
            // Dominion modifier and the same max health.
            helper.assertValueEqual(ShadowLegion.dismiss(monarch, id), ShadowLegion.Result.DISMISSED,
                    "dismissing the soldier");
            DungeonShadowEntity second = summonOut(helper, monarch, id);
            expectDominion(helper, second, 0.5, "the second summon");
            // The tolerance is 1% of the first max health, so 40 allows up to 0.4 either way.
            helper.assertTrue(Math.abs(second.getMaxHealth() - firstMax) <= firstMax * 0.01f,
                    "the same soldier came back with " + second.getMaxHealth() + " max health, not " + firstMax);
            ShadowLegion.dismiss(monarch, id);
        }, monarch);
    }

    // ===== A creature answers to a roster entry one body at a time =====

    /**
     * A second body claiming a roster entry that names another body must be
     * discarded, while the body the entry names stays standing and stays
     * named.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion", timeoutTicks = 160)
    public static void staleDuplicateDiscarded(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        String source = soldierSource();

        String id;
        DungeonShadowEntity bound;
        DungeonShadowEntity duplicate;
        try {
            CompoundTag entry = brandedEntry(helper, monarch, KNIGHT, source);
            id = entry.getString(ENTRY_ID);
            // After summonOut the entry's summoned UUID names this body, and the body carries the
            // entry's id.
            bound = summonOut(helper, monarch, id); // linked both ways

            // A second body on the far side of the platform stamped with the
            // same entry, which the entry does not name back.
            duplicate =
                    CreatureRegistry.SHADOW_TYPE.get().create(level);
            helper.assertTrue(duplicate != null, "Could not build a second dungeon shadow");
            duplicate.setSourceId(source);
            Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(new BlockPos(9, 1, 3)));
            duplicate.moveTo(at.x, at.y, at.z, 0f, 0f);
            duplicate.setOwner(monarch);
            // The duplicate carries the same entry id, type, owner and generation as the bound
            // body. The entry's summoned UUID still names the other body, though.
            duplicate.getPersistentData().putString(SHADOW_ID, id);
            duplicate.getPersistentData().putString(SHADOW_TYPE, entry.getString(ENTRY_TYPE));
            duplicate.getPersistentData().putUUID(SHADOW_OWNER, monarch.getUUID());
            ShadowRoster.stampGeneration(monarch, duplicate);
            duplicate.removeFreeWill();
            level.addFreshEntity(duplicate);
        } catch (RuntimeException setupFailed) {
            // finish is never reached when setup throws, so the players are released here before
            // the failure is rethrown.
            GameTestSupport.release(monarch);
            throw setupFailed;
        }

        final String soldierId = id;
        final DungeonShadowEntity keeper = bound;
        final DungeonShadowEntity stray = duplicate;
        // Give the duplicate sweep time to run.
        helper.runAfterDelay(90, () -> GameTestSupport.finish(helper, () -> {
            helper.assertTrue(stray.isRemoved(),
                    "a second soldier answering to the same roster entry is still standing after 90 ticks");
            helper.assertTrue(keeper.isAlive() && !keeper.isRemoved(),
                    "the stale-duplicate sweep sent away the soldier the roster actually names");
            CompoundTag rosterEntry = entry(monarch, soldierId);
            // The sweep must leave the roster naming the kept body, not clear or redirect the
            // link.
            helper.assertTrue(rosterEntry != null && rosterEntry.hasUUID(ENTRY_SUMMONED)
                            && rosterEntry.getUUID(ENTRY_SUMMONED).equals(keeper.getUUID()),
                    "the roster entry no longer names the soldier that stayed");
            ShadowLegion.dismiss(monarch, soldierId);
        }, monarch));
    }

    // ===== The roster is resolved against the roster that is standing =====

    /**
     * The roster lookup must follow every change made to the roster within
     * the same tick, and must always agree with a full scan of the roster.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void rosterLookupSeesSameTickChanges(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String firstSource = soldierSource();
            String firstId = brandedEntry(helper, monarch, KNIGHT, firstSource).getString(ENTRY_ID);
            // The second entry is branded with a different creature, so the two entries can be
            // told apart.
            String secondId = brandedEntry(helper, monarch, KNIGHT, otherSource(firstSource)).getString(ENTRY_ID);
            DungeonShadowEntity body =
                    CreatureRegistry.SHADOW_TYPE.get().create(level);
            helper.assertTrue(body != null, "Could not build a dungeon shadow");
            // This body is never added to the level, because the lookup only reads its roster
            // stamp.
            body.getPersistentData().putString(SHADOW_ID, secondId);

            // Asked twice against an unchanged roster.
            expectLookup(helper, monarch, body, entry(monarch, secondId), "a fresh roster");
            expectLookup(helper, monarch, body, entry(monarch, secondId), "the same roster, asked again");

            // The entry is taken out of the list.
            ListTag shadows = liveShadows(monarch);
            // remove returns a plain Tag, so it is cast back. The removed compound is kept so the
            // same object can be put back.
            CompoundTag removed = (CompoundTag) shadows.remove(indexOf(shadows, secondId));
            commit(monarch);
            expectLookup(helper, monarch, body, null, "its entry was removed in the same tick");

            // The same entry put back at the end of the list.
            shadows.add(removed);
            commit(monarch);
            expectLookup(helper, monarch, body, removed, "its entry was put back at another position");

            // The replacement is a different object with level 7, set at the entry's old index.
            CompoundTag replacement = removed.copy();
            replacement.putInt(ENTRY_LEVEL, 7);
            shadows.set(indexOf(shadows, secondId), replacement);
            commit(monarch);
            // The list keeps its size and its order of ids, and only the object at one index
            // changes. A lookup that decided staleness from the roster's size alone would miss
            // this change.
            expectLookup(helper, monarch, body, replacement, "its entry was replaced in place, roster size unchanged");

            // A whole new roster root.
            CompoundTag root = monarch.getPersistentData().getCompound(ROOT);
            // The copied root holds new entry objects with the same contents. A lookup that kept
            // pointing at the old compounds would fail the identity check even though the data
            // matches.
            monarch.getPersistentData().put(ROOT, root.copy());
            expectLookup(helper, monarch, body, entry(monarch, secondId), "the roster root was replaced by a copy");

            // And a body being re-pointed at a different entry of the same kind.
            body.getPersistentData().putString(SHADOW_ID, firstId);
            expectLookup(helper, monarch, body, entry(monarch, firstId), "the body was re-pointed at another entry");
        }, monarch);
    }

    // ===== Raising a slot must not claim somebody else's entry =====

    /**
     * Raising a branded soul must file the raised creature on a fresh roster
     * entry, fork no extra slot, and leave an existing veteran's entry
     * untouched.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void raiseUsesFreshEntry(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        EntityType<?> soulType = EntityType.byString("sololeveling:shadow_soul")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_soul"));
        EntityType<?> stockType = EntityType.byString("sololeveling:shadow_sold_1")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_sold_1"));

        String veteranSource = soldierSource();
        String raisedSource = otherSource(veteranSource);
        String veteranId;
        int rosterBeforeRaise;

        try {
            CompoundTag veteran = brandedEntry(helper, monarch, KNIGHT, veteranSource);
            veteranId = veteran.getString(ENTRY_ID);
            veteran.putInt(ENTRY_LEVEL, 80);
            veteran.putDouble(ENTRY_XP, 1234);
            veteran.putInt(ENTRY_RANK, 3);
            commit(monarch);
            // This raises the capacity for the coming raise ahead of time. The size measured next
            // is therefore the size the raise itself must leave unchanged.
            helper.assertTrue(ShadowMonarchManager.modifyShadowAmount(monarch, KNIGHT, 1),
                    "SoloCraft refused to raise the knight capacity");
            // The capacity for the raise is added here, so the raise itself
            // must add no further entry.
            rosterBeforeRaise = roster(monarch).size();

            // A branded soul owned by the monarch, and the stock body it rises with.
            BlockPos spot = new BlockPos(9, 1, 9);
            Entity soul = GameTestSupport.create(helper, soulType, spot);
            // These stamps brand the soul as a soldier of the raised creature and as owned by the
            // monarch.
            soul.getPersistentData().putString("soultype", "soldier");
            soul.getPersistentData().putString("slrdungeons_shadow_source", raisedSource);
            soul.getPersistentData().putUUID("slr_arise_owner", monarch.getUUID());
            helper.assertTrue(level.addFreshEntity(soul), "The shadow soul was refused by the level");
            // A stock body is added at the same spot as the soul, for the raise to start from.
            level.addFreshEntity(GameTestSupport.create(helper, stockType, spot));
        } catch (RuntimeException setupFailed) {
            // finish is never reached when setup throws, so the players are released here before
            // the failure is rethrown.
            GameTestSupport.release(monarch);
            throw setupFailed;
        }

        final String oldId = veteranId;
        final int expectedSize = rosterBeforeRaise;
        helper.runAfterDelay(5, () -> GameTestSupport.finish(helper, () -> {
            List<CompoundTag> roster = roster(monarch);
            // The raise must reuse the slot added above. Any extra entry means it forked a new
            // one.
            helper.assertTrue(roster.size() == expectedSize, "the raise left " + roster.size()
                    + " roster entries; SoloCraft's own raise leaves " + expectedSize + " - a slot was forked");

            CompoundTag veteranEntry = entry(monarch, oldId);
            helper.assertTrue(veteranEntry != null, "the level-80 veteran's entry is gone");
            helper.assertTrue(veteranEntry.getInt(ENTRY_LEVEL) == 80
                            && Math.abs(veteranEntry.getDouble(ENTRY_XP) - 1234) < 1e-6
                            && veteranSource.equals(ShadowRoster.sourceOf(veteranEntry)),
                    "the raise rewrote the level-80 veteran's entry: " + veteranEntry);

            CompoundTag raised = null;
            for (CompoundTag entry : roster) {
                if (raisedSource.equals(ShadowRoster.sourceOf(entry))) {
                    helper.assertTrue(raised == null, "two roster entries were branded with the raised creature");
                    raised = entry;
                }
            }
            helper.assertTrue(raised != null, "no roster entry was branded with the raised creature " + raisedSource);
            // A fresh raise starts at level 1 or below. A higher level means it landed on an
            // earned entry.
            helper.assertTrue(raised.getInt(ENTRY_LEVEL) <= 1, "the freshly raised creature was filed at level "
                    + raised.getInt(ENTRY_LEVEL) + " - it took an earned slot");

            // The raised entry must name the standing creature, and the
            // creature must carry the entry's id.
            DungeonShadowEntity standing = live(monarch, raised.getString(ENTRY_ID));
            helper.assertTrue(standing != null, "the raised creature is not the entity its roster entry names");
            standing.removeFreeWill();
            // The link must hold both ways: the entry names the body, and the body carries the
            // entry's id.
            helper.assertValueEqual(standing.getPersistentData().getString(SHADOW_ID),
                    raised.getString(ENTRY_ID), "the raised shadow's roster id");

            ShadowLegion.dismiss(monarch, raised.getString(ENTRY_ID));
        }, monarch));
    }

    // ===== Two souls raised together =====

    /**
     * Two souls raised in the same tick must each rise as the creature they
     * were branded with.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void twoSoulsRaiseTheRightCreatures(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        EntityType<?> soulType = EntityType.byString("sololeveling:shadow_soul")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_soul"));
        EntityType<?> stockType = EntityType.byString("sololeveling:shadow_sold_1")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_sold_1"));
        String first = soldierSource();
        String second = otherSource(first);

        BlockPos firstSpot = new BlockPos(4, 1, 6);
        BlockPos secondSpot = new BlockPos(5, 1, 6);
        for (BlockPos spot : List.of(firstSpot, secondSpot)) {
            Entity soul = GameTestSupport.create(helper, soulType, spot);
            soul.getPersistentData().putString("soultype", "soldier");
            soul.getPersistentData().putString("slrdungeons_shadow_source",
                    spot.equals(firstSpot) ? first : second);
            helper.assertTrue(level.addFreshEntity(soul), "The shadow soul was refused by the level");
        }
        level.addFreshEntity(GameTestSupport.create(helper, stockType, firstSpot));
        level.addFreshEntity(GameTestSupport.create(helper, stockType, secondSpot));

        helper.runAfterDelay(5, () -> {
            AABB box = helper.getBounds().inflate(1.0);
            List<DungeonShadowEntity> ours = level.getEntitiesOfClass(DungeonShadowEntity.class, box,
                    Entity::isAlive);
            helper.assertTrue(ours.size() == 2, "Expected two risen creature shadows, found " + ours.size());
            Vec3 firstAt = helper.absoluteVec(Vec3.atBottomCenterOf(firstSpot));
            Vec3 secondAt = helper.absoluteVec(Vec3.atBottomCenterOf(secondSpot));
            Set<String> raised = new HashSet<>();
            for (DungeonShadowEntity shadow : ours) {
                shadow.removeFreeWill();
                // Each body must be the creature of the soul nearest to it.
                boolean onFirst = shadow.position().distanceToSqr(firstAt) < shadow.position().distanceToSqr(secondAt);
                String expected = onFirst ? first : second;
                helper.assertValueEqual(shadow.sourceId(), expected,
                        "the creature raised from the soul at " + (onFirst ? firstSpot : secondSpot));
                raised.add(shadow.sourceId());
            }
            // Two bodies with the same creature would also fail here, even if each matched its own
            // spot.
            helper.assertTrue(raised.size() == 2, "the same creature was raised twice: " + raised);
            // No mock players are made in this test, so it succeeds directly rather than through
            // finish.
            helper.succeed();
        });
    }

    // ===== A killed creature cannot hand the Legion a duplicate =====

    /**
     * Killing a wild creature leaves the complete Monarch a soul; killing
     * another hunter's Legion soldier of the same creature must leave none,
     * or the Monarch could raise it into a duplicate.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void killedShadowLeavesNoSoul(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, true, true, false);
        ServerPlayer rival = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            helper.assertTrue(MonarchIdentity.complete(monarch),
                    "the killer is not a complete Shadow Monarch but " + MonarchIdentity.tier(monarch));
            String source = soldierSource();

            CreatureDefinition definition = CreatureRegistry.find(source)
                    .orElseThrow(() -> GameTestSupport.failure("No creature " + source + " to raise"));
            DungeonMobEntity wild = GameTestSupport.summon(helper, definition, new BlockPos(3, 1, 9), 0);
            killAsHunter(helper, wild, monarch);
            List<ShadowSoulEntity> control = soulsOwnedBy(helper, monarch);
            // This is the control case. If a wild kill leaves no soul here, an empty result for
            // the rival's soldier below would prove nothing.
            helper.assertTrue(control.size() == 1,
                    "killing a living " + source + " left " + control.size()
                            + " souls for the complete Monarch, expected 1 - the bridge is not reached, so the check below proves nothing");
            // The control soul is discarded so it cannot be counted by the check below.
            control.forEach(Entity::discard); // an unprocessed soul must not survive into later tests
            // A soldier of the same creature, owned by the rival.
            DungeonShadowEntity soldier =
                    CreatureRegistry.SHADOW_TYPE.get().create(level);
            helper.assertTrue(soldier != null, "Could not build the rival's soldier");
            soldier.setSourceId(source);
            Vec3 at = helper.absoluteVec(Vec3.atBottomCenterOf(new BlockPos(9, 1, 3)));
            soldier.moveTo(at.x, at.y, at.z, 0f, 0f);
            soldier.setOwner(rival);
            soldier.removeFreeWill();
            helper.assertTrue(level.addFreshEntity(soldier), "The level refused the rival's soldier");

            // The rival's soldier is the same creature as the wild one killed above. Only its
            // ownership differs.
            killAsHunter(helper, soldier, monarch);
            // Another hunter's soldier is never a free soul, even when it is
            // the same creature.
            List<ShadowSoulEntity> left = soulsOwnedBy(helper, monarch);
            helper.assertTrue(left.isEmpty(),
                    "killing another hunter's " + source + " soldier left " + left.size()
                            + " soul(s) the complete Monarch could raise into a duplicate");
        }, monarch, rival);
    }

    // ===== Only real kills count towards promotion =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void promotionCountsOnlyRealKills(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        GameTestSupport.finish(helper, () -> {
            String id = brandedEntry(helper, monarch, KNIGHT, soldierSource()).getString(ENTRY_ID);
            DungeonShadowEntity soldier = summonOut(helper, monarch, id);
            int before = ShadowPromotionHandler.killsOf(soldier);

            // A chicken must not count towards a grade.
            killWith(helper, soldier, EntityType.CHICKEN);
            helper.assertTrue(ShadowPromotionHandler.killsOf(soldier) == before,
                    "killing a chicken counted towards a soldier's grade: " + before + " -> "
                            + ShadowPromotionHandler.killsOf(soldier));

            // A zombie does.
            killWith(helper, soldier, EntityType.ZOMBIE);
            // A zombie kill must raise the count by exactly one.
            helper.assertTrue(ShadowPromotionHandler.killsOf(soldier) == before + 1,
                    "killing a zombie did not count: " + before + " -> "
                            + ShadowPromotionHandler.killsOf(soldier));
            ShadowLegion.dismiss(monarch, id);
        }, monarch);
    }

    // ===== SoloCraft's own shadows must end the solo run =====

    @GameTest(template = "gametest/platform", batch = "slrdungeons_legion")
    public static void soloCraftShadowEndsTheSoloRun(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, GameType.CREATIVE, true, false, false, false);
        EntityType<?> stockType = EntityType.byString("sololeveling:shadow_sold_1")
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers sololeveling:shadow_sold_1"));

        Entity stock;
        try {
            var run = RunWatch.begin(monarch, "slrdungeons_gametest_run");
            // A run that has just begun must not already count a shadow, or the later check proves
            // nothing.
            helper.assertTrue(!run.summonedShadow(), "a run that just started already counts a shadow");

            // A SoloCraft stock shadow owned by the hunter, with no creature
            // source of ours.
            stock = GameTestSupport.create(helper, stockType, new BlockPos(9, 1, 9));
            // This stock body gets only an owner stamp, with no creature source and no roster id.
            stock.getPersistentData().putUUID(SHADOW_OWNER, monarch.getUUID());
            level.addFreshEntity(stock);
        } catch (RuntimeException setupFailed) {
            // The run and the player are both released here, because the delayed cleanup never
            // runs when setup fails.
            RunWatch.end(monarch);
            GameTestSupport.release(monarch);
            throw setupFailed;
        }

        final Entity body = stock;
        helper.runAfterDelay(5, () ->
                GameTestSupport.finish(helper, () -> {
                    try {
                        var run = RunWatch.peek(monarch);
                        helper.assertTrue(run != null && run.summonedShadow(),
                                "a SoloCraft shadow called out by its owner did not end the solo run");
                    } finally {
                        // The run is always ended, and the stock body is always removed, even when
                        // the assertion above fails.
                        RunWatch.end(monarch);
                        if (!body.isRemoved()) {
                            body.discard();
                        }
                    }
                }, monarch));
    }

    // ===== Helpers =====

    /** The preferred soldier creature, or else any ordinary dungeon-born one. */
    private static String soldierSource() {
        // If the preferred creature is not registered, this falls back to the first NORMAL
        // dungeon-born creature by id.
        return CreatureRegistry.find(PREFERRED_SOURCE)
                .map(CreatureDefinition::id)
                .orElseGet(() -> otherSource(""));
    }

    /**
     * The first, by id, NORMAL-tier dungeon-born creature other than
     * {@code not}.
     */
    private static String otherSource(String not) {
        // Sorting by id keeps the chosen creature the same from run to run. The method fails the
        // test if there is no candidate.
        return CreatureRegistry.all().stream()
                .filter(definition -> definition.tier() == MobTier.NORMAL)
                .filter(GameTestSupport::dungeonBorn)
                .map(CreatureDefinition::id).filter(id -> !id.equals(not)).sorted().findFirst()
                .orElseThrow(() -> GameTestSupport.failure("No ordinary dungeon creature to raise"));
    }

    private static List<CompoundTag> roster(ServerPlayer owner) {
        // A missing root or list reads as empty. The list returned is new, but the compounds in it
        // are the live roster entries.
        ListTag shadows = owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
        List<CompoundTag> entries = new ArrayList<>();
        for (int index = 0; index < shadows.size(); index++) {
            entries.add(shadows.getCompound(index));
        }
        return entries;
    }

    /**
     * This returns the first entry with the id, or null when there is none.
     */
    private static CompoundTag entry(ServerPlayer owner, String id) {
        for (CompoundTag entry : roster(owner)) {
            if (id.equals(entry.getString(ENTRY_ID))) {
                return entry;
            }
        }
        return null;
    }

    /** The live root list, for a test that rearranges it in place. */
    private static ListTag liveShadows(ServerPlayer owner) {
        // Unlike roster, this returns the stored list itself, so removing, adding and setting on
        // it change the roster.
        return owner.getPersistentData().getCompound(ROOT).getList(SHADOWS, Tag.TAG_COMPOUND);
    }

    private static int indexOf(ListTag shadows, String id) {
        for (int index = 0; index < shadows.size(); index++) {
            if (id.equals(shadows.getCompound(index).getString(ENTRY_ID))) {
                return index;
            }
        }
        // This throws a test failure rather than returning -1, so a missing entry cannot be
        // removed or set by mistake.
        throw GameTestSupport.failure("roster entry " + id + " is not in the list");
    }

    /** The lookup must return exactly {@code expected}, and must agree with a full scan of the roster. */
    private static void expectLookup(GameTestHelper helper, ServerPlayer owner, Entity body,
                                     CompoundTag expected, String when) {
        CompoundTag found = RosterLookup.entryFor(owner, body);
        // This compares by identity, not equality. The lookup must return the very compound that
        // sits in the live roster, because a stale copy with equal contents would pass an equals
        // check and still be the wrong object.
        helper.assertTrue(found == expected, "after " + when + " the roster lookup returned " + found + ", expected " + expected);
        // Besides the expected answer, the lookup must return the same object a full scan of the
        // roster returns.
        helper.assertTrue(found == ShadowRoster.entryFor(owner, body),
                "after " + when + " the roster lookup disagrees with a full scan of the roster");
    }

    /** The hunter's live Arise souls in and just around the test area. */
    private static List<ShadowSoulEntity> soulsOwnedBy(GameTestHelper helper, ServerPlayer hunter) {
        // The search box reaches 2 blocks past the test area, and only live souls stamped with
        // this hunter's UUID count.
        return helper.getLevel().getEntitiesOfClass(ShadowSoulEntity.class,
                helper.getBounds().inflate(2.0),
                soul -> soul.isAlive()
                        && soul.getPersistentData().hasUUID("slr_arise_owner")
                        && hunter.getUUID().equals(soul.getPersistentData().getUUID("slr_arise_owner")));
    }

    /** Drops the victim to one health and kills it with a blow from the hunter. */
    private static void killAsHunter(GameTestHelper helper, DungeonMobEntity victim, ServerPlayer hunter) {
        victim.setHealth(1f);
        // Without clearing the hurt cooldown, a blow landing inside it could be reduced or
        // ignored, and the victim would survive.
        victim.invulnerableTime = 0;
        // The damage source is a player attack from the hunter, so the kill is credited to the
        // hunter.
        victim.hurt(helper.getLevel().damageSources().playerAttack(hunter), 100f);
        // The victim must die from this one blow, or the kill was not credited.
        helper.assertTrue(!victim.isAlive(), "a " + victim.definition().id()
                + " on one health survived " + hunter.getGameProfile().getName() + "'s blow");
    }

    /** Puts the roster root back in place after an edit made by hand. */
    private static void commit(ServerPlayer owner) {
        // CompoundTag.getCompound hands back the stored compound when one is present, so a hand
        // edit to an entry has already landed in the roster. Every hand edit in this class is
        // followed by this re-put of the same root under the same key. If no root exists yet, the
        // re-put stores an empty one.
        owner.getPersistentData().put(ROOT, owner.getPersistentData().getCompound(ROOT));
    }

    /**
     * Raises the owner's capacity for {@code type} by one and brands the
     * roster entry this created with a base creature and its display name.
     */
    private static CompoundTag brandedEntry(GameTestHelper helper, ServerPlayer owner, String type,
                                            String creatureId) {
        // This snapshot of ids is taken before the capacity change, so the entry it creates can be
        // told apart from existing ones.
        Set<String> before = new HashSet<>();
        roster(owner).forEach(entry -> before.add(entry.getString(ENTRY_ID)));
        helper.assertTrue(ShadowMonarchManager.modifyShadowAmount(owner, type, 1),
                "SoloCraft refused to give " + owner.getGameProfile().getName() + " another " + type);
        // Only an entry of this type that was not there before gets the brand.
        CompoundTag fresh = null;
        // Only ids missing from the snapshot count as new, and only when the type also matches. If
        // several qualify, the last one in roster order is taken.
        for (CompoundTag entry : roster(owner)) {
            if (!before.contains(entry.getString(ENTRY_ID)) && type.equals(entry.getString(ENTRY_TYPE))) {
                fresh = entry;
            }
        }
        helper.assertTrue(fresh != null, "SoloCraft raised the " + type + " capacity but created no entry");
        // The entry is branded with the creature id and that creature's display name.
        fresh.putString("slrdungeons_source", creatureId);
        fresh.putString("name", ShadowRoster.displayName(creatureId));
        commit(owner);
        return fresh;
    }

    /** Whatever is standing for this entry right now, or null. */
    private static DungeonShadowEntity live(ServerPlayer owner, String id) {
        CompoundTag entry = entry(owner, id);
        if (entry == null || !entry.hasUUID(ENTRY_SUMMONED)) {
            return null;
        }
        Entity found = owner.serverLevel().getEntity(entry.getUUID(ENTRY_SUMMONED));
        // The stored UUID may name a body that has died, been removed, or is not a dungeon shadow.
        // All of those read as nothing standing.
        return found instanceof DungeonShadowEntity shadow && shadow.isAlive() && !shadow.isRemoved() ? shadow : null;
    }

    /** Summons the soldier through the Legion and returns the body that answers to it. */
    private static DungeonShadowEntity summonOut(GameTestHelper helper, ServerPlayer owner, String id) {
        ShadowLegion.Result result = ShadowLegion.summon(owner, id);
        helper.assertValueEqual(result, ShadowLegion.Result.SUMMONED, "summoning " + id);
        DungeonShadowEntity soldier = live(owner, id);
        helper.assertTrue(soldier != null, "the Legion reported " + id + " summoned but no soldier answers to it");
        // Free will is removed so a controlled soldier cannot wander off before the test dismisses
        // it.
        soldier.removeFreeWill(); // a controlled soldier must not wander off before the test dismisses it
        return soldier;
    }

    /** A summoned soldier promoted to Elite by a real kill. */
    private static String promotedSoldier(GameTestHelper helper, ServerPlayer owner) {
        String id = brandedEntry(helper, owner, KNIGHT, soldierSource()).getString(ENTRY_ID);
        DungeonShadowEntity soldier = summonOut(helper, owner, id);
        // One kill from Elite, then a real one: the promotion handler does
        // the counting.
        soldier.getPersistentData().putInt(TAG_KILLS, ShadowGrade.ELITE.killsNeeded() - 1);
        killWith(helper, soldier, EntityType.ZOMBIE);
        helper.assertValueEqual(ShadowPromotionHandler.gradeOf(soldier), ShadowGrade.ELITE,
                "the soldier's grade after its Elite kill");
        // The grade and the kills that earned it must be on the roster entry
        // as soon as the promotion happens.
        CompoundTag record = entry(owner, id);
        // The grade and at least the kills that earned it must already be on the roster entry
        // right after the kill.
        helper.assertTrue(record != null
                        && ShadowPromotionHandler.carriedGrade(record) == ShadowGrade.ELITE
                        && ShadowPromotionHandler.carriedKills(record) >= ShadowGrade.ELITE.killsNeeded(),
                "the promotion was not written to the roster entry when it was earned");
        return id;
    }

    private static void expectRefusal(GameTestHelper helper, ShadowLegion.Result actual,
                                      ShadowLegion.Result expected, String what) {
        helper.assertTrue(actual == expected, "Expected " + what + " to be refused with " + expected
                + ", but it was " + (actual == null ? "allowed" : "refused with " + actual));
    }

    /**
     * Checks that the roster entry kept the Elite grade and its kills, then
     * summons the soldier again and checks that the new body carries the
     * grade, the kills and the grade's health modifier.
     */
    private static void expectGradeCameBack(GameTestHelper helper, ServerPlayer owner, String id, String how) {
        CompoundTag record = entry(owner, id);
        helper.assertTrue(record != null, "after " + how + " the soldier's roster entry is gone");
        helper.assertValueEqual(ShadowPromotionHandler.carriedGrade(record), ShadowGrade.ELITE,
                "the grade on the roster entry after " + how);
        helper.assertTrue(ShadowPromotionHandler.carriedKills(record) >= ShadowGrade.ELITE.killsNeeded(),
                "after " + how + " the roster entry holds " + ShadowPromotionHandler.carriedKills(record) + " kills");

        DungeonShadowEntity again = summonOut(helper, owner, id);
        helper.assertValueEqual(ShadowPromotionHandler.gradeOf(again), ShadowGrade.ELITE,
                "the grade of the soldier summoned again after " + how);
        helper.assertTrue(ShadowPromotionHandler.killsOf(again) >= ShadowGrade.ELITE.killsNeeded(),
                "the soldier summoned again after " + how + " has " + ShadowPromotionHandler.killsOf(again)
                        + " kills");
        // The grade's health modifier must come back with the grade.
        AttributeInstance health = again.getAttribute(Attributes.MAX_HEALTH);
        // The grade's health modifier must be present on max health, not just the grade name.
        helper.assertTrue(health != null && health.getModifier(GRADE_HEALTH) != null,
                "the soldier summoned again after " + how + " wears the Elite name but not its health");
        ShadowLegion.dismiss(owner, id);
    }

    private static void expectDominion(GameTestHelper helper, DungeonShadowEntity soldier,
                                       double amount, String when) {
        for (Holder<Attribute> attribute : List.of(Attributes.MAX_HEALTH, Attributes.ATTACK_DAMAGE)) {
            AttributeInstance instance = soldier.getAttribute(attribute);
            // A missing attribute reads as a missing modifier, and fails the check below.
            AttributeModifier modifier = instance == null ? null : instance.getModifier(DOMINION);
            // The modifier must be ADD_MULTIPLIED_BASE with the given amount, within 1e-6.
            helper.assertTrue(modifier != null
                            && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                            && Math.abs(modifier.amount() - amount) < 1e-6,
                    "after " + when + " the soldier's "
                            + attribute.unwrapKey().map(Object::toString).orElse("attribute")
                            + " Dominion modifier is " + modifier
                            + ", expected +" + amount + " of base");
        }
    }

    /** Spawns a victim and kills it with a blow from the soldier. */
    private static void killWith(GameTestHelper helper, DungeonShadowEntity killer, EntityType<?> type) {
        Entity victim = GameTestSupport.create(helper, type, KILL_SPOT);
        // The victim must be a living thing, or it cannot be killed and counted.
        helper.assertTrue(victim instanceof LivingEntity, EntityType.getKey(type) + " is not a living thing to kill");
        if (victim instanceof Mob mob) {
            // With no AI the victim cannot move away or fight back before the blow.
            mob.setNoAi(true);
        }
        helper.getLevel().addFreshEntity(victim);
        LivingEntity living = (LivingEntity) victim;
        // The damage source is a mob attack from the soldier, so the kill is credited to the
        // soldier and reaches the promotion count. 10000 damage is meant to kill outright.
        living.hurt(helper.getLevel().damageSources().mobAttack(killer), 10000f);
        // The blow must kill the victim, or the kill count check after it proves nothing.
        helper.assertTrue(!living.isAlive(), "the soldier's blow did not kill the " + EntityType.getKey(type));
    }
}
