/*
 * Carries combat feedback between client and server: dodge, parry and floating-number preference
 * requests go up, and dodge afterimages, hunter moves and floating-number batches come down. Each
 * inbound handler defers its work to the main thread and, on the server side, acts only when the
 * sender is a ServerPlayer, passing the payload's fields to DodgeRoll, Parry or FeelDamageNumbers,
 * while client handlers pass whole payloads to FeelClient or HunterMoves. Because the channels are
 * registered as optional, every send method first checks through carries() that the receiving
 * client opened that channel. MAX_NUMBERS ties together the encoder cap, the decoder check and the
 * frame splitting in sendNumbers.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.feel.FeelClient;
import fr.jallanor.slrdungeons.client.feel.HunterMoves;
import fr.jallanor.slrdungeons.combat.feel.DodgeRoll;
import fr.jallanor.slrdungeons.combat.feel.FeelDamageNumbers;
import fr.jallanor.slrdungeons.combat.feel.Parry;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class FeelNetwork {
    /**
     * Version under which all six payloads are registered in register.
     */
    private static final String VERSION = "3";
    /** One feel_numbers frame carries at most this many entries; bigger
     *  batches are split by {@link #sendNumbers}. */
    public static final int MAX_NUMBERS = 64;

    /** Hunter move ids carried by {@link MoveFx}. */
    public static final byte MOVE_GUARD = 0;
    public static final byte MOVE_DEFLECT = 1;
    public static final byte MOVE_ARISE = 2;
    public static final byte MOVE_DEATHBLOW = 3;
    public static final byte MOVE_QUAKE = 4;
    /**
     * Used squared in sendMove, so viewers within 64 * 64 = 4096 squared blocks of the hunter
     * qualify.
     */
    private static final double MOVE_RANGE = 64.0D;

    private FeelNetwork() {
    }

    /**
     * Every payload id shares the slrdungeons namespace, so "feel_dodge" becomes
     * slrdungeons:feel_dodge.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    /** A dodge-roll request, client to server. */
    public record DodgeRequest(float x, float z) implements CustomPacketPayload {
        public static final Type<DodgeRequest> TYPE = new Type<>(id("feel_dodge"));
        /**
         * Java evaluates constructor arguments left to right, so the first readFloat fills x and
         * the second fills z, matching the write order; both sides must change together.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DodgeRequest> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeFloat(p.x());
                    buf.writeFloat(p.z());
                },
                buf -> new DodgeRequest(buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A parry request, client to server; carries no data. */
    public record ParryRequest() implements CustomPacketPayload {
        public static final Type<ParryRequest> TYPE = new Type<>(id("feel_parry"));
        /**
         * A unit codec writes no bytes and decodes to the same shared instance each time.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ParryRequest> STREAM_CODEC =
                StreamCodec.unit(new ParryRequest());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The client's floating-number preferences, sent to the server. */
    public record FeelPrefs(boolean numbers, boolean received, boolean healing) implements CustomPacketPayload {
        public static final Type<FeelPrefs> TYPE = new Type<>(id("feel_prefs"));
        /**
         * The three flags are written and read in the same fixed order, so reordering one side
         * swaps preferences on the other.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, FeelPrefs> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeBoolean(p.numbers());
                    buf.writeBoolean(p.received());
                    buf.writeBoolean(p.healing());
                },
                buf -> new FeelPrefs(buf.readBoolean(), buf.readBoolean(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A roll's afterimage, relayed to a viewer. */
    public record DodgeFx(int entityId, float x, float z) implements CustomPacketPayload {
        public static final Type<DodgeFx> TYPE = new Type<>(id("feel_dodge_fx"));
        /**
         * The entity id is a VarInt, so small ids take fewer bytes than a fixed int would.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, DodgeFx> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId());
                    buf.writeFloat(p.x());
                    buf.writeFloat(p.z());
                },
                buf -> new DodgeFx(buf.readVarInt(), buf.readFloat(), buf.readFloat()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A hunter's move fired: entity id + move id, nothing else. */
    public record MoveFx(int entityId, byte move) implements CustomPacketPayload {
        public static final Type<MoveFx> TYPE = new Type<>(id("feel_move_fx"));
        /**
         * Two fields: the entity id as a VarInt, then the move as a single byte holding one of the
         * MOVE_ constants.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, MoveFx> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    buf.writeVarInt(p.entityId());
                    buf.writeByte(p.move());
                },
                buf -> new MoveFx(buf.readVarInt(), buf.readByte()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** One floating number: where, how much, what kind, and its flags. */
    public record Num(float x, float y, float z, float amount, byte kind, byte flags) {
    }

    /**
     * A batch of floating numbers for one viewer, at most {@link #MAX_NUMBERS}
     * entries per frame.
     */
    public record FeelNumbers(List<Num> entries) implements CustomPacketPayload {
        public static final Type<FeelNumbers> TYPE = new Type<>(id("feel_numbers"));
        public static final StreamCodec<RegistryFriendlyByteBuf, FeelNumbers> STREAM_CODEC = StreamCodec.of(
                (buf, p) -> {
                    // Entries past the 64th are dropped without error, so a 70-entry FeelNumbers
                    // writes only 64; sendNumbers splits batches first so nothing is lost.
                    int n = Math.min(MAX_NUMBERS, p.entries().size());
                    buf.writeVarInt(n);
                    for (int i = 0; i < n; i++) {
                        Num num = p.entries().get(i);
                        buf.writeFloat(num.x());
                        buf.writeFloat(num.y());
                        buf.writeFloat(num.z());
                        buf.writeFloat(num.amount());
                        // Each entry takes four floats plus two bytes, 18 bytes, so a full frame
                        // is 64 * 18 = 1152 bytes after the count.
                        buf.writeByte(num.kind());
                        buf.writeByte(num.flags());
                    }
                },
                buf -> {
                    int n = buf.readVarInt();
                    // The count is checked before the list is allocated, so a frame announcing,
                    // say, 1000 entries fails decoding instead of sizing an ArrayList from it.
                    if (n < 0 || n > MAX_NUMBERS) {
                        throw new DecoderException(
                                "feel_numbers carries " + n + " entries, at most " + MAX_NUMBERS + " allowed");
                    }
                    List<Num> entries = new ArrayList<>(n);
                    for (int i = 0; i < n; i++) {
                        entries.add(new Num(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
                                buf.readByte(), buf.readByte()));
                    }
                    return new FeelNumbers(entries);
                });

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // optional() lets a connection proceed when the other side lacks these channels, which is
        // why the senders below check carries() before sending.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        // enqueueWork moves the action onto the main thread; if the context's player is not a
        // ServerPlayer the request is ignored.
        registrar.playToServer(DodgeRequest.TYPE, DodgeRequest.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                DodgeRoll.request(player, payload.x(), payload.z());
            }
        }));
        registrar.playToServer(ParryRequest.TYPE, ParryRequest.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                Parry.request(player);
            }
        }));
        registrar.playToServer(FeelPrefs.TYPE, FeelPrefs.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                FeelDamageNumbers.setPrefs(player, payload.numbers(), payload.received(), payload.healing());
            }
        }));
        // Client handlers are deferred the same way, so FeelClient and HunterMoves run on the
        // client's main thread.
        registrar.playToClient(DodgeFx.TYPE, DodgeFx.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> FeelClient.dodgeFx(payload)));
        registrar.playToClient(FeelNumbers.TYPE, FeelNumbers.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> FeelClient.numbers(payload)));
        registrar.playToClient(MoveFx.TYPE, MoveFx.STREAM_CODEC, (payload, ctx) -> ctx.enqueueWork(
                () -> HunterMoves.remote(payload)));
    }

    /** Whether the player's client has opened the given payload channel, so
     *  clients without it are skipped instead of being sent an unknown payload. */
    private static boolean carries(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A null player or connection yields false, so callers need no null checks of their own.
        return player != null && player.connection != null && player.connection.hasChannel(type);
    }

    /** Relays a roll's afterimage to one viewer; dropped silently for a viewer
     *  without the channel. */
    public static void sendDodgeFx(ServerPlayer viewer, DodgeFx fx) {
        if (carries(viewer, DodgeFx.TYPE)) {
            PacketDistributor.sendToPlayer(viewer, fx);
        }
    }

    /** Relays a hunter's move to every player in the same level within
     *  {@link #MOVE_RANGE} blocks that carries the channel. */
    public static void sendMove(ServerPlayer hunter, byte move) {
        // In a level that is not a ServerLevel there are no viewers to list, so nothing is sent.
        if (!(hunter.level() instanceof ServerLevel level)) {
            return;
        }
        // One payload object is built once and sent to each qualifying viewer.
        MoveFx fx = new MoveFx(hunter.getId(), move);
        for (ServerPlayer viewer : SlrPlayers.in(level)) {
            // A viewer exactly 64 blocks away passes (4096 <= 4096), one 64.1 blocks away does
            // not; the hunter, if listed among the level's players, is at distance zero and
            // receives its own move.
            if (viewer.distanceToSqr(hunter) <= MOVE_RANGE * MOVE_RANGE && carries(viewer, MoveFx.TYPE)) {
                PacketDistributor.sendToPlayer(viewer, fx);
            }
        }
    }

    /** Ships a batch of floating numbers to one viewer, split into
     *  {@link #MAX_NUMBERS}-sized frames. A client without the channel is skipped. */
    public static void sendNumbers(ServerPlayer viewer, List<Num> entries) {
        // An empty batch sends no frame at all rather than a frame of zero entries.
        if (entries.isEmpty() || !carries(viewer, FeelNumbers.TYPE)) {
            return;
        }
        // With 150 entries, i takes 0, 64 and 128, giving frames of 64, 64 and 22 entries.
        for (int i = 0; i < entries.size(); i += MAX_NUMBERS) {
            int end = Math.min(entries.size(), i + MAX_NUMBERS);
            // List.copyOf snapshots the slice, so later changes to entries do not reach a queued
            // frame; it throws on a null element.
            PacketDistributor.sendToPlayer(viewer, new FeelNumbers(List.copyOf(entries.subList(i, end))));
        }
    }
}
