// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (not served by any registry): only what slrdungeons
// calls. EVENT_BUS is a real net.neoforged:bus bus; like NeoForge's, it refuses mod-bus (IModBusEvent) event types.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

public final class NeoForge {
    /** The game bus: gameplay, server and tick events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder()
            .classChecker(eventType -> {
                if (IModBusEvent.class.isAssignableFrom(eventType)) {
                    throw new IllegalArgumentException("The game bus refuses mod-bus event " + eventType.getName()
                            + "; register its listener on the mod bus instead.");
                }
            })
            .build();

    private NeoForge() {
    }
}
