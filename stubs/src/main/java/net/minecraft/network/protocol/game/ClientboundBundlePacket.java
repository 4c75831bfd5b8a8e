// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBundlePacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.protocol.Packet;

/** Several packets delivered together. */
public class ClientboundBundlePacket implements Packet<ClientGamePacketListener> {
    /**
     * This stub implements Packet directly rather than extending BundlePacket as Minecraft's class
     * does, so it fails instanceof BundlePacket checks.
     */
    private final List<Packet<? super ClientGamePacketListener>> packets;

    public ClientboundBundlePacket(Iterable<Packet<? super ClientGamePacketListener>> packets) {
        List<Packet<? super ClientGamePacketListener>> copy = new ArrayList<>();
        packets.forEach(copy::add);
        this.packets = List.copyOf(copy);
    }

    public Iterable<Packet<? super ClientGamePacketListener>> subPackets() {
        return packets;
    }

    @Override
    public String toString() {
        return "ClientboundBundlePacket" + packets;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBundlePacket(this);
    }
}
