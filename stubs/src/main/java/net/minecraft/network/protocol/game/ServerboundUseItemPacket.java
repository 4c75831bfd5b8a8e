// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundUseItemPacket (not served by any registry): what
// the client's use key sends.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.InteractionHand;

/** A right click in the air with the item in a hand. */
public record ServerboundUseItemPacket(InteractionHand hand) implements Packet<ServerGamePacketListener> {
    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleUseItem(this);
    }
}
