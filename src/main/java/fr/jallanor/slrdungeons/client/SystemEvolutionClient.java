package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientSystemEvolution;
import fr.jallanor.slrdungeons.network.SystemEvolutionNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The evolution's client side: clearing the synced state on world exit, and the aura toggle packet,
 * sent only when the server has registered its channel.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class SystemEvolutionClient {

    private SystemEvolutionClient() {
    }

    /** Clears the synced evolution state on world exit. */
    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        // Runs on logout so the next world starts without the previous one's evolution state.
        ClientSystemEvolution.forget();
    }

    /** Whether the server behind the connection has registered the aura toggle channel. */
    public static boolean serverListens() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // getConnection is null outside a world. Otherwise hasChannel reports whether the server
        // registered the toggle payload.
        return connection != null
                && connection.hasChannel(SystemEvolutionNetwork.ToggleAura.TYPE);
    }

    /** Asks the server to toggle the aura; a no-op when it does not listen. */
    public static void toggleAura() {
        // Checked first, so a server without the channel is never sent the packet and the toggle
        // does nothing.
        if (!serverListens()) {
            return;
        }
        PacketDistributor.sendToServer(new SystemEvolutionNetwork.ToggleAura());
    }
}
