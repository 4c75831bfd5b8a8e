// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientGamePacketListener (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of the play protocol; each handler does nothing unless a client overrides it. */
public interface ClientGamePacketListener extends PacketListener {
    default void handleSystemChat(ClientboundSystemChatPacket packet) {
    }

    default void setTitleText(ClientboundSetTitleTextPacket packet) {
    }

    default void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
    }

    default void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
    }

    default void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
    }

    default void handleSoundEvent(ClientboundSoundPacket packet) {
    }

    default void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
    }

    default void handleBundlePacket(ClientboundBundlePacket packet) {
    }

    default void handleGameEvent(ClientboundGameEventPacket packet) {
    }

    default void handleBossUpdate(ClientboundBossEventPacket packet) {
    }
}
