/*
 * Checks landmarks with the Proving Yard, and Jeju island, by typing dev commands as an operator.
 * It verifies the message keys and output text they return, and the saved data behind them:
 * landmark data, world quest state and Jeju island data. Each test resets the data it touches
 * before acting and again in a finally block, so a failure does not leave a built landmark, an
 * accepted quest or a standing island for the next test. The Jeju tests poll in bounded loops that
 * sleep and then run ticks, and stop as soon as the island data shows the result. If the loop runs
 * out, the assertion that follows reports the failure.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.content.Landmarks;
import fr.jallanor.slrdungeons.jeju.JejuIslandData;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/** The landmarks with the Proving Yard, and Jeju island. */
class PlacesJobsTest {

    /** With no landmark the yard is "not yet"; a built landmark is reported and the yard then invites. */
    @Test
    void landmarks() {
        TestHost.type("op Dev");
        try {
            // With no landmark built, the yard command must answer with the not-yet key.
            TestHost.type("/slrdungeons dev landmarks reset");
            assertTrue(TestHost.keys("/slrdungeons yard").contains("message.slrdungeons.landmark.yard_not_yet"));
            // The build command's reply is checked as plain text, not as a translation key.
            String built = TestHost.type("/slrdungeons dev landmarks build");
            assertTrue(built.contains("has been raised"), built);
            assertFalse(TestHost.type("/slrdungeons dev landmarks where").contains("No landmark has built yet"));
            // Once a landmark stands, the provingyard command answers with the invite key.
            List<String> keys = TestHost.keys("/slrdungeons provingyard");
            assertTrue(keys.contains("message.slrdungeons.landmark.yard_invite"), keys.toString());
        } finally {
            TestHost.type("/slrdungeons dev landmarks reset");
            TestHost.type("deop Dev");
        }
    }

    /** The Yard's instructor keeps his post beside a hunter who comes to him, and a Yard quest is taken there. */
    @Test
    void provingYardInstructorGivesAQuest() {
        ServerPlayer player = TestHost.alivePlayer();
        // The starting position is kept so the finally block can send the player back.
        Vec3 home = player.position();
        TestHost.type("op Dev");
        try {
            TestHost.type("/slrdungeons dev landmarks reset");
            // Resetting world quests means wq_drill has no earlier state and can be accepted
            // fresh.
            TestHost.type("/slrdungeons dev worldquest reset");
            TestHost.type("/slrdungeons dev landmarks build");
            // The yard's block position comes from the saved landmark data written by the build
            // command.
            BlockPos yard = LandmarkHandler.Data.get(TestHost.level()).where(Landmarks.Kind.PROVING_YARD);
            // Teleports to the block's centre (x and z plus 0.5), one block above it.
            player.teleportTo(TestHost.level(), yard.getX() + 0.5, yard.getY() + 1, yard.getZ() + 0.5, 0F, 0F);
            // 200 ticks let the instructor settle at his post. The hunter must also survive the
            // stay.
            TestHost.ticks(200);
            assertTrue(player.isAlive(), "the hunter fell at the Yard");
            // Only mobs that pass isInstructor within 6 blocks of the player's box count.
            List<Mob> instructors = TestHost.level().getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(6),
                    LandmarkHandler::isInstructor);
            // On failure, the message is the output of the nearby command, which lists what is
            // around.
            assertFalse(instructors.isEmpty(), TestHost.type("nearby 16"));
            TestHost.type("/slrdungeons dev click " + instructors.get(0).getUUID());
            // The accept is sent as a client packet after the click, with an empty final argument.
            TestHost.sendToServer(new ModNetwork.WorldQuestAct("wq_drill", WorldQuests.ACCEPT, ""));
            assertEquals(WorldQuestState.Status.ACTIVE, WorldQuestState.of(player).status("wq_drill"));
        } finally {
            TestHost.type("/slrdungeons dev worldquest reset");
            TestHost.type("/slrdungeons dev landmarks reset");
            player.teleportTo(TestHost.level(), home.x, home.y, home.z, 0F, 0F);
            TestHost.type("deop Dev");
        }
    }

    /** A fallen Jeju finishes rising, then its Ant King can be woken. */
    @Test
    void jejuIslandRisesAndItsKingWakes() {
        TestHost.type("op Dev");
        try {
            TestHost.type("/slrdungeons dev jeju reset");
            TestHost.type("/slrdungeons dev jeju fall");
            JejuIslandData island = JejuIslandData.get(TestHost.level());
            // Up to 100 rounds, each a 20 ms sleep followed by 200 ticks, until the terrain is
            // built. That is at most 2 seconds of sleep and 20,000 ticks.
            for (int i = 0; i < 100 && !island.terrainBuilt(); i++) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag. The loop carries on ticking regardless.
                    Thread.currentThread().interrupt();
                }
                TestHost.ticks(200);
            }
            String where = TestHost.type("/slrdungeons dev jeju where");
            assertTrue(where.contains("terrain raised"), where);
            String woke = TestHost.type("/slrdungeons dev jeju wake");
            // The wake command's reply serves as the failure message if the king is not awake.
            assertTrue(island.awake(), woke);
        } finally {
            TestHost.type("/slrdungeons dev jeju reset");
            TestHost.type("deop Dev");
        }
    }

    /** Jeju falls somewhere in the sea, refuses a second fall while it stands, and is forgotten on reset. */
    @Test
    void jejuIsland() {
        TestHost.type("op Dev");
        try {
            TestHost.type("/slrdungeons dev jeju reset");
            String fell = TestHost.type("/slrdungeons dev jeju fall");
            assertTrue(fell.contains("Jeju is falling"), fell);
            // Up to 20 rounds, each a 100 ms sleep followed by 20 ticks, until the island data has
            // a centre.
            for (int i = 0; i < 20 && JejuIslandData.get(TestHost.level()).centre() == null; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                TestHost.ticks(20);
            }
            assertNotNull(JejuIslandData.get(TestHost.level()).centre(), "the island never landed");
            // While the island stands, a second fall is refused.
            assertTrue(TestHost.type("/slrdungeons dev jeju fall").contains("Jeju already stands"));
            assertTrue(TestHost.type("/slrdungeons dev jeju where").contains("Jeju: "));
        } finally {
            TestHost.type("/slrdungeons dev jeju reset");
            TestHost.type("deop Dev");
        }
        // Checked after the finally block, so it proves that the reset there clears the centre.
        assertNull(JejuIslandData.get(TestHost.level()).centre());
    }
}
