/*
 * Drives each overworld event through commands typed as an operator, then checks the event's own
 * state helpers, the translation keys sent back and the payloads sent out. Each test grants op
 * first and revokes it last. Each test also undoes what it started: it stops the event, discards
 * the entities it marked or restores the gamerule. This keeps the level returned by
 * TestHost.level(), which every test here reads, from carrying one test's leftovers into the next.
 * The golden gate and surprise red gate tests run their cleanup in finally blocks, so a failed
 * assertion still restores the world.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.RedMoonNetwork;
import fr.jallanor.slrdungeons.util.SlrWorlds;
import fr.jallanor.slrdungeons.world.event.EscapeeCamps;
import fr.jallanor.slrdungeons.world.event.GoldenGates;
import fr.jallanor.slrdungeons.world.event.Invasions;
import fr.jallanor.slrdungeons.world.event.RedMoon;
import fr.jallanor.slrdungeons.world.event.SurpriseRedGates;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure;

/** World events: red moon, invasions, escapee camps, golden gates, surprise red gates. */
class OverworldEventJobsTest {

    /** A forced red moon turns the sky red for the hunter, refuses a second start, and stops. */
    @Test
    void redMoon() {
        TestHost.type("op Dev");
        // Stopping first clears any red moon left up by an earlier run. Otherwise the start below
        // would be refused with the running key.
        TestHost.type("/slrdungeons dev redmoon stop");
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev redmoon start");
        assertTrue(RedMoon.active(TestHost.level()), "the red moon is up");
        // The start must send a sky payload with red set. On failure the whole list is printed,
        // showing what was sent instead.
        assertTrue(sent.stream().anyMatch(p -> p instanceof RedMoonNetwork.Sky sky && sky.red()), sent.toString());
        // A second start while the moon is up answers with the running key rather than starting
        // again.
        assertTrue(TestHost.keys("/slrdungeons dev redmoon start").contains("message.slrdungeons.dev.red_moon.running"));
        sent = TestHost.payloads("/slrdungeons dev redmoon stop");
        assertFalse(RedMoon.active(TestHost.level()), "called off");
        // Stopping must send the opposite sky payload, with red false.
        assertTrue(sent.stream().anyMatch(p -> p instanceof RedMoonNetwork.Sky sky && !sky.red()), sent.toString());
        TestHost.type("deop Dev");
    }

    /** A called invasion is announced, refuses a second call while it runs, and its waves arrive. */
    @Test
    void invasion() {
        TestHost.type("op Dev");
        // Clears any invasion left underway, for the same reason as the red moon stop above.
        TestHost.type("/slrdungeons dev event invasion stop");
        List<String> keys = TestHost.keys("/slrdungeons dev event invasion start");
        assertTrue(Invasions.underway(TestHost.level()), "underway: " + keys);
        // While the invasion runs, a second start is refused with the running key.
        assertTrue(TestHost.keys("/slrdungeons dev event invasion start").contains("message.slrdungeons.dev.event.invasion.running"));
        // 260 ticks give the first wave time to spawn. The assertion only needs at least one live
        // invader.
        TestHost.ticks(260);
        assertTrue(invaders() > 0, "the first wave arrived");
        TestHost.type("/slrdungeons dev event invasion stop");
        assertFalse(Invasions.underway(TestHost.level()), "stopped");
        // Stopping is checked first. The invaders it spawned are then discarded by hand so they do
        // not linger for later tests.
        killInvaders();
        TestHost.type("deop Dev");
    }

    /** Escapees make a camp near the hunter; it is counted, and dismantled on request. */
    @Test
    void escapeeCamp() {
        TestHost.type("op Dev");
        // Index 0 of the counts array is the figure compared. A baseline is read so that camps
        // left by earlier runs do not affect the check.
        int before = EscapeeCamps.counts(TestHost.level())[0];
        List<String> keys = TestHost.keys("/slrdungeons dev event camp");
        assertTrue(keys.contains("message.slrdungeons.dev.event.camp.made"), keys.toString());
        assertEquals(before + 1, EscapeeCamps.counts(TestHost.level())[0]);
        assertTrue(TestHost.keys("/slrdungeons dev event camp dismantle").contains("message.slrdungeons.dev.event.camp.dismantled"));
        assertEquals(before, EscapeeCamps.counts(TestHost.level())[0]);
        // Entities still marked as camp members are discarded by hand once the count is back at
        // its baseline.
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (EscapeeCamps.isMember(entity)) {
                entity.discard();
            }
        }
        TestHost.type("deop Dev");
    }

    /** With the golden rate at 100 %, a gate seeded near the hunter opens gold and is tracked. */
    @Test
    void goldenGate() {
        TestHost.type("op Dev");
        // At 100 the seeded gate has to come out golden.
        TestHost.type("gamerule slrGoldenGatePercent 100");
        try {
            int tracked = GoldenGates.tracked(TestHost.level());
            TestHost.type("/slrdungeons dev gate seed");
            // Five ticks pass before the scan, so the gate the seed command placed is in the
            // level.
            TestHost.ticks(5);
            boolean golden = false;
            for (Entity entity : TestHost.level().getAllEntities()) {
                // The flag ends true if any entity in the level is golden.
                golden |= GoldenGates.isGolden(entity);
            }
            assertTrue(golden, "the seeded gate is golden");
            assertEquals(tracked + 1, GoldenGates.tracked(TestHost.level()));
        } finally {
            // Sets the rule to 3 whether the assertions passed or not.
            TestHost.type("gamerule slrGoldenGatePercent 3");
            for (Entity entity : TestHost.level().getAllEntities()) {
                if (GoldenGates.isGolden(entity)) {
                    entity.discard();
                }
            }
            TestHost.type("deop Dev");
        }
    }

    /**
     * Outside a dungeon a surprise red gate is armed for the hunter's next gate, which then holds them in
     * until its boss falls.
     */
    @Test
    void surpriseRedGate() {
        ServerPlayer hunter = TestHost.alivePlayer();
        TestHost.type("op Dev");
        // The test gate stands two blocks along x from the hunter, at the same height.
        DatapackGateEntity gate = TestHost.gate(hunter.getX() + 2, hunter.getY(), hunter.getZ());
        try {
            assertTrue(TestHost.keys("/slrdungeons dev event redgate").contains("message.slrdungeons.dev.event.redgate.armed"));
            // The gate is given a dungeon and rank E before the hunter interacts with it.
            DatapackDungeonGateHandler.bind(gate, SlrDungeons.id("goblin_ruins"), ProceduralDungeonRank.E);
            TestHost.type("interact " + gate.getStringUUID());
            // Twenty ticks pass after the interaction before the hold is checked.
            TestHost.ticks(20);
            assertTrue(SurpriseRedGates.holds(hunter), "the gate did not turn red");
            // While the red gate holds, emergencyExit returns false and the hunter is still inside
            // a dungeon.
            assertFalse(DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter), "the red gate let the hunter out");
            assertTrue(SlrWorlds.inADungeon(hunter));
            // Every BOSS-tier dungeon mob within 64 blocks of the hunter's box takes 1,000,000
            // damage as a player attack credited to the hunter.
            hunter.serverLevel().getEntitiesOfClass(DungeonMobEntity.class, hunter.getBoundingBox().inflate(64),
                    mob -> mob.tier() == MobTier.BOSS).forEach(boss -> boss.hurt(hunter.damageSources().playerAttack(hunter), 1_000_000));
            assertTrue(DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter), "the boss fell, yet the gate holds");
        } finally {
            // Called again so the hunter leaves even if an assertion failed halfway. Its result is
            // not needed here.
            DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter);
            gate.discard();
            TestHost.type("deop Dev");
        }
    }

    /**
     * Counts live entities marked as invaders, either by an entity tag or by a key in persistent
     * data. Both halves of the condition require isAlive, so dead entities are never counted.
     */
    private static int invaders() {
        int count = 0;
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity.isAlive() && entity.getTags().contains(Invasions.INVADER_TAG)
                    || entity.isAlive() && entity.getPersistentData().contains(Invasions.INVADER_TAG)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Discards every entity carrying either invader marker, alive or not.
     */
    private static void killInvaders() {
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity.getTags().contains(Invasions.INVADER_TAG) || entity.getPersistentData().contains(Invasions.INVADER_TAG)) {
                entity.discard();
            }
        }
    }
}
