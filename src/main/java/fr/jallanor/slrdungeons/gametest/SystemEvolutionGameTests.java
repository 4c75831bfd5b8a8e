/*
 * Game tests for the System's evolution on a player. Each test builds a mock Monarch or hunter and
 * writes skill levels, points or powers straight into the player's persisted tag. It then calls
 * SkillHandler, SystemEvolution, ShadowLegion or SystemDailyTask and checks the attribute
 * modifiers, tier, costs, points and chat lines that follow. Every body runs inside
 * GameTestSupport.finish together with its player. The tag keys below must match the ones the
 * progress code reads, or these writes would never reach it.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.Monarch;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.system.SystemDailyTask;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemTier;
import fr.jallanor.slrdungeons.story.StoryHandler;

import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * What the System's evolution changes on a Monarch's sheet: skill levels
 * moving attributes, crossing into a new tier, and the exclusives that pay
 * through other systems.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class SystemEvolutionGameTests {
    /**
     * Persisted-tag key for unspent skill points; the first test puts 10 here so a purchase can be
     * afforded.
     */
    private static final String TAG_SKILL_POINTS = "slrdungeons_skill_points";
    /**
     * Prefix joined with a skill's id to form that skill's level key, for example this prefix plus
     * Skill.VITALITY.id() holds the Vitality level.
     */
    private static final String TAG_SKILL = "slrdungeons_skill_";
    /**
     * Key for the chosen Monarch powers, held as one comma-separated string of power ids.
     */
    private static final String TAG_POWERS = "slrdungeons_monarch_powers";

    /**
     * Only static test methods live here, so the class is never instantiated.
     */
    private SystemEvolutionGameTests() {
    }

    /**
     * Spending one Ferocity point on a Monarch raises the attack damage by
     * exactly the level's rate. The test compares the same hand before and
     * after the purchase, then reads the modifier back to prove it is a total
     * multiplier.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void skillLevelIsFeltByAMonarch(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, false, true, false, false);
        GameTestSupport.finish(helper, () -> {
            // Refresh and apply first so any existing modifiers are already on the body; the
            // baseline read below then includes them, and the ratio isolates the one new level.
            Monarch.refresh(monarch);
            SkillHandler.apply(monarch);
            // Points are granted only after the sheet is laid, so the purchase has ten to draw
            // from.
            GameTestSupport.persisted(monarch).putInt(TAG_SKILL_POINTS, 10);
            double before = monarch.getAttributeValue(Attributes.ATTACK_DAMAGE);

            helper.assertTrue(SkillHandler.spend(monarch, Skill.FEROCITY) == SkillHandler.Result.SPENT,
                    "a Ferocity level with ten points in hand was refused");
            double after = monarch.getAttributeValue(Attributes.ATTACK_DAMAGE);
            // A total multiplier scales the final value by 1 + amount, so for a per-level rate r
            // the ratio must land within 0.01 of 1 + r whatever the base damage is; a rate of
            // 0.05, for instance, must show as x1.05.
            double ratio = after / before;

            helper.assertTrue(Math.abs(ratio - (1.0D + Skill.FEROCITY.perLevel())) < 0.01D,
                    "one Ferocity level moved a Monarch's damage by x" + ratio + " (" + before + " -> " + after + ")");

            // The modifier is looked up by its mod-namespaced id skill_ferocity; a missing
            // modifier and a wrong operation both fail the same assertion.
            AttributeModifier modifier = monarch.getAttribute(Attributes.ATTACK_DAMAGE)
                    .getModifier(SlrDungeons.id("skill_ferocity"));
            helper.assertTrue(modifier != null
                            && modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                    "Ferocity is not a total multiplier");

            // Queued chat lines are drained, and at least one must carry the skill_felt
            // translation key.
            List<Component> lines = GameTestSupport.drainLines(monarch, false);
            helper.assertTrue(lines.stream().anyMatch(line -> GameTestSupport.mentions(line,
                            "message.slrdungeons.system.skill_felt")),
                    "the purchase did not say what it changed");
        }, monarch);
    }

    /**
     * The System is judged on what has been put into it: Vitality 3 and two
     * Monarch powers make eleven invested points, the Player's System. The
     * tier then hands out total multipliers by modifier id, and a respawn
     * lays them again.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void tierBonusesFollowInvestedPoints(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            CompoundTag persisted = GameTestSupport.persisted(hunter);
            // Vitality 3 together with the two comma-separated powers below is expected to total
            // 11 invested.
            persisted.putInt(TAG_SKILL + Skill.VITALITY.id(), 3);
            persisted.putString(TAG_POWERS, "unbroken_will,shadow_tithe");

            // invested is read a second time in the message so a failure shows the actual total.
            helper.assertTrue(SystemEvolution.invested(hunter) == 11,
                    "Vitality 3 and two powers should be 11 invested, read "
                            + SystemEvolution.invested(hunter));
            helper.assertTrue(SystemEvolution.tier(hunter) == SystemTier.PLAYER,
                    "11 invested should be the Player's System, read " + SystemEvolution.tier(hunter));

            // Each expected amount is the Player tier's rate for that attribute: 4% health, 3%
            // damage and 1% speed, all laid as total multipliers under SystemEvolution's own ids.
            SystemEvolution.apply(hunter);
            expect(helper, hunter.getAttribute(Attributes.MAX_HEALTH), SystemEvolution.HEALTH_ID, 0.04D);
            expect(helper, hunter.getAttribute(Attributes.ATTACK_DAMAGE), SystemEvolution.DAMAGE_ID, 0.03D);
            expect(helper, hunter.getAttribute(Attributes.MOVEMENT_SPEED), SystemEvolution.SPEED_ID, 0.01D);

            // Removing the health modifier by hand leaves the body without it, so the check after
            // the respawn handler shows the handler itself lays it back at 0.04.
            hunter.getAttribute(Attributes.MAX_HEALTH).removeModifier(SystemEvolution.HEALTH_ID);
            SystemEvolution.onRespawn(new PlayerEvent.PlayerRespawnEvent(hunter, false));
            expect(helper, hunter.getAttribute(Attributes.MAX_HEALTH), SystemEvolution.HEALTH_ID, 0.04D);
        }, hunter);
    }

    /**
     * Crossing a tier speaks once. The peak mark is what keeps a later check
     * from announcing the same tier again.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void tierCrossingIsAnnouncedOnce(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // Clearing the peak first keeps a mark left by an earlier run from hiding the
            // announcement; with nothing invested the check must leave the peak at tier 0.
            SystemEvolution.forgetPeak(hunter);
            SystemEvolution.checkTier(hunter);
            helper.assertTrue(SystemEvolution.peak(hunter) == 0, "a fresh hunter was not recognised at tier 0");

            // Haste 2 is expected to count as 3 invested, enough for the Awakened tier.
            GameTestSupport.persisted(hunter).putInt(TAG_SKILL + Skill.HASTE.id(), 2);
            // Draining before the check discards older lines, so only what this checkTier call
            // says is examined.
            GameTestSupport.drainLines(hunter, false);
            SystemEvolution.checkTier(hunter);
            // The peak is kept as the tier's ordinal.
            helper.assertTrue(SystemEvolution.peak(hunter) == SystemTier.AWAKENED.ordinal(),
                    "3 invested did not reach the Awakened System");
            helper.assertTrue(GameTestSupport.drainLines(hunter, false).stream()
                            .anyMatch(line -> GameTestSupport.mentions(line, SystemTier.AWAKENED.voiceKey())),
                    "the Awakened System arrived without its voice line");

            // A second check with nothing changed finds the peak already at Awakened and must stay
            // silent.
            SystemEvolution.checkTier(hunter);
            helper.assertTrue(GameTestSupport.drainLines(hunter, false).stream()
                            .noneMatch(line -> GameTestSupport.mentions(line, SystemTier.AWAKENED.voiceKey())),
                    "the same tier was announced twice");
        }, hunter);
    }

    /**
     * The exclusives that pay through other systems: a Commander summons for
     * 90% of the rank's cost, and the Commander's daily task pays once its
     * goal is reached, and only once a day.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void legionDiscountAndDailyTaskPay(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, true, true, false, false);
        GameTestSupport.finish(helper, () -> {
            // Vitality 8 alone is expected to total 36 invested, the Commander tier.
            GameTestSupport.persisted(monarch).putInt(TAG_SKILL + Skill.VITALITY.id(), 8);
            helper.assertTrue(SystemEvolution.activeTier(monarch) == SystemTier.COMMANDER,
                    "36 invested should be the Commander's System, read "
                            + SystemEvolution.activeTier(monarch));

            // A bare tag holding only a rank of 2 feeds both cost methods; the one-argument form
            // gives the undiscounted cost.
            CompoundTag entry = new CompoundTag();
            entry.putInt("rank", 2);
            int full = ShadowLegion.summonCost(entry);
            int paid = ShadowLegion.summonCost(monarch, entry);
            // The discount is 90% rounded half up with a floor of 1: a full cost of 10 becomes 9,
            // while 5 gives round(4.5) = 5, so small costs can keep their full price.
            helper.assertTrue(paid == Math.max(1, (int) Math.round(full * 0.9D)),
                    "the Commander's System charged " + paid + " of " + full + " MP, not a tenth off");

            // The reward is measured as the change in System points, so points held before the
            // test do not matter.
            int before = StoryHandler.points(monarch);
            int goal = SystemTier.COMMANDER.dailyGoal();
            // note returns true only on the call that completes the goal: goal - 1 creatures must
            // not finish it and one more must; with a goal of 1 the first call would note zero.
            helper.assertTrue(!SystemDailyTask.note(monarch, goal - 1), "the task finished one creature early");
            helper.assertTrue(SystemDailyTask.note(monarch, 1), "the last creature did not finish the task");
            helper.assertTrue(StoryHandler.points(monarch) == before + SystemTier.COMMANDER.dailyReward(),
                    "the task paid " + (StoryHandler.points(monarch) - before) + " System points");
            // Even a whole goal's worth on the same day must not pay again.
            helper.assertTrue(!SystemDailyTask.note(monarch, goal), "the task paid twice in one day");
        }, monarch);
    }

    /**
     * With the evolution rule off the tier lays no attribute, and the Legion
     * falls back to the rank's full cost.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void evolutionOffStripsTheTier(GameTestHelper helper) {
        ServerPlayer monarch = GameTestSupport.mockMonarch(helper, true, true, false, false);
        // The rule handle is taken outside the body so the finally block can turn the rule back on
        // even when an assertion throws, leaving it on for the rest of the slrdungeons_rules
        // batch.
        GameRules.BooleanValue rule = helper.getLevel().getGameRules()
                .getRule(SlrGameRules.SYSTEM_EVOLUTION);
        GameTestSupport.finish(helper, () -> {
            try {
                // Vitality 10 is expected to total 55 invested, so a tier health modifier must
                // appear.
                GameTestSupport.persisted(monarch).putInt(TAG_SKILL + Skill.VITALITY.id(), 10);
                SystemEvolution.apply(monarch);
                helper.assertTrue(monarch.getAttribute(Attributes.MAX_HEALTH)
                                .getModifier(SystemEvolution.HEALTH_ID) != null,
                        "55 invested left no tier health on the body");

                // Passing the server sends the change through the game's own rule update; apply is
                // then called again to see it drop the tier.
                rule.set(false, helper.getLevel().getServer());
                SystemEvolution.apply(monarch);
                helper.assertTrue(monarch.getAttribute(Attributes.MAX_HEALTH)
                                .getModifier(SystemEvolution.HEALTH_ID) == null,
                        "the tier's health stayed with the rule off");

                CompoundTag entry = new CompoundTag();
                // An empty entry has no rank; with the rule off, the Monarch-aware cost must equal
                // the plain one for it.
                helper.assertTrue(ShadowLegion.summonCost(monarch, entry) == ShadowLegion.summonCost(entry),
                        "the Legion discount stayed with the rule off");
            } finally {
                rule.set(true, helper.getLevel().getServer());
            }
        }, monarch);
    }

    /**
     * Fails unless the attribute carries a modifier with this id, of total-multiplier type, whose
     * amount is within 1e-4 of the expected one. A missing attribute yields a null modifier and
     * fails the first check, which throws before the null is used.
     */
    private static void expect(GameTestHelper helper, AttributeInstance instance,
                               ResourceLocation id, double amount) {
        AttributeModifier modifier = instance == null ? null : instance.getModifier(id);
        helper.assertTrue(modifier != null, "no " + id + " modifier");
        helper.assertTrue(modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL,
                id + " is not a total multiplier");
        helper.assertTrue(Math.abs(modifier.amount() - amount) < 1.0E-4D,
                id + " carries " + modifier.amount() + ", expected " + amount);
    }
}
