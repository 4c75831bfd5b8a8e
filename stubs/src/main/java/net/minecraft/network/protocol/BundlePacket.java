// Stand-in for Minecraft's net.minecraft.network.protocol.BundlePacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** Several packets delivered together. */
public abstract class BundlePacket<T extends PacketListener> implements Packet<T> {
    private final Iterable<Packet<? super T>> packets;

    protected BundlePacket(Iterable<Packet<? super T>> packets) {
        this.packets = packets;
    }

    public final Iterable<Packet<? super T>> subPackets() {
        return packets;
    }
}
