// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetSubtitleTextPacket(Component text) implements Packet<ClientGamePacketListener> {
    public Component getText() {
        return text;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.setSubtitleText(this);
    }
}
