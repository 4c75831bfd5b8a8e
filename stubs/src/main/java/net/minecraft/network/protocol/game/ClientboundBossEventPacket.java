// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundBossEventPacket (not served by any registry): a
// boss bar shown, updated or taken away on the client.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.BossEvent;

/** A boss bar's state as the server has it ({@link #remove} to take it off the client's HUD). */
public record ClientboundBossEventPacket(UUID id, boolean remove, Component name, float progress,
        BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay, boolean darkenScreen, boolean playMusic,
        boolean createWorldFog) implements Packet<ClientGamePacketListener> {

    /** Shows or updates the bar. */
    public static ClientboundBossEventPacket createAddPacket(BossEvent event) {
        return new ClientboundBossEventPacket(event.getId(), false, event.getName(), event.getProgress(),
                event.getColor(), event.getOverlay(), event.shouldDarkenScreen(), event.shouldPlayBossMusic(),
                event.shouldCreateWorldFog());
    }

    public static ClientboundBossEventPacket createRemovePacket(UUID id) {
        return new ClientboundBossEventPacket(id, true, Component.empty(), 0.0F, BossEvent.BossBarColor.WHITE,
                BossEvent.BossBarOverlay.PROGRESS, false, false, false);
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBossUpdate(this);
    }
}
