// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatPacket (not served by any registry): a chat line a player sends
// (the stand-in carries only the text; no signing).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundChatPacket(String message) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleChat(this);
    }
}
