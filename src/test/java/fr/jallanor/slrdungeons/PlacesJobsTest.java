package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.jeju.JejuIslandData;

/** Jobs 110-111: the landmarks with the Proving Yard, and Jeju island. */
class PlacesJobsTest {

    /** 110: with no landmark the yard is "not yet"; a built landmark is reported and the yard then invites. */
    @Test
    void landmarks() {
        TestHost.type("op Dev");
        try {
            TestHost.type("/slrdungeons dev landmarks reset");
            assertTrue(TestHost.keys("/slrdungeons yard").contains("message.slrdungeons.landmark.yard_not_yet"));
            String built = TestHost.type("/slrdungeons dev landmarks build");
            assertTrue(built.contains("has been raised"), built);
            assertFalse(TestHost.type("/slrdungeons dev landmarks where").contains("No landmark has built yet"));
            List<String> keys = TestHost.keys("/slrdungeons provingyard");
            assertTrue(keys.contains("message.slrdungeons.landmark.yard_invite"), keys.toString());
        } finally {
            TestHost.type("/slrdungeons dev landmarks reset");
            TestHost.type("deop Dev");
        }
    }

    /** 111: Jeju falls somewhere in the sea, refuses a second fall while it stands, and is forgotten on reset. */
    @Test
    void jejuIsland() {
        TestHost.type("op Dev");
        try {
            TestHost.type("/slrdungeons dev jeju reset");
            String fell = TestHost.type("/slrdungeons dev jeju fall");
            assertTrue(fell.contains("Jeju is falling"), fell);
            for (int i = 0; i < 20 && JejuIslandData.get(TestHost.level()).centre() == null; i++) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                TestHost.ticks(20);
            }
            assertNotNull(JejuIslandData.get(TestHost.level()).centre(), "the island never landed");
            assertTrue(TestHost.type("/slrdungeons dev jeju fall").contains("Jeju already stands"));
            assertTrue(TestHost.type("/slrdungeons dev jeju where").contains("Jeju: "));
        } finally {
            TestHost.type("/slrdungeons dev jeju reset");
            TestHost.type("deop Dev");
        }
        assertNull(JejuIslandData.get(TestHost.level()).centre());
    }
}
