/*
 * Carries narration from server to client on an optional channel, so a client without it is
 * skipped rather than disconnected. The server calls send, which sends only after the player's
 * connection has negotiated this channel; a false return lets the caller fall back to something
 * else. On the client, the handler passes each Play to NarrationPlayer.play through the context's
 * enqueueWork.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.narrative.NarrationPlayer;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The narration channel: the server names a chapter to play, the client narrates it. Only a bounded
 * chapter id and a replay flag travel over.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class ChronicleNetwork {

    /**
     * Both sides register under this version string, so changing it leaves a peer with another
     * value without the channel.
     */
    private static final String VERSION = "3";

    private ChronicleNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Playback is scheduled through the context's work queue rather than run directly inside
        // the packet handler.
        event.registrar(VERSION).optional()
                .playToClient(Play.TYPE, Play.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> NarrationPlayer.play(payload)));
    }

    /** Sends {@code player} a chapter to narrate; returns false when the client lacks this channel. */
    public static boolean send(ServerPlayer player, String chapter, boolean replay) {
        // The checks short-circuit in this order, so hasChannel is never reached on a null player
        // or connection.
        if (player == null || player.connection == null || !player.connection.hasChannel(Play.TYPE)) {
            return false;
        }

        PacketDistributor.sendToPlayer(player, new Play(chapter, replay));
        return true;
    }

    public record Play(String chapter, boolean replay) implements CustomPacketPayload {

        public static final Type<Play> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "chronicle_play"));

        /**
         * Fields go on the wire as chapter then replay; the chapter is capped at 64 characters on
         * both encode and decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Play> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(64), Play::chapter,
                        ByteBufCodecs.BOOL, Play::replay,
                        Play::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
