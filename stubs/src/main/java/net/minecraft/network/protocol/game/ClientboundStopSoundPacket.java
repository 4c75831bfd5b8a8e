// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundStopSoundPacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import javax.annotation.Nullable;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * Unlike the real packet, this stub has no type() override; its id comes from Packet's class-name
 * default.
 */
public record ClientboundStopSoundPacket(@Nullable ResourceLocation name, @Nullable SoundSource source)
        implements Packet<ClientGamePacketListener> {
    @Nullable
    public ResourceLocation getName() {
        return name;
    }

    @Nullable
    public SoundSource getSource() {
        return source;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleStopSoundEvent(this);
    }
}
