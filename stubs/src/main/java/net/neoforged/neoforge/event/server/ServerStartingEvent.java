// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent (not served by any registry): only what slrdungeons
// calls. Posted on NeoForge.EVENT_BUS by ServerLifecycleHooks.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
