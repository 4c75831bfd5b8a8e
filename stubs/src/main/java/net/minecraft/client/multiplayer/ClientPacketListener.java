// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientPacketListener (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import java.util.function.Consumer;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.util.RandomSource;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The client end of the connection to the server. Payloads go through NeoForge's network stand-in; commands and
 * vanilla packets go to the sinks the client start wires to the in-process server. Clientbound packets (chat,
 * titles, sounds, particles, boss bars) are handled as the game does: into the HUD, the sound manager and the level.
 */
public class ClientPacketListener implements ClientGamePacketListener {
    private final Minecraft minecraft;
    private final Connection connection;
    private final GameProfile localGameProfile;
    private final CommandDispatcher<SharedSuggestionProvider> commands = new CommandDispatcher<>();
    private ClientLevel level;
    /**
     * Until setCommandSink and setPacketSink are called, these default sinks drop every command
     * and packet without error, whereas the game's listener sends them over its connection.
     */
    private Consumer<String> commandSink = command -> {
    };
    private Consumer<Packet<?>> packetSink = packet -> {
    };

    public ClientPacketListener(Minecraft minecraft, Connection connection, GameProfile localGameProfile) {
        this.minecraft = minecraft;
        this.connection = connection;
        this.localGameProfile = localGameProfile;
    }

    /** Where commands typed by the player go (the server runs them as the player). */
    public void setCommandSink(Consumer<String> sink) {
        this.commandSink = sink;
    }

    /** Where vanilla serverbound packets go. */
    public void setPacketSink(Consumer<Packet<?>> sink) {
        this.packetSink = sink;
    }

    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public Connection getConnection() {
        return connection;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public CommandDispatcher<SharedSuggestionProvider> getCommands() {
        return commands;
    }

    /** Runs a command (without the slash) on the server, as the player. */
    public void sendCommand(String command) {
        commandSink.accept(command.startsWith("/") ? command.substring(1) : command);
    }

    /** A chat line: sent to the server, which posts ServerChatEvent and sends the line to every player. */
    public void sendChat(String message) {
        // Unlike the game, whose sendChat never treats a leading slash as a command because the
        // chat screen splits commands off first, this stub routes such lines to sendCommand.
        if (message.startsWith("/")) {
            sendCommand(message.substring(1));
        } else {
            send(new ServerboundChatPacket(message));
        }
    }

    public void send(Packet<?> packet) {
        packetSink.accept(packet);
    }

    public void send(CustomPacketPayload payload) {
        PacketDistributor.sendToServer(payload);
    }

    /** Whether the server speaks this payload channel (it is registered in either direction). */
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return hasChannel(type.id());
    }

    public boolean hasChannel(ResourceLocation id) {
        return NetworkRegistry.registration(PacketFlow.SERVERBOUND, id).isPresent()
                || NetworkRegistry.registration(PacketFlow.CLIENTBOUND, id).isPresent();
    }

    // ----- clientbound packets ------------------------------------------------------------------------

    @Override
    public void handleSystemChat(ClientboundSystemChatPacket packet) {
        if (packet.overlay()) {
            minecraft.gui.setOverlayMessage(packet.content(), false);
        } else {
            minecraft.gui.addChatMessage(packet.content());
        }
    }

    @Override
    public void setTitleText(ClientboundSetTitleTextPacket packet) {
        minecraft.gui.setTitle(packet.getText());
    }

    @Override
    public void setSubtitleText(ClientboundSetSubtitleTextPacket packet) {
        minecraft.gui.setSubtitle(packet.getText());
    }

    @Override
    public void setTitlesAnimation(ClientboundSetTitlesAnimationPacket packet) {
        minecraft.gui.setTimes(packet.getFadeIn(), packet.getStay(), packet.getFadeOut());
    }

    @Override
    public void handleSoundEvent(ClientboundSoundPacket packet) {
        ResourceLocation id = packet.getSound().value().getLocation();
        minecraft.getSoundManager().register(id, 1);
        minecraft.getSoundManager().play(new net.minecraft.client.resources.sounds.SimpleSoundInstance(id,
                packet.getSource(), packet.getVolume(), packet.getPitch(), RandomSource.create(packet.getSeed()), false, 0,
                net.minecraft.client.resources.sounds.SoundInstance.Attenuation.LINEAR, packet.getX(), packet.getY(),
                packet.getZ(), false));
    }

    @Override
    public void handleStopSoundEvent(ClientboundStopSoundPacket packet) {
        minecraft.getSoundManager().stop(packet.getName(), packet.getSource());
    }

    @Override
    public void handleParticleEvent(ClientboundLevelParticlesPacket packet) {
        // Unlike the game's handlers, which first move packet handling onto the client thread, the
        // handlers in this stub run on whichever thread calls them.
        if (level == null) {
            return;
        }
        RandomSource random = RandomSource.create();
        if (packet.getCount() == 0) {
            double speed = packet.getMaxSpeed();
            level.addParticle(packet.getParticle(), packet.getX(), packet.getY(), packet.getZ(),
                    speed * packet.getXDist(), speed * packet.getYDist(), speed * packet.getZDist());
            return;
        }
        for (int i = 0; i < packet.getCount(); i++) {
            level.addParticle(packet.getParticle(),
                    packet.getX() + random.nextGaussian() * packet.getXDist(),
                    packet.getY() + random.nextGaussian() * packet.getYDist(),
                    packet.getZ() + random.nextGaussian() * packet.getZDist(),
                    random.nextGaussian() * packet.getMaxSpeed(), random.nextGaussian() * packet.getMaxSpeed(),
                    random.nextGaussian() * packet.getMaxSpeed());
        }
    }

    @Override
    public void handleBossUpdate(ClientboundBossEventPacket packet) {
        minecraft.gui.getBossOverlay().update(packet);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void handleBundlePacket(ClientboundBundlePacket packet) {
        for (Packet<? super ClientGamePacketListener> sub : packet.subPackets()) {
            ((Packet) sub).handle(this);
        }
    }
}
