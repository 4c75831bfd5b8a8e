/*
 * Runs the God-rank rules on the live test server through TestHost. The checks cover the level
 * arithmetic behind the start-up warning, the altar seal that keeps a God boss from taking damage
 * in its dungeon, and the divine shard drop from a God creature. The tests change shared server
 * state: operator status, game rules, the player's dimension and spawned entities. Those that do
 * put it back in a finally block, so later tests find the rules and the player as before.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.dungeon.GodReachability;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;

/** God reachability, divine altars and the God dominion, divine shards. */
class GodJobsTest {

    /**
     * Runs before every test so that each one starts with a living test player, whatever an
     * earlier test did to it.
     */
    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /**
     * Takes the first registered creature whose rank is GOD and whose tier matches. orElseThrow
     * fails the calling test when no such creature is registered.
     */
    private static DungeonMobEntity god(ServerLevel level, MobTier tier, BlockPos at) {
        CreatureDefinition definition = CreatureRegistry.all().stream()
                .filter(d -> d.rank() == DungeonRank.GOD && d.tier() == tier).findFirst().orElseThrow();
        // Spawns as from a spawn egg at the given block. The cast assumes the registered type
        // produces a DungeonMobEntity.
        return (DungeonMobEntity) CreatureRegistry.type(definition.id()).spawn(level, at, MobSpawnType.SPAWN_EGG);
    }

    /** The start-up warning's rule: a level cap under the lowest God minimum less the margin keeps God gates out. */
    @Test
    void godReachabilityRule() {
        TestHost.player();
        int lowest = GodReachability.lowestMinimum().orElseThrow();
        // The needed level is the lowest God minimum less the margin of 15. For example, a lowest
        // minimum of 60 would give 45.
        int needed = GodReachability.neededLevel(lowest, 15);
        assertEquals(lowest - 15, needed);
        // The three cases pin the rule down. A cap of 100 sits under the needed level and keeps
        // God gates out. A cap of 0 counts as no cap at all. A cap equal to the needed level does
        // not keep them out, so the comparison is strictly "under".
        assertTrue(GodReachability.capKeepsGodOut(100, needed), "a cap of 100 let God gates in");
        assertFalse(GodReachability.capKeepsGodOut(0, needed), "no cap kept God gates out");
        assertFalse(GodReachability.capKeepsGodOut(needed, needed));
    }

    /** A God boss in its dungeon shrugs off a hunter's blow until its altars are broken. */
    @Test
    void godBossRefusesBlowsUntilItsAltarsBreak() {
        ServerPlayer hunter = TestHost.player();
        ServerLevel home = hunter.serverLevel();
        // Saves the player's position in its home level so the finally block can send it back
        // there.
        double x = hunter.getX(), y = hunter.getY(), z = hunter.getZ();
        ServerLevel dungeon = TestHost.dungeonLevel();
        // The hunter must stand in the dungeon level with the boss, or the dungeon seal would not
        // be in play.
        hunter.teleportTo(dungeon, 0.5, 64, 0.5, 0, 0);
        DungeonMobEntity boss = god(dungeon, MobTier.BOSS, new BlockPos(3, 64, 3));
        // Operator rights are needed for the dev command that breaks the altars.
        TestHost.type("op Dev");
        try {
            float full = boss.getHealth();
            boss.hurt(hunter.damageSources().playerAttack(hunter), 50);
            assertEquals(full, boss.getHealth(), 1e-3, "a sealed God boss took the blow");
            TestHost.type("/slrdungeons dev god altars break");
            assertTrue(DivineAltars.isOpen(boss), "breaking the altars opened no window");
            // Clears the vanilla hurt cooldown, so the second blow is not dropped for landing
            // within it after the first.
            boss.invulnerableTime = 0;
            boss.hurt(hunter.damageSources().playerAttack(hunter), 50);
            assertTrue(boss.getHealth() < full, "the open God boss still refused the blow");
        } finally {
            // Undoes the operator grant, removes the boss and returns the player home, even when
            // an assertion failed.
            TestHost.type("deop Dev");
            boss.discard();
            hunter.teleportTo(home, x, y, z, 0, 0);
        }
    }

    /** A God creature a hunter kills in its dungeon drops divine shards (sure at the rule's 1000%). */
    @Test
    void godCreaturesDropDivineShards() {
        ServerPlayer hunter = TestHost.player();
        ServerLevel dungeon = TestHost.dungeonLevel();
        // Sets the shard rule to 1000 percent, at which the drop is sure; the finally block sets
        // it back to 100.
        TestHost.type("gamerule slrDivineShardPercent 1000");
        DungeonMobEntity mob = god(dungeon, MobTier.NORMAL, new BlockPos(40, 64, 40));
        try {
            // Strikes for full max health each time and clears the hurt cooldown before every
            // blow. The cap of 500 blows keeps the loop finite if the creature does not die.
            for (int i = 0; i < 500 && mob.isAlive(); i++) {
                mob.invulnerableTime = 0;
                mob.hurt(hunter.damageSources().playerAttack(hunter), mob.getMaxHealth());
            }
            assertFalse(mob.isAlive(), "the God creature never fell");
            // Looks for a dropped item whose registry id is the mod's divine_shard, within 3
            // blocks around the dead creature's box.
            boolean shard = dungeon.getEntitiesOfClass(ItemEntity.class, mob.getBoundingBox().inflate(3)).stream()
                    .anyMatch(item -> BuiltInRegistries.ITEM.getKey(item.getItem().getItem()).equals(SlrDungeons.id("divine_shard")));
            assertTrue(shard, "no divine shard dropped");
        } finally {
            TestHost.type("gamerule slrDivineShardPercent 100");
            mob.discard();
        }
    }
}
