/*
 * Checks two SoloCraft integrations: the renumbering of SoloCraft's legacy packet ids so they
 * follow packet class names, and the gate clock's break time. The packet test reaches the
 * channel's private byId and byType maps by reflection. It inserts an extra registration,
 * renumbers, then removes the registration and renumbers again, so the table ends exactly as it
 * was loaded.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.compat.huntersociety.GateClock;
import fr.jallanor.slrdungeons.compat.solocraft.LegacyChannelOrder;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import net.solocraft.SololevelingMod;

/** SoloCraft's legacy packet renumbering, and the SoloCraft linkage with the gate clock. */
class CompatJobsTest {

    /** A packet class whose name sorts before SoloCraft's own ("fr." before "net."). */
    private record EarlyPacket() {
    }

    /**
     * Reads a private map field of the legacy channel, by name, from the PACKET_HANDLER instance.
     * The cast is unchecked because only the caller knows the key type.
     */
    @SuppressWarnings("unchecked")
    private static <K> Map<K, SololevelingMod.Registration> table(String name) throws ReflectiveOperationException {
        Field field = SololevelingMod.LegacyChannel.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map<K, SololevelingMod.Registration>) field.get(SololevelingMod.PACKET_HANDLER);
    }

    /** At load complete, and whenever it is rerun, SoloCraft's packet ids follow the packet class names. */
    @Test
    void legacyChannelOrder() throws ReflectiveOperationException {
        // Called only for what it sets up; its result is unused.
        TestHost.player();
        TreeMap<Integer, String> loaded = LegacyChannelOrder.table();
        assertFalse(loaded.isEmpty(), "SoloCraft's packet table could not be read");
        List<String> sorted = new ArrayList<>(loaded.values());
        // Sorting a copy by natural String order and comparing it with the table's id order proves
        // the ids already follow the class names.
        sorted.sort(null);
        assertEquals(sorted, new ArrayList<>(loaded.values()));

        Map<Integer, SololevelingMod.Registration> byId = table("byId");
        Map<Class<?>, SololevelingMod.Registration> byType = table("byType");
        SololevelingMod.Registration first = byId.get(0);
        // The extra packet is appended under the next free id and borrows the first packet's
        // codec, consumer and direction; only its class name matters here.
        SololevelingMod.Registration early = new SololevelingMod.Registration(byId.size(), EarlyPacket.class,
                first.encoder(), first.decoder(), first.consumer(), first.direction());
        byId.put(early.id(), early);
        byType.put(EarlyPacket.class, early);
        try {
            // After renumbering, the earlier-sorting name takes id 0 and pushes the former first
            // packet to id 1.
            assertEquals(loaded.size() + 1, LegacyChannelOrder.renumber());
            assertEquals(0, SololevelingMod.PACKET_HANDLER.idOf(EarlyPacket.class));
            assertEquals(1, SololevelingMod.PACKET_HANDLER.idOf(first.type()));
        } finally {
            // The extra packet is removed by matching its type across all values, because renumber
            // may have moved it away from the id it was put under.
            byId.values().removeIf(registration -> registration.type() == EarlyPacket.class);
            byType.remove(EarlyPacket.class);
            LegacyChannelOrder.renumber();
        }
        assertEquals(loaded, LegacyChannelOrder.table());
    }

    /** The SoloCraft classes link, and a gate breaks MARGIN ticks before its life ends (never before tick 1). */
    @Test
    void soloCraftLinkageAndGateClock() {
        SoloCraftCompat.verifyLinkage();
        // The expected values imply a 20-tick margin: 24000 breaks at 23980, and NaN and negative
        // lives fall back to that same 23980. A life of 15 would give -5 and is raised to 1, and
        // infinity gives Double.MAX_VALUE.
        assertEquals(23980.0, GateClock.breakAt(24000.0));
        assertEquals(23980.0, GateClock.breakAt(Double.NaN));
        assertEquals(23980.0, GateClock.breakAt(-5.0));
        assertEquals(1.0, GateClock.breakAt(15.0));
        assertEquals(Double.MAX_VALUE, GateClock.breakAt(Double.POSITIVE_INFINITY));
    }
}
