package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.army.ArmyOrder;
import fr.jallanor.slrdungeons.army.ArmyOrders;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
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
 * The channel for shadow-army orders. The owner gives an order from the client ({@link GiveOrder});
 * the server applies it, and the current order is sent back as an {@link OrderState} packet that the
 * client caches. An unknown order is ignored, the order id is length-bounded, and there is a short
 * per-player cooldown between orders.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class ArmyNetwork {

    /**
     * Channel version shared with the client. The registrar is optional, so a client without this
     * channel still connects and only misses these packets.
     */
    private static final String VERSION = "3";
    private static final int MAX_ORDER_LENGTH = 16;
    /**
     * Measured in game ticks from getGameTime. With the last accepted order at tick 100, an order
     * at 103 is dropped and one at 104 goes through.
     */
    private static final long ORDER_COOLDOWN = 4;
    /**
     * Keyed by player UUID and holding the game time of that player's last accepted order.
     */
    private static final Map<UUID, Long> LAST_ORDER = new HashMap<>();

    /** Sent to cycle to the next order; resolved server-side rather than naming one. */
    public static final String NEXT = "next";

    private ArmyNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar net = event.registrar(VERSION).optional();

        net.playToServer(GiveOrder.TYPE, GiveOrder.STREAM_CODEC, ArmyNetwork::onGiveOrder);
        net.playToClient(OrderState.TYPE, OrderState.STREAM_CODEC,
                (payload, context) -> ClientArmyCache.accept(payload.order()));
    }

    private static void onGiveOrder(GiveOrder payload, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer hunter)) {
            return;
        }

        long now = hunter.serverLevel().getGameTime();
        Long last = LAST_ORDER.get(hunter.getUUID());

        // If now is earlier than last, the game clock has moved back, and the cooldown is skipped
        // so the player is never locked out.
        if (last != null && now - last < ORDER_COOLDOWN && now >= last) {
            return;
        }

        // The time is stamped before the id is resolved, so "next" and unknown ids also start the
        // cooldown.
        LAST_ORDER.put(hunter.getUUID(), now);

        // Keep the cooldown map from growing without bound.
        if (LAST_ORDER.size() > 256) {
            // Clearing resets every other player's cooldown. Re-adding this player keeps their own
            // cooldown in force.
            LAST_ORDER.clear();
            LAST_ORDER.put(hunter.getUUID(), now);
        }

        // Checked before byId, so "next" is never looked up as an order id.
        if (NEXT.equals(payload.order())) {
            ArmyOrders.cycle(hunter);
            return;
        }

        ArmyOrder order = ArmyOrder.byId(payload.order());

        // A null lookup (an id that names no order) is dropped without any reply.
        if (order != null) {
            ArmyOrders.give(hunter, order);
        }
    }

    /** Tells the owner their army's current order, if their client has this channel. */
    public static void sendOrder(ServerPlayer hunter, ArmyOrder order) {
        if (hunter == null || order == null) {
            return;
        }

        // Skips clients that did not negotiate the optional channel.
        if (hunter.connection == null || !hunter.connection.hasChannel(OrderState.TYPE)) {
            return;
        }

        PacketDistributor.sendToPlayer(hunter, new OrderState(order.id()));
    }

    /** Names the order to give. Only the id travels; the server looks it up with {@link ArmyOrder#byId}. */
    public record GiveOrder(String order) implements CustomPacketPayload {

        public static final Type<GiveOrder> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "army_order"));

        /**
         * Both sides cap the id at MAX_ORDER_LENGTH. A longer id fails to encode or decode instead
         * of being truncated.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, GiveOrder> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.order(), MAX_ORDER_LENGTH),
                buf -> new GiveOrder(buf.readUtf(MAX_ORDER_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The order the army now holds, by id. */
    public record OrderState(String order) implements CustomPacketPayload {

        public static final Type<OrderState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "army_order_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, OrderState> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> buf.writeUtf(payload.order(), MAX_ORDER_LENGTH),
                buf -> new OrderState(buf.readUtf(MAX_ORDER_LENGTH)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
