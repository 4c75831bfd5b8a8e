/*
 * Game tests that build mock players with chosen Monarch traits and check how the mod's rank
 * access, aura, tier, damage, armour stash, heart eligibility, Sovereign's Return and ascension
 * rules treat them. Most tests create players with GameTestSupport.mockMonarch, then hand an
 * assertion body and those players to GameTestSupport.finish. Damage tests mostly drive the
 * handlers directly through chain. It feeds one DamageContainer through the incoming stage and
 * then the pre-damage stage, so a test can compare the softened amount with what finally reaches
 * the player. Two tests call hurt instead so the engine dispatches the events itself, and every
 * test that changes a game rule puts the saved value back in a finally block.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.GodDominionRules;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.access.RankAccess;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.heart.BlackHeart;
import fr.jallanor.slrdungeons.heart.BlackHeartHandler;
import fr.jallanor.slrdungeons.jeju.JejuIslandData;
import fr.jallanor.slrdungeons.loot.armour.MonarchArmour;
import fr.jallanor.slrdungeons.progress.Ascension;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.Monarch;
import fr.jallanor.slrdungeons.progress.MonarchAura;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.MonarchPowerHandler;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class MonarchGameTests {

    /**
     * Persisted-data keys that the tests write directly to set up or inspect state; each must
     * equal the key the handlers read, or the setup changes nothing and the assertions that follow
     * measure the wrong thing.
     */
    private static final String TAG_POWERS = "slrdungeons_monarch_powers";
    /**
     * Written true to mark Sovereign's Return as already used, so the recharge rules can be
     * observed flipping it back.
     */
    private static final String TAG_RETURN_SPENT = "slrdungeons_return_spent";
    /**
     * Lives on the player's root persistent data, not under GameTestSupport.persisted, which is
     * why the recharge test sets and removes it through getPersistentData() directly.
     */
    private static final String ROOT_INSTANCE = "slr_dungeon_instance";
    /**
     * Set and then removed on one player to show that having once seen Jeju freed keeps the
     * Awakened Vessel rung without an island.
     */
    private static final String TAG_JEJU_SEEN = "slrdungeons_jeju_freed_seen";
    /**
     * Read from the holder before binding, and passed unchanged to every MonarchArmour.bindTo call
     * in the stash test.
     */
    private static final String TAG_PLATE_GENERATION = "slrdungeons_plate_generation";
    /**
     * Translation key counted among the hunter's drained chat lines to prove the non-recognition
     * notice is sent exactly once for two blows in one tick.
     */
    private static final String UNRECOGNISED = "message.slrdungeons.god.unrecognised";

    /**
     * Id of the transient MAX_ABSORPTION modifier; giveAbsorption removes it before adding it
     * again, so a second call replaces the ceiling rather than failing on a duplicate id.
     */
    private static final ResourceLocation TEST_ABSORPTION = SlrDungeons.id("gametest_absorption");
    /**
     * Float tolerance for damage comparisons, since amounts such as 1000 divided by the multiplier
     * are not exact in float arithmetic.
     */
    private static final float EPSILON = 0.001f;

    /**
     * Damage type registered by SoloCraft rather than this mod; willpowerStrainIsDividedOnlyOnce
     * looks it up at run time and fails the test if the registry lacks it.
     */
    private static final ResourceKey<DamageType> WILLPOWER_STRAIN =
        ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("sololeveling", "willpower_strain"));

    private MonarchGameTests() {
    }

    /** One blow: the amount after the incoming stage, the amount that reaches the player, and whether it was refused. */
    private record Blow(float incoming, float reaches, boolean refused) {
    }

    /**
     * RankAccess.check returns null for a pass and a non-null refusal otherwise. A fresh hunter's
     * refusal at S is checked first as a control: if the rank rule were not running, the Monarchs'
     * passes below would hold for anyone and prove nothing.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aMonarchEntersEveryRankOfGate(GameTestHelper helper) {
        // The four mockMonarch flags, as the expected tiers in monarchTiersReadTheThreePieces
        // show, are JOB 1, the System's authority, the addon's Black Heart and SoloCraft's heart,
        // in that order.
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer shadow = GameTestSupport.mockMonarch(helper, true, false, false, false);
        ServerPlayer system = GameTestSupport.mockMonarch(helper, false, true, false, false);

        GameTestSupport.finish(helper, () -> {
            helper.assertTrue(RankAccess.check(stranger, DungeonRank.S, stranger) != null,
                "a fresh hunter was let into an S gate - the rank rule is not running, so the Monarch's pass below proves nothing");
            // Every rank, GOD included, must let both kinds of Monarch through with no refusal.
            for (DungeonRank rank : DungeonRank.values()) {
                helper.assertTrue(RankAccess.check(shadow, rank, shadow) == null,
                    "SoloCraft's Shadow Monarch was refused a rank-" + rank.id() + " gate");
                helper.assertTrue(RankAccess.check(system, rank, system) == null,
                    "the System's holder was refused a rank-" + rank.id() + " gate");
            }
        }, stranger, shadow, system);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void theAuraKnowsItsMonarch(GameTestHelper helper) {
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer shadow = GameTestSupport.mockMonarch(helper, true, false, false, false);
        ServerPlayer system = GameTestSupport.mockMonarch(helper, false, true, false, false);

        GameTestSupport.finish(helper, () -> {
            // One game time is passed to all three reads, so the three players are compared at the
            // same moment.
            long now = helper.getLevel().getGameTime();
            helper.assertValueEqual(MonarchAura.tier(stranger, now), MonarchIdentity.Tier.NONE, "a stranger's aura tier");
            helper.assertTrue(MonarchAura.tier(shadow, now) != MonarchIdentity.Tier.NONE,
                "SoloCraft's Shadow Monarch shows no aura");
            helper.assertTrue(MonarchAura.tier(system, now) != MonarchIdentity.Tier.NONE,
                "the System's holder shows no aura");

            // Clearing the authority flag on the System holder must take the aura with it; the
            // read is taken at now + 1000, a later time than the earlier reads.
            GameTestSupport.persisted(system).putBoolean("slrdungeons_system_authority", false);
            helper.assertValueEqual(MonarchAura.tier(system, now + 1000), MonarchIdentity.Tier.NONE,
                "the aura outlived the System it came from");
        }, stranger, shadow, system);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aHuntersHealthGoesPastTheOldWall(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            // The modifier is sized as 1500 minus the current value, lifting the hunter well past
            // 1024 whatever health the mock starts with.
            AttributeInstance health = hunter.getAttribute(Attributes.MAX_HEALTH);
            health.addPermanentModifier(new AttributeModifier(SlrDungeons.id("gametest_big_hunter"), 1500.0 - health.getValue(),
                AttributeModifier.Operation.ADD_VALUE));
            // Baseline taken after the 1500 modifier and before any Vitality, so the check below
            // isolates the skill's contribution.
            double without = hunter.getMaxHealth();

            // Five Vitality levels are written straight into persisted data, then
            // SkillHandler.apply rebuilds the skill from it. The maximum must grow by more than a
            // quarter: for a 1500 baseline, above 1875.
            GameTestSupport.persisted(hunter).putInt("slrdungeons_skill_vitality", 5);
            SkillHandler.apply(hunter);
            helper.assertTrue(hunter.getMaxHealth() > without * 1.25,
                "five levels of Vitality on a " + (int) without + "-health hunter came out at " + hunter.getMaxHealth()
                    + " - still measured against the old 1024 wall?");

            // setHealth clamps to the maximum, so filling the bar checks that current health, and
            // not only the maximum, can pass 1024.
            hunter.setHealth(hunter.getMaxHealth());
            helper.assertTrue(hunter.getHealth() > 1024.0f, "the bar stopped at " + hunter.getHealth()
                + " under a maximum of " + hunter.getMaxHealth());

            // Removed by the same id it was added under, so the hunter's maximum returns to its
            // earlier value.
            health.removeModifier(SlrDungeons.id("gametest_big_hunter"));
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void monarchTiersReadTheThreePieces(GameTestHelper helper) {
        ServerPlayer nobody = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer shadow = GameTestSupport.mockMonarch(helper, true, false, false, false);
        ServerPlayer shadowWithHearts = GameTestSupport.mockMonarch(helper, true, false, true, true);
        ServerPlayer systemOnly = GameTestSupport.mockMonarch(helper, false, true, false, false);
        ServerPlayer heartless = GameTestSupport.mockMonarch(helper, true, true, false, false);
        ServerPlayer frost = GameTestSupport.mockMonarch(helper, false, true, true, false);
        ServerPlayer complete = GameTestSupport.mockMonarch(helper, true, true, true, false);
        // A different job on the same System: the exclusion must come from the job, not the System.
        GameTestSupport.soloCraft(frost).JOB = 3.0;

        // Each expectTier call also checks that complete() agrees with the tier it reads, so a
        // disagreement between the two fails here as well.
        GameTestSupport.finish(helper, () -> {
            expectTier(helper, nobody, MonarchIdentity.Tier.NONE, "no job, no System, no heart");
            expectTier(helper, shadow, MonarchIdentity.Tier.SHADOW_MONARCH, "JOB 1 alone");
            expectTier(helper, shadowWithHearts, MonarchIdentity.Tier.SHADOW_MONARCH, "JOB 1 and both hearts, without the System");
            expectTier(helper, systemOnly, MonarchIdentity.Tier.MONARCH, "the System alone");
            expectTier(helper, heartless, MonarchIdentity.Tier.MONARCH, "JOB 1 and the System, no heart");
            expectTier(helper, frost, MonarchIdentity.Tier.MONARCH, "a Frost Monarch with the System and the addon heart");
            expectTier(helper, complete, MonarchIdentity.Tier.COMPLETE, "JOB 1, the System and the addon heart");

            // The System alone reaches MONARCH but must never count as complete, or God creatures
            // would treat an incomplete holder as a complete one.
            helper.assertTrue(!MonarchIdentity.complete(systemOnly),
                "System authority alone counts as a complete Shadow Monarch - God creatures would be trivial again");
            helper.assertTrue(MonarchIdentity.shadowMonarch(shadow),
                "SoloCraft's JOB 1 is not read as the Shadow Monarch");
            // The frost mock holds the System and the addon heart but JOB 3, so its tier stays
            // MONARCH only because the job is not read as the Shadow Monarch.
            helper.assertTrue(!MonarchIdentity.shadowMonarch(frost),
                "a Frost Monarch (JOB 3) is read as the Shadow Monarch");

            // shadowWithHearts holds both hearts and heartless holds none, so the two reads must
            // disagree.
            helper.assertTrue(MonarchIdentity.secondHeart(shadowWithHearts) && !MonarchIdentity.secondHeart(heartless),
                "the second heart is not read off the hearts actually held");

            // explain returns the lines shown for the dev tier command; the first line must
            // contain the enum name of the computed tier, here COMPLETE.
            List<Component> explained = MonarchIdentity.explain(complete);
            helper.assertTrue(!explained.isEmpty() && explained.get(0).getString().contains(MonarchIdentity.Tier.COMPLETE.name()),
                "dev monarch tier does not open with the tier it computed: " + (explained.isEmpty() ? "nothing" : explained.get(0).getString()));
        }, nobody, shadow, shadowWithHearts, systemOnly, heartless, frost, complete);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void solocraftHeartCountsAsSecond(GameTestHelper helper) {
        // Flags: JOB 1 and the System with only SoloCraft's heart; the second mock drops the
        // System and the third drops the heart.
        ServerPlayer soloHeart = GameTestSupport.mockMonarch(helper, true, true, false, true);
        ServerPlayer soloHeartNoSystem = GameTestSupport.mockMonarch(helper, true, false, false, true);
        ServerPlayer noHeart = GameTestSupport.mockMonarch(helper, true, true, false, false);

        GameTestSupport.finish(helper, () -> {
            // SoloCraft's heart must count as the second heart exactly as the addon heart does:
            // JOB 1, the System and that heart give COMPLETE, while without the System the tier
            // stays SHADOW_MONARCH.
            helper.assertTrue(SoloCraftCompat.hasTrueMonarchBlackHeart(soloHeart),
                "SoloCraftCompat does not read trueMonarchHeart = \"black\" as SoloCraft's Black Heart");
            helper.assertTrue(MonarchIdentity.secondHeart(soloHeart), "SoloCraft's heart is not a second heart");
            expectTier(helper, soloHeart, MonarchIdentity.Tier.COMPLETE, "JOB 1, the System and SoloCraft's heart");
            expectTier(helper, soloHeartNoSystem, MonarchIdentity.Tier.SHADOW_MONARCH, "JOB 1 and SoloCraft's heart without the System");

            // voice takes a fallback colour and must return it unchanged for someone who never
            // held the System; holders read dark purple with a heart and light purple without one.
            helper.assertValueEqual(SystemAuthority.voice(soloHeart, ChatFormatting.GRAY), ChatFormatting.DARK_PURPLE,
                "the System's voice for a holder of SoloCraft's heart");
            helper.assertValueEqual(SystemAuthority.voice(noHeart, ChatFormatting.GRAY), ChatFormatting.LIGHT_PURPLE,
                "the System's voice for a holder with no heart");
            helper.assertValueEqual(SystemAuthority.voice(soloHeartNoSystem, ChatFormatting.GRAY), ChatFormatting.GRAY,
                "the System's voice for somebody who never took the System over");

            helper.assertTrue(GameTestSupport.mentions(SystemAuthority.title(soloHeart), "message.slrdungeons.authority.silent"),
                "the System title does not fall silent for a holder of SoloCraft's heart");

            // The heart description is a list of lines; the test passes if any one of them
            // mentions the SoloCraft heart key.
            boolean described = false;
            for (Component line : BlackHeartHandler.describe(soloHeart)) {
                described |= GameTestSupport.mentions(line, "message.slrdungeons.heart.solocraft");
            }
            helper.assertTrue(described,
                "/slrdungeons heart says nothing about SoloCraft's Black Heart (message.slrdungeons.heart.solocraft)");
        }, soloHeart, soloHeartNoSystem, noHeart);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void godBlowFloorsNonComplete(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A God boss and an ordinary God creature on separate spots supply the attackers for
        // mobAttack sources; they only need to exist, not to move.
        DungeonMobEntity boss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity ordinary = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL), GameTestSupport.SPOTS[1]);
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer shadowWithHeart = GameTestSupport.mockMonarch(helper, true, false, true, false);
        ServerPlayer heartless = GameTestSupport.mockMonarch(helper, true, true, false, false);

        GameTestSupport.finish(helper, () -> {
            // The floor percent comes from the game rule; the worked numbers below assume 45.
            int floorPercent = SlrGameRules.count(level, SlrGameRules.GOD_FLOOR_PERCENT, 45);

            // Drained once before any blow, so the drain at the end only sees lines produced by
            // the blows in this body.
            GameTestSupport.drainLines(hunter, true);

            // Neither the plain hunter nor JOB 1 with the addon heart but no System is complete,
            // so both must be floored.
            for (ServerPlayer player : List.of(hunter, shadowWithHeart)) {
                float max = player.getMaxHealth();
                float tap = 2f;

                // A boss's tap of 2 must be raised to the larger of 2 and the floor percent of max
                // health: for a 20-health player at 45 that is max(2, 9) = 9.
                Blow fromBoss = chain(player, level.damageSources().mobAttack(boss), tap);
                float bossFloor = Math.max(tap, max * floorPercent / 100.0f);
                helper.assertTrue(Math.abs(fromBoss.reaches() - bossFloor) < EPSILON,
                    player.getGameProfile().getName() + " took " + fromBoss.reaches()
                        + " from a God boss's tap of " + tap + "; the floor of " + floorPercent + "% of "
                        + max + " is " + bossFloor);

                Blow fromOrdinary = chain(player, level.damageSources().mobAttack(ordinary), tap);
                // An ordinary God creature's floor is half the boss's, dividing by 200: at 20
                // health and 45 it is max(2, 4.5) = 4.5.
                float ordinaryFloor = Math.max(tap, max * floorPercent / 200.0f);
                helper.assertTrue(Math.abs(fromOrdinary.reaches() - ordinaryFloor) < EPSILON,
                    player.getGameProfile().getName() + " took " + fromOrdinary.reaches()
                        + " from an ordinary God creature; half the floor is " + ordinaryFloor);
            }

            // The Monarch's softening must not apply where God dominion does: the floor works on the unsoftened blow.
            float heavy = 500f;
            // The heartless Monarch has JOB 1 and the System but no heart, so its incoming amount
            // must stay at the raw 500, and what reaches it is the larger of 500 and its floor.
            Blow unsoftened = chain(heartless, level.damageSources().mobAttack(boss), heavy);
            helper.assertTrue(Math.abs(unsoftened.incoming() - heavy) < EPSILON,
                "the Monarch's softening still cut a God blow on a hunter with no second heart: "
                    + heavy + " -> " + unsoftened.incoming());
            float expected = Math.max(heavy, heartless.getMaxHealth() * floorPercent / 100.0f);
            helper.assertTrue(Math.abs(unsoftened.reaches() - expected) < EPSILON,
                "an unrecognised Monarch took " + unsoftened.reaches() + " of a " + heavy + " God blow, expected " + expected);

            // The hunter took two God blows in this one tick, one from the boss and one from the
            // ordinary creature, yet the non-recognition notice must appear exactly once among its
            // lines.
            long told = GameTestSupport.drainLines(hunter, true).stream()
                .filter(line -> GameTestSupport.mentions(line, UNRECOGNISED)).count();
            helper.assertTrue(told == 1,
                "a hunter hit twice in one tick was told " + told + " times why God creatures do not recognise them");
        }, hunter, shadowWithHeart, heartless);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void completeMonarchCapsAndSurvivesGodBlows(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        ServerPlayer addonHeart = GameTestSupport.mockMonarch(helper, true, true, true, false);
        ServerPlayer soloCraftHeart = GameTestSupport.mockMonarch(helper, true, true, false, true);

        GameTestSupport.finish(helper, () -> {
            // The cap percent comes from the game rule; the worked numbers below assume 8.
            int capPercent = SlrGameRules.count(level, SlrGameRules.GOD_MONARCH_CAP_PERCENT, 8);

            for (ServerPlayer monarch : List.of(addonHeart, soloCraftHeart)) {
                String who = monarch == addonHeart ? "the addon heart's Monarch" : "SoloCraft's heart's Monarch";
                helper.assertTrue(MonarchIdentity.complete(monarch), who + " is not complete");

                DamageSource godBlow = level.damageSources().mobAttack(boss);
                float max = monarch.getMaxHealth();
                float swing = 1000f;

                // The cap applies to the softened blow, not the raw swing.
                Blow capped = chain(monarch, godBlow, swing);
                // softened is the swing divided by the player's multiplier: with a multiplier of
                // 100, a swing of 1000 comes in as 10.
                float softened = (float) (swing / Monarch.multiplier(monarch));
                helper.assertTrue(Math.abs(capped.incoming() - softened) < EPSILON,
                    who + ": the Monarch's softening no longer applies to God blows ("
                        + swing + " -> " + capped.incoming() + ", expected " + softened + ")");
                // completeCap receives the softened blow, max health and percent, and the reach
                // must match it. When the percent is positive the reach may never exceed that
                // share of max health, for example 1.6 for 8% of 20.
                float expected = GodDominionRules.completeCap(softened, max, capPercent);
                helper.assertTrue(Math.abs(capped.reaches() - expected) < EPSILON,
                    who + " took " + capped.reaches() + " of a God blow, expected " + expected
                        + " (cap " + capPercent + "% of " + max + ")");
                helper.assertTrue(capPercent <= 0 || capped.reaches() <= max * capPercent / 100.0f + EPSILON,
                    who + " took more than " + capPercent + "% of their health from one God blow");

                // On 1.5 health, or max if lower, a million-point blow must leave the Monarch on
                // exactly 1. The reach is health plus absorption minus 1, here 0.5.
                monarch.setHealth(Math.min(max, 1.5f));
                Blow lethal = chain(monarch, godBlow, 1_000_000f);
                float left = monarch.getHealth() + monarch.getAbsorptionAmount() - lethal.reaches();
                helper.assertTrue(Math.abs(left - 1.0f) < EPSILON,
                    who + " would be left on " + left + " by a killing God blow, not exactly 1");

                // Absorption must not change where a killing blow leaves the Monarch.
                giveAbsorption(monarch, 0.3f);
                // 1.2 health plus 0.3 absorption again totals 1.5, so the reach must again be 0.5;
                // counting health alone would leave the player on 1.3.
                monarch.setHealth(Math.min(max, 1.2f));
                Blow shielded = chain(monarch, godBlow, 1_000_000f);
                float shieldedLeft = monarch.getHealth() + monarch.getAbsorptionAmount() - shielded.reaches();
                helper.assertTrue(Math.abs(shieldedLeft - 1.0f) < EPSILON,
                    who + " with 0.3 absorption would be left on " + shieldedLeft + ", not exactly 1");
                removeAbsorption(monarch);

                // chain also ran BlackHeartHandler's hooks, so the refusal must still be ready
                // with zero ticks left, proving the heart did not act on a blow God dominion
                // already cut.
                helper.assertTrue(BlackHeart.refusalReady(monarch) && BlackHeart.refusalTicks(monarch) == 0,
                    who + ": the Black Heart spent its refusal on a God blow God dominion had already cut");

                // Restored to full before the next Monarch in the loop and before finish.
                monarch.setHealth(max);
            }
        }, addonHeart, soloCraftHeart);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players", timeoutTicks = 200)
    public static void godBlowsLandThroughTheEngine(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer complete = GameTestSupport.mockMonarch(helper, true, true, true, false);

        // The body runs 65 ticks after the test starts; the test's timeoutTicks of 200 leaves room
        // for that delay.
        helper.runAfterDelay(65L, () -> {
            GameTestSupport.finish(helper, () -> {
                int floorPercent = SlrGameRules.count(level, SlrGameRules.GOD_FLOOR_PERCENT, 45);

                float max = hunter.getMaxHealth();
                hunter.setHealth(max);
                // Cleared so the after-hit immunity window cannot swallow the call to hurt.
                hunter.invulnerableTime = 0;
                // A tap of 1 through hurt, so the engine's own event dispatch must reach
                // GodDominion.onPlayerPre: the loss must be at least the floor percent of max
                // health, with 0.05 of slack.
                hunter.hurt(level.damageSources().mobAttack(boss), 1.0f);
                float lost = max - hunter.getHealth();
                helper.assertTrue(lost >= max * floorPercent / 100.0f - 0.05f,
                    "an unrecognised hunter lost " + lost + " of " + max + " to a God boss's tap; the floor is "
                        + floorPercent + "% - GodDominion.onPlayerPre is not reached, or runs too late");

                // A million-point blow on 1.5 health must leave the complete Monarch alive on at
                // least 0.999, and the heart's refusal must still be ready afterwards.
                complete.setHealth(Math.min(complete.getMaxHealth(), 1.5f));
                complete.invulnerableTime = 0;
                complete.hurt(level.damageSources().mobAttack(boss), 1_000_000f);
                helper.assertTrue(complete.isAlive() && complete.getHealth() >= 0.999f,
                    "a complete Shadow Monarch on 1.5 health was killed or cut below 1 by a God blow: "
                        + complete.getHealth());
                helper.assertTrue(BlackHeart.refusalReady(complete),
                    "the Black Heart refused a God blow that God dominion should have cut first");
            }, hunter, complete);
        });
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players", timeoutTicks = 200)
    public static void aMonarchsDungeonHitIsDividedOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity creature = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.C, MobTier.NORMAL), GameTestSupport.SPOTS[0]);
        // The System holder alone, with no job and no heart, is already a Monarch whose hits from
        // dungeon creatures are divided.
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, false, true, false, false);

        helper.runAfterDelay(65L, () -> {
            // Runs inside withMonarchPower, which turns the power rule on and sets the multiplier
            // rule to 100 for the body.
            GameTestSupport.finish(helper, () -> withMonarchPower(level, () -> {
                helper.assertTrue(Monarch.is(monarch),
                    "the mock with the System's authority is not a Monarch");

                double times = Monarch.multiplier(monarch);
                helper.assertTrue(times > 1.0, "a Monarch's multiplier is " + times);

                float blow = 1500f;
                // With a multiplier of 100, once is 15. The loss must be at most 15.05 and above
                // 1.5, a tenth of once, since a blow divided twice would lose only 0.15.
                float once = (float) (blow / times);
                float max = monarch.getMaxHealth();
                monarch.setHealth(max);
                monarch.invulnerableTime = 0;

                monarch.hurt(level.damageSources().mobAttack(creature), blow);
                float lost = max - monarch.getHealth();

                helper.assertTrue(lost <= once + 0.05f,
                    "a Monarch lost " + lost + " to a blow of " + blow + ": more than the hundredth (" + once + ")");
                helper.assertTrue(lost > once / 10.0f,
                    "a Monarch lost " + lost + " to a blow of " + blow + " - the hundredth is " + once
                        + ", so the blow was divided twice");
            }), monarch);
        });
    }

    /**
     * Turns MONARCH_POWER on and sets MONARCH_MULTIPLIER to 100 for the body, then restores both
     * saved values in finally, so a failing assertion inside still leaves the rules as they were.
     * Each set call is given the server so the rule's change handling runs.
     */
    private static void withMonarchPower(ServerLevel level, Runnable body) {
        GameRules rules = level.getGameRules();
        GameRules.BooleanValue power = rules.getRule(SlrGameRules.MONARCH_POWER);
        GameRules.IntegerValue multiplier = rules.getRule(SlrGameRules.MONARCH_MULTIPLIER);
        boolean wasOn = power.get();
        int was = multiplier.get();
        try {
            power.set(true, level.getServer());
            multiplier.set(100, level.getServer());
            body.run();
        } finally {
            power.set(wasOn, level.getServer());
            multiplier.set(was, level.getServer());
        }
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void godCreatureResistsNonComplete(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity ordinary = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL), GameTestSupport.SPOTS[1]);
        ServerPlayer almost = GameTestSupport.mockMonarch(helper, true, true, false, false);

        GameTestSupport.finish(helper, () -> {
            // Computed once and passed into every factor call, so the test fixes whether the
            // attacker counts as complete instead of leaving it to factor.
            boolean credited = MonarchIdentity.complete(almost);
            helper.assertTrue(!credited,
                "a Shadow Monarch with the System but no heart is credited as complete");

            // Rule values for the per-blow cap, endurance and invincibility; the examples below
            // assume a cap of 2.
            int capPercent = SlrGameRules.count(level, SlrGameRules.GOD_HIT_CAP_PERCENT, 2);
            int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
            boolean invincible = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
            DamageSource swing = level.damageSources().playerAttack(almost);
            float huge = 1_000_000f;

            // factor returns how much of the blow the creature keeps. With GOD_INVINCIBLE on, the
            // boss must keep nothing from a hunter who is not complete. Otherwise the blow is held
            // to the cap, for example 200 for 2% of a 10000 bar, within a thousandth.
            float bossKept = GodDominion.factor(boss, swing, huge, true, credited, false);
            float bossCap = boss.getMaxHealth() * capPercent / 100.0f;
            if (invincible) {
                helper.assertTrue(bossKept == 0f,
                    "a divine God boss kept " + bossKept + " of a blow from a hunter holding no key; it must refuse it");
            } else {
                helper.assertTrue(Math.abs(bossKept - bossCap) <= bossCap * 0.001f,
                    "a God boss kept " + bossKept + " of a huge blow from a hunter who is not complete; the cap is "
                        + capPercent + "% of " + boss.getMaxHealth() + " = " + bossCap);
            }

            float ordinaryKept = GodDominion.factor(ordinary, swing, huge, true, credited);
            // An ordinary God creature's cap is two and a half times the rule: a rule of 2 allows
            // 5% of its own bar.
            float ordinaryCap = ordinary.getMaxHealth() * capPercent / 100.0f * 2.5f;
            helper.assertTrue(Math.abs(ordinaryKept - ordinaryCap) <= ordinaryCap * 0.001f,
                "an ordinary God creature kept " + ordinaryKept + " of a huge blow; its cap is " + ordinaryCap);

            float small = 10f;
            // The 10-point blow is checked only when the boss is not invincible and the blow falls
            // under the cap; then only the BOSS endurance share may scale it.
            float smallExpected = (float) (small * DungeonBalance.godEnduranceShare(MobTier.BOSS, endurance, 1.0));
            if (!invincible && smallExpected < bossCap) {
                float smallKept = GodDominion.factor(boss, swing, small, true, credited, false);
                helper.assertTrue(Math.abs(smallKept - smallExpected) < EPSILON,
                    "a small blow under the cap was changed by it: kept " + smallKept + ", endurance alone gives " + smallExpected);
            }
        }, almost);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void completeMonarchHitsGodInFull(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        ServerPlayer complete = GameTestSupport.mockMonarch(helper, true, true, true, false);

        GameTestSupport.finish(helper, () -> {
            // JOB 1, the System and the addon heart must be credited as complete before the boss's
            // response is measured.
            boolean credited = MonarchIdentity.complete(complete);
            helper.assertTrue(credited, "a hunter with JOB 1, the System and the Black Heart is not complete");

            int capPercent = SlrGameRules.count(level, SlrGameRules.GOD_HIT_CAP_PERCENT, 2);
            int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
            // strikes is true when either invincibility or dominion is on. Then the kept amount
            // must match divineStrike with 8 and 12 against the boss's bar; otherwise only the
            // endurance share scales it.
            boolean strikes = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true)
                || SlrGameRules.enabled(level, SlrGameRules.GOD_DOMINION, true);

            DamageSource swing = level.damageSources().playerAttack(complete);
            float huge = 100_000f;
            float bar = boss.getMaxHealth();
            float kept = GodDominion.factor(boss, swing, huge, true, credited, false);
            float expected = strikes
                ? GodDominionRules.divineStrike(huge, bar, 8.0f, 12.0f)
                : (float) (huge * DungeonBalance.godEnduranceShare(MobTier.BOSS, endurance, 1.0));
            helper.assertTrue(Math.abs(kept - expected) <= expected * 0.001f,
                "a God boss kept " + kept + " of a complete Monarch's " + huge + " blow; expected " + expected
                    + (strikes ? " (the divine strike's cap)" : " (endurance alone)"));
            // Either way a complete Monarch's blow must keep more than the per-blow cap, for
            // example more than 200 of a 10000 bar at 2%.
            helper.assertTrue(capPercent <= 0 || kept > bar * capPercent / 100.0f,
                "a complete Monarch's blow was held to the per-blow cap");

            if (strikes) {
                // A blow of 1 must be raised to 8% of the bar, for example 800 of a 10000 bar.
                float light = GodDominion.factor(boss, swing, 1f, true, credited, false);
                float floor = bar * 8.0f / 100.0f;
                helper.assertTrue(Math.abs(light - floor) <= floor * 0.001f,
                    "a complete Monarch's light blow took " + light + " off a God boss; the strike's floor is " + floor);
            }

            // The five-argument form with false in the fourth place is the outside-a-dungeon case,
            // and the blow must come through unchanged.
            float outside = GodDominion.factor(boss, swing, huge, false, credited);
            helper.assertTrue(Math.abs(outside - huge) <= huge * 0.001f,
                "outside a dungeon a complete Monarch's blow was cut to " + outside + " of " + huge);
        }, complete);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void monarchSoftenStillAppliesToNonGod(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity god = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity sBoss = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.S, MobTier.BOSS), GameTestSupport.SPOTS[1]);
        // EntityType.create may return null, hence the check; the zombie is never added to the
        // level and serves only as the attacker of a mobAttack source.
        Zombie zombie = EntityType.ZOMBIE.create(level);
        helper.assertTrue(zombie != null, "Could not build a zombie to hit the Monarch with");
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, true, true, false, false);
        ServerPlayer complete = GameTestSupport.mockMonarch(helper, true, true, true, false);

        GameTestSupport.finish(helper, () -> withMonarchPower(level, () -> {
            double times = Monarch.multiplier(monarch);
            helper.assertTrue(times > 1.0, "the Monarch multiplier is " + times + "; nothing here can be measured");
            float swing = 1000f;
            float softened = (float) (swing / times);

            // An S-rank boss's blow and a vanilla zombie's blow must both be divided by the
            // multiplier at the incoming stage, for example 1000 / 100 = 10.
            Blow fromS = chain(monarch, level.damageSources().mobAttack(sBoss), swing);
            helper.assertTrue(Math.abs(fromS.incoming() - softened) < EPSILON,
                "an S-rank boss's blow on a Monarch was not softened: " + swing + " -> " + fromS.incoming());

            Blow fromZombie = chain(monarch, level.damageSources().mobAttack(zombie), swing);
            helper.assertTrue(Math.abs(fromZombie.incoming() - softened) < EPSILON,
                "a zombie's blow on a Monarch was not softened: " + swing + " -> " + fromZombie.incoming());

            // On the heartless Monarch a God boss's blow must keep its full 1000 at the incoming
            // stage, while the complete Monarch still has it divided.
            Blow fromGod = chain(monarch, level.damageSources().mobAttack(god), swing);
            helper.assertTrue(Math.abs(fromGod.incoming() - swing) < EPSILON,
                "a God blow on a Monarch with no second heart was softened: " + swing + " -> " + fromGod.incoming());

            Blow onComplete = chain(complete, level.damageSources().mobAttack(god), swing);
            helper.assertTrue(Math.abs(onComplete.incoming() - (float) (swing / Monarch.multiplier(complete))) < EPSILON,
                "a God blow on a complete Monarch lost the softening: " + swing + " -> " + onComplete.incoming());
        }), monarch, complete);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void willpowerStrainIsDividedOnlyOnce(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, true, true, false, false);

        GameTestSupport.finish(helper, () -> withMonarchPower(level, () -> {
            double times = Monarch.multiplier(monarch);
            helper.assertTrue(times > 1.0, "the Monarch multiplier is " + times + "; nothing here can be measured");
            // Looked up in the live registry; if SoloCraft did not register the type, orElseThrow
            // fails the test with a message naming it.
            Holder<DamageType> strain = level.registryAccess().registryOrThrow(Registries.DAMAGE_TYPE)
                .getHolder(WILLPOWER_STRAIN)
                .orElseThrow(() -> GameTestSupport.failure("SoloCraft no longer registers " + WILLPOWER_STRAIN.location()));

            // Strain of 40 must pass the incoming stage unchanged, while a generic source with no
            // attacker must come out as 40 divided by the multiplier, 0.4 at 100.
            float amount = 40f;
            Blow payout = chain(monarch, new DamageSource(strain), amount);
            helper.assertTrue(Math.abs(payout.incoming() - amount) < EPSILON,
                "Willpower strain on a Monarch was divided a second time: " + amount + " -> " + payout.incoming());

            Blow plain = chain(monarch, level.damageSources().generic(), amount);
            helper.assertTrue(Math.abs(plain.incoming() - (float) (amount / times)) < EPSILON,
                "an ordinary blow with no attacker was not softened: " + amount + " -> " + plain.incoming());
        }), monarch);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void dominionOffRestoresTheSoftening(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        DungeonMobEntity god = GameTestSupport.build(helper,
            GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, true, true, false, false);
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            // The dominion rule's value is saved, switched off for the body and restored in
            // finally.
            GameRules.BooleanValue dominion = level.getGameRules().getRule(SlrGameRules.GOD_DOMINION);
            boolean previous = dominion.get();
            try {
                dominion.set(false, server);
                // With dominion off, GodDominion.active must report false, the Monarch's God blow
                // is only softened (1000 divided by the multiplier reaches it), and the hunter's
                // tap of 2 reaches it unfloored.
                helper.assertTrue(!GodDominion.active(level), "GodDominion.active ignores slrGodDominion");

                float swing = 1000f;
                Blow softened = chain(monarch, level.damageSources().mobAttack(god), swing);
                float expected = (float) (swing / Monarch.multiplier(monarch));
                helper.assertTrue(Math.abs(softened.reaches() - expected) < EPSILON,
                    "with slrGodDominion off a Monarch still took " + softened.reaches()
                        + " of a God blow, expected " + expected);

                Blow tap = chain(hunter, level.damageSources().mobAttack(god), 2f);
                helper.assertTrue(Math.abs(tap.reaches() - 2f) < EPSILON,
                    "with slrGodDominion off a hunter's tap was still floored to " + tap.reaches());
            } finally {
                dominion.set(previous, server);
            }
        }, monarch, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void plateStashSurvivesDeathDrops(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer holder = GameTestSupport.mockMonarch(helper, true, true, true, false);
        ServerPlayer stranger = GameTestSupport.mockMonarch(helper, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            // Read from the holder's persisted data and passed to every bindTo call, so each bound
            // piece carries the generation the holder currently has.
            int generation = GameTestSupport.persisted(holder).getInt(TAG_PLATE_GENERATION);
            // The stacks from set() and the slots from slots() are paired by index, so each piece
            // goes to its own slot.
            List<ItemStack> pieces = MonarchArmour.set();
            List<EquipmentSlot> slots = MonarchArmour.slots();
            for (int index = 0; index < pieces.size(); index++) {
                holder.setItemSlot(slots.get(index), MonarchArmour.bindTo(pieces.get(index), holder, generation));
            }
            // The heart is bound the same way but carried in the inventory, so the stash must
            // handle a carried item as well as worn ones.
            holder.getInventory().add(MonarchArmour.bindTo(new ItemStack(ModItems.BLACK_HEART.get()), holder, generation));
            helper.assertTrue(MonarchArmour.fullSet(holder), "a freshly bound set on its owner is not a full set");

            // Item types that must never be left among the drops and must come back exactly once:
            // every armour piece and the heart.
            List<Item> watched = new ArrayList<>();
            pieces.forEach(piece -> watched.add(piece.getItem()));
            watched.add(ModItems.BLACK_HEART.get());

            // Three deaths in a row each strip the holder with dropEverything, add a loaf of bread
            // as an unrelated drop, and let stashFromDrops pull the bound items out of the list.
            // The bread must stay, no watched item may remain, and after restoreStash the holder
            // carries one of each and wears a full set.
            for (int death = 1; death <= 3; death++) {
                List<ItemEntity> drops = dropEverything(level, holder);
                ItemEntity bread = new ItemEntity(level, holder.getX(), holder.getY(), holder.getZ(),
                    new ItemStack(Items.BREAD));
                drops.add(bread);

                BlackHeartHandler.stashFromDrops(holder, drops);

                helper.assertTrue(drops.contains(bread),
                    "death " + death + ": the stash took a loaf of bread out of the drops");
                for (ItemEntity drop : drops) {
                    helper.assertTrue(!watched.contains(drop.getItem().getItem()),
                        "death " + death + ": " + drop.getItem() + " was left on the floor for anybody to pick up");
                }

                BlackHeartHandler.restoreStash(holder);
                for (Item item : watched) {
                    int carried = carried(holder, item);
                    helper.assertTrue(carried == 1,
                        "death " + death + ": the owner carries " + carried + " of " + item);
                }
                helper.assertTrue(MonarchArmour.fullSet(holder),
                    "death " + death + ": the restored set is not worn as a full set");
            }

            // A second restore with nothing stashed must not hand out duplicates; each watched
            // item is still carried exactly once.
            BlackHeartHandler.restoreStash(holder);
            for (Item item : watched) {
                helper.assertTrue(carried(holder, item) == 1,
                    "restoring an empty stash handed over another " + item);
            }

            // A helmet bound to the holder but dropped by the stranger must stay in the stranger's
            // drops, because only the owner's drops are stashed.
            ItemStack foreign = MonarchArmour.bindTo(new ItemStack(ModItems.MONARCH_HELMET.get()), holder, generation);
            List<ItemEntity> strangerDrops = new ArrayList<>(List.of(new ItemEntity(level,
                stranger.getX(), stranger.getY(), stranger.getZ(), foreign)));
            BlackHeartHandler.stashFromDrops(stranger, strangerDrops);
            helper.assertTrue(strangerDrops.size() == 1,
                "the stash took a piece bound to its owner out of a stranger's drops");

            // An unbound helmet in the head slot must break the full set, even with every other
            // bound piece worn.
            holder.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModItems.MONARCH_HELMET.get()));
            helper.assertTrue(!MonarchArmour.fullSet(holder),
                "an unbound helmet counts towards the Monarch's full set");

            // Fresh pieces bound to the holder and worn by the stranger must not count as a full
            // set for the stranger.
            for (int index = 0; index < pieces.size(); index++) {
                stranger.setItemSlot(slots.get(index), MonarchArmour.bindTo(MonarchArmour.set().get(index), holder, generation));
            }
            helper.assertTrue(!MonarchArmour.fullSet(stranger),
                "a set bound to its owner is a full set on a stranger");
        }, holder, stranger);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void heartEligibleWithQuestsOff(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer bearer = GameTestSupport.mockMonarch(helper, true, true, false, false);
        ServerPlayer noSystem = GameTestSupport.mockMonarch(helper, true, false, false, false);
        ServerPlayer holder = GameTestSupport.mockMonarch(helper, true, true, true, false);

        GameTestSupport.finish(helper, () -> {
            // The quests rule's value is saved and restored in finally, because both of its states
            // are exercised here.
            GameRules.BooleanValue quests = level.getGameRules().getRule(SlrGameRules.QUESTS);
            boolean previous = quests.get();
            try {
                // With quests on, the System holder at the start of the campaign is not eligible.
                // With quests off, holding the System is enough, but not without the System and
                // not when a heart is already held.
                quests.set(true, server);
                helper.assertTrue(!BlackHeart.eligible(bearer),
                    "a hunter at the start of the campaign is eligible for the heart with quests on");

                quests.set(false, server);
                helper.assertTrue(BlackHeart.eligible(bearer),
                    "with slrDungeonQuests off a hunter holding the System is still not eligible for the heart");
                helper.assertTrue(!BlackHeart.eligible(noSystem),
                    "with quests off a hunter without the System became eligible for the heart");
                helper.assertTrue(!BlackHeart.eligible(holder),
                    "with quests off a hunter who already holds the heart is eligible for it again");
            } finally {
                quests.set(previous, server);
            }
        }, bearer, noSystem, holder);
    }

    @GameTest(template = "gametest/platform")
    public static void refusalCooldownMath(GameTestHelper helper) {
        // A rule of zero or below gives no cooldown, with or without the full set.
        expectCooldown(helper, 0, false, 0);
        expectCooldown(helper, 0, true, 0);
        expectCooldown(helper, -3, false, 0);

        // Without the full set a rule of 120 stays 120; with it, 120 becomes 75.
        expectCooldown(helper, 120, false, 120);
        expectCooldown(helper, 120, true, 75);

        // With the set, 30 and 50 both give 5 and 51 gives 6. Each expectation with the set equals
        // the rule less 45, never below 5.
        expectCooldown(helper, 30, true, 5);
        expectCooldown(helper, 50, true, 5);
        expectCooldown(helper, 51, true, 6);

        // A positive rule of 4 without the set is raised to 5.
        expectCooldown(helper, 4, false, 5);

        // No mock players and no finish are used here, so the test calls succeed itself.
        helper.succeed();
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void returnRespectsAbsorption(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, true, true, false, false);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        helper.assertTrue(zombie != null, "Could not build a zombie to strike with");

        GameTestSupport.finish(helper, () -> {
            // Grants Sovereign's Return by writing its id as the powers tag, and holds confirms
            // the tag is the one the court reads.
            GameTestSupport.persisted(hunter).putString(TAG_POWERS, MonarchPower.SOVEREIGN_RETURN.id());
            helper.assertTrue(MonarchCourt.holds(hunter, MonarchPower.SOVEREIGN_RETURN),
                "the test could not hand the hunter Sovereign's Return; the court's tag has moved");

            // With a bar of at most 20 and 16 absorption the cover is 36, so a blow of 30 must
            // leave the Return unspent and the damage unchanged.
            float bar = Math.min(20f, hunter.getMaxHealth());
            hunter.setHealth(bar);
            giveAbsorption(hunter, 16f);

            LivingDamageEvent.Pre survivable = pre(hunter, level.damageSources().mobAttack(zombie), bar + 10f);
            MonarchPowerHandler.onFatalBlow(survivable);
            helper.assertTrue(!returnSpent(hunter)
                    && Math.abs(survivable.getNewDamage() - (bar + 10f)) < EPSILON,
                "Sovereign's Return fired on a blow of " + (bar + 10f) + " against " + bar + " health and 16 absorption");

            // Kill and out-of-world sources of 1000 must not spend the Return, even though they
            // exceed the cover.
            for (DamageSource bypass : List.of(level.damageSources().genericKill(), level.damageSources().fellOutOfWorld())) {
                LivingDamageEvent.Pre end = pre(hunter, bypass, 1000f);
                MonarchPowerHandler.onFatalBlow(end);
                helper.assertTrue(!returnSpent(hunter), "Sovereign's Return was spent on " + bypass.getMsgId());
            }

            // A blow of 40 against the same 36 of cover must spend the Return.
            LivingDamageEvent.Pre fatal = pre(hunter, level.damageSources().mobAttack(zombie), bar + 20f);
            MonarchPowerHandler.onFatalBlow(fatal);
            helper.assertTrue(returnSpent(hunter),
                "a blow past health and absorption did not spend Sovereign's Return - the handler never fires");

            removeAbsorption(hunter);
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void returnRechargesOnlyInANewInstance(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockMonarch(helper, true, true, false, false);

        GameTestSupport.finish(helper, () -> {
            CompoundTag persisted = GameTestSupport.persisted(hunter);
            persisted.putString(TAG_POWERS, MonarchPower.SOVEREIGN_RETURN.id());
            persisted.putBoolean(TAG_RETURN_SPENT, true);

            // With no instance id, a dimension change must leave the Return spent.
            hunter.getPersistentData().remove(ROOT_INSTANCE);
            changeDimension(hunter);
            helper.assertTrue(returnSpent(hunter),
                "walking between dimensions outside any dungeon recharged the Return");

            // Entering instance a through a dimension change must recharge the Return.
            hunter.getPersistentData().putString(ROOT_INSTANCE, "gametest-instance-a");
            changeDimension(hunter);
            helper.assertTrue(!returnSpent(hunter),
                "entering a new dungeon instance did not recharge the Return");

            // Spent again while still in instance a, another change there must keep it spent.
            GameTestSupport.persisted(hunter).putBoolean(TAG_RETURN_SPENT, true);
            changeDimension(hunter);
            helper.assertTrue(returnSpent(hunter),
                "a dimension change inside the same instance recharged the Return");

            // Switching to instance b, noteDungeon alone must report a new dungeon and recharge;
            // called again for the same instance it reports false and leaves the spent flag alone.
            hunter.getPersistentData().putString(ROOT_INSTANCE, "gametest-instance-b");
            helper.assertTrue(MonarchPowerHandler.noteDungeon(hunter),
                "noteDungeon did not see gametest-instance-b as a new dungeon");
            helper.assertTrue(!returnSpent(hunter),
                "a second, different instance did not recharge the Return");

            GameTestSupport.persisted(hunter).putBoolean(TAG_RETURN_SPENT, true);
            helper.assertTrue(!MonarchPowerHandler.noteDungeon(hunter) && returnSpent(hunter),
                "noteDungeon recharged the Return a second time for the same instance");
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void authorityHealthSurvivesSaveLoad(GameTestHelper helper) {
        ServerPlayer holder = GameTestSupport.mockMonarch(helper, false, true, false, false);
        ServerPlayer reloaded = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);

        GameTestSupport.finish(helper, () -> {
            float unboosted = holder.getMaxHealth();
            // A respawn event is fired by hand so SystemAuthority applies the health bonus, and
            // the maximum must rise by more than 0.5.
            SystemAuthority.onRespawn(new PlayerEvent.PlayerRespawnEvent(holder, false));
            float boosted = holder.getMaxHealth();
            helper.assertTrue(boosted > unboosted + 0.5f,
                "the System's health bonus never reached the hunter: " + unboosted + " -> " + boosted);

            holder.setHealth(boosted);
            // UUID is removed before loading, so the second mock keeps its own id and two players
            // in the level do not share one.
            CompoundTag saved = holder.saveWithoutId(new CompoundTag());
            saved.remove("UUID");
            // The plain survival hunter loads the holder's data; its maximum and current health
            // must both match the boosted value within 0.01, so the modifier and the health above
            // the base both survive the save.
            reloaded.load(saved);

            helper.assertTrue(Math.abs(reloaded.getMaxHealth() - boosted) < 0.01f,
                "after a save and load the maximum health is " + reloaded.getMaxHealth() + ", not " + boosted
                    + " - the System's modifier is not saved");
            helper.assertTrue(Math.abs(reloaded.getHealth() - boosted) < 0.01f,
                "a hunter saved on " + boosted + " health came back on " + reloaded.getHealth());
        }, holder, reloaded);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void ascensionHonoursJejuRuleAndHeart(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        ServerPlayer seasoned = GameTestSupport.mockMonarch(helper, false, false, false, false);
        ServerPlayer heartHolder = GameTestSupport.mockMonarch(helper, false, true, true, false);
        ServerPlayer fresh = GameTestSupport.mockMonarch(helper, false, false, false, false);

        GameTestSupport.finish(helper, () -> {
            // Thirty clears of the first listed dungeon, or of the id gametest when the index is
            // empty, are recorded on the seasoned hunter.
            String dungeon = ContentIndex.dungeonList().isEmpty()
                ? "gametest" : ContentIndex.dungeonList().get(0).id();
            for (int clear = 0; clear < 30; clear++) {
                DungeonCodex.recordClear(seasoned, dungeon);
            }

            GameRules.BooleanValue jeju = level.getGameRules().getRule(SlrGameRules.JEJU);
            boolean previous = jeju.get();
            try {
                // The Jeju rule's value is saved, switched on for the first checks, off for the
                // last, and restored in finally.
                jeju.set(true, server);
                helper.assertTrue(AscensionHandler.earned(heartHolder, Ascension.AWAKENED_VESSEL)
                        && AscensionHandler.earned(heartHolder, Ascension.RULER_CANDIDATE),
                    "the Black Heart does not open the Awakened Vessel and Ruler Candidate rungs");
                helper.assertTrue(!AscensionHandler.earned(fresh, Ascension.AWAKENED_VESSEL),
                    "a hunter with no clears and no heart earned Awakened Vessel");

                // The check on the seasoned hunter runs only when JejuIslandData reports no island
                // in the level.
                if (!JejuIslandData.get(level).exists()) {
                    helper.assertTrue(!AscensionHandler.earned(seasoned, Ascension.AWAKENED_VESSEL),
                        "Awakened Vessel was earned with Jeju on, no island and no island ever seen freed");
                }

                // Once Jeju has been seen freed, the rung stays even when the island is gone.
                GameTestSupport.persisted(seasoned).putBoolean(TAG_JEJU_SEEN, true);
                helper.assertTrue(AscensionHandler.earned(seasoned, Ascension.AWAKENED_VESSEL),
                    "a hunter who once saw Jeju freed lost the Awakened Vessel rung when the island went away");
                // The flag is removed again, so the Jeju-off check below rests on the thirty
                // clears alone.
                GameTestSupport.persisted(seasoned).remove(TAG_JEJU_SEEN);

                // With Jeju off, thirty clears must earn the rung and no clears must not.
                jeju.set(false, server);
                helper.assertTrue(AscensionHandler.earned(seasoned, Ascension.AWAKENED_VESSEL),
                    "with slrJejuIsland off, thirty clears still do not earn Awakened Vessel");
                helper.assertTrue(!AscensionHandler.earned(fresh, Ascension.AWAKENED_VESSEL),
                    "with slrJejuIsland off, a hunter with no clears earned Awakened Vessel");
            } finally {
                jeju.set(previous, server);
            }
        }, seasoned, heartHolder, fresh);
    }

    /**
     * Runs one blow through the handlers in a fixed order on one shared DamageContainer. The
     * Monarch's incoming hook runs first and the heart's incoming hook only if that did not
     * cancel; a cancellation returns a refused Blow of 0 and 0. Otherwise the amount after the
     * incoming stage is kept as Blow.incoming, and the pre stage gives Blow.reaches.
     */
    private static Blow chain(ServerPlayer player, DamageSource source, float amount) {
        DamageContainer container = new DamageContainer(source, amount);

        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(player, container);
        Monarch.onIncomingDamage(incoming);
        if (!incoming.isCanceled()) {
            BlackHeartHandler.onIncomingDamage(incoming);
        }
        if (incoming.isCanceled()) {
            return new Blow(0f, 0f, true);
        }

        // Captured before the pre stage, so tests can tell the softening apart from the floor or
        // cap that God dominion applies afterwards.
        float afterIncoming = incoming.getAmount();

        // The Pre event wraps the same container the incoming handlers changed, so it continues
        // from their result rather than the raw amount.
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(player, container);
        // God dominion runs before the heart's fatal-blow hook, so any floor or cap is already
        // applied when the heart decides whether to act.
        GodDominion.onPlayerPre(pre);
        BlackHeartHandler.onFatalBlow(pre);
        return new Blow(afterIncoming, pre.getNewDamage(), false);
    }

    /**
     * Builds a pre-damage event on a fresh container without any incoming stage, for tests that
     * call a single fatal-blow handler on its own.
     */
    private static LivingDamageEvent.Pre pre(ServerPlayer player, DamageSource source, float amount) {
        return new LivingDamageEvent.Pre(player, new DamageContainer(source, amount));
    }

    /**
     * Asserts the tier, then that complete() is true exactly when the expected tier is COMPLETE,
     * so both reads must agree for every mock.
     */
    private static void expectTier(GameTestHelper helper, ServerPlayer player, MonarchIdentity.Tier expected, String who) {
        MonarchIdentity.Tier tier = MonarchIdentity.tier(player);
        helper.assertTrue(tier == expected, who + " reads as " + tier + ", expected " + expected);
        helper.assertTrue(MonarchIdentity.complete(player) == (expected == MonarchIdentity.Tier.COMPLETE),
            who + ": complete() disagrees with tier() " + tier);
    }

    /**
     * Calls cooldownSeconds with the given rule value and set flag and fails with both inputs
     * named if the seconds differ.
     */
    private static void expectCooldown(GameTestHelper helper, int rule, boolean fullSet, int expected) {
        int seconds = BlackHeart.cooldownSeconds(rule, fullSet);
        helper.assertTrue(seconds == expected,
            "cooldownSeconds(" + rule + ", " + fullSet + ") is " + seconds + ", expected " + expected);
    }

    /**
     * Raises the MAX_ABSORPTION ceiling by the amount before setting it, because
     * setAbsorptionAmount clamps to that ceiling and would otherwise cut the shield. Removing the
     * old modifier first keeps a repeated call from adding the same id twice.
     */
    private static void giveAbsorption(ServerPlayer player, float amount) {
        AttributeInstance ceiling = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (ceiling != null) {
            ceiling.removeModifier(TEST_ABSORPTION);
            ceiling.addTransientModifier(new AttributeModifier(TEST_ABSORPTION, amount, AttributeModifier.Operation.ADD_VALUE));
        }
        player.setAbsorptionAmount(amount);
    }

    /**
     * Zeroes the absorption first, then drops the ceiling modifier, leaving the player without the
     * test's shield.
     */
    private static void removeAbsorption(ServerPlayer player) {
        player.setAbsorptionAmount(0f);
        AttributeInstance ceiling = player.getAttribute(Attributes.MAX_ABSORPTION);
        if (ceiling != null) {
            ceiling.removeModifier(TEST_ABSORPTION);
        }
    }

    /**
     * Reads the spent flag through MonarchPowerHandler, not the raw tag, so the tests check the
     * handler's own view.
     */
    private static boolean returnSpent(ServerPlayer player) {
        return MonarchPowerHandler.returnSpent(player);
    }

    /**
     * Fires an overworld-to-nether change event at the handler by hand; the player does not
     * actually move.
     */
    private static void changeDimension(ServerPlayer player) {
        MonarchPowerHandler.onChangedDimension(new PlayerEvent.PlayerChangedDimensionEvent(player, Level.OVERWORLD, Level.NETHER));
    }

    /**
     * Copies every worn armour piece, the offhand and each main inventory stack into item entities
     * at the player's position and empties the slots, so the player is left with none of them.
     * Main-hand items are covered because they sit in the main inventory list.
     */
    private static List<ItemEntity> dropEverything(ServerLevel level, ServerPlayer player) {
        List<ItemEntity> drops = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.getType() != EquipmentSlot.Type.HUMANOID_ARMOR && slot != EquipmentSlot.OFFHAND) {
                continue;
            }
            ItemStack worn = player.getItemBySlot(slot);
            if (!worn.isEmpty()) {
                drops.add(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), worn.copy()));
                player.setItemSlot(slot, ItemStack.EMPTY);
            }
        }
        for (int index = 0; index < player.getInventory().items.size(); index++) {
            ItemStack held = player.getInventory().items.get(index);
            if (!held.isEmpty()) {
                drops.add(new ItemEntity(level, player.getX(), player.getY(), player.getZ(), held.copy()));
                player.getInventory().items.set(index, ItemStack.EMPTY);
            }
        }
        return drops;
    }

    /**
     * Counts the item across the main inventory, armour and offhand lists, adding stack sizes, so
     * a duplicate anywhere raises the count above 1.
     */
    private static int carried(ServerPlayer player, Item item) {
        int count = 0;
        for (List<ItemStack> compartment
                : List.of(player.getInventory().items, player.getInventory().armor, player.getInventory().offhand)) {
            for (ItemStack stack : compartment) {
                if (stack.is(item)) {
                    count += stack.getCount();
                }
            }
        }
        return count;
    }
}
