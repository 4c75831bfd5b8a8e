/*
 * Drives the mod's System-side features through commands typed as the shared player Dev, and
 * checks the chat output, the translation keys and the clientbound payloads that result. Dev verbs
 * need operator rights, so each test that uses them ops Dev first and deops at the end. All tests
 * share one server and one player, so gamerules, player variables and running penalties or quests
 * that a test changes are set back or ended before it returns.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.loot.armour.MonarchArmour;
import fr.jallanor.slrdungeons.network.NoticeNetwork;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.solocraft.network.SololevelingModVariables;

/** The System's own voice: armour binding, finale warning, scenes, notices, status, penalty, emergencies, popups. */
class SystemJobsTest {

    /** The plate is issued bound to the hunter, and a re-issue unbinds every older piece. */
    @Test
    void monarchArmour() {
        // The dev heart verbs are under the operator-only dev branch.
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        TestHost.type("/slrdungeons dev heart reissue");
        assertTrue(MonarchArmour.fullSet(player), "four bound pieces worn");
        // The helmet is copied before the second re-issue replaces it, so the previous
        // generation's piece can still be checked for its binding afterwards.
        ItemStack oldHelmet = player.getItemBySlot(EquipmentSlot.HEAD).copy();
        int generation = MonarchArmour.generation(player);
        TestHost.type("/slrdungeons dev heart reissue");
        // Each re-issue raises the generation by exactly one, and the copied helmet from the
        // previous generation must no longer count as bound to the hunter.
        assertEquals(generation + 1, MonarchArmour.generation(player));
        assertFalse(MonarchArmour.isBoundTo(oldHelmet, player), "a piece of the old generation is no longer bound");
        assertTrue(MonarchArmour.fullSet(player));
        // Empty the worn slots and the inventory, then revoke the heart, so later tests see a
        // hunter without the set.
        for (EquipmentSlot slot : MonarchArmour.slots()) {
            player.setItemSlot(slot, ItemStack.EMPTY);
        }
        player.getInventory().clearContent();
        TestHost.type("/slrdungeons dev heart revoke");
        TestHost.type("deop Dev");
    }

    /** Reaching SoloCraft's cap warns the hunter once, and the flag keeps it from repeating. */
    @Test
    void finaleWarning() {
        ServerPlayer player = TestHost.player();
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        double level = vars.Level;
        // Removing the warned flag lets the warning fire in this run even if an earlier test
        // already set the flag.
        player.getPersistentData().getCompound("PlayerPersisted").remove("slrdungeons_finale_warned");
        try {
            // The level is forced to 100 inside try, so the finally block puts the saved level
            // back even when an assertion fails.
            vars.Level = 100;
            // A tick step of 101 gives the warning a chance to run; the identical second step must
            // stay silent because the flag is now set.
            List<String> keys = TestHost.keys("tick step 101");
            assertTrue(keys.contains("message.slrdungeons.finale.warning"), keys.toString());
            assertFalse(TestHost.keys("tick step 101").contains("message.slrdungeons.finale.warning"), "warned once");
        } finally {
            vars.Level = level;
        }
    }

    /** A private scene (Authority moment, cinematics off) shows its title to the hunter, unless its rule is off. */
    @Test
    void privateScene() {
        TestHost.type("op Dev");
        // Start from a revoked Authority and let 80 ticks pass, so the grant below is a new moment
        // and not one still playing.
        TestHost.type("/slrdungeons dev authority revoke");
        TestHost.ticks(80);
        // With cinematics off the Authority moment is a private scene, so slrPrivateScenes alone
        // decides whether its title appears.
        TestHost.type("gamerule slrCinematics false");
        TestHost.type("gamerule slrPrivateScenes false");
        assertFalse(TestHost.type("/slrdungeons dev authority grant").contains("[title]"), "rule off: no scene");
        // Revoke between the two grants so the second grant is again a new moment.
        TestHost.type("/slrdungeons dev authority revoke");
        TestHost.type("gamerule slrPrivateScenes true");
        assertTrue(TestHost.type("/slrdungeons dev authority grant").contains("[title]"), "scene title shown");
        TestHost.type("/slrdungeons dev authority revoke");
        TestHost.ticks(80);
        TestHost.type("gamerule slrCinematics true");
        TestHost.type("deop Dev");
    }

    /** A notice reaches the client as a SystemNotice, and the rule silences it. */
    @Test
    void systemNotice() {
        TestHost.type("op Dev");
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev notice acquired");
        // The acquired notice must arrive with kind 0.
        assertTrue(sent.stream().anyMatch(p -> p instanceof NoticeNetwork.SystemNotice notice && notice.kind() == 0), sent.toString());
        TestHost.type("gamerule slrSkillNotices false");
        sent = TestHost.payloads("/slrdungeons dev notice activated");
        // The rule is switched back on before the assertion, so a failure cannot leave notices
        // silenced for later tests.
        TestHost.type("gamerule slrSkillNotices true");
        assertFalse(sent.stream().anyMatch(p -> p instanceof NoticeNetwork.SystemNotice), "rule off: no notice");
        TestHost.type("deop Dev");
    }

    /** /slrdungeons status sends the hunter's status sheet. */
    @Test
    void statusWindow() {
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons status");
        assertTrue(sent.stream().anyMatch(p -> p instanceof StatusNetwork.StatusSheet), sent.toString());
    }

    /** A penalty zone counts down with a warning popup, refuses a second start, and ends. */
    @Test
    void penaltyZoneAndPopup() {
        TestHost.type("op Dev");
        // End any zone left running, so the start below is not refused as already running.
        TestHost.type("/slrdungeons dev penalty end");
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev penalty start 60");
        assertTrue(sent.stream().anyMatch(p -> p instanceof StatusNetwork.SystemPopup popup && popup.countdown() > 0),
                "warning popup counts down: " + sent);
        // A second start while the zone runs is refused with the already-running key.
        assertTrue(TestHost.keys("/slrdungeons dev penalty start 60").contains("message.slrdungeons.penalty.cannot.already"));
        assertTrue(TestHost.keys("/slrdungeons dev penalty end").contains("message.slrdungeons.penalty.dev.ended"));
        // The first end above closed the zone, so this second end finds none.
        assertTrue(TestHost.keys("/slrdungeons dev penalty end").contains("message.slrdungeons.penalty.cannot.none"));
        TestHost.type("deop Dev");
    }

    /** An emergency quest opens, can be refused once at a cost, and then there is none to refuse. */
    @Test
    void emergencyQuest() {
        TestHost.type("op Dev");
        // Refuse any emergency left open, so the start below opens a new one.
        TestHost.type("/slrdungeons emergency refuse");
        List<String> keys = TestHost.keys("/slrdungeons dev emergency start survive");
        assertTrue(keys.contains("message.slrdungeons.emergency.opened"), keys.toString());
        keys = TestHost.keys("/slrdungeons emergency refuse");
        assertTrue(keys.contains("message.slrdungeons.emergency.failed.refused"), keys.toString());
        assertTrue(TestHost.keys("/slrdungeons emergency refuse").contains("message.slrdungeons.emergency.none"));
        // An unknown emergency kind such as nonsense is rejected with the kind key.
        assertTrue(TestHost.keys("/slrdungeons dev emergency start nonsense").contains("message.slrdungeons.dev.emergency.kind"));
        // End any penalty zone still running, so later tests that start one are not refused.
        TestHost.type("/slrdungeons dev penalty end");
        TestHost.type("deop Dev");
    }
}
