/*
 * Registers four custom payloads and offers helpers that send the server-to-client ones. The
 * status sheet, popup and penalty HUD go to the client, and each is handed straight to a
 * client-side handler. The watch payload goes to the server, where openings are throttled per
 * player before reaching StatusReader.watch. The send helpers and hasWindow first check that the
 * player's connection has the payload's channel, so clients without it get nothing. The throttle
 * keeps its state in one static map of player UUID to server tick, shared by every incoming watch
 * payload.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.client.status.ClientStatus;
import fr.jallanor.slrdungeons.client.status.StatusClient;
import fr.jallanor.slrdungeons.status.StatusReader;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class StatusNetwork {

    /**
     * Version string handed to the registrar for every payload registered below; it is the version
     * NeoForge compares between the two sides for these channels.
     */
    private static final String VERSION = "3";

    public static final int PENALTY_NONE = 0, PENALTY_OWED = 1, PENALTY_SERVED = 2, PENALTY_ACTIVE = 3;

    private StatusNetwork() {
    }

    public static final int POPUP_NOTICE = 0;
    public static final int POPUP_SUCCESS = 1;
    public static final int POPUP_WARNING = 2;
    /** Dernier passage en écoute autorisé par joueur, en ticks serveur. */
    private static final Map<UUID, Integer> LAST_WATCH = new HashMap<>();

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Marking the registrar optional lets a peer that lacks these payloads still connect,
        // which is why every send goes through the channel check in carries.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();

        // The handler ignores the context and passes the decoded sheet as is to the client status
        // code.
        registrar.playToClient(
                StatusSheet.TYPE,
                StatusSheet.STREAM_CODEC,
                (data, context) -> StatusClient.accept(data));

        registrar.playToClient(
                SystemPopup.TYPE,
                SystemPopup.STREAM_CODEC,
                (data, context) -> ClientStatus.popup(data));

        registrar.playToClient(
                PenaltyHud.TYPE,
                PenaltyHud.STREAM_CODEC,
                (data, context) -> StatusClient.penalty(data));

        registrar.playToServer(
                StatusWatch.TYPE,
                StatusWatch.STREAM_CODEC,
                (data, context) -> {
                    // A payload whose context has no ServerPlayer is dropped without effect.
                    if (!(context.player() instanceof ServerPlayer sp)) return;
                    // Seules les ouvertures sont limitées ; une fermeture passe toujours.
                    if (data.open() && !cooled(sp, 4)) return;
                    // Both the throttled opens and the unthrottled closes end here, carrying the
                    // requested state.
                    StatusReader.watch(sp, data.open());
                });
    }

    /**
     * Laisse passer une action toutes les {@code ticks} ticks pour un joueur donné. Au-delà de 64
     * entrées, la carte est nettoyée des entrées expirées.
     */
    private static boolean cooled(ServerPlayer sp, int ticks) {
        // Uses the server's own tick counter, so the cooldown is counted in server ticks, not wall
        // time.
        int now = sp.server.getTickCount();
        Integer last = LAST_WATCH.get(sp.getUUID());
        // Blocks only when a stored tick is at or before now and less than ticks old; with last
        // 100 and ticks 4, now 103 is refused and now 104 passes, and a stored tick ahead of now
        // (counter started again lower) is treated as stale and passes.
        if (last != null && now >= last && now - last < ticks) {
            return false;
        }
        // Pruning runs only past 64 entries and drops entries that are expired or ahead of now, so
        // the map can still stay above 64 when every entry is within its cooldown.
        if (LAST_WATCH.size() > 64) {
            LAST_WATCH.values().removeIf(t -> now < t || now - t >= ticks);
        }
        // Only allowed actions are stamped; refused ones return above without touching the map, so
        // repeated spam does not push the next allowed time further out.
        LAST_WATCH.put(sp.getUUID(), now);
        return true;
    }

    /** Vérifie que ce client a bien le canal de ce packet avant de le lui envoyer. */
    private static boolean carries(ServerPlayer player, CustomPacketPayload.Type<?> type) {
        // A null player or connection counts as having no channel, so every caller quietly does
        // nothing in that case.
        return player != null && player.connection != null && player.connection.hasChannel(type);
    }

    /** La fenêtre de statut est-elle gérée par le client ? */
    public static boolean hasWindow(ServerPlayer player) {
        // Support for the status window is judged only by whether the client has the status sheet
        // channel.
        return carries(player, StatusSheet.TYPE);
    }

    /** Envoie la fiche si le client a le canal correspondant. */
    public static void sendSheet(ServerPlayer player, StatusSheet data) {
        if (carries(player, StatusSheet.TYPE)) {
            // Sent only when the channel check passes; otherwise the sheet is dropped silently.
            PacketDistributor.sendToPlayer(player, data);
        }
    }

    /** Popup live : silencieusement ignoré si le client n'a pas le canal correspondant. */
    public static void sendPopup(ServerPlayer player, SystemPopup data) {
        if (carries(player, SystemPopup.TYPE)) {
            PacketDistributor.sendToPlayer(player, data);
        }
    }

    /** Envoie l'état du HUD de malus si le client a le canal correspondant. */
    public static void sendPenalty(ServerPlayer player, PenaltyHud data) {
        // Same channel guard as the other sends, keyed on the penalty HUD type.
        if (carries(player, PenaltyHud.TYPE)) {
            PacketDistributor.sendToPlayer(player, data);
        }
    }

    /** Fiche complète de statut envoyée au client. */
    public record StatusSheet(
            boolean open,
            String name, int level, int xp, int maxXp, Component job, String licence, int earnedRank, String title,
            int health, int maxHealth, int mana, int maxMana,
            int strength, int agility, int perception, int vitality, int intelligence, int abilityPoints,
            int fatigue, int tier, int invested, boolean shadow,
            int systemPoints, int prestige, int prestigePercent, int relics, boolean inGate,
            boolean dailiesOn, int dailyDone, int dailyTotal, boolean dailyBonus,
            int penalty)
            implements CustomPacketPayload {

        /**
         * Channel id slrdungeons:status_sheet, which is the id checked by hasWindow and sendSheet.
         */
        public static final Type<StatusSheet> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "status_sheet"));

        /**
         * The writer and reader must list fields in the same order and with the same kinds
         * (boolean, VarInt, string limit, component); a field added to one side only shifts every
         * later read. The strings are capped at 64, 32 and 64 characters, and a longer value fails
         * to encode or decode.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusSheet> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.open);
                    buf.writeUtf(data.name, 64);
                    buf.writeVarInt(data.level);
                    buf.writeVarInt(data.xp);
                    buf.writeVarInt(data.maxXp);
                    // The job is a chat component, encoded with the component stream codec rather
                    // than as a plain string.
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, data.job);
                    buf.writeUtf(data.licence, 32);
                    buf.writeVarInt(data.earnedRank);
                    buf.writeUtf(data.title, 64);
                    buf.writeVarInt(data.health);
                    buf.writeVarInt(data.maxHealth);
                    buf.writeVarInt(data.mana);
                    buf.writeVarInt(data.maxMana);
                    buf.writeVarInt(data.strength);
                    buf.writeVarInt(data.agility);
                    buf.writeVarInt(data.perception);
                    buf.writeVarInt(data.vitality);
                    buf.writeVarInt(data.intelligence);
                    buf.writeVarInt(data.abilityPoints);
                    buf.writeVarInt(data.fatigue);
                    buf.writeVarInt(data.tier);
                    buf.writeVarInt(data.invested);
                    buf.writeBoolean(data.shadow);
                    buf.writeVarInt(data.systemPoints);
                    buf.writeVarInt(data.prestige);
                    buf.writeVarInt(data.prestigePercent);
                    buf.writeVarInt(data.relics);
                    buf.writeBoolean(data.inGate);
                    buf.writeBoolean(data.dailiesOn);
                    buf.writeVarInt(data.dailyDone);
                    buf.writeVarInt(data.dailyTotal);
                    buf.writeBoolean(data.dailyBonus);
                    // The penalty is the last field written and must stay the last argument read.
                    buf.writeVarInt(data.penalty);
                },
                buf -> new StatusSheet(buf.readBoolean(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readUtf(32), buf.readVarInt(),
                        buf.readUtf(64), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(),
                        buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt()));

        /** Même fiche, marquée fermée ; renvoie la fiche telle quelle si elle l'est déjà. */
        public StatusSheet watched() {
            // Returns a copy with open set to false, or this same instance when the sheet is
            // already closed.
            return open ? withOpen(false) : this;
        }

        /** Même fiche, marquée ouverte ; renvoie la fiche telle quelle si elle l'est déjà. */
        public StatusSheet opening() {
            // Returns a copy with open set to true, or this same instance when the sheet is
            // already open.
            return open ? this : withOpen(true);
        }

        private StatusSheet withOpen(boolean state) {
            // Copies every component except open; a new record component has to be added here as
            // well as to the writer and the reader.
            return new StatusSheet(state, name, level, xp, maxXp, job, licence, earnedRank, title,
                    health, maxHealth, mana, maxMana, strength, agility, perception, vitality, intelligence,
                    abilityPoints, fatigue, tier, invested, shadow, systemPoints, prestige, prestigePercent,
                    relics, inGate, dailiesOn, dailyDone, dailyTotal, dailyBonus, penalty);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Le client signale l'ouverture ou la fermeture de sa fenêtre de statut. */
    public record StatusWatch(boolean open) implements CustomPacketPayload {

        /**
         * Channel id slrdungeons:status_watch, the only payload in this class that travels from
         * client to server.
         */
        public static final Type<StatusWatch> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "status_watch"));

        /**
         * The payload is a single boolean: true for opening the window, false for closing it.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, StatusWatch> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> buf.writeBoolean(data.open),
                buf -> new StatusWatch(buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Message « live » du système affiché côté client. */
    public record SystemPopup(int kind, Component title, Component body, int ticks, int countdown)
            implements CustomPacketPayload {

        /**
         * Channel id slrdungeons:system_popup, checked by sendPopup.
         */
        public static final Type<SystemPopup> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "system_popup"));

        /**
         * Written in the order kind, title, body, ticks, countdown, with both texts as components,
         * and read back in that same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, SystemPopup> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeVarInt(data.kind);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, data.title);
                    ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, data.body);
                    buf.writeVarInt(data.ticks);
                    buf.writeVarInt(data.countdown);
                },
                buf -> new SystemPopup(buf.readVarInt(), ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                        ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** État du HUD de malus : activité, secondes restantes et vague en cours sur le total. */
    public record PenaltyHud(boolean active, int seconds, int wave, int waves) implements CustomPacketPayload {

        /**
         * Channel id slrdungeons:penalty_hud, checked by sendPenalty.
         */
        public static final Type<PenaltyHud> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "penalty_hud"));

        /**
         * Negative seconds, wave and waves are clamped to 0 before writing, so seconds of -3
         * arrive as 0; the reader does no clamping of its own.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, PenaltyHud> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeBoolean(data.active);
                    buf.writeVarInt(Math.max(0, data.seconds));
                    buf.writeVarInt(Math.max(0, data.wave));
                    buf.writeVarInt(Math.max(0, data.waves));
                },
                buf -> new PenaltyHud(buf.readBoolean(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
