/*
 * Runs cinematics between server and client on one optional channel. The server checks reaches,
 * builds a Play and sends it; the client decodes it through read and hands it to ClientCinematics
 * on a physical client only. The client answers through sendCameraState with a CameraState echoing
 * the cinematic's serial, and the server passes that on to Cinematics, adding the current game
 * time when the camera is taken. write and read must keep the same field order, because the Play
 * codec has no field tags.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.client.cinematic.ClientCinematics;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The cinematic channel: a cinematic to play on the client ({@link Play}), and the client's report that
 * it took or released the camera ({@link CameraState}).
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class CinematicNetwork {

    /** The channel version; the channel is optional, so a client without it is simply skipped. */
    private static final String VERSION = "3";

    /** The most trajectory points a cinematic may carry on the wire. */
    public static final int MAX_POINTS = 16;

    private CinematicNetwork() {
    }

    /** Play a cinematic: its position, optional entity, texts, colour, duration and trajectory points. */
    public record Play(int serial, int kind, boolean camera, int entityId, double x, double y, double z,
                        Component kicker, Component title, Component subtitle, int colour, int duration,
                        List<Vec3> points) implements CustomPacketPayload {

        public static final Type<Play> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "cinematic_play"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Play> STREAM_CODEC = StreamCodec.of(
                CinematicNetwork::write, CinematicNetwork::read);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Reports the client taking or releasing the camera, echoing the cinematic's {@code serial}. */
    public record CameraState(int serial, boolean taken) implements CustomPacketPayload {

        public static final Type<CameraState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "cinematic_camera"));

        /**
         * Serial goes first as a var-int, then the flag, matching the reader's order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, CameraState> STREAM_CODEC = StreamCodec.of(
                (buf, payload) -> {
                    buf.writeVarInt(payload.serial());
                    buf.writeBoolean(payload.taken());
                },
                buf -> new CameraState(buf.readVarInt(), buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Field order here is the wire format and must match read step for step. kind is written as
     * one byte, so only its low 8 bits survive and readByte sign-extends them: 200 comes back as
     * -56.
     */
    private static void write(RegistryFriendlyByteBuf buf, Play payload) {
        buf.writeVarInt(payload.serial());
        buf.writeByte(payload.kind());
        buf.writeBoolean(payload.camera());
        // -1 has no entity, so it travels as 0 to keep the var-int non-negative.
        buf.writeVarInt(payload.entityId() + 1);
        buf.writeDouble(payload.x());
        buf.writeDouble(payload.y());
        buf.writeDouble(payload.z());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, payload.kicker());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, payload.title());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, payload.subtitle());
        buf.writeInt(payload.colour());
        // A zero or negative duration travels as 1; read does not clamp it, so only this side
        // enforces the floor.
        buf.writeVarInt(Math.max(1, payload.duration()));

        // Write at most MAX_POINTS points.
        int count = Math.min(MAX_POINTS, payload.points().size());
        // With 20 points in the list, the count written is 16 and the last four are dropped
        // without notice.
        buf.writeVarInt(count);

        for (int index = 0; index < count; index++) {
            Vec3 point = payload.points().get(index);
            buf.writeDouble(point.x);
            buf.writeDouble(point.y);
            buf.writeDouble(point.z);
        }
    }

    /**
     * Reads fields in exactly the order write emits them and rebuilds the Play from them.
     */
    private static Play read(RegistryFriendlyByteBuf buf) {
        int serial = buf.readVarInt();
        int kind = buf.readByte();
        boolean camera = buf.readBoolean();
        // Undoes the writer's shift: a wire 0 becomes -1 (no entity), and a wire 43 becomes entity
        // 42.
        int entityId = buf.readVarInt() - 1;
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        Component kicker = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        Component title = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        Component subtitle = ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf);
        int colour = buf.readInt();
        int duration = buf.readVarInt();

        // Clamp what the wire claims to a real ceiling, so a malformed count cannot allocate freely.
        int count = Math.min(MAX_POINTS, Math.max(0, buf.readVarInt()));
        List<Vec3> points = new ArrayList<>(count);

        for (int index = 0; index < count; index++) {
            points.add(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()));
        }

        // List.copyOf hands the record an unmodifiable list of the decoded points.
        return new Play(serial, kind, camera, entityId, x, y, z, kicker, title, subtitle, colour, duration, List.copyOf(points));
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both directions share one optional registrar, so they agree on the version.
        PayloadRegistrar net = event.registrar(VERSION).optional();

        net.playToClient(Play.TYPE, Play.STREAM_CODEC, CinematicNetwork::onPlay);
        net.playToServer(CameraState.TYPE, CameraState.STREAM_CODEC, CinematicNetwork::onCameraState);
    }

    private static void onPlay(Play payload, IPayloadContext context) {
        // Guards on the physical side, so ClientCinematics is only touched when running as a
        // client.
        if (FMLEnvironment.dist.isClient()) {
            ClientCinematics.accept(payload);
        }
    }

    private static void onCameraState(CameraState payload, IPayloadContext context) {
        // A payload with no server player behind it is ignored; only a take carries the game time,
        // a release passes just the serial.
        if (context.player() instanceof ServerPlayer player) {
            if (payload.taken()) {
                Cinematics.cameraTaken(player, payload.serial(), player.serverLevel().getGameTime());
            } else {
                Cinematics.cameraReleased(player, payload.serial());
            }
        }
    }

    /** True when {@code player} negotiated this channel and can run the cinematic. */
    public static boolean reaches(ServerPlayer player) {
        // send does not check the channel itself, so callers test this first.
        return player != null && player.connection != null && player.connection.hasChannel(Play.TYPE);
    }

    public static void send(ServerPlayer player, Play play) {
        PacketDistributor.sendToPlayer(player, play);
    }

    public static void sendCameraState(int serial, boolean taken) {
        // Called from the client; the serial should be the one from the Play being answered, so
        // the server can match the report to its cinematic.
        PacketDistributor.sendToServer(new CameraState(serial, taken));
    }

}
