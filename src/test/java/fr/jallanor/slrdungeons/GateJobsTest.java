/*
 * Tests the mod's gates through the SoloCraft dungeon system against a live server. It covers
 * seeding near the hunter, gate textures, site booking, rank refusals, entering and leaving a run,
 * gate aging and breaks, the level-cap game rule, stale player bindings, and the sweep of dead
 * instances. Most tests spawn gate entities with TestHost.gate and bind them to one of the mod's
 * dungeons with a procedural rank. They act through commands, interaction or direct calls, then
 * read the gate, the player, saved instance data or translation keys sent to the player. Entities
 * a test makes are discarded, and game rules it changes are set back, often in finally blocks.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.DungeonBreakHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonSiteAllocator;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure;

/** Gates seeded near hunters, their look, their sites, rank access, bindings and instance upkeep. */
class GateJobsTest {

    @BeforeEach
    void livingHunter() {
        // Every test acts through the player, so each one starts from TestHost.alivePlayer.
        TestHost.alivePlayer();
    }

    /**
     * Takes the first indexed dungeon with the rank and red-gate flag. orElseThrow fails the test
     * with NoSuchElementException if the index has none.
     */
    private static DungeonEntry ours(DungeonRank rank, boolean red) {
        return ContentIndex.dungeonList().stream().filter(d -> d.rank() == rank && d.redGate() == red)
                .findFirst().orElseThrow();
    }

    /**
     * A snapshot of gate UUIDs within 1000 blocks of the player, so gatesAreSeededNearTheHunter
     * can tell new gates from ones already there.
     */
    private static Set<UUID> gates() {
        return TestHost.level().getEntitiesOfClass(DatapackGateEntity.class,
                TestHost.player().getBoundingBox().inflate(1000)).stream().map(Entity::getUUID).collect(Collectors.toSet());
    }

    /** With seeding on, the world keeps opening gates to our dungeons near the hunter. */
    @Test
    void gatesAreSeededNearTheHunter() {
        Set<UUID> before = gates();
        // At one gate a minute, 12000 ticks are ten minutes at 20 ticks a second. The finally puts
        // the rule back to 8 even if ticking throws.
        TestHost.type("gamerule slrGateMinutes 1");
        try {
            TestHost.ticks(12_000);
        } finally {
            TestHost.type("gamerule slrGateMinutes 8");
        }
        List<DatapackGateEntity> seeded = TestHost.level().getEntitiesOfClass(DatapackGateEntity.class,
                TestHost.player().getBoundingBox().inflate(1000), g -> !before.contains(g.getUUID()));
        assertFalse(seeded.isEmpty(), "no gate seeded in 10 minutes at one a minute");
        // At least one new gate must bind to a dungeon in the slrdungeons namespace; an unbound
        // gate counts as false.
        assertTrue(seeded.stream().anyMatch(g -> DatapackDungeonGateHandler.binding(g)
                .map(id -> id.getNamespace().equals("slrdungeons")).orElse(false)), "seeded gates lead elsewhere");
        seeded.forEach(Entity::discard);
    }

    /** A gate gets the vortex texture, and red once it leads to one of our Red Gates. */
    @Test
    void gateLooksMatchTheirDungeon() {
        DatapackGateEntity gate = TestHost.gate(-200, 64, 200);
        // An unbound gate starts with portalgate2; after binding to the first red A dungeon, the
        // test waits 200 ticks before expecting the red texture.
        assertEquals("portalgate2", gate.getTexture());
        DungeonEntry red = ours(DungeonRank.A, true);
        DatapackDungeonGateHandler.bind(gate, SlrDungeons.id(red.id()), ProceduralDungeonRank.A);
        TestHost.ticks(200);
        assertEquals("portalgatered", gate.getTexture());
        gate.discard();
    }

    /** A gate that is killed hands its booked dungeon site back to the pool. */
    @Test
    void removedGateGivesItsSiteBack() {
        DatapackGateEntity gate = TestHost.gate(-210, 64, 200);
        // Books a site in the "sololeveling:gates" pool under the gate's UUID. After the gate is
        // killed and 30 ticks pass, a new owner must be handed the very same position.
        BlockPos site = DungeonSiteAllocator.claim(TestHost.level(), "sololeveling:gates", gate.getUUID());
        gate.kill();
        TestHost.ticks(30);
        assertTrue(gate.isRemoved());
        UUID next = UUID.randomUUID();
        try {
            assertEquals(site, DungeonSiteAllocator.claim(TestHost.level(), "sololeveling:gates", next));
        } finally {
            // Releasing the probe's booking leaves the site free in the pool for later tests.
            DungeonSiteAllocator.release(TestHost.level(), "sololeveling:gates", next);
        }
    }

    /** An E-rank hunter is turned away from an S gate, but may enter one rank above their own. */
    @Test
    void rankGateTurnsAwayUnderRankedHunters() {
        ServerPlayer hunter = TestHost.player();
        // Bound to S while the hunter is expected to be E rank, so a right-click must draw the
        // rank refusal key.
        DatapackGateEntity high = TestHost.gate(hunter.getX() + 2, 64, hunter.getZ());
        DatapackDungeonGateHandler.bind(high, SlrDungeons.id(ours(DungeonRank.S, false).id()), ProceduralDungeonRank.S);
        hunter.clearReceivedMessages();
        hunter.interactOn(high, InteractionHand.MAIN_HAND);
        assertTrue(keysSent(hunter).contains("message.slrdungeons.gate.rank"), "not turned away: " + keysSent(hunter));
        high.discard();

        DatapackGateEntity near = TestHost.gate(hunter.getX() - 2, 64, hunter.getZ());
        DatapackDungeonGateHandler.bind(near, SlrDungeons.id(ours(DungeonRank.D, false).id()), ProceduralDungeonRank.D);
        hunter.clearReceivedMessages();
        hunter.interactOn(near, InteractionHand.MAIN_HAND);
        // For the D gate the only check is that no rank refusal came. The interaction may have
        // taken the hunter in, hence the emergency exit.
        assertFalse(keysSent(hunter).contains("message.slrdungeons.gate.rank"), "a D gate refused an E hunter");
        DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter);
        near.discard();
    }

    /**
     * Keeps only translatable messages, in the order received, and returns their keys.
     */
    private static List<String> keysSent(ServerPlayer player) {
        return player.receivedMessages().stream().map(m -> m.message().getContents())
                .filter(c -> c instanceof net.minecraft.network.chat.contents.TranslatableContents)
                .map(c -> ((net.minecraft.network.chat.contents.TranslatableContents) c).getKey()).toList();
    }

    /** A gate the hunter is let through takes them into a run of its dungeon; SoloCraft's way out brings them back. */
    @Test
    void aGateTakesTheHunterIntoARunAndBack() {
        ServerPlayer hunter = TestHost.player();
        DatapackGateEntity gate = TestHost.gate(hunter.getX() + 2, 64, hunter.getZ());
        DatapackDungeonGateHandler.bind(gate, SlrDungeons.id("goblin_ruins"), ProceduralDungeonRank.E);
        // The interact command right-clicks the gate named by UUID, which should move the hunter
        // into a dungeon level.
        TestHost.type("interact " + gate.getStringUUID());
        assertTrue(SlrWorlds.inADungeon(hunter), "not taken into a dungeon level");
        // The binding is the instance UUID stored as a string in the player's persistent data. An
        // empty string makes fromString throw and fail the test.
        UUID id = UUID.fromString(hunter.getPersistentData().getString("slr_dungeon_instance"));
        DungeonInstanceSavedData.Instance run = DungeonInstanceSavedData.get(TestHost.server()).getInstance(id).orElseThrow();
        assertTrue(run.participants().contains(hunter.getUUID()), "not booked into the run");
        assertTrue(TestHost.type("nearby 64").contains("(slrdungeons:goblin_chieftain_gruk)"), "the boss is not there");
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(hunter);
        double level = vars.Level, xp = vars.Xp;
        // Hits the first dungeon mob found within 20 blocks for a million damage. The level or XP
        // snapshot taken just before must then have risen.
        hunter.serverLevel().getEntitiesOfClass(DungeonMobEntity.class, hunter.getBoundingBox().inflate(20)).get(0)
                .hurt(hunter.damageSources().playerAttack(hunter), 1_000_000);
        assertTrue(vars.Level > level || vars.Xp > xp, "a run creature's kill paid nothing");
        DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter);
        assertEquals(TestHost.level(), hunter.level(), "not brought back");
        // Leaving must drop the hunter from the run's participants as well as bring them back to
        // the test level.
        assertFalse(run.participants().contains(hunter.getUUID()), "still booked into the run");
        gate.discard();
        TestHost.ticks(1);
    }

    /** A gate ages by the tick: past its break point some of a hundred expired E gates break, and all close at 24000. */
    @Test
    void gatesBreakAndCloseAtTheEndOfTheirLife() {
        // A 10 by 10 grid spaced 4 blocks, from -300 to -336 on both axes; i = 23 gives x -312, z
        // -308. PortalLife 23970 leaves 30 ticks of a 24000-tick life. The player is moved to
        // -320, -320 among them. After 20 ticks, tagged escapees in the box show at least one
        // break. After 15 more ticks, 35 in all, every gate must be removed.
        List<DatapackGateEntity> gates = new java.util.ArrayList<>();
        for (int i = 0; i < 100; i++) {
            DatapackGateEntity gate = TestHost.gate(-300 - (i % 10) * 4, 64, -300 - (i / 10) * 4);
            DatapackDungeonGateHandler.bind(gate, SlrDungeons.id("goblin_ruins"), ProceduralDungeonRank.E);
            gate.getPersistentData().putDouble("PortalLife", 23_970);
            gates.add(gate);
        }
        TestHost.type("tp Dev -320 64 -320");
        TestHost.ticks(20);
        List<Mob> escaped = TestHost.level().getEntitiesOfClass(Mob.class, new AABB(-400, -64, -400, -250, 320, -250),
                mob -> mob.getTags().contains(DungeonBreakHandler.ESCAPEE_TAG));
        assertFalse(escaped.isEmpty(), "no gate broke at the end of its life");
        TestHost.ticks(15);
        assertTrue(gates.stream().allMatch(Entity::isRemoved), "a gate outlived its 24000 ticks");
        escaped.forEach(Entity::discard);
        TestHost.type("tp Dev 0 0 0");
    }

    /** SoloCraft's level cap is the soloLevelingLevelCap game rule; at 0 there is no cap and no finale. */
    @Test
    void theLevelCapIsTheGameRule() {
        ServerPlayer hunter = TestHost.player();
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(hunter);
        double was = vars.Level;
        try {
            TestHost.type("gamerule soloLevelingLevelCap 300");
            // levelCap must read the rule's value straight back.
            assertEquals(300, SoloCraftCompat.levelCap(TestHost.level()));
            // Level 150 is under the previous cap of 300. Once the rule is 0, isFinaleAvailable
            // must say no.
            vars.Level = 150;
            TestHost.type("gamerule soloLevelingLevelCap 0");
            assertFalse(SoloCraftCompat.isFinaleAvailable(hunter), "no cap, yet the finale opened");
        } finally {
            // The finally restores the hunter's level, but sets the cap to 100 rather than to its
            // value before the test.
            vars.Level = was;
            TestHost.type("gamerule soloLevelingLevelCap 100");
        }
    }

    /** A hunter still bound to a dungeon while standing in the overworld is released after the grace. */
    @Test
    void staleBindingIsReleased() {
        ServerPlayer hunter = TestHost.player();
        // A random UUID names no instance, and the hunter stands in the overworld. After 300 ticks
        // the binding must be the empty string, and an unbound message sent.
        hunter.getPersistentData().putString("slr_dungeon_instance", UUID.randomUUID().toString());
        hunter.clearReceivedMessages();
        TestHost.ticks(300);
        assertEquals("", hunter.getPersistentData().getString("slr_dungeon_instance"), "binding kept");
        assertTrue(keysSent(hunter).contains("message.slrdungeons.gate.unbound"), "release not told");
    }

    /** The sweep drops cleared empty instances and long-abandoned ones, and keeps a fresh one. */
    @Test
    void housekeepingPrunesDeadInstances() {
        var level = TestHost.level();
        DungeonInstanceSavedData data = DungeonInstanceSavedData.get(TestHost.server());
        long now = level.getGameTime();
        // Three instances stamped with game times: done is marked completed with no participants.
        // Abandoned is 200000 ticks older and holds a volume far out at 900000, 900000. Fresh has
        // one participant. After 6001 ticks the first two must be gone and fresh kept.
        var done = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now, 5, false));
        done.setCompleted(true);
        var abandoned = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now - 200_000, 5, false));
        abandoned.occupiedVolumes().add(new DungeonInstanceSavedData.Bounds(new BlockPos(900_000, 0, 900_000),
                new BlockPos(900_050, 40, 900_050)));
        var fresh = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now, 5, false));
        fresh.addParticipant(UUID.randomUUID());
        TestHost.ticks(6_001);
        assertTrue(data.getInstance(done.id()).isEmpty(), "completed empty instance kept");
        assertTrue(data.getInstance(abandoned.id()).isEmpty(), "abandoned instance kept");
        assertNotEquals(java.util.Optional.empty(), data.getInstance(fresh.id()), "fresh instance pruned");
        // Removing fresh by hand keeps it out of the saved data for later tests.
        data.remove(fresh.id());
    }
}
