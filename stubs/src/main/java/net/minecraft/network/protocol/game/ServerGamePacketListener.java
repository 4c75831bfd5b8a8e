// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerGamePacketListener (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
    void handleInteract(ServerboundInteractPacket packet);

    void handleChat(ServerboundChatPacket packet);

    void handleUseItem(ServerboundUseItemPacket packet);
}
