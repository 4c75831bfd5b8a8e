// Stand-in for FML's net.neoforged.fml.event.IModBusEvent (not served by any registry): marker of mod-bus events.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus, never on {@code NeoForge.EVENT_BUS}. */
public interface IModBusEvent {
}
