// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerAboutToStartEvent (not served by any registry): only what slrdungeons
// calls. Posted on NeoForge.EVENT_BUS by ServerLifecycleHooks.
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
