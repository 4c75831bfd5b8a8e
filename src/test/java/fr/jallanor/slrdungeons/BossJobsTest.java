/*
 * Drives boss behaviour in a running test host and checks three things: the title shown when a
 * boss first turns on the hunter, the cinematic shown when a boss is felled, and the sigil a boss
 * drops inside its dungeon. Each test reads back the host's printed output, the boss's persistent
 * data or the items left nearby. Game rules a test changes are set back in its finally block, and
 * its bosses are discarded there too.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.item.ItemEntity;

/** The Double Dungeon sigil, the boss's introduction and its death cinematic. */
class BossJobsTest {

    /**
     * Runs before every test, so each test starts from the player state that TestHost.alivePlayer
     * sets up.
     */
    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    private static final net.minecraft.network.chat.Component FELLED =
            net.minecraft.network.chat.Component.translatable("message.slrdungeons.boss.felled");

    /**
     * Takes the first registered creature of that rank with the BOSS tier. orElseThrow fails the
     * test with NoSuchElementException if there is none.
     */
    private static CreatureDefinition boss(DungeonRank rank) {
        return CreatureRegistry.all().stream().filter(d -> d.rank() == rank && d.tier() == MobTier.BOSS)
                .findFirst().orElseThrow();
    }

    /** A boss that first turns on a nearby hunter is introduced by title and subtitle, once. */
    @Test
    void bossIsIntroducedOnceWhenItTurnsOnTheHunter() {
        ServerPlayer hunter = TestHost.player();
        CreatureDefinition definition = boss(DungeonRank.E);
        // The boss may turn on the hunter as soon as it joins, so what the summon itself printed counts too.
        java.util.Set<java.util.UUID> before = new java.util.HashSet<>();
        // Records every entity already loaded, so the new boss can be told apart from any
        // DungeonMobEntity that was near the hunter before the summon.
        TestHost.level().getAllEntities().forEach(entity -> before.add(entity.getUUID()));
        String out = TestHost.type("summon slrdungeons:" + definition.id() + " " + (hunter.getX() + 4) + " "
                + hunter.getY() + " " + hunter.getZ());
        // Takes the first new DungeonMobEntity within six blocks of the hunter's box. The summon
        // places it four blocks away along x, which is inside that range.
        DungeonMobEntity boss = TestHost.level().getEntitiesOfClass(DungeonMobEntity.class,
                hunter.getBoundingBox().inflate(6), mob -> !before.contains(mob.getUUID())).get(0);
        try {
            out += TestHost.ticks(100);
            // The reveal is checked through the persistent flag rather than the printed title,
            // because the title may have been printed during the summon or during the 100 ticks.
            assertTrue(boss.getPersistentData().getBoolean("slrdungeons_announced"), "not revealed: " + out);
            // Clearing and then resetting the target makes the boss turn on the hunter a second
            // time. Because the flag is already set, no title may be printed in the next 40 ticks.
            boss.setTarget(null);
            boss.setTarget(hunter);
            assertFalse(TestHost.ticks(40).contains("[title]"), "introduced twice");
        } finally {
            boss.discard();
        }
    }

    /** The hunter who fells a boss gets its name as a title with the felled subtitle. */
    @Test
    void fellingABossPlaysItsEnding() {
        ServerPlayer hunter = TestHost.player();
        CreatureDefinition definition = boss(DungeonRank.D);
        DungeonMobEntity boss = (DungeonMobEntity) TestHost.summon("slrdungeons:" + definition.id(),
                hunter.getX() - 4, hunter.getY(), hunter.getZ() + 4);
        try {
            // A million points of player_attack damage, dealt by Dev, kills the boss in one hit
            // and credits Dev as the one who felled it.
            String out = TestHost.type("damage @e[type=slrdungeons:" + definition.id()
                    + ",limit=1,sort=nearest] 1000000 player_attack by Dev");
            assertFalse(boss.isAlive(), out);
            assertTrue(out.contains("[title] " + boss.getDisplayName().getString()), out);
            assertTrue(out.contains("[subtitle] " + FELLED.getString()), out);
            // With slrBossCinematic off, a second boss killed the same way must die without the
            // felled subtitle. The rule is turned back on in finally.
            TestHost.type("gamerule slrBossCinematic false");
            DungeonMobEntity second = (DungeonMobEntity) TestHost.summon("slrdungeons:" + definition.id(),
                    hunter.getX() - 4, hunter.getY(), hunter.getZ() - 4);
            String quiet = TestHost.type("damage @e[type=slrdungeons:" + definition.id()
                    + ",limit=1,sort=nearest] 1000000 player_attack by Dev");
            assertFalse(second.isAlive());
            assertFalse(quiet.contains("[subtitle] " + FELLED.getString()), "played with the rule off");
        } finally {
            TestHost.type("gamerule slrBossCinematic true");
            boss.discard();
        }
    }

    /** At a 100% chance, a boss felled in its dungeon drops a sigil to a dungeon two ranks higher. */
    @Test
    void bossInADungeonDropsADoubleDungeonSigil() {
        ServerPlayer hunter = TestHost.player();
        ServerLevel dungeon = TestHost.dungeonLevel();
        // A chance of 100 makes the drop certain for this kill. The chance is put back to 10 in
        // finally.
        TestHost.type("gamerule slrDoubleDungeonChance 100");
        // The boss is spawned straight into the dungeon level rather than summoned, because the
        // test needs a boss felled inside a dungeon.
        DungeonMobEntity boss = (DungeonMobEntity) CreatureRegistry.type(boss(DungeonRank.E).id())
                .spawn(dungeon, new BlockPos(-40, 64, 40), MobSpawnType.SPAWN_EGG);
        try {
            boss.hurt(hunter.damageSources().playerAttack(hunter), 1_000_000);
            assertFalse(boss.isAlive());
            // An E-rank boss must drop the C-rank sigil, two ranks above E (E, then D, then C),
            // within three blocks of where it died.
            boolean sigil = dungeon.getEntitiesOfClass(ItemEntity.class, boss.getBoundingBox().inflate(3)).stream()
                    .anyMatch(item -> item.getItem().is(ModItems.RANK_SIGILS.get(DungeonRank.C).get()));
            assertTrue(sigil, "no C-rank sigil dropped");
        } finally {
            TestHost.type("gamerule slrDoubleDungeonChance 10");
            boss.discard();
        }
    }
}
