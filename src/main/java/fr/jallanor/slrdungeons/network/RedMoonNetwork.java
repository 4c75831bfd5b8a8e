/*
 * Tells one client whether its sky is red. register declares the Sky payload as optional, and the
 * client handler queues RedMoonSky.set with the received flag onto the main thread. Server code
 * calls send, which builds a Sky and sends it only when the player's connection carries the
 * red_moon_sky channel.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.narrative.RedMoonSky;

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
 * The red moon's sky state, server to client.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class RedMoonNetwork {

    private static final String VERSION = "3";

    private RedMoonNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        event.registrar(VERSION).optional()
                .playToClient(Sky.TYPE, Sky.STREAM_CODEC,
                        (payload, context) -> context.enqueueWork(() -> RedMoonSky.set(payload.red())));
    }

    public static void send(ServerPlayer player, boolean red) {
        // Skips a null player, a player without a connection, or a client that never registered
        // red_moon_sky, since optional registration lets such clients connect.
        if (player != null && player.connection != null && player.connection.hasChannel(Sky.TYPE)) {
            PacketDistributor.sendToPlayer(player, new Sky(red));
        }
    }

    /** Whether the moon's sky is red for this player. */
    public record Sky(boolean red) implements CustomPacketPayload {

        public static final Type<Sky> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "red_moon_sky"));

        /**
         * composite pairs the BOOL codec with the red accessor for writing and the constructor for
         * reading, so the payload is a single boolean on the wire.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Sky> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.BOOL, Sky::red, Sky::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
