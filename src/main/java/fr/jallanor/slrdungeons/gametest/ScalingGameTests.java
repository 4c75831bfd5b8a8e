package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.DungeonScalingHandler;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.neoforged.neoforge.event.EventHooks;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;

/// Checks that the difficulty game rules reach the creatures they govern.
///
/// Each of these tests spawns real creatures on a real level, sets the rules
/// it needs, and checks what the creatures carry afterwards.
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class ScalingGameTests {

    private static final ResourceLocation GLOBAL_HEALTH = SlrDungeons.id("global_health");
    private static final ResourceLocation GLOBAL_DAMAGE = SlrDungeons.id("global_damage");

    // Two different values, so a creature given the other tier's rule is caught.
    private static final int MOB_HEALTH_PERCENT = 150;
    private static final int BOSS_HEALTH_PERCENT = 200;

    private ScalingGameTests() {}

    /// `mobHealthPercent` and `bossHealthPercent` are two rules doing one job.
    ///
    /// Bending both in the same breath is the whole point: the two values are
    /// deliberately different, so a creature that received the wrong rule
    /// family is caught, not merely a creature that received no rule at all.
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void healthRulesReachTheRightCreatures(GameTestHelper helper) {
        final CreatureDefinition ordinary = GameTestSupport
                .smallest(MobTier.NORMAL)
                .orElseThrow(() -> GameTestSupport
                        .failure("No ordinary dungeon creature to scale"));
        final CreatureDefinition boss = GameTestSupport
                .weakest(MobTier.BOSS)
                .orElseThrow(() -> GameTestSupport.failure("No dungeon boss to scale"));

        final List<DungeonMobEntity> spawned = spawnUnderBentRules(helper, ordinary, boss);
        final DungeonMobEntity mob = spawned.get(0);
        final DungeonMobEntity big = spawned.get(1);

        helper.runAfterDelay(5L, () -> {
            expectHealthScaled(helper, mob, ordinary, MOB_HEALTH_PERCENT);
            expectHealthScaled(helper, big, boss, BOSS_HEALTH_PERCENT);
            helper.succeed();
        });
    }

    /// Spawns an ordinary creature and a boss at level 0 with the health
    /// rules bent and champions off, then puts the rules back as they were.
    private static List<DungeonMobEntity> spawnUnderBentRules(
            final GameTestHelper helper,
            final CreatureDefinition ordinary,
            final CreatureDefinition boss) {
        final ServerLevel level = helper.getLevel();
        final MinecraftServer server = level.getServer();
        final GameRules.IntegerValue mobHealth =
                level.getGameRules().getRule(SlrGameRules.MOB_HEALTH);
        final GameRules.IntegerValue bossHealth =
                level.getGameRules().getRule(SlrGameRules.BOSS_HEALTH);
        final GameRules.IntegerValue champions =
                level.getGameRules().getRule(SlrGameRules.CHAMPION_CHANCE);

        final int previousMob = mobHealth.get();
        final int previousBoss = bossHealth.get();
        final int previousChampions = champions.get();
        try {
            // The rules are set before the creatures are summoned, so the
            // spawn reads the bent values.
            mobHealth.set(MOB_HEALTH_PERCENT, server);
            bossHealth.set(BOSS_HEALTH_PERCENT, server);
            // Pinned: the test's own multipliers must be the whole of the bonus.
            champions.set(0, server);

            final DungeonMobEntity mob =
                    GameTestSupport.summon(helper, ordinary, GameTestSupport.SPOTS[0], 0);
            final DungeonMobEntity big =
                    GameTestSupport.summon(helper, boss, GameTestSupport.SPOTS[3], 0);
            return List.of(mob, big);
        } finally {
            mobHealth.set(previousMob, server);
            bossHealth.set(previousBoss, server);
            champions.set(previousChampions, server);
        }
    }

    private static void expectHealthScaled(
            final GameTestHelper helper,
            final DungeonMobEntity creature,
            final CreatureDefinition definition,
            final int percent) {
        final String id = definition.id() + " (" + definition.tier().id() + ")";
        final double multiplier = percent / 100.0;

        final AttributeInstance health = creature.getAttribute(Attributes.MAX_HEALTH);
        helper.assertTrue(health != null, id + " has no max health attribute");

        // The base is untouched: the rules scale the table, they do not edit it.
        final double base = GameTestSupport.tableHealth(definition);
        helper.assertTrue(
                Math.abs(health.getBaseValue() - base) < 0.0001,
                id + " has base health " + health.getBaseValue()
                + " but DungeonBalance says " + base
                + " - something is rewriting the base of a creature that has no dungeon level");

        // ...and the multiplier is there, under the right identifier. This is
        // the assertion that fails if the health rules are declared but never
        // applied, even when the creature is bigger for some other reason.
        final AttributeModifier modifier = health.getModifier(GLOBAL_HEALTH);
        helper.assertTrue(
                modifier != null,
                id + " carries no " + GLOBAL_HEALTH
                + " although its health rule was " + percent
                + "% - the rule is declared but nothing applies it");
        helper.assertTrue(
                modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE
                        && Math.abs(modifier.amount() - (multiplier - 1.0)) < 1e-6,
                id + " has " + modifier + " but its rule asked for +"
                + (multiplier - 1.0) + " of base - the mob and boss rules may be crossed");

        // The live maximum is the scaled base multiplied by the rank's own
        // curve, limited to the attribute's range. The creature spawned whole,
        // so the bar reads the same.
        final double curve =
                DungeonScalingHandler.rankHealthFactor(
                        helper.getLevel(), definition.rank(), definition.tier());
        final double expected =
                Attributes.MAX_HEALTH.value()
                        .sanitizeValue(base * multiplier * curve);
        helper.assertTrue(
                Math.abs(creature.getMaxHealth() - expected) <= 1.0,
                id + " has " + creature.getMaxHealth() + " max health, expected " + expected
                + "; modifiers: " + health.getModifiers());
        helper.assertTrue(
                Math.abs(creature.getHealth() - creature.getMaxHealth()) < 0.01F,
                id + " spawned wounded: " + creature.getHealth() + " of " + creature.getMaxHealth());

        // The damage rules were left at 100%, and a multiplier of exactly 1.0
        // must not leave a modifier behind.
        final AttributeInstance damage = creature.getAttribute(Attributes.ATTACK_DAMAGE);
        helper.assertTrue(
                damage == null || damage.getModifier(GLOBAL_DAMAGE) == null,
                id + " carries " + GLOBAL_DAMAGE
                + " although the damage rules were left at 100% - a multiplier of exactly 1.0 must attach nothing");
    }

    /// `levelSpread` and `bossLevelBonus`: normal and elite creatures stay in
    /// their rank's band and within the spread of the level they were given,
    /// while bosses and mini-bosses are raised by the bonus.
    @GameTest(template = "gametest/platform")
    public static void levelRulesSpreadCreaturesAndRaiseBosses(GameTestHelper helper) {
        final ServerLevel level = helper.getLevel();
        final int spread = Math.max(0, SlrGameRules.count(
            level,
            SlrGameRules.LEVEL_SPREAD,
            3));
        // Read before the spawns, so the check uses the value in force when
        // the creatures were levelled.
        final int bonus = SlrGameRules.count(
            level,
            SlrGameRules.BOSS_LEVEL_BONUS,
            10);

        final List<DungeonMobEntity> creatures = new ArrayList<>();
        final List<Integer> presets = new ArrayList<>();
        int spot = 0;
        for (final MobTier tier : MobTier.values()) {
            final Optional<CreatureDefinition> pick = GameTestSupport.smallest(tier);
            if (pick.isEmpty()) {
                continue;
            }
            // Every creature of a tier asks for the middle of the band of
            // whatever rank it carries; the rank is what it is.
            final int preset = pick
                    .get()
                    .rank()
                    .levelAt(0.5);
            creatures.add(GameTestSupport.summon(helper, pick.get(), GameTestSupport.SPOTS[spot++], preset));
            presets.add(preset);
        }
        helper.assertTrue(!creatures.isEmpty(), "No dungeon creature of any tier to level");

        helper.runAfterDelay(5L, () -> {
            for (int i = 0; i < creatures.size(); i++) {
                expectLevelled(
                        helper, creatures.get(i), presets.get(i), spread, bonus);
            }
            helper.succeed();
        });
    }

    /// Spawn spots for the rank tests, one per creature, reused in turn when
    /// there are more creatures than spots.
    private static final BlockPos[] RANK_SPOTS = {
            new BlockPos(2, 1, 2),
            new BlockPos(6, 1, 2),
            new BlockPos(10, 1, 2),
            new BlockPos(2, 1, 6),
            new BlockPos(6, 1, 6),
            new BlockPos(10, 1, 6),
            new BlockPos(2, 1, 10),
            new BlockPos(6, 1, 10),
            new BlockPos(10, 1, 10)
    };

    /// The maximum health creatures used to be clamped to.
    private static final float OLD_HEALTH_CEILING = 1024.0F;

    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void ordinaryCreaturesClimbWithRank(GameTestHelper helper) {
        climbsWithRank(helper, MobTier.NORMAL);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void bossesClimbWithRank(GameTestHelper helper) {
        climbsWithRank(helper, MobTier.BOSS);
    }

    /// An S-rank boss must get past the old health ceiling, with both its
    /// maximum and its current health, and keep both through a save and
    /// reload.
    @GameTest(template = "gametest/platform", batch = "slrdungeons_rules")
    public static void healthGoesPastTheOldCeiling(GameTestHelper helper) {
        final CreatureDefinition sBoss = GameTestSupport.requireRank(DungeonRank.S, MobTier.BOSS);

        // Spawned like the rank tests, at the middle of its rank's band.
        final List<DungeonMobEntity> spawned = spawnLevelled(helper, List.of(sBoss));
        final DungeonMobEntity boss = spawned.get(0);

        helper.runAfterDelay(5L, () -> {
            final String id = sBoss.id()
                    + " (S boss, level "
                    + (int) SoloCraftCompat.getEntityLevel(boss)
                    + ")";
            final double curve = DungeonScalingHandler.rankHealthFactor(
                    helper.getLevel(), DungeonRank.S, MobTier.BOSS);

            // Precondition: the rank curve must raise an S boss's health.
            helper.assertTrue(
                    curve > 1.0,
                    "slrRankHealthCurvePercent leaves an S boss at x" + curve
                            + "; this test needs the curve on");

            // The maximum must go past the old ceiling.
            helper.assertTrue(
                    boss.getMaxHealth() > OLD_HEALTH_CEILING,
                    id + " has " + boss.getMaxHealth() + " max health with a rank curve of x" + curve
                            + " - clamped at the old ceiling of "
                            + OLD_HEALTH_CEILING + "? modifiers: "
                            + boss.getAttribute(Attributes.MAX_HEALTH).getModifiers());

            // And the bar has to follow it: stopping on the maximum would leave half
            // the fight with nothing in the bar.
            helper.assertTrue(
                    boss.getHealth() > OLD_HEALTH_CEILING,
                    id + " has " + boss.getHealth() + " health of " + boss.getMaxHealth()
                            + " - the maximum moved past 1024"
                            + " but the bar did not follow it");

            // Both values must survive a save and reload.
            final CompoundTag saved = boss.saveWithoutId(new CompoundTag());
            final Entity copy =
                    CreatureRegistry.type(sBoss.id()).create(helper.getLevel());
            helper.assertTrue(
                    copy instanceof DungeonMobEntity,
                    sBoss.id() + " did not build a DungeonMobEntity");

            final DungeonMobEntity reloaded = (DungeonMobEntity) copy;
            reloaded.load(saved);
            helper.assertTrue(
                    Math.abs(reloaded.getMaxHealth() - boss.getMaxHealth()) < 0.01F,
                    id
                            + " came back from its save with " + reloaded.getMaxHealth()
                            + " max health, not " + boss.getMaxHealth());
            // The current health must come back unclamped too.
            helper.assertTrue(
                    reloaded.getHealth() > OLD_HEALTH_CEILING
                            && Math.abs(reloaded.getHealth() - boss.getHealth()) < 0.01F,
                    id + " came back from its save at " + reloaded.getHealth() + " health, not "
                            + boss.getHealth()
                            + " - a boss in an unloaded chunk would return clamped");

            helper.succeed();
        });
    }

    private static void climbsWithRank(final GameTestHelper helper, final MobTier tier) {
        final List<CreatureDefinition> picks = new ArrayList<>();
        for (final DungeonRank rank : DungeonRank.values()) {
            GameTestSupport.ofRank(rank, tier).ifPresent(picks::add);
        }
        helper.assertTrue(
                picks.size() >= 2, "Fewer than two ranks have a dungeon creature of tier " + tier.id());

        final List<DungeonMobEntity> creatures = spawnLevelled(helper, picks);
        helper.runAfterDelay(5L, () -> {
            DungeonMobEntity previous = null;
            for (final DungeonMobEntity creature : creatures) {
                expectRankCurve(helper, creature);
                if (previous != null) {
                    final String lower = describe(previous);
                    final String higher = describe(creature);
                    helper.assertTrue(
                            creature.getMaxHealth() > previous.getMaxHealth(),
                            higher + " has " + creature.getMaxHealth() + " max health, not above "
                                    + lower
                                    + "'s " + previous.getMaxHealth()
                                    + " - a higher gate must last longer");
                    helper.assertTrue(
                            creature.attackDamage() > previous.attackDamage(),
                            higher + " hits for " + creature.attackDamage() + ", not above "
                                    + lower
                                    + "'s " + previous.attackDamage()
                                    + " - a higher gate must hit harder");
                }
                previous = creature;
            }
            helper.succeed();
        });
    }

    /// Checks the rank curve modifiers on health and damage, and that the
    /// creature spawned at full health. A factor of exactly 1.0 attaches no
    /// modifier at all.
    private static void expectRankCurve(final GameTestHelper helper, final DungeonMobEntity creature) {
        final String id = describe(creature);
        final DungeonRank rank = creature.dungeonRank();

        expectCurveModifier(
                helper,
                id,
                creature.getAttribute(Attributes.MAX_HEALTH),
                DungeonScalingHandler.RANK_HEALTH_ID,
                DungeonScalingHandler.rankHealthFactor(helper.getLevel(), rank, creature.tier()));
        expectCurveModifier(
                helper,
                id,
                creature.getAttribute(Attributes.ATTACK_DAMAGE),
                DungeonScalingHandler.RANK_DAMAGE_ID,
                DungeonScalingHandler.rankDamageFactor(helper.getLevel(), rank));

        // And that it entered whole: a wounded boss introduces itself half-empty.
        helper.assertTrue(Math.abs(creature.getHealth() - creature.getMaxHealth()) < 0.01F,
                id + " spawned wounded: " + creature.getHealth() + " of " + creature.getMaxHealth());
    }

    private static void expectCurveModifier(
            final GameTestHelper helper,
            final String id,
            final AttributeInstance attribute,
            final ResourceLocation modifierId,
            final double factor) {
        helper.assertTrue(attribute != null, id + " has no attribute to carry " + modifierId);
        final AttributeModifier modifier = attribute.getModifier(modifierId);

        if (factor == 1.0) {
            helper.assertTrue(modifier == null,
                    id + " carries " + modifier + " where the curve is x1.0"
                            + " - a factor of 1 must attach nothing");
            return;
        }
        helper.assertTrue(modifier != null,
                id + " carries no " + modifierId + " although the curve gives it x" + factor);
        helper.assertTrue(
                modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL
                        && Math.abs(modifier.amount() - (factor - 1.0)) < 1e-6,
                id + " has " + modifier + "; the curve asks for an ADD_MULTIPLIED_TOTAL of "
                        + (factor - 1.0));
    }

    private static String describe(final DungeonMobEntity creature) {
        return creature.definition().id()
                + " ("
                + creature.tier().id()
                + ", rank "
                + creature.dungeonRank().id()
                + ", level "
                + (int) Math.round(SoloCraftCompat.getEntityLevel(creature))
                + ")";
    }

    /// Spawns one creature per pick at the middle of its rank's band, with
    /// champions off, finalised as a command spawn and scaled by the level
    /// adapter before it is added to the level at full health.
    private static List<DungeonMobEntity> spawnLevelled(
            final GameTestHelper helper, final List<CreatureDefinition> picks) {
        final ServerLevel level = helper.getLevel();
        final MinecraftServer server = level.getServer();
        final GameRules.IntegerValue champions = level.getGameRules()
                .getRule(SlrGameRules.CHAMPION_CHANCE);
        final int previousChampions = champions.get();
        final List<DungeonMobEntity> spawned = new ArrayList<>();
        try {
            champions.set(0, server);
            for (int i = 0; i < picks.size(); i++) {
                final CreatureDefinition definition = picks.get(i);
                final Entity entity = GameTestSupport.create(
                        helper, CreatureRegistry.type(definition.id()), RANK_SPOTS[i % RANK_SPOTS.length]);
                if (!(entity instanceof final DungeonMobEntity creature)) {
                    throw GameTestSupport
                            .failure(definition.id() + " did not build a DungeonMobEntity");
                }
                final int preset = definition.rank()
                        .levelAt(0.5);
                SoloCraftCompat.setEntityLevel(creature, preset);
                EventHooks.finalizeMobSpawn(
                        creature,
                        level,
                        level.getCurrentDifficultyAt(creature.blockPosition()),
                        MobSpawnType.COMMAND,
                        null);
                // The tier decides the adapter's role; mini-bosses scale as elites.
                final DungeonMobLevelAdapter.MobRole role = switch (definition.tier()) {
                    case NORMAL -> DungeonMobLevelAdapter.MobRole.NORMAL;
                    case ELITE, MINI_BOSS -> DungeonMobLevelAdapter.MobRole.ELITE;
                    case BOSS -> DungeonMobLevelAdapter.MobRole.BOSS;
                };
                DungeonMobLevelAdapter.applyGenericScaling(creature, preset, role);
                creature.setHealth(creature.getMaxHealth());
                creature.removeFreeWill();
                if (!level.addFreshEntity(creature)) {
                    throw GameTestSupport
                            .failure(definition.id() + " was refused when it was added to the level");
                }
                spawned.add(creature);
            }
        } finally {
            champions.set(previousChampions, server);
        }
        return spawned;
    }

    private static void expectLevelled(
            final GameTestHelper helper,
            final DungeonMobEntity creature,
            final int preset,
            final int spread,
            final int bonus) {
        final CreatureDefinition definition = creature.definition();
        final String id = definition.id()
                + " ("
                + definition.tier().id()
                + ", rank "
                + definition.rank().id()
                + ")";
        final int now = (int) Math.round(SoloCraftCompat.getEntityLevel(creature));

        switch (definition.tier()) {
            case NORMAL, ELITE -> {
                // Normal and elite creatures stay inside their rank's band.
                final DungeonRank rank = definition.rank();
                final int floor = Math.max(1, rank.minLevel());
                final int ceiling = Math.max(floor, rank.maxLevel());
                helper.assertTrue(now >= floor && now <= ceiling,
                        id
                                + " is level " + now + ", outside its rank's band of "
                                + floor + "-" + ceiling);
                helper.assertTrue(
                        Math.abs(now - preset) <= spread,
                        id + " moved from " + preset + " to " + now
                                + ", further than the spread of " + spread);
                if (definition.tier() == MobTier.ELITE) {
                    // An elite is at its own given level or above it.
                    helper.assertTrue(now >= Math.min(preset, ceiling),
                            id + " is an elite that rolled below its given level: "
                                    + preset + " -> " + now);
                }
            }
            case MINI_BOSS, BOSS -> {
                // Bosses get the full bonus, mini-bosses half of it (at least 1).
                final int raise = bonus <= 0 ? 0 : definition.tier() == MobTier.BOSS ? bonus : Math.max(1, bonus / 2);
                helper.assertTrue(
                        now == preset + raise,
                        id + " was given level " + preset + " and should stand " + raise
                                + " above it, but is level " + now);

                // A raised level must raise the health above the table value
                // too; this fails when the adapter never runs for a boss.
                final double base = GameTestSupport.tableHealth(definition);
                final double ceiling = Attributes
                        .MAX_HEALTH
                        .value()
                        .sanitizeValue(Double.MAX_VALUE);
                if (raise > 0 && base < ceiling - 1.0) {
                    helper.assertTrue(
                            creature.getMaxHealth() > base + 0.5,
                            id + " was raised to level " + now
                                    + " but kept its base health of " + base
                                    + " - the label moved and the stats did not");
                }
            }
        }
    }
}
