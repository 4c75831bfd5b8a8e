// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSystemChatPacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

/** A system message; {@code overlay} puts it on the action bar instead of chat. */
public record ClientboundSystemChatPacket(Component content, boolean overlay) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleSystemChat(this);
    }
}
