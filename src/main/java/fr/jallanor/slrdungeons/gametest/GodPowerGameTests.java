/*
 * Runs the combat rules for God-rank creatures as Minecraft game tests. They cover the attack and
 * health modifiers driven by the God damage and health game rules, the share of a blow a creature
 * keeps in a dungeon, the projectile ward, the divine keys that decide whether a blow lands, the
 * altar cycle that opens a vulnerability window, and the Divine Shard drop rolls. Most tests build
 * or summon creatures on the shared platform template, then call GodDominion.factor or refusalKey
 * with explicit in-dungeon, complete-Monarch and window flags instead of entering a real dungeon.
 * Game rules are level-wide, so each test that changes one saves its value and restores it in a
 * finally block. The keyless helper switches invincibility and the Dominion off so that only
 * endurance and the ward shape the result.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.GodDominionRules;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.boss.DungeonBossEntity;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.DivineShardDrops;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.HealthCeiling;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the powers of God-rank creatures: their modifiers, their endurance, the ward,
 * the divine keys, the altars and the Divine Shard drops.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class GodPowerGameTests {

    /**
     * Ids of the modifiers that a God creature's attack-damage and max-health attributes carry.
     * godDamage and godHealth look them up, and a null result means the modifier is absent.
     */
    private static final ResourceLocation GOD_DAMAGE = SlrDungeons.id("god_damage");
    private static final ResourceLocation GOD_HEALTH = SlrDungeons.id("god_health");
    /**
     * Persistent-data keys. The first holds a party scale that partyScaleDividesTheShare writes
     * directly as 2.25 and 0.5. The second is a flag that shadowsAndAbilityAddsAreExempt sets to
     * mark a creature as an ability's add.
     */
    private static final String PARTY_SCALE = "slrdungeons_god_party_scale";
    private static final String ABILITY_ADD = "slrdungeons_ability_add";

    /**
     * Fallbacks passed to SlrGameRules.count when the level holds no value for the God damage and
     * health rules. The max-health ceiling check in godBossCarriesTheDefaultGodModifiers only runs
     * when the health rule is at least the 400 given here.
     */
    private static final int DEFAULT_DAMAGE_PERCENT = 150;
    private static final int DEFAULT_HEALTH_PERCENT = 400;
    /**
     * Non-default percentages used in godRulesMultiplyTheFinishedNumbers. Their modifiers, 175/100
     * - 1 = 0.75 and 250/100 - 1 = 1.5, can be told apart from the 0.5 and 3.0 that the 150 and
     * 400 defaults give.
     */
    private static final int GOD_DAMAGE_PERCENT = 175;
    private static final int GOD_HEALTH_PERCENT = 250;

    /** The ceiling Minecraft clamps {@code generic.max_health} to unless it is raised. */
    private static final float OLD_HEALTH_CEILING = 1024.0F;
    /** The size of the test blow. */
    private static final float BLOW = 60.0F;

    /** The designed share of a blow each tier keeps in a dungeon under the default rule. */
    private static final Map<MobTier, Double> DESIGNED_SHARE = new EnumMap<>(Map.of(
            MobTier.NORMAL, 0.40D,
            MobTier.ELITE, 0.30D,
            MobTier.MINI_BOSS, 0.18D,
            MobTier.BOSS, 0.08D));

    /**
     * Absolute tolerance for comparing what is kept of a 60-point blow. close() uses a relative
     * tolerance instead, for the much larger values of the strike and cap tests.
     */
    private static final float EPSILON = 0.001F;

    private GodPowerGameTests() {}

    /**
     * Summons a God boss and a rank-S boss under whatever God damage and health rules the level
     * holds. After five ticks it checks that the God boss carries modifiers matching those rules,
     * that the S boss carries neither, and that the generic.max_health ceiling has been lifted.
     */
    @GameTest(template = "gametest/platform")
    public static void godBossCarriesTheDefaultGodModifiers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CreatureDefinition god = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS);
        CreatureDefinition lower = GameTestSupport.requireRank(DungeonRank.S, MobTier.BOSS);
        // Reads the live rule values, so the expected modifiers follow the level's current
        // settings rather than fixed numbers.
        int damageRule = SlrGameRules.count(level, SlrGameRules.GOD_DAMAGE, DEFAULT_DAMAGE_PERCENT);
        int healthRule = SlrGameRules.count(level, SlrGameRules.GOD_HEALTH, DEFAULT_HEALTH_PERCENT);
        DungeonMobEntity boss = GameTestSupport.summon(helper, god, GameTestSupport.SPOTS[0], 0);
        DungeonMobEntity sBoss = GameTestSupport.summon(helper, lower, GameTestSupport.SPOTS[3], 0);

        // The checks run five ticks later, after the summoned bosses have been in the world for a
        // few ticks.
        helper.runAfterDelay(5L, () -> {
            String who = god.id() + " (God boss)";
            expectGodModifier(helper, who, godDamage(boss), damageRule, "slrGodDamagePercent");
            expectGodModifier(helper, who, godHealth(boss), healthRule, "slrGodHealthPercent");
            helper.assertTrue(godDamage(sBoss) == null && godHealth(sBoss) == null,
                    lower.id() + " (rank S) carries a God modifier: "
                            + godDamage(sBoss) + " / " + godHealth(sBoss));
            // Sanitizing Double.MAX_VALUE returns the attribute's current upper bound, which the
            // failure message prints next to the one the test expects.
            helper.assertTrue(HealthCeiling.raised(),
                    "the generic.max_health ceiling is "
                            + Attributes.MAX_HEALTH.value().sanitizeValue(Double.MAX_VALUE)
                            + ", not 1000000.0 - HealthCeiling.raise did not run or failed (see the log)");
            // With a smaller multiplier the boss's bar need not exceed 1024 even when the ceiling
            // is lifted, so the check is skipped there.
            if (healthRule >= DEFAULT_HEALTH_PERCENT) {
                helper.assertTrue(boss.getMaxHealth() > OLD_HEALTH_CEILING,
                        who + " has " + boss.getMaxHealth() + " max health under slrGodHealthPercent "
                                + healthRule + " - it is still clamped at the old ceiling of " + OLD_HEALTH_CEILING);
            }
            helper.succeed();
        });
    }

    /**
     * Sets both God rules to 100 and the champion chance to 0 just for the summon. It then expects
     * no God modifier at all, because a multiplier of 1.0 has nothing to contribute.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void godRulesAtOneHundredAttachNothing(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CreatureDefinition god = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS);
        GameRules.IntegerValue damage = level.getGameRules().getRule(SlrGameRules.GOD_DAMAGE);
        GameRules.IntegerValue health = level.getGameRules().getRule(SlrGameRules.GOD_HEALTH);
        GameRules.IntegerValue champions = level.getGameRules().getRule(SlrGameRules.CHAMPION_CHANCE);
        int previousDamage = damage.get();
        int previousHealth = health.get();
        int previousChampions = champions.get();
        DungeonMobEntity boss;
        try {
            // A champion chance of 0 keeps champion selection out of the summoned boss's setup.
            damage.set(100, server);
            health.set(100, server);
            champions.set(0, server);
            boss = GameTestSupport.summon(helper, god, GameTestSupport.SPOTS[0], 0);
        } finally {
            damage.set(previousDamage, server);
            health.set(previousHealth, server);
            champions.set(previousChampions, server);
        }
        // boss is assigned inside the try, so it is copied into an effectively final local that
        // the lambda can capture.
        DungeonMobEntity plain = boss;
        helper.runAfterDelay(5L, () -> {
            String who = god.id() + " (God boss)";
            expectGodModifier(helper, who, godDamage(plain), 100, "slrGodDamagePercent");
            expectGodModifier(helper, who, godHealth(plain), 100, "slrGodHealthPercent");
            helper.succeed();
        });
    }

    /**
     * Sets 175 and 250 percent and summons a God boss, an ordinary God creature and a rank-S boss.
     * Each God creature should carry 0.75 and 1.5 ADD_MULTIPLIED_TOTAL modifiers and spawn at full
     * health, and the S boss should pick up neither rule.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void godRulesMultiplyTheFinishedNumbers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        CreatureDefinition godBoss = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS);
        CreatureDefinition godOrdinary = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL);
        CreatureDefinition lower = GameTestSupport.requireRank(DungeonRank.S, MobTier.BOSS);
        GameRules.IntegerValue damage = level.getGameRules().getRule(SlrGameRules.GOD_DAMAGE);
        GameRules.IntegerValue health = level.getGameRules().getRule(SlrGameRules.GOD_HEALTH);
        GameRules.IntegerValue champions = level.getGameRules().getRule(SlrGameRules.CHAMPION_CHANCE);
        int previousDamage = damage.get();
        int previousHealth = health.get();
        int previousChampions = champions.get();
        List<DungeonMobEntity> gods = new ArrayList<>();
        DungeonMobEntity sBoss;
        try {
            damage.set(GOD_DAMAGE_PERCENT, server);
            health.set(GOD_HEALTH_PERCENT, server);
            champions.set(0, server);
            gods.add(GameTestSupport.summon(helper, godBoss, GameTestSupport.SPOTS[0], 0));
            gods.add(GameTestSupport.summon(helper, godOrdinary, GameTestSupport.SPOTS[1], 0));
            sBoss = GameTestSupport.summon(helper, lower, GameTestSupport.SPOTS[3], 0);
        } finally {
            damage.set(previousDamage, server);
            health.set(previousHealth, server);
            champions.set(previousChampions, server);
        }
        // Effectively final copy of sBoss so the delayed lambda can capture it.
        DungeonMobEntity notGod = sBoss;
        helper.runAfterDelay(5L, () -> {
            for (DungeonMobEntity creature : gods) {
                String id = creature.definition().id() + " (" + creature.tier().id() + ")";
                expectGodModifier(helper, id, godDamage(creature), GOD_DAMAGE_PERCENT, "slrGodDamagePercent");
                expectGodModifier(helper, id, godHealth(creature), GOD_HEALTH_PERCENT, "slrGodHealthPercent");
                // Catches a bar raised after health was set. For example, a base bar of 100
                // multiplied by (1 + 1.5) becomes 250, and the creature must show 250 of 250, not
                // 100 of 250.
                helper.assertTrue(Math.abs(creature.getHealth() - creature.getMaxHealth()) < 0.01F,
                        id + " spawned wounded under slrGodHealthPercent " + GOD_HEALTH_PERCENT
                                + ": " + creature.getHealth() + " of " + creature.getMaxHealth());
            }
            helper.assertTrue(godDamage(notGod) == null && godHealth(notGod) == null,
                    lower.id() + " (rank S) picked up a God rule: "
                            + godDamage(notGod) + " / " + godHealth(notGod));
            helper.succeed();
        });
    }

    /**
     * Outside a dungeon (inDungeon false), both a God boss and an ordinary God creature should
     * keep the whole 60 from factor. A real hurt call should then take off only what armour
     * absorption leaves.
     */
    @GameTest(template = "gametest/platform")
    public static void enduranceStaysOutOfTheOverworld(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.summon(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0], 0);
        DungeonMobEntity ordinary = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL), GameTestSupport.SPOTS[1]);
        Zombie probe = probe(helper);

        helper.runAfterDelay(5L, () -> {
            // A melee source from the zombie probe. The ward test expects the ward to leave melee
            // blows whole, so only endurance could change the result here.
            DamageSource struck = level.damageSources().mobAttack(probe);
            helper.assertTrue(Math.abs(GodDominion.factor(boss, struck, BLOW, false, false) - BLOW) < EPSILON,
                    "outside a dungeon a God boss kept "
                            + GodDominion.factor(boss, struck, BLOW, false, false) + " of " + BLOW);
            helper.assertTrue(Math.abs(GodDominion.factor(ordinary, struck, BLOW, false, false) - BLOW) < EPSILON,
                    "outside a dungeon an ordinary God creature kept "
                            + GodDominion.factor(ordinary, struck, BLOW, false, false) + " of " + BLOW);

            // The whole path, end to end: only the armour may take anything off the blow.
            float expected = CombatRules.getDamageAfterAbsorb(boss, BLOW, struck, boss.getArmorValue(),
                    (float) boss.getAttributeValue(Attributes.ARMOR_TOUGHNESS));
            float before = boss.getHealth();
            // Clearing invulnerableTime stops the hurt-cooldown from ignoring or shrinking the
            // blow if the boss was hit shortly before.
            boss.invulnerableTime = 0;
            boss.hurt(struck, BLOW);
            float lost = before - boss.getHealth();
            // The tolerance is 2% of the expected loss plus 0.01. If armour leaves 50 of the 60,
            // any loss between 48.99 and 51.01 passes.
            helper.assertTrue(Math.abs(lost - expected) <= expected * 0.02F + 0.01F,
                    "a God boss on the platform lost " + lost + " to a blow of " + BLOW
                            + "; its armour alone leaves " + expected
                            + " - something is enduring or refusing blows outside a dungeon");
            helper.succeed();
        });
    }

    /**
     * Builds one God creature per tier on successive SPOTS, so SPOTS needs at least as many
     * entries as MobTier has values. With refusal and the cap switched off, it records what each
     * keeps of a 60-point blow in a dungeon and compares that with the share table.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void godCreaturesKeepTheirTierShareInADungeon(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The endurance rule falls back to 100, which is also the only value at which the design
        // shares are checked.
        int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
        DamageSource struck = level.damageSources().mobAttack(probe(helper));
        Map<MobTier, DungeonMobEntity> creatures = new EnumMap<>(MobTier.class);
        int spot = 0;
        for (MobTier tier : MobTier.values()) {
            creatures.put(tier, GameTestSupport.build(helper,
                    GameTestSupport.requireRank(DungeonRank.GOD, tier), GameTestSupport.SPOTS[spot++]));
        }

        Map<MobTier, Float> kept = new EnumMap<>(MobTier.class);
        // keyless turns the refusal and the cap off, so each recorded value should be the
        // endurance share alone.
        keyless(level, () -> creatures.forEach((mapTier, creature) ->
                kept.put(mapTier, GodDominion.factor(creature, struck, BLOW, true, false, false))));

        for (MobTier tier : MobTier.values()) {
            float share = kept.get(tier);
            // The factor is the share the table gives.
            double table = DungeonBalance.godEnduranceShare(tier, endurance, 1.0D);
            helper.assertTrue(Math.abs(share - BLOW * table) < EPSILON,
                    "a God " + tier.id() + " kept " + share + " of " + BLOW + " in a dungeon; the share"
                            + " table gives " + (BLOW * table));
            // The design table holds for the default rule only.
            if (endurance == 100) {
                // At the default rule, a 60 blow should leave 24 on a normal, 18 on an elite, 10.8
                // on a mini-boss and 4.8 on a boss.
                double designed = DESIGNED_SHARE.get(tier);
                helper.assertTrue(Math.abs(share - BLOW * designed) < EPSILON,
                        "a God " + tier.id() + " kept " + share + " of " + BLOW + "; the design says "
                                + Math.round(designed * 100) + "%, " + (BLOW * designed));
            }
        }
        // A strict ladder: each heavier tier keeps less than the lighter one before it. Equal
        // shares fail.
        helper.assertTrue(kept.get(MobTier.NORMAL) > kept.get(MobTier.ELITE)
                        && kept.get(MobTier.ELITE) > kept.get(MobTier.MINI_BOSS)
                        && kept.get(MobTier.MINI_BOSS) > kept.get(MobTier.BOSS),
                "the endurance ladder is out of order: " + kept);
        helper.succeed();
    }

    /**
     * Writes party scales straight into one boss's persistent data and compares the result with
     * godEnduranceShare at the same scale. An untouched twin boss gives the solo baseline.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void partyScaleDividesTheShare(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity solo = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[1]);
        DamageSource struck = level.damageSources().mobAttack(probe(helper));

        // Index 0 is the boss at scale 2.25, index 1 the untouched twin, and index 2 the same boss
        // rewritten to 0.5.
        float[] kept = new float[3];
        keyless(level, () -> {
            boss.getPersistentData().putDouble(PARTY_SCALE, 2.25D);
            kept[0] = GodDominion.factor(boss, struck, BLOW, true, false, false);
            kept[1] = GodDominion.factor(solo, struck, BLOW, true, false, false);
            // A scale under 1.0 is expected to count as solo.
            boss.getPersistentData().putDouble(PARTY_SCALE, 0.5D);
            kept[2] = GodDominion.factor(boss, struck, BLOW, true, false, false);
        });

        double partyShare = DungeonBalance.godEnduranceShare(MobTier.BOSS, endurance, 2.25D);
        helper.assertTrue(Math.abs(kept[0] - BLOW * partyShare) < EPSILON,
                "a God boss scaled for a party of four kept " + kept[0] + "; the share table gives "
                        + (BLOW * partyShare));
        // A larger party scale must lower the share kept, so the scaled boss has to keep strictly
        // less than its twin.
        helper.assertTrue(kept[0] < kept[1],
                "a God boss scaled for a party is not tougher than one that was not");
        double soloShare = DungeonBalance.godEnduranceShare(MobTier.BOSS, endurance, 1.0D);
        // The 0.5 scale is expected to match the solo share at 1.0 exactly.
        helper.assertTrue(Math.abs(kept[2] - BLOW * soloShare) < EPSILON,
                "a party scale of 0.5 made a God boss keep " + kept[2] + " rather than the solo "
                        + (BLOW * soloShare));
        helper.succeed();
    }

    /**
     * Changes slrGodEndurancePercent between factor calls, so each call must read the rule afresh.
     * At 200 the boss should keep half of what 100 leaves; if 100 leaves 4.8 of 60, then 200 must
     * leave 2.4. At 0 the blow should land whole.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void enduranceRuleReachesTheShare(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DamageSource struck = level.damageSources().mobAttack(probe(helper));
        GameRules.IntegerValue endurance = level.getGameRules().getRule(SlrGameRules.GOD_ENDURANCE);
        int previous = endurance.get();
        float[] kept = new float[3];
        // keyless restores the two boolean rules itself. This outer finally restores the endurance
        // rule even if a check inside throws.
        try {
            keyless(level, () -> {
                endurance.set(100, server);
                kept[0] = GodDominion.factor(boss, struck, BLOW, true, false, false);
                endurance.set(200, server);
                kept[1] = GodDominion.factor(boss, struck, BLOW, true, false, false);
                endurance.set(0, server);
                kept[2] = GodDominion.factor(boss, struck, BLOW, true, false, false);
            });
        } finally {
            endurance.set(previous, server);
        }
        helper.assertTrue(Math.abs(kept[1] - kept[0] / 2.0F) < EPSILON,
                "slrGodEndurancePercent 200 left a God boss keeping " + kept[1]
                        + ", not half of " + kept[0]);
        helper.assertTrue(Math.abs(kept[2] - BLOW) < EPSILON,
                "slrGodEndurancePercent 0 left a God boss keeping " + kept[2] + " of " + BLOW
                        + " - endurance is not off");
        helper.succeed();
    }

    /**
     * Checks wardAfterArmour, the multiplier applied after armour. A first-phase God boss should
     * let 1 - wardedShare(GOD) of a projectile through and leave melee whole, while a National
     * boss and a God mini-boss should show 1.0. The test then checks how the ward combines with
     * endurance in factor.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void wardAppliesAfterArmourWhereverTheBossStands(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
        DungeonMobEntity god = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity mini = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.MINI_BOSS), GameTestSupport.SPOTS[1]);
        DungeonMobEntity national = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.NATIONAL, MobTier.BOSS), GameTestSupport.SPOTS[2]);
        Zombie probe = probe(helper);
        DamageSource shot = level.damageSources().source(DamageTypes.THROWN, probe);
        DamageSource struck = level.damageSources().mobAttack(probe);

        // The casts below rely on both bosses being built as DungeonBossEntity. This assertion
        // gives a readable failure instead of a ClassCastException.
        helper.assertTrue(god instanceof DungeonBossEntity && national instanceof DungeonBossEntity,
                "a boss was not built as a DungeonBossEntity");
        // The through-factor is one minus the warded share. If that share were 0.25, a projectile
        // would keep 0.75 of its size, so 45 of a 60 blow.
        float warded = (float) (1.0D - DungeonBalance.wardedShare(DungeonRank.GOD));
        DungeonBossEntity godBoss = (DungeonBossEntity) god;
        helper.assertTrue(Math.abs(godBoss.wardAfterArmour(shot) - warded) < 1.0E-6F,
                "a God boss in its first phase lets " + godBoss.wardAfterArmour(shot)
                        + " of a projectile through; the ward is " + warded);
        helper.assertTrue(Math.abs(godBoss.wardAfterArmour(struck) - 1.0F) < 1.0E-6F,
                "a God boss in its first phase wards blows by hand as well: "
                        + godBoss.wardAfterArmour(struck));
        helper.assertTrue(Math.abs(((DungeonBossEntity) national).wardAfterArmour(shot) - 1.0F) < 1.0E-6F,
                "a National boss's ward moved after armour with God's; it has to stay in front of it");
        // Checked only when the mini-boss happens to be built as a DungeonBossEntity, since
        // otherwise it has no wardAfterArmour to call.
        if (mini instanceof DungeonBossEntity miniBoss) {
            helper.assertTrue(Math.abs(miniBoss.wardAfterArmour(shot) - 1.0F) < 1.0E-6F,
                    "a God mini-boss wards projectiles; it has no phases to rotate the ward through");
        }

        // Outside a dungeon only the ward applies to a projectile.
        float outside = GodDominion.factor(god, shot, BLOW, false, false);
        helper.assertTrue(Math.abs(outside - BLOW * warded) < EPSILON,
                "outside a dungeon a warded projectile left " + outside + " on a God boss, expected "
                        + (BLOW * warded));
        // In a dungeon the ward and the endurance share multiply.
        float[] inside = new float[1];
        // A one-element array lets the lambda hand its result out.
        keyless(level, () -> inside[0] = GodDominion.factor(god, shot, BLOW, true, false, false));
        double share = DungeonBalance.godEnduranceShare(MobTier.BOSS, endurance, 1.0D);
        // The ward and the share multiply. With a 0.75 through-factor and the 0.08 boss share, 60
        // × 0.75 × 0.08 leaves 3.6.
        helper.assertTrue(Math.abs(inside[0] - BLOW * warded * share) < EPSILON,
                "in a dungeon the ward and the endurance do not multiply: kept " + inside[0]
                        + ", expected " + (BLOW * warded * share));
        // A mini-boss outside a dungeon should keep the whole projectile, with neither ward nor
        // endurance applied.
        helper.assertTrue(Math.abs(GodDominion.factor(mini, shot, BLOW, false, false) - BLOW) < EPSILON,
                "outside a dungeon a God mini-boss kept less than a whole projectile");
        helper.succeed();
    }

    /**
     * For each tier, compares a 100000-point blow from a stranger (complete false) with one from a
     * complete Monarch (complete true), under the live rules. The expected values branch on
     * slrGodInvincible, slrGodDominion and the hit-cap percent, so the test holds whatever those
     * rules are set to.
     */
    @GameTest(template = "gametest/platform")
    public static void nonCompleteBlowsAreCappedCompleteOnesAreNot(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        int capPercent = SlrGameRules.count(level, SlrGameRules.GOD_HIT_CAP_PERCENT, 2);
        int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
        boolean invincible = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
        boolean dominion = SlrGameRules.enabled(level, SlrGameRules.GOD_DOMINION, true);
        DamageSource struck = level.damageSources().mobAttack(probe(helper));
        float huge = 100000.0F;

        int spot = 0;
        for (MobTier tier : MobTier.values()) {
            DungeonMobEntity creature = GameTestSupport.build(helper,
                    GameTestSupport.requireRank(DungeonRank.GOD, tier), GameTestSupport.SPOTS[spot++]);
            // The cap and the strike band are both fractions of this bar, the creature's current
            // max health.
            float bar = creature.getMaxHealth();
            float stranger = GodDominion.factor(creature, struck, huge, true, false, false);
            float monarch = GodDominion.factor(creature, struck, huge, true, true, false);
            float endured = (float) (huge * DungeonBalance.godEnduranceShare(tier, endurance, 1.0D));
            // The Monarch's band runs from 8% to 12% of the bar. A blow this large is expected to
            // land at the 12% top.
            float monarchStrike = GodDominionRules.divineStrike(huge, bar, 8.0F, 12.0F);
            // A boss takes the divine branch only while slrGodInvincible is on. With it off, a
            // boss falls through to the cap rules like the other tiers.
            if (tier == MobTier.BOSS && invincible) {
                // A divine boss refuses a blow that holds no key; a complete Monarch's blow
                // lands at the strike's cap.
                helper.assertTrue(stranger == 0.0F,
                        "a divine God boss kept " + stranger + " of a blow that holds no key; it must refuse it");
                helper.assertTrue(close(monarch, monarchStrike),
                        "a divine God boss kept " + monarch + " of a complete Monarch's huge blow;"
                                + " the strike's cap is " + monarchStrike);
            } else {
                // With the Dominion on, a blow not credited to a complete Monarch is capped at a
                // share of the bar; ordinary tiers get a cap 2.5 times higher than boss-like ones.
                float cap = bar * capPercent / 100.0F * (tier.isBossLike() ? 1.0F : 2.5F);
                // The cap applies only when the Dominion is on and the percent is positive, and
                // then only if it is below the endured amount. For a bar of 2000 at 2 percent, a
                // boss-like tier caps at 40 and an ordinary one at 100. A normal endures 100000 ×
                // 0.4 = 40000 at the default share, so it keeps 100.
                float strangerExpected = dominion && capPercent > 0 ? Math.min(endured, cap) : endured;
                helper.assertTrue(close(stranger, strangerExpected),
                        "a God " + tier.id() + " kept " + stranger + " of a huge blow not credited to a"
                                + " complete Monarch; expected " + strangerExpected
                                + (dominion ? " (the cap)" : " (endurance alone)"));
                // With the Dominion off a complete Monarch's blow is endured like any other.
                float monarchExpected = !dominion ? endured
                        : tier == MobTier.BOSS ? monarchStrike : huge;
                // With the Dominion on, a Monarch's blow lands whole (100000) on every non-boss
                // tier. A boss reaching this branch is not invincible and meets the 8–12% strike
                // instead.
                helper.assertTrue(close(monarch, monarchExpected),
                        "a God " + tier.id() + " kept " + monarch + " of a complete Monarch's huge blow;"
                                + " expected " + monarchExpected);
            }
        }
        helper.succeed();
    }

    /**
     * Measures a God mini-boss's share of a huge blow with the Dominion off and then on, leaving
     * endurance as the level holds it. Off, the result should be endurance alone. On, the cap
     * should bring it lower.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void dominionSwitchStandsTheCapDown(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        int endurance = SlrGameRules.count(level, SlrGameRules.GOD_ENDURANCE, 100);
        DungeonMobEntity mini = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.MINI_BOSS), GameTestSupport.SPOTS[0]);
        DamageSource struck = level.damageSources().mobAttack(probe(helper));
        float huge = 100000.0F;
        GameRules.BooleanValue dominion = level.getGameRules().getRule(SlrGameRules.GOD_DOMINION);
        boolean previous = dominion.get();
        float uncapped;
        float capped;
        try {
            dominion.set(false, server);
            uncapped = GodDominion.factor(mini, struck, huge, true, false, false);
            dominion.set(true, server);
            capped = GodDominion.factor(mini, struck, huge, true, false, false);
        } finally {
            dominion.set(previous, server);
        }

        // At the default share, endurance alone leaves 100000 × 0.18 = 18000. At a 2 percent cap,
        // the capped value is smaller for any bar under 900000.
        float endured = (float) (huge * DungeonBalance.godEnduranceShare(MobTier.MINI_BOSS, endurance, 1.0D));
        helper.assertTrue(close(uncapped, endured),
                "with slrGodDominion off a God mini-boss kept " + uncapped + " of a huge blow;"
                        + " endurance alone gives " + endured + " - the cap did not stand down");
        // Only the ordering is asserted, so the check holds for any cap that is smaller than the
        // endured amount.
        helper.assertTrue(capped < uncapped,
                "switching slrGodDominion back on did not bring the cap back");
        helper.succeed();
    }

    /**
     * Generic-kill and out-of-world damage should pass through factor whole, for both a boss and
     * an ordinary God creature in a dungeon, and refusalKey should report a key that passes. A
     * summoned boss then takes 25 generic_kill damage through the real hurt path.
     */
    @GameTest(template = "gametest/platform")
    public static void killAndVoidAreNeverEndured(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity built = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[1]);
        DungeonMobEntity ordinary = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL), GameTestSupport.SPOTS[2]);

        for (DamageSource ending : List.of(
                level.damageSources().genericKill(), level.damageSources().fellOutOfWorld())) {
            for (DungeonMobEntity creature : List.of(built, ordinary)) {
                float kept = GodDominion.factor(creature, ending, 500.0F, true, false, false);
                helper.assertTrue(Math.abs(kept - 500.0F) < EPSILON,
                        "a God " + creature.tier().id() + " kept " + kept + " of 500 "
                                + ending.getMsgId() + " - that damage must never be endured");
            }
            // The divine-keys test expects BYPASS for generic_kill. Here any passing key is
            // accepted for both sources.
            helper.assertTrue(GodDominion.refusalKey(built, ending, true, false, false).passes(),
                    "a divine God boss would refuse " + ending.getMsgId());
        }

        // Through the real hurt path, all of a generic_kill blow lands.
        DungeonMobEntity boss = GameTestSupport.summon(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0], 0);
        helper.runAfterDelay(5L, () -> {
            float before = boss.getHealth();
            boss.invulnerableTime = 0;
            // The expected loss is the full 25, with no armour term, unlike the melee check in
            // enduranceStaysOutOfTheOverworld.
            boss.hurt(level.damageSources().genericKill(), 25.0F);
            float lost = before - boss.getHealth();
            helper.assertTrue(Math.abs(lost - 25.0F) < 0.01F,
                    "a God boss lost " + lost + " to 25 generic_kill damage; all of it should land");
            helper.succeed();
        });
    }

    /**
     * Checks three exemptions. A shadow whose source is a God boss reads as God rank but endures
     * nothing. A tagged ordinary add endures nothing. A tagged boss-tier add keeps only the ward
     * and is not divine. An untagged creature serves as the control that endurance is on at all.
     */
    @GameTest(template = "gametest/platform")
    public static void shadowsAndAbilityAddsAreExempt(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        CreatureDefinition godBoss = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS);
        CreatureDefinition godOrdinary = GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL);
        Zombie probe = probe(helper);
        DamageSource struck = level.damageSources().mobAttack(probe);
        DamageSource shot = level.damageSources().source(DamageTypes.THROWN, probe);

        // A shadow raised from a God boss reads as God rank but is not a God creature.
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get()
                .create(level);
        // create can return null, and every later shadow check depends on a real instance.
        helper.assertTrue(shadow != null, "Could not build a dungeon shadow");
        // The source id is what makes the shadow report God rank. The next assertion guards that
        // premise so the exemption check proves something.
        shadow.setSourceId(godBoss.id());
        helper.assertTrue(shadow.dungeonRank() == DungeonRank.GOD,
                "a shadow raised from " + godBoss.id() + " does not read as God rank, so this proves"
                        + " nothing about it");
        helper.assertTrue(!GodDominion.isGodCreature(shadow),
                "a shadow raised from a God boss is treated as a God creature");
        // The shorter factor overload, still with inDungeon true, so a 60 blow must come back as
        // 60.
        helper.assertTrue(Math.abs(GodDominion.factor(shadow, struck, BLOW, true, false) - BLOW) < EPSILON,
                "a shadow raised from a God boss endured a blow in a dungeon");

        // An ability's add endures nothing.
        DungeonMobEntity add = GameTestSupport.build(helper, godOrdinary, GameTestSupport.SPOTS[0]);
        // The flag is written after the creature is built, so any endurance decision must read it
        // at the time of the blow.
        add.getPersistentData().putBoolean(ABILITY_ADD, true);
        helper.assertTrue(Math.abs(GodDominion.factor(add, struck, BLOW, true, false) - BLOW) < EPSILON,
                "an ability's God add endured a blow in a dungeon");
        // A boss-tier add keeps its rank's ward but is neither endured nor divine.
        DungeonMobEntity bossAdd = GameTestSupport.build(helper, godBoss, GameTestSupport.SPOTS[1]);
        bossAdd.getPersistentData().putBoolean(ABILITY_ADD, true);
        // The ward factor is one minus the warded share, the same value the ward test uses.
        float warded = (float) (1.0D - DungeonBalance.wardedShare(DungeonRank.GOD));
        helper.assertTrue(Math.abs(GodDominion.factor(bossAdd, shot, BLOW, true, false) - BLOW * warded) < EPSILON,
                "a tagged God boss lost its ward along with its endurance, or was refused; the ward"
                        + " applies everywhere");
        // NOT_DIVINE, rather than REFUSED, shows the tag removes divinity altogether instead of
        // just refusing the blow.
        helper.assertTrue(GodDominion.refusalKey(bossAdd, struck, true, false, false)
                        == GodDominion.DivineKey.NOT_DIVINE,
                "a boss-tier ability add is treated as divine and would raise altars of its own");

        // The control: an untagged ordinary creature of the same rank still endures.
        DungeonMobEntity control = GameTestSupport.build(helper, godOrdinary, GameTestSupport.SPOTS[2]);
        // 59.999 rather than 60 leaves room for float rounding while still requiring the share to
        // take something off.
        helper.assertTrue(GodDominion.factor(control, struck, BLOW, true, false) < 59.999F,
                "an untagged God creature kept the whole blow in a dungeon - endurance is not applying"
                        + " at all");
        helper.succeed();
    }

    /**
     * Walks refusalKey through each divine key using a mock survival hunter: not divine outside a
     * dungeon or for a mini-boss, refused for keyless blows, bypass for generic_kill, and the
     * Monarch, window and blade keys. It then checks the Divine Blade's 2–5% strike band and that
     * an Interaction records who struck it and on which tick.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void divineKeysDecideWhoWoundsAGod(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity mini = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.MINI_BOSS), GameTestSupport.SPOTS[1]);
        Zombie probe = probe(helper);
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);

        GameTestSupport.finish(helper, () -> {
            boolean invincible = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
            DamageSource swing = level.damageSources().playerAttack(hunter);
            DamageSource struck = level.damageSources().mobAttack(probe);

            // The test platform is not a dungeon dimension, so nothing on it is divine.
            helper.assertTrue(!GodDominion.isDivine(boss),
                    "a God boss on the test platform reads as divine; the platform is not a dungeon dimension");
            expectKey(helper, GodDominion.DivineKey.NOT_DIVINE, boss, swing, false, false, false,
                    "a God boss outside a dungeon");
            // Only a boss is divine, even in a dungeon.
            expectKey(helper, GodDominion.DivineKey.NOT_DIVINE, mini, swing, true, false, false,
                    "a God mini-boss in a dungeon");

            // With slrGodInvincible off no God boss is divine.
            if (!invincible) {
                expectKey(helper, GodDominion.DivineKey.NOT_DIVINE, boss, swing, true, false, false,
                        "a God boss with slrGodInvincible off");
                // Every later expectation assumes a divine boss, so the test ends here when
                // slrGodInvincible is off.
                return;
            }

            // In a dungeon a divine boss refuses blows that hold no key.
            expectKey(helper, GodDominion.DivineKey.REFUSED, boss, swing, true, false, false,
                    "an empty-handed swing from a hunter who is not complete");
            expectKey(helper, GodDominion.DivineKey.REFUSED, boss, struck, true, false, false,
                    "a zombie's blow");
            expectKey(helper, GodDominion.DivineKey.BYPASS, boss, level.damageSources().genericKill(), true, false,
                    false, "generic_kill");

            // A complete Shadow Monarch holds a key of his own.
            expectKey(helper, GodDominion.DivineKey.MONARCH, boss, swing, true, true, false,
                    "a complete Shadow Monarch's credit");

            // An open window lets every blow through.
            expectKey(helper, GodDominion.DivineKey.WINDOW, boss, struck, true, false, true,
                    "any blow while the window is open");

            // The swing source was made before the blade was handed over. The test expects the
            // blade key to follow what the hunter holds at the time of the call.
            hunter.setItemInHand(InteractionHand.MAIN_HAND,
                    new ItemStack(ModItems.DIVINE_BLADE.get()));
            // The finally empties the hand again, so the interaction checks below and the hunter's
            // later use see no blade.
            try {
                expectKey(helper, GodDominion.DivineKey.BLADE, boss, swing, true, false, false,
                        "a melee blow with the Divine Blade in the main hand");
                expectKey(helper, GodDominion.DivineKey.REFUSED, boss, struck, true, false, false,
                        "a zombie's blow while somebody else holds the blade");
                // The Monarch's key wins over the blade and the window.
                expectKey(helper, GodDominion.DivineKey.MONARCH, boss, swing, true, true, true,
                        "a complete Monarch swinging the blade in an open window");

                // The blade's strike lands between 2% and 5% of the bar, after the ward.
                float bar = boss.getMaxHealth();
                // The ward is applied before the band, so the expected strike is divineStrike(blow
                // × ward, bar, 2, 5).
                float ward = ((DungeonBossEntity) boss).wardAfterArmour(swing);
                float heavy = GodDominion.factor(boss, swing, 1.0E6F, true, false, false);
                float heavyExpected = GodDominionRules.divineStrike(1.0E6F * ward, bar, 2.0F, 5.0F);
                helper.assertTrue(close(heavy, heavyExpected),
                        "a Divine Blade's huge blow took " + heavy + " off a God boss; its strike's cap is "
                                + heavyExpected);
                float light = GodDominion.factor(boss, swing, 1.0F, true, false, false);
                // A 1-point blow is below the band, so it is lifted to the 2% floor. A bar of 5000
                // gives 100.
                float lightExpected = bar * 2.0F / 100.0F;
                helper.assertTrue(close(light, lightExpected),
                        "a Divine Blade's light blow took " + light + " off a God boss; its strike's floor is "
                                + lightExpected);
            } finally {
                hunter.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            }

            // An interaction records who struck it and on which tick.
            Interaction touch = EntityType.INTERACTION.create(level);
            helper.assertTrue(touch != null, "Could not build an interaction entity");
            touch.moveTo(hunter.getX() + 1.0D, hunter.getY(), hunter.getZ(), 0.0F, 0.0F);
            helper.assertTrue(DivineAltars.lastAttack(touch) == null,
                    "a fresh interaction already reports an attack");
            // skipAttackInteraction is the vanilla hook an Interaction runs when a player attacks
            // it. It stores the attacker's UUID and the game time, which lastAttack reads back.
            touch.skipAttackInteraction(hunter);
            DivineAltars.Attack attack = DivineAltars.lastAttack(touch);
            helper.assertTrue(attack != null && hunter.getUUID().equals(attack.player()),
                    "an interaction hit by a hunter reports " + attack + " rather than that hunter -"
                            + " the 'attack' tag moved");
            helper.assertTrue(attack.timestamp() == level.getGameTime(),
                    "an interaction hit on tick " + level.getGameTime() + " reports tick " + attack.timestamp());
        }, hunter);
    }

    /**
     * Checks the strike bands under the live rules. The window gives 1–4% of the bar and the
     * Monarch 8–12%. A huge blow should hit the top of a band and a 1-point blow the bottom. Each
     * section runs only when the rules that make it apply are on.
     */
    @GameTest(template = "gametest/platform")
    public static void keysStrikeABandOfTheBar(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        boolean invincible = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
        boolean dominion = SlrGameRules.enabled(level, SlrGameRules.GOD_DOMINION, true);
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonMobEntity ordinary = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.NORMAL), GameTestSupport.SPOTS[1]);
        Zombie probe = probe(helper);
        DamageSource struck = level.damageSources().mobAttack(probe);
        DamageSource shot = level.damageSources().source(DamageTypes.THROWN, probe);
        float bar = boss.getMaxHealth();
        // Read once: the fraction of a projectile that a first-phase God boss lets through.
        float projectileWard = ((DungeonBossEntity) boss).wardAfterArmour(shot);

        // With the window open, any blow strikes between 1% and 4% of the bar, after the ward.
        if (invincible) {
            // With the window closed and no key, a divine boss keeps 0 of the blow.
            helper.assertTrue(GodDominion.factor(boss, struck, 1.0E6F, true, false, false) == 0.0F,
                    "a divine God boss kept part of a blow that holds no key");
            expectStrike(helper, "the window's huge blow",
                    GodDominion.factor(boss, struck, 1.0E6F, true, false, true),
                    bar * 4.0F / 100.0F);
            expectStrike(helper, "the window's light blow",
                    GodDominion.factor(boss, struck, 1.0F, true, false, true),
                    bar * 1.0F / 100.0F);
            // A blow inside the window band, so the ward's reduction shows in the result unless it
            // drops the blow under the 1% floor. divineStrike computes the expected value either
            // way.
            float mid = bar * 0.03F;
            expectStrike(helper, "the window's warded projectile",
                    GodDominion.factor(boss, shot, mid, true, false, true),
                    GodDominionRules.divineStrike(mid * projectileWard, bar, 1.0F, 4.0F));
        }

        // A complete Monarch strikes between 8% and 12% of the bar, and the ward leaves his
        // projectiles alone.
        if (invincible || dominion) {
            // Runs when either rule is on, because with both off there is no Monarch strike band.
            // A 1.0E6 blow should hit 12% and a 1-point blow 8%.
            expectStrike(helper, "a complete Monarch's huge blow",
                    GodDominion.factor(boss, struck, 1.0E6F, true, true, false),
                    bar * 12.0F / 100.0F);
            expectStrike(helper, "a complete Monarch's light blow",
                    GodDominion.factor(boss, struck, 1.0F, true, true, false),
                    bar * 8.0F / 100.0F);
            // 10% sits inside the 8–12% band. Because the ward is skipped for the Monarch, the
            // projectile keeps exactly its own size.
            float mid = bar * 0.1F;
            expectStrike(helper, "a complete Monarch's projectile, which the ward must not touch",
                    GodDominion.factor(boss, shot, mid, true, true, false), mid);
        }

        // On an ordinary God creature a complete Monarch's blow lands whole.
        if (dominion) {
            // Only with the Dominion on does the Monarch's credit lift endurance on an ordinary
            // creature. The blow of 60 must land as 60.
            expectStrike(helper, "a complete Monarch's blow on an ordinary God creature",
                    GodDominion.factor(ordinary, struck, BLOW, true, true, false), BLOW);
        }

        helper.succeed();
    }

    /**
     * Raises a God boss's four altars and checks their pieces and tags. It strikes them down one
     * hit at a time and checks that the window opens only after the last altar falls, with the
     * configured length in ticks. Finally it checks that restore raises a fresh set and closes the
     * window again.
     */
    @GameTest(template = "gametest/platform")
    public static void altarsFallAndOpenTheWindow(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        Zombie probe = probe(helper);
        // Rules of 0 or less are clamped to 1. The test expects the altars to use the same clamped
        // hit count and window length.
        int needed = Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_ALTAR_HITS, 5));
        int seconds = Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_VULNERABLE_SECONDS, 20));
        // Each altar piece is expected to carry the boss's UUID string under the altar tag.
        String owner = boss.getUUID().toString();

        // The finally retires the altars even when an assertion throws, so no display or
        // interaction entities outlive the test.
        try {
            int made = DivineAltars.restore(boss);
            helper.assertTrue(made == 4 && DivineAltars.altarCount(boss) == 4,
                    "a God boss raised " + made + " altars (record says " + DivineAltars.altarCount(boss)
                            + "), not 4");
            helper.assertTrue(!DivineAltars.isOpen(boss), "raising the altars left the window open");
            // The pieces are captured before any altar breaks and are reused at the end to check
            // that every one was removed.
            List<Entity> pieces = DivineAltars.pieces(boss);
            // Each altar is one BlockDisplay for its look and one Interaction to take hits, four
            // of each.
            long looks = pieces.stream().filter(part -> part instanceof Display.BlockDisplay).count();
            long touches = pieces.stream().filter(part -> part instanceof Interaction).count();
            helper.assertTrue(looks == 4L && touches == 4L,
                    "a set of altars is " + looks + " block displays and " + touches + " interactions");
            for (Entity piece : pieces) {
                helper.assertTrue(owner.equals(piece.getPersistentData().getString("slrdungeons_divine_altar")),
                        "an altar piece is not tagged with its boss: " + piece);
            }

            // Every hit short of slrGodAltarHits leaves the altar standing.
            for (int hit = 1; hit < needed; hit++) {
                // strike returns true only on the hit that breaks the altar. With 5 hits needed,
                // hits 1 to 4 must all return false.
                helper.assertTrue(!DivineAltars.strike(boss, 0),
                        "an altar broke on hit " + hit + " of " + needed);
            }
            helper.assertTrue(DivineAltars.altarCount(boss) == 4,
                    "an altar is gone before its last hit");

            // The last hit breaks it.
            helper.assertTrue(DivineAltars.strike(boss, 0), "an altar survived hit "
                    + needed + " of " + needed);
            helper.assertTrue(DivineAltars.altarCount(boss) == 3,
                    "breaking one altar left " + DivineAltars.altarCount(boss));
            helper.assertTrue(!DivineAltars.isOpen(boss), "the window opened with altars still standing");

            // Break the rest, with a guard against striking forever.
            int guard = 0;
            // Striking index 0 repeatedly is expected to work through the remaining altars. The
            // guard of 4 × needed strikes ends the loop if it does not, and the assertion after it
            // then reports how many still stand.
            while (DivineAltars.altarCount(boss) > 0 && guard++ < 4 * needed) {
                DivineAltars.strike(boss, 0);
            }
            helper.assertTrue(DivineAltars.altarCount(boss) == 0,
                    DivineAltars.altarCount(boss) + " altars still stand after every hit they need");
            helper.assertTrue(DivineAltars.isOpen(boss), "the last altar broke and the window did not open");
            // Window length is seconds × 20 ticks. The default 20 seconds gives 400.
            helper.assertTrue(DivineAltars.windowTicksLeft(boss) == seconds * 20L,
                    "the window is " + DivineAltars.windowTicksLeft(boss) + " ticks, slrGodVulnerableSeconds"
                            + " says " + (seconds * 20L));
            for (Entity piece : pieces) {
                helper.assertTrue(piece.isRemoved(), "a broken altar left a piece behind: " + piece);
            }

            // With slrGodInvincible on, the open window lets a keyless blow through.
            if (SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true)) {
                // The live isOpen value is passed as the window flag, so this checks the key the
                // real window state produces.
                expectKey(helper, GodDominion.DivineKey.WINDOW, boss, level.damageSources().mobAttack(probe),
                        true, false, DivineAltars.isOpen(boss), "a zombie's blow once the altars are down");
            }

            // Restoring raises a fresh set and closes the window.
            helper.assertTrue(DivineAltars.restore(boss) == 4 && !DivineAltars.isOpen(boss),
                    "restore did not raise four altars and close the window");
        } finally {
            DivineAltars.retire(boss);
        }
        helper.succeed();
    }

    /**
     * Raises the altars and has a mock hunter hit the first altar's Interaction through vanilla's
     * hook. One pollHits call should count that hit once, and a second poll should find nothing
     * new.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aRealAltarHitIsCounted(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        int needed = Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_ALTAR_HITS, 5));

        GameTestSupport.finish(helper, () -> {
            try {
                helper.assertTrue(DivineAltars.restore(boss) == 4,
                        "the altars were not raised");
                // interaction can return null when the altar's Interaction is not loaded. The
                // hunter is then moved beside it.
                Interaction touch = DivineAltars.interaction(boss, 0);
                helper.assertTrue(touch != null, "the first altar has no loaded interaction");

                // The hunter strikes the altar's interaction and the poll counts it.
                hunter.moveTo(touch.getX() + 1.0D, touch.getY(), touch.getZ(), 0.0F, 0.0F);
                touch.skipAttackInteraction(hunter);
                int counted = DivineAltars.pollHits(boss);
                helper.assertTrue(counted == 1, "one real hit on an altar counted " + counted + " times");
                // With only one hit needed, the single hit breaks the altar and hitsOn has nothing
                // to show, so the altar count is checked instead.
                if (needed > 1) {
                    helper.assertTrue(DivineAltars.hitsOn(boss, 0) == 1,
                            "the struck altar shows " + DivineAltars.hitsOn(boss, 0) + " hits");
                } else {
                    helper.assertTrue(DivineAltars.altarCount(boss) == 3,
                            "one hit at slrGodAltarHits 1 did not break the altar");
                }
                // The same attack is not counted on the next poll.
                helper.assertTrue(DivineAltars.pollHits(boss) == 0,
                        "the same attack was counted again on the next poll");
            } finally {
                DivineAltars.retire(boss);
            }
        }, hunter);
    }

    /**
     * Rolls 4000 drops per tier from a fixed seed, so the run is repeatable. A mini-boss must drop
     * 1 or 2 and a boss nothing. The rates for normal and elite creatures must fall near their
     * expected odds.
     */
    @GameTest(template = "gametest/platform")
    public static void divineShardsComeOffServantsOnly(GameTestHelper helper) {
        RandomSource random = RandomSource.create(20260911L);
        int rolls = 4000;
        int normal = 0;
        int elite = 0;
        boolean sawOne = false;
        boolean sawTwo = false;

        for (int i = 0; i < rolls; i++) {
            normal += DivineShardDrops.roll(random, MobTier.NORMAL);
            elite += DivineShardDrops.roll(random, MobTier.ELITE);
            int mini = DivineShardDrops.roll(random, MobTier.MINI_BOSS);
            // Out-of-range counts throw at once rather than being tallied, since a single bad roll
            // already breaks the rule.
            if (mini < 1 || mini > 2) {
                throw GameTestSupport.failure("a God mini-boss dropped " + mini
                        + " Divine Shards; it is always 1 or 2");
            }
            sawOne |= mini == 1;
            sawTwo |= mini == 2;
            // A boss never drops a shard.
            if (DivineShardDrops.roll(random, MobTier.BOSS) != 0) {
                throw GameTestSupport.failure("a God boss dropped a Divine Shard");
            }
        }

        // The expected rate is 10% with a tolerance of 3 points. Out of 4000 rolls, any count from
        // 280 to 520 passes.
        helper.assertTrue(Math.abs((double) normal / rolls - 0.1D) < 0.03D,
                "ordinary God creatures dropped a shard " + normal + " times in " + rolls);
        // The expected rate is 25% with a tolerance of 4 points, so 840 to 1160 drops out of 4000.
        helper.assertTrue(Math.abs((double) elite / rolls - 0.25D) < 0.04D,
                "elite God creatures dropped a shard " + elite + " times in " + rolls);
        helper.assertTrue(sawOne && sawTwo,
                "a God mini-boss never dropped " + (sawOne ? "two" : "one") + " shards");
        helper.succeed();
    }

    /**
     * First checks that the percent overload at 100 matches the plain roll draw for draw. Then it
     * checks the scaled odds and ranges at 50, 200 and 0.
     */
    @GameTest(template = "gametest/platform")
    public static void divineShardRuleScalesTheOdds(GameTestHelper helper) {
        // At 100 percent the scaled roll matches the unscaled one, draw for draw.
        RandomSource plain = RandomSource.create(20260914L);
        // Both generators share a seed. If the scaled roll drew a different number of values, the
        // two sequences would drift apart and the comparison would fail.
        RandomSource ruled = RandomSource.create(20260914L);
        for (int i = 0; i < 500; i++) {
            for (MobTier tier : MobTier.values()) {
                int before = DivineShardDrops.roll(plain, tier);
                int now = DivineShardDrops.roll(ruled, tier, 100);
                if (before != now) {
                    throw GameTestSupport.failure("slrDivineShardPercent 100 rolled " + now + " for a "
                            + tier.id() + " where the unscaled roll gives " + before
                            + " - the default changed the drops");
                }
            }
        }

        // A fresh generator for the scaled runs, independent of the pair above.
        RandomSource random = RandomSource.create(20260915L);
        int rolls = 4000;
        int normalHalf = 0;
        int eliteDouble = 0;
        // Indexed by drop count: 2 to 4 at 200 needs five slots, and 0 to 1 at 50 needs two. The
        // range checks throw before any out-of-range index is used.
        boolean[] miniDouble = new boolean[5];
        boolean[] miniHalf = new boolean[2];
        for (int i = 0; i < rolls; i++) {
            normalHalf += DivineShardDrops.roll(random, MobTier.NORMAL, 50);
            eliteDouble += DivineShardDrops.roll(random, MobTier.ELITE, 200);
            int twice = DivineShardDrops.roll(random, MobTier.MINI_BOSS, 200);
            if (twice < 2 || twice > 4) {
                throw GameTestSupport.failure("at slrDivineShardPercent 200 a God mini-boss dropped " + twice
                        + "; it is 2-4");
            }
            miniDouble[twice] = true;
            int half = DivineShardDrops.roll(random, MobTier.MINI_BOSS, 50);
            if (half < 0 || half > 1) {
                throw GameTestSupport.failure("at slrDivineShardPercent 50 a God mini-boss dropped " + half
                        + "; it is 0-1");
            }
            miniHalf[half] = true;
            for (MobTier tier : MobTier.values()) {
                // At 0 percent no tier may drop anything.
                if (DivineShardDrops.roll(random, tier, 0) != 0) {
                    throw GameTestSupport.failure("at slrDivineShardPercent 0 a God " + tier.id()
                            + " dropped a shard");
                }
            }
            if (DivineShardDrops.roll(random, MobTier.BOSS, 200) != 0) {
                throw GameTestSupport.failure("at slrDivineShardPercent 200 a God boss dropped a Divine Shard");
            }
        }

        // Half the 10% rate is 5%, with a tolerance of 2 points, so 120 to 280 drops out of 4000.
        helper.assertTrue(Math.abs((double) normalHalf / rolls - 0.05D) < 0.02D,
                "at 50, ordinary God creatures dropped a shard " + normalHalf + " times in " + rolls);
        // Double the 25% rate is 50%, with a tolerance of 4 points, so 1840 to 2160 drops out of
        // 4000.
        helper.assertTrue(Math.abs((double) eliteDouble / rolls - 0.5D) < 0.04D,
                "at 200, elite God creatures dropped a shard " + eliteDouble + " times in " + rolls);
        helper.assertTrue(miniDouble[2] && miniDouble[3] && miniDouble[4],
                "at 200 a God mini-boss never dropped one of 2, 3 or 4 shards");
        helper.assertTrue(miniHalf[0] && miniHalf[1],
                "at 50 a God mini-boss never dropped " + (miniHalf[0] ? "one" : "none"));
        helper.succeed();
    }

    /**
     * Checks that slrGodShadowStrikePercent scales a complete Monarch's strike when the blow comes
     * from a dungeon shadow, and leaves his own blows and a zombie's untouched. It first confirms
     * that isShadowBlow tells the two sources apart.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void shadowStrikeRuleScalesTheArmyOnly(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        MinecraftServer server = level.getServer();
        boolean invincible = SlrGameRules.enabled(level, SlrGameRules.GOD_INVINCIBLE, true);
        boolean dominion = SlrGameRules.enabled(level, SlrGameRules.GOD_DOMINION, true);
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);
        DungeonShadowEntity shadow = CreatureRegistry.SHADOW_TYPE.get()
                .create(level);
        helper.assertTrue(shadow != null, "Could not build a dungeon shadow");
        shadow.moveTo(helper.absoluteVec(Vec3.atBottomCenterOf(GameTestSupport.SPOTS[1])));
        // The source names the shadow as the attacker, which is what isShadowBlow is expected to
        // recognise.
        DamageSource army = level.damageSources().mobAttack(shadow);
        DamageSource hand = level.damageSources().mobAttack(probe(helper));

        helper.assertTrue(GodDominion.isShadowBlow(army), "a dungeon shadow's blow does not read as a shadow's");
        helper.assertTrue(!GodDominion.isShadowBlow(hand), "a zombie's blow reads as a shadow's");
        // With neither rule on there is no Monarch's strike to scale.
        if (!invincible && !dominion) {
            // The early return still passes the two source checks above.
            helper.succeed();
            return;
        }

        float huge = 1.0E6F;
        // Pairs at 100 and 50 percent for a huge and a 1-point blow, plus the non-shadow source at
        // 50 and both sources at 0.
        float[] kept = new float[8];
        GameRules.IntegerValue rule = level.getGameRules().getRule(SlrGameRules.GOD_SHADOW_STRIKE_PERCENT);
        int previous = rule.get();
        try {
            // All calls are a complete Monarch in a dungeon with the window closed. A huge blow
            // should land at the 12% top and a 1-point blow at the 8% floor.
            rule.set(100, server);
            kept[0] = GodDominion.factor(boss, army, huge, true, true, false);
            kept[1] = GodDominion.factor(boss, army, 1.0F, true, true, false);
            rule.set(50, server);
            kept[2] = GodDominion.factor(boss, army, huge, true, true, false);
            kept[3] = GodDominion.factor(boss, army, 1.0F, true, true, false);
            kept[4] = GodDominion.factor(boss, hand, huge, true, true, false);
            kept[5] = GodDominion.factor(boss, hand, 1.0F, true, true, false);
            rule.set(0, server);
            kept[6] = GodDominion.factor(boss, army, huge, true, true, false);
            kept[7] = GodDominion.factor(boss, hand, huge, true, true, false);
        } finally {
            rule.set(previous, server);
        }

        float bar = boss.getMaxHealth();
        float cap = bar * 12.0F / 100.0F;
        float floor = bar * 8.0F / 100.0F;
        expectStrike(helper, "at 100, a shadow's huge blow", kept[0], cap);
        expectStrike(helper, "at 100, a shadow's light blow", kept[1], floor);
        // At 50 percent the shadow band halves to 4–6% of the bar. A bar of 10000 gives 600 and
        // 400.
        expectStrike(helper, "at 50, a shadow's huge blow", kept[2], cap * 0.5F);
        expectStrike(helper, "at 50, a shadow's light blow", kept[3], floor * 0.5F);
        // The rule scales the shadows only, never the Monarch's own blows.
        expectStrike(helper, "at 50, the Monarch's own huge blow", kept[4], cap);
        expectStrike(helper, "at 50, the Monarch's own light blow", kept[5], floor);
        // Exactly zero is required, not just a small number.
        helper.assertTrue(kept[6] == 0.0F,
                "at 0 a shadow's blow took " + kept[6] + " off a God boss; the army must take nothing");
        expectStrike(helper, "at 0, the Monarch's own huge blow", kept[7], cap);
        helper.succeed();
    }

    /**
     * Raises the altars and checks each anchor. Its block must pass reachableSpot, meaning floor,
     * room to stand and a clear line to the boss, and it must sit at least 2 blocks from every
     * earlier anchor.
     */
    @GameTest(template = "gametest/platform")
    public static void altarsStandOnFloorInSightOfTheBoss(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.build(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0]);

        try {
            int made = DivineAltars.restore(boss);
            helper.assertTrue(made == 4, "a God boss raised " + made + " altars, not 4");
            List<Vec3> anchors = new ArrayList<>();
            for (int i = 0; i < made; i++) {
                Vec3 at = DivineAltars.anchorOf(boss, i);
                helper.assertTrue(at != null, "altar " + i + " has no anchor in the boss's record");
                // containing floors each coordinate, giving the block that holds the anchor.
                BlockPos spot = BlockPos.containing(at);
                helper.assertTrue(DivineAltars.reachableSpot(level, spot, boss),
                        "altar " + i + " stands at " + helper.relativePos(spot)
                                + " (platform-relative), where there is no floor, no room to stand,"
                                + " or no clear line to the boss");
                // Two altars too close together would read as one target.
                for (Vec3 other : anchors) {
                    // Each new anchor is compared with every earlier one, six distances in all for
                    // four altars.
                    helper.assertTrue(other.distanceTo(at) >= 2.0D,
                            "two altars stand " + other.distanceTo(at) + " blocks apart - one target, not two");
                }
                anchors.add(at);
            }
        } finally {
            DivineAltars.retire(boss);
        }
        helper.succeed();
    }

    /**
     * Two mock hunters swing at the first altar three times in one tick. Each swing must be
     * counted once: the attack event counts them, and the poll must not add them again.
     */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void everySwingAtAnAltarCounts(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        DungeonMobEntity boss = GameTestSupport.summon(helper,
                GameTestSupport.requireRank(DungeonRank.GOD, MobTier.BOSS), GameTestSupport.SPOTS[0], 0);
        ServerPlayer first = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        ServerPlayer second = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        int needed = Math.max(1, SlrGameRules.count(level, SlrGameRules.GOD_ALTAR_HITS, 5));

        GameTestSupport.finish(helper, () -> {
            try {
                helper.assertTrue(DivineAltars.restore(boss) == 4, "the altars were not raised");
                Interaction touch = DivineAltars.interaction(boss, 0);
                helper.assertTrue(touch != null, "the first altar has no loaded interaction");

                // Three swings by two hunters in the same tick.
                first.moveTo(touch.getX() + 1.0D, touch.getY(), touch.getZ(), 0.0F, 0.0F);
                second.moveTo(touch.getX() - 1.0D, touch.getY(), touch.getZ(), 0.0F, 0.0F);
                // Player.attack goes through the attack event for each swing. The Interaction's
                // own stored attack holds only the latest attacker, so counting from it alone
                // would see one hit.
                first.attack(touch);
                second.attack(touch);
                first.attack(touch);

                // The attack event has counted them already, so the poll finds nothing new.
                helper.assertTrue(DivineAltars.pollHits(boss) == 0,
                        "the poll counted a swing the attack event had already counted");
                // With 3 or fewer hits needed, the three swings break the altar and the altar
                // count is checked instead.
                if (needed > 3) {
                    helper.assertTrue(DivineAltars.hitsOn(boss, 0) == 3,
                            "three swings by two hunters in one tick left " + DivineAltars.hitsOn(boss, 0)
                                    + " hits on the altar - the record only keeps the last one");
                } else {
                    helper.assertTrue(DivineAltars.altarCount(boss) == 3,
                            "three swings did not break an altar that needs " + needed);
                }
            } finally {
                // The finally retires the altars even when an assertion fails, so the two hunters'
                // cleanup runs on a clear platform.
                DivineAltars.retire(boss);
            }
        }, first, second);
    }

    /**
     * Runs the checks with slrGodInvincible and slrGodDominion switched off, restoring both
     * rules afterwards whatever the checks throw.
     */
    private static void keyless(ServerLevel level, Runnable checks) {
        MinecraftServer server = level.getServer();
        GameRules.BooleanValue invincible = level.getGameRules().getRule(SlrGameRules.GOD_INVINCIBLE);
        GameRules.BooleanValue dominion = level.getGameRules().getRule(SlrGameRules.GOD_DOMINION);
        // The values are saved before switching, so the finally puts back exactly what the level
        // had, even when the checks throw.
        boolean wasInvincible = invincible.get();
        boolean wasDominion = dominion.get();
        try {
            invincible.set(false, server);
            dominion.set(false, server);
            checks.run();
        } finally {
            invincible.set(wasInvincible, server);
            dominion.set(wasDominion, server);
        }
    }

    /** Checks the key a blow meets, apart from the blow, so a failure names which key was wrong. */
    private static void expectKey(GameTestHelper helper, GodDominion.DivineKey expected,
                                  DungeonMobEntity creature, DamageSource source, boolean inDungeon,
                                  boolean complete, boolean window, String what) {
        // The key is computed on its own, separate from the amount kept, so a failure names the
        // wrong key directly.
        GodDominion.DivineKey key = GodDominion.refusalKey(creature, source, inDungeon, complete, window);
        helper.assertTrue(key == expected, what + ": the key is " + key + ", expected " + expected);
    }

    /** Checks how much of a blow a God creature kept. */
    private static void expectStrike(GameTestHelper helper, String what, float kept, float expected) {
        helper.assertTrue(close(kept, expected), what + " took " + kept + " off a God creature; expected "
                + expected);
    }

    /** The factor is computed in floats, so allow for rounding. */
    private static boolean close(float measured, float expected) {
        // The tolerance is 0.1% of the expected value plus 0.001. An expected 240 accepts 239.759
        // to 240.241.
        return Math.abs(measured - expected) <= Math.abs(expected) * 0.001F + 0.001F;
    }

    /**
     * Returns null when the creature has no attack-damage attribute or lacks the God modifier.
     * Callers treat both as no modifier.
     */
    private static AttributeModifier godDamage(DungeonMobEntity creature) {
        AttributeInstance attack = creature.getAttribute(Attributes.ATTACK_DAMAGE);
        return attack == null ? null : attack.getModifier(GOD_DAMAGE);
    }

    /**
     * Returns null when the creature has no max-health attribute or lacks the God modifier.
     */
    private static AttributeModifier godHealth(DungeonMobEntity creature) {
        AttributeInstance health = creature.getAttribute(Attributes.MAX_HEALTH);
        return health == null ? null : health.getModifier(GOD_HEALTH);
    }

    /**
     * A God creature carries an {@code ADD_MULTIPLIED_TOTAL} modifier of {@code rule / 100 - 1}
     * (a negative rule counting as 0), and none at all when the rule is 100.
     */
    private static void expectGodModifier(GameTestHelper helper, String who,
                                          AttributeModifier modifier, int rule, String ruleName) {
        // At 100 the modifier must be absent altogether, not present with an amount of 0.
        if (rule == 100) {
            helper.assertTrue(modifier == null, who + " carries " + modifier
                    + " although " + ruleName + " is 100 - a multiplier of 1.0 must attach nothing");
            return;
        }
        // 250 gives 1.5 and 150 gives 0.5. A rule of -20 counts as 0 and gives -1.0, which scales
        // the finished value to zero.
        double wanted = Math.max(0, rule) / 100.0D - 1.0D;
        helper.assertTrue(modifier != null, who + " carries no modifier although "
                + ruleName + " is " + rule);
        // ADD_MULTIPLIED_TOTAL multiplies the value after all other modifiers, so the rule scales
        // the finished number rather than the base.
        helper.assertTrue(modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL, who
                + "'s " + ruleName + " modifier is " + modifier.operation()
                + " - it has to multiply the finished number, not add to the base");
        helper.assertTrue(Math.abs(modifier.amount() - wanted) < 1.0E-6D, who + "'s " + ruleName
                + " modifier is " + modifier.amount() + ", the rule asks for " + wanted);
    }

    /**
     * Creates a zombie at the hunter spot without adding it to the world. It is used only as the
     * attacker named in damage sources.
     */
    private static Zombie probe(GameTestHelper helper) {
        Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
        // create can return null, so this fails the test with a clear message rather than a later
        // NullPointerException.
        if (zombie == null) {
            throw GameTestSupport.failure("Could not build a zombie to strike with");
        }
        zombie.moveTo(helper.absoluteVec(Vec3.atBottomCenterOf(GameTestSupport.HUNTER_SPOT)));
        return zombie;
    }
}
