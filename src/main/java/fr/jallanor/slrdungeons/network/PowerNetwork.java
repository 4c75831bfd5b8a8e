/*
 * Links key input and power display between client and server. The client sends a PowerKey on each
 * press or release; the server handler drops packets from non-server players or with an unknown
 * power ordinal, then queues handleKey, which checks disconnection and PowerState.acceptInput
 * before dispatching to the exchange, grasp or stealth code. In the other direction sendHud and
 * sendVeil push PowerHud and StealthVeil to a player only when their connection carries that
 * payload type, and the client handlers queue the update into ClientPowers. All three payloads are
 * registered as optional under one version string.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.power.ClientPowers;
import fr.jallanor.slrdungeons.power.PowerState;
import fr.jallanor.slrdungeons.power.ShadowExchange;
import fr.jallanor.slrdungeons.power.ShadowPower;
import fr.jallanor.slrdungeons.power.ShadowStealth;
import fr.jallanor.slrdungeons.power.SovereignGrasp;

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
 * The shadow powers' link between both sides: the client speaks when a power
 * key turns, the server speaks back to set the HUD down and the stealth veil.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class PowerNetwork {

    private static final String VERSION = "3";

    private PowerNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional registration lets clients without these channels connect, so every server-side
        // send goes through carries.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToServer(PowerKey.TYPE, PowerKey.STREAM_CODEC, (payload, context) -> {
            // This lambda runs before any queued work, so the instanceof pattern both rejects a
            // missing or non-server player and binds it for the queued call.
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            ShadowPower power = ShadowPower.byOrdinal(payload.power());
            // An ordinal that byOrdinal does not map gives null here, and the packet is dropped
            // before anything is queued.
            if (power == null) {
                return;
            }
            // enqueueWork defers the power action to the main thread, where game state may be
            // touched; payload.down() is captured now.
            context.enqueueWork(() -> handleKey(player, power, payload.down()));
        });
        registrar.playToClient(PowerHud.TYPE, PowerHud.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowers.accept(payload)));
        registrar.playToClient(StealthVeil.TYPE, StealthVeil.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> ClientPowers.veil(payload)));
    }

    /**
     * A key speaks: ignored for a disconnected player or when the power state
     * refuses input. The grasp acts on both press and release.
     */
    private static void handleKey(ServerPlayer player, ShadowPower power, boolean down) {
        // The queued work runs later than the packet arrived, so the player may have left in
        // between.
        if (player.hasDisconnected() || !PowerState.acceptInput(player)) {
            return;
        }
        switch (power) {
            // Exchange and stealth fire on press only; their releases are ignored.
            case EXCHANGE -> {
                if (down) {
                    ShadowExchange.use(player, false);
                }
            }
            case GRASP -> {
                if (down) {
                    SovereignGrasp.press(player, false);
                } else {
                    // A release only matters for the grasp, which is held between press and
                    // release.
                    SovereignGrasp.release(player);
                }
            }
            case STEALTH -> {
                if (down) {
                    ShadowStealth.use(player, false);
                }
            }
        }
    }

    private static boolean carries(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // Same guard as NoticeNetwork.hasBanner, but for any payload type.
        return player != null && player.connection != null && player.connection.hasChannel(type);
    }

    public static void sendHud(ServerPlayer player, PowerHud hud) {
        if (carries(player, PowerHud.TYPE)) {
            PacketDistributor.sendToPlayer(player, hud);
        }
    }

    /** A veil fact about one entity, told to one viewer. */
    public static void sendVeil(ServerPlayer viewer, StealthVeil veil) {
        // Told to this one viewer only; a viewer whose connection lacks the channel is skipped
        // silently.
        if (carries(viewer, StealthVeil.TYPE)) {
            PacketDistributor.sendToPlayer(viewer, veil);
        }
    }

    /** A press or a release of one power's key, the power given by its ordinal. */
    public record PowerKey(int power, boolean down) implements CustomPacketPayload {

        public static final Type<PowerKey> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "slrdungeons", "power_key"));

        public static final StreamCodec<RegistryFriendlyByteBuf, PowerKey> STREAM_CODEC = StreamCodec.of(
                (buffer, press) -> {
                    // The ordinal is written as one byte and readByte sign-extends it, so only
                    // ordinals 0 to 127 arrive unchanged; for example 200 is read back as -56 and
                    // then dropped unless byOrdinal maps it.
                    buffer.writeByte(press.power());
                    buffer.writeBoolean(press.down());
                },
                buffer -> new PowerKey(buffer.readByte(), buffer.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * The power HUD's state: per power the cooldown left and its total, the
     * locked count, the stealth time left and its total, and whether a grasp is
     * held.
     */
    public record PowerHud(int[] left, int[] total, int locked, int stealthLeft, int stealthTotal,
                           boolean grasping)
            implements CustomPacketPayload {

        public static final Type<PowerHud> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "slrdungeons", "power_hud"));

        /**
         * Both sides take the array length from this enum count, so each side must have the same
         * number of powers or the stream falls out of step.
         */
        private static final int POWERS = ShadowPower.values().length;

        /** Eight hours in ticks; every tick count sent or read is clamped to it. */
        private static final int CEILING = 576000;

        /**
         * For example -5 becomes 0 and 600000 becomes 576000.
         */
        private static int clamp(int ticks) {
            return Math.max(0, Math.min(CEILING, ticks));
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, PowerHud> STREAM_CODEC = StreamCodec.of(
                (buffer, hud) -> {
                    for (int index = 0; index < POWERS; index++) {
                        // Arrays shorter than POWERS are padded with zero and extra entries are
                        // skipped, so the wire always holds exactly POWERS pairs.
                        buffer.writeVarInt(clamp(index < hud.left().length ? hud.left()[index] : 0));
                        buffer.writeVarInt(clamp(index < hud.total().length ? hud.total()[index] : 0));
                    }
                    // Only the low eight bits of locked are sent; the decoder masks with 0xFF,
                    // giving 0 to 255, so 300 arrives as 44.
                    buffer.writeByte(hud.locked());
                    buffer.writeVarInt(clamp(hud.stealthLeft()));
                    buffer.writeVarInt(clamp(hud.stealthTotal()));
                    buffer.writeBoolean(hud.grasping());
                },
                buffer -> {
                    int[] left = new int[POWERS];
                    int[] total = new int[POWERS];
                    for (int index = 0; index < POWERS; index++) {
                        // Clamping again on read bounds the values whatever the sender wrote.
                        left[index] = clamp(buffer.readVarInt());
                        total[index] = clamp(buffer.readVarInt());
                    }
                    int locked = buffer.readByte() & 0xFF;
                    int stealthLeft = clamp(buffer.readVarInt());
                    int stealthTotal = clamp(buffer.readVarInt());
                    boolean grasping = buffer.readBoolean();
                    return new PowerHud(left, total, locked, stealthLeft, stealthTotal, grasping);
                }
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Whether one entity is hidden by stealth, for the client to apply or lift. */
    public record StealthVeil(int entityId, boolean hidden) implements CustomPacketPayload {

        public static final Type<StealthVeil> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "slrdungeons", "stealth_veil"));

        public static final StreamCodec<RegistryFriendlyByteBuf, StealthVeil> STREAM_CODEC = StreamCodec.of(
                (buffer, veil) -> {
                    buffer.writeVarInt(veil.entityId());
                    buffer.writeBoolean(veil.hidden());
                },
                buffer -> new StealthVeil(buffer.readVarInt(), buffer.readBoolean())
        );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
