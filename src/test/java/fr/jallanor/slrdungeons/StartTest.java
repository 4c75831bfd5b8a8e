/*
 * Checks the mod's start on the shared server that TestHost boots on first use: content
 * registration, an ordinary player command, and the operator gate on the dev branch.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** The mod's start on the host: bootstrap, registries and the first commands a player types. */
class StartTest {

    @Test
    void modLoadsAndRegistersItsContent() {
        // Asking for the player makes TestHost start the server and log in Dev, so the registries
        // are filled before the checks below read them.
        TestHost.player();
        assertTrue(BuiltInRegistries.ITEM.containsKey(SlrDungeons.id("gate_sigil")), "items registered");
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(SlrDungeons.id("shrine_core")), "entity types registered");
        // This entity type is in SoloCraft's namespace, so this check also needs the dependency to
        // have loaded alongside the mod.
        assertTrue(BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.fromNamespaceAndPath("sololeveling", "datapack_gate")));
    }

    @Test
    void rankCommandAnswersThePlayer() {
        String out = TestHost.type("/slrdungeons rank");
        assertTrue(out.contains("[chat]"), out);
        assertFalse(out.contains("Unknown"), out);
    }

    @Test
    void devBranchNeedsOperator() {
        TestHost.type("deop Dev");
        // Without operator rights the dev branch is either rejected as a bad argument or not known
        // at all, so either message passes; the second command runs only if the first output
        // misses.
        assertTrue(TestHost.type("/slrdungeons dev info").contains("Incorrect argument")
                || TestHost.type("/slrdungeons dev info").contains("Unknown"));
        TestHost.type("op Dev");
        String out = TestHost.type("/slrdungeons dev info");
        assertFalse(out.contains("Incorrect argument"), out);
        // Deop again so later tests on this shared player start without operator rights.
        TestHost.type("deop Dev");
    }
}
