// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Fired before and after each client tick. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    public static class Pre extends ClientTickEvent {
        public Pre() {
        }
    }

    public static class Post extends ClientTickEvent {
        public Post() {
        }
    }
}
