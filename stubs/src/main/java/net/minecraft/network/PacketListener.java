// Stand-in for Minecraft's net.minecraft.network.PacketListener (not served by any registry): only what slrdungeons calls.
package net.minecraft.network;

import net.minecraft.network.protocol.PacketFlow;

/** Whatever handles the packets of one connection side. */
public interface PacketListener {
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    default boolean isAcceptingMessages() {
        return true;
    }

    default boolean shouldHandleMessage(net.minecraft.network.protocol.Packet<?> packet) {
        return isAcceptingMessages();
    }
}
