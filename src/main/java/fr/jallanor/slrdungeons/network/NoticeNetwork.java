/*
 * Carries one server-to-client notice made of an integer kind and a chat component subject. The
 * mod event bus calls register, which declares the SystemNotice payload as optional and routes
 * each received payload straight to ClientNotices.accept. Server code calls sendNotice, which
 * first asks hasBanner whether the player's connection negotiated this channel, so a player
 * without it gets nothing and no error is raised.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.notice.ClientNotices;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The confirmation banner of the System: a small server-to-client channel that
 * raises a notice on the player's screen.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class NoticeNetwork {

    private static final String VERSION = "3";

    /**
     * Values meant for SystemNotice.kind; the codec writes any int as a VarInt, so nothing limits
     * kind to these two.
     */
    public static final int NOTICE_ACQUIRED = 0;
    public static final int NOTICE_ACTIVATED = 1;

    private NoticeNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection proceed even when the other side lacks this channel, which
        // is why every send is guarded by hasBanner.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToClient(SystemNotice.TYPE, SystemNotice.STREAM_CODEC,
                (payload, context) -> ClientNotices.accept(payload));
    }

    public static boolean hasBanner(ServerPlayer player) {
        // False for a null player, a player with no connection yet, or a client that did not
        // register system_notice.
        return player != null && player.connection != null
                && player.connection.hasChannel(SystemNotice.TYPE);
    }

    public static void sendNotice(ServerPlayer player, SystemNotice notice) {
        if (hasBanner(player)) {
            PacketDistributor.sendToPlayer(player, notice);
        }
    }

    /** A confirmation to raise: a kind and the notice's subject. */
    public record SystemNotice(int kind, Component subject) implements CustomPacketPayload {

        public static final Type<SystemNotice> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "slrdungeons", "system_notice"));

        public static final StreamCodec<RegistryFriendlyByteBuf, SystemNotice> STREAM_CODEC = StreamCodec.of(
                (buffer, notice) -> {
                    buffer.writeVarInt(notice.kind());
                    // The kind goes first and the subject second; the decoder reads them back in
                    // that same order.
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, notice.subject());
                },
                buffer -> new SystemNotice(buffer.readVarInt(),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer))
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
