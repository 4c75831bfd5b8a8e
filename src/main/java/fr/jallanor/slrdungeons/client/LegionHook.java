package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Client entry points for the Shadow Legion screen. Packets are only sent when the connected
 * server runs the legion channels; the server answers the G key with
 * {@link ModNetwork.OpenLegionScreen}, which lands in {@link #open()}.
 */
public final class LegionHook {

    private LegionHook() {
    }

    /** Whether the connected server listens for the legion roster requests. */
    public static boolean serverListens() {
        return listens(ModNetwork.RequestLegion.TYPE);
    }

    /** Whether the connected server also listens for the legion's post requests. */
    public static boolean serverListensForPosts() {
        return listens(ModNetwork.RequestPosts.TYPE);
    }

    /** Opens the legion screen; it asks for the roster itself and shows what the cache holds meanwhile. */
    public static void open() {
        // Replaces whatever screen is open, as the server asked for it.
        Minecraft.getInstance().setScreen(new LegionScreen());
    }

    private static boolean listens(CustomPacketPayload.Type<?> type) {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // There is no connection while not in a world, and the channel check keeps packets from
        // going to a server without this mod.
        return connection != null && connection.hasChannel(type);
    }
}
