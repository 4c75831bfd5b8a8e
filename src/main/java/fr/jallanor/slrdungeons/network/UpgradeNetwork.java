package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.upgrade.ForgeClient;
import fr.jallanor.slrdungeons.loot.upgrade.UpgradeForge;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The forge channel: the offer and the result go to the client, the attempt comes back to the server.
 *
 * <p>Whether a client can be sent anything is checked on the player's connection
 * ({@code hasChannel}) for the payload type.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class UpgradeNetwork {
    /**
     * Bump this whenever any codec below changes shape, because both sides must decode the same
     * fields in the same order.
     */
    private static final String VERSION = "3";

    /** Longest string sent over this channel. */
    public static final int MAX_ID = 128;

    public static final int SUCCESS = 0;
    public static final int FAILED = 1;
    public static final int FAILED_DROPPED = 2;
    public static final int REFUSED = 3;

    private UpgradeNetwork() {
    }

    /**
     * Always writes exactly 11 varints, slots 0 to 10, each clamped to 0..99. A shorter array is
     * padded with 0, and slots past 10 are not sent. For example, {5, 150} goes out as 5, 99 and
     * nine zeros. readPity relies on this fixed count to find the fields that follow.
     */
    private static void writePity(RegistryFriendlyByteBuf buf, int[] pity) {
        for (int i = 0; i <= 10; i++) {
            buf.writeVarInt(i < pity.length ? Math.max(0, Math.min(99, pity[i])) : 0);
        }
    }

    /**
     * Clamps again on read, so the result is always length 11 with every slot in 0..99, whatever
     * the sender wrote.
     */
    private static int[] readPity(RegistryFriendlyByteBuf buf) {
        int[] pity = new int[11];
        for (int i = 0; i <= 10; i++) {
            pity[i] = Math.max(0, Math.min(99, buf.readVarInt()));
        }
        return pity;
    }

    @SubscribeEvent
    public static void register(final RegisterPayloadHandlersEvent event) {
        // Optional, so a client without this channel can still join.
        //
        // The handlers are enqueued onto the game thread rather than run on the network thread; the
        // attempt is validated first and dropped when out of range.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToClient(ForgeOffer.TYPE, ForgeOffer.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ForgeClient.offer(msg)));
        registrar.playToClient(ForgeResult.TYPE, ForgeResult.STREAM_CODEC,
                (msg, ctx) -> ctx.enqueueWork(() -> ForgeClient.result(msg)));
        registrar.playToServer(ForgeAttempt.TYPE, ForgeAttempt.STREAM_CODEC, (msg, ctx) -> {
            // Only a server player can confirm an attempt; anything else is dropped.
            if (!(ctx.player() instanceof ServerPlayer player)) {
                return;
            }
            int hand = msg.hand();
            int expected = msg.expectedLevel();
            String item = msg.itemId();
            // Checked here, on the network thread, so a bad attempt never reaches the game thread.
            // Hand 0 or 1 follows InteractionHand's ordinals, and the level range 0..10 spans the
            // same slots as the pity array.
            if (hand < 0 || hand > 1 || expected < 0 || expected > 10
                    || item == null || item.isEmpty()) {
                return;
            }
            ctx.enqueueWork(() -> UpgradeForge.confirm(player, hand, expected, item));
        });
    }

    /**
     * Whether this player's client has the forge channel open, and so can be sent an offer. Checked on
     * the player's connection.
     */
    public static boolean canForge(ServerPlayer player) {
        // A null player or connection counts as unable to forge instead of throwing.
        return player != null && player.connection != null && player.connection.hasChannel(ForgeOffer.TYPE);
    }

    public static void sendOffer(ServerPlayer player, InteractionHand hand, int[] pity, boolean failureRule) {
        if (canForge(player)) {
            PacketDistributor.sendToPlayer(player, new ForgeOffer(hand.ordinal(), pity, failureRule));
        }
    }

    public static void sendResult(ServerPlayer player, UpgradeForge.Result result, int[] pity, boolean failureRule) {
        // Checked against the result type rather than the offer type, since each payload type is
        // looked up on its own.
        if (player == null || player.connection == null
                || !player.connection.hasChannel(ForgeResult.TYPE)) {
            return;
        }
        PacketDistributor.sendToPlayer(player, new ForgeResult(
                result.outcome().ordinal(), result.from(), result.to(), result.chance(), result.reason(),
                pity, failureRule));
    }

    /** Opens the forge for the given hand, with the pity the server holds. */
    public record ForgeOffer(int hand, int[] pity, boolean failureRule) implements CustomPacketPayload {
        public static final Type<ForgeOffer> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "forge_offer"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ForgeOffer> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Any hand other than 1 is written as 0, and decoding does the same, so the
                    // client only ever sees 0 or 1.
                    buf.writeByte(m.hand() == 1 ? 1 : 0);
                    writePity(buf, m.pity());
                    buf.writeBoolean(m.failureRule());
                },
                buf -> new ForgeOffer(buf.readByte() == 1 ? 1 : 0, readPity(buf), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The click back: the hand, the level the client expects it to hold, and the item id. */
    public record ForgeAttempt(int hand, int expectedLevel, String itemId) implements CustomPacketPayload {
        public static final Type<ForgeAttempt> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "forge_attempt"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ForgeAttempt> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    // Written as one byte and read back signed, so the range check in register is
                    // what keeps the hand to 0 or 1. writeUtf and readUtf both refuse an id longer
                    // than MAX_ID.
                    buf.writeByte(m.hand());
                    buf.writeVarInt(m.expectedLevel());
                    buf.writeUtf(m.itemId(), MAX_ID);
                },
                buf -> new ForgeAttempt(buf.readByte(), buf.readVarInt(), buf.readUtf(MAX_ID)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The small set the client needs to play the outcome, and the pity it now sees. */
    public record ForgeResult(int outcome, int from, int to, int chance, String reason, int[] pity, boolean failureRule)
            implements CustomPacketPayload {
        public static final Type<ForgeResult> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "forge_result"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ForgeResult> STREAM_CODEC = StreamCodec.of(
                (buf, m) -> {
                    // The outcome ordinal goes out as one signed byte, so it round-trips only for
                    // values 0..127. The writes must stay in the same order as the reads below.
                    buf.writeByte(m.outcome());
                    buf.writeVarInt(m.from());
                    buf.writeVarInt(m.to());
                    buf.writeVarInt(m.chance());
                    buf.writeUtf(m.reason(), MAX_ID);
                    writePity(buf, m.pity());
                    buf.writeBoolean(m.failureRule());
                },
                buf -> new ForgeResult(buf.readByte(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readUtf(MAX_ID), readPity(buf), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
