// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The server's end of a player's connection: sends packets down it. */
public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;
    private boolean disconnected;
    private final int latency;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.latency = cookie.latency();
    }

    public void send(Packet<?> packet) {
        if (!disconnected) {
            connection.send(packet);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public int latency() {
        return latency;
    }

    /** Whether the other end understands a custom payload type (every registered play payload, here). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.registration(PacketFlow.CLIENTBOUND, type.id()).isPresent();
    }

    public void disconnect(Component reason) {
        disconnected = true;
        onDisconnect(reason);
    }

    public boolean isDisconnected() {
        return disconnected;
    }

    protected void onDisconnect(Component reason) {
    }
}
