package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.compat.huntersociety.GateClock;
import fr.jallanor.slrdungeons.compat.solocraft.LegacyChannelOrder;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;

/** Jobs 127-128: SoloCraft's legacy packet renumbering, and the SoloCraft linkage with the gate clock. */
class CompatJobsTest {

    /** 127: once loading is complete, SoloCraft's packet ids follow the packet class names, 0 upwards. */
    @Test
    void legacyChannelOrder() {
        TestHost.player();
        TreeMap<Integer, String> table = LegacyChannelOrder.table();
        assertFalse(table.isEmpty(), "SoloCraft's packet table could not be read");
        List<String> sorted = new ArrayList<>(table.values());
        sorted.sort(null);
        assertEquals(sorted, new ArrayList<>(table.values()));
        assertEquals(table.size() - 1, table.lastKey());
        assertEquals(table.size(), LegacyChannelOrder.renumber(), "renumbering again must keep every packet");
        assertEquals(table, LegacyChannelOrder.table());
    }

    /** 128: the SoloCraft classes link, and a gate breaks MARGIN ticks before its life ends (never before tick 1). */
    @Test
    void soloCraftLinkageAndGateClock() {
        SoloCraftCompat.verifyLinkage();
        assertEquals(23980.0, GateClock.breakAt(24000.0));
        assertEquals(23980.0, GateClock.breakAt(Double.NaN));
        assertEquals(23980.0, GateClock.breakAt(-5.0));
        assertEquals(1.0, GateClock.breakAt(15.0));
        assertEquals(Double.MAX_VALUE, GateClock.breakAt(Double.POSITIVE_INFINITY));
    }
}
