package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.endgame.monarch.EnemyMonarch;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.endgame.monarch.NationalHunters;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Real-game tests for the national hunters who come to fight a Monarch alongside the hunter, and
 * for a summoned Monarch's arrival and withdrawal.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class NationalHunterGameTests {

    /** Batch of the national hunters test. */
    static final String NATIONALS_BATCH = "slrdungeons_nationals";

    /** Batch of the Monarch arrival test. */
    static final String ARRIVAL_BATCH = "slrdungeons_monarch_arrival";

    private NationalHunterGameTests() {
    }

    /**
     * National hunters called into a fight carry names and target the boss, take no harm from the
     * hunter, spare the hunter and each other with their area blows, and withdraw instead of dying.
     */
    @GameTest(template = "gametest/platform", batch = NATIONALS_BATCH, timeoutTicks = 200)
    public static void theyStandWithTheHunterAgainstTheMonarch(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        // Saved so the finally block can put the world back as it was.
        Difficulty was = level.getDifficulty();
        // A random high fight id, unlikely to match one already in use in this world.
        long fight = 900_000L + level.getRandom().nextInt(100_000);

        GameTestSupport.finish(helper, () -> {
            // The fight runs at NORMAL whatever the world was set to; reverted in the finally
            // block.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            // A C-rank boss stands in for the Monarch.
            DungeonMobEntity boss = GameTestSupport.summon(helper,
                    GameTestSupport.requireRank(DungeonRank.C, MobTier.BOSS), new BlockPos(6, 2, 9), 0);

            // Cleanup runs even when an assertion throws, so no allies, boss or difficulty change
            // outlive a failed run.
            try {
                BlockPos site = helper.absolutePos(new BlockPos(6, 2, 6));

                // Exactly three allies are expected for one hunter.
                int came = NationalHunters.callNow(level, fight, site, boss, List.of(hunter), 3.0);
                helper.assertValueEqual(came, 3, "national-level hunters who came down");

                // Only the allies registered under this fight id are returned.
                List<Mob> allies = NationalHunters.standing(level, fight);
                for (Mob ally : allies) {
                    helper.assertTrue(ally.hasCustomName(), "an ally came without a name");
                    helper.assertTrue(ally.getTarget() == boss, "an ally is not set on the Monarch");
                }

                // ── the hunter strikes an ally ──────────────────────────────────
                Mob first = allies.get(0);
                // The check is no loss of health, so an ignored blow passes.
                float before = first.getHealth();
                first.hurt(hunter.damageSources().playerAttack(hunter), 20.0F);
                helper.assertTrue(first.getHealth() >= before, "a hunter's blow hurt an ally");

                // ── an ally's area blow ─────────────────────────────────────────
                // Neither the hunter nor another ally is among the enemies it would strike.
                if (first instanceof DungeonMobEntity self) {
                    // Searches 12 blocks out from the ally's block in every direction.
                    List<LivingEntity> struck = AbilityEffects
                            .enemiesIn(self, new AABB(self.blockPosition()).inflate(12.0));
                    helper.assertFalse(struck.contains(hunter), "an ally's area blow would hit the hunter");
                    helper.assertFalse(struck.stream().anyMatch(NationalHunters::isAlly),
                            "an ally's area blow would hit another ally");
                }

                // ── the boss, answering ─────────────────────────────────────────
                // A fatal blow from the boss withdraws the ally, leaving the others standing.
                first.hurt(level.damageSources().mobAttack(boss), 8.5070587E37F);
                // A withdrawn ally is removed from the world, not merely dead.
                helper.assertTrue(first.isRemoved(), "an ally brought to nothing did not withdraw");
                // Three came, one withdrew, so two remain.
                helper.assertValueEqual(NationalHunters.standing(level, fight).size(), 2,
                        "allies standing after one withdrew");
            } finally {
                // Clears the allies still standing, including when an assertion above failed.
                NationalHunters.dismissNow(level, fight);
                boss.discard();
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }

    /**
     * The loop, end to end: a summoned Monarch arrives tagged on an arena floor, the national
     * hunters answer in the running fight, and calling the summons off removes the Monarch and the
     * arena.
     */
    @GameTest(template = "gametest/platform", batch = ARRIVAL_BATCH, timeoutTicks = 200)
    public static void aSummonedMonarchArrivesAndTheNationsAnswer(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        Difficulty was = level.getDifficulty();

        GameTestSupport.finish(helper, () -> {
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                // Raised into the air, so the floor below can only come from the arena.
                BlockPos site = helper.absolutePos(new BlockPos(6, 42, 6));
                // The site is 42 blocks up, so any solid block beneath it must have been placed by
                // the arrival.
                Mob monarch = MonarchSummons.arriveNow(hunter, EnemyMonarch.FROST, site);
                // assertTrue throws on failure, so monarch is non-null from here on.
                helper.assertTrue(monarch != null && monarch.isAlive(), "the summoned Monarch did not arrive");
                helper.assertTrue(monarch.getTags().contains("slrdungeons_enemy_monarch"),
                        "the Monarch came untagged");

                // A value of 0 is read as no summons running.
                long fight = MonarchSummons.runningId(level);
                helper.assertTrue(fight != 0L, "no summons is running after the arrival");
                // The block directly under the Monarch's site must be solid.
                helper.assertTrue(level.getBlockState(site.below()).isSolidRender(level, site.below()),
                        "no arena floor under the Monarch");

                // No fight id is passed; the allies join the running summons, counted under the id
                // read above.
                MonarchSummons.callNationals(level);
                helper.assertValueEqual(
                        NationalHunters.standing(level, fight).size(), 3,
                        "national-level hunters in the running fight");

                MonarchSummons.stop(level);
                helper.assertTrue(monarch.isRemoved(), "the Monarch stayed after the summons was called off");
                // The floor block under the site must be air again once the summons is stopped.
                helper.assertTrue(level.getBlockState(site.below()).isAir(),
                        "the arena did not sink back");
            } finally {
                // Repeated here so a failure before the stop above still leaves no Monarch or
                // arena behind.
                MonarchSummons.stop(level);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }
}
