/*
 * Registers two payloads: a system tier state sent to the client and an aura toggle sent by the
 * client with no data. An accepted toggle requires the status window feature to be unlocked and a
 * 5-tick cooldown to have passed. It flips the aura, shows an action-bar message and resends the
 * state through sendTo. sendTo builds the state from the player's tier and attributes and sends it
 * only when it differs from the last state cached for that player. forget and forgetAll clear that
 * cache, so the next send always goes out. Both static maps are keyed by player UUID, one for
 * toggle ticks and one for the last sent states.
 */
package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.system.SystemAura;
import fr.jallanor.slrdungeons.progress.system.SystemDailyTask;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemFeature;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class SystemEvolutionNetwork {

    /**
     * Version string given to the registrar for both payloads in this class.
     */
    private static final String VERSION = "3";
    /** Tick serveur du dernier basculement autorisé, par joueur. */
    private static final Map<UUID, Integer> LAST_TOGGLE = new HashMap<>();

    /**
     * Holds the last state sent to each player for deduplication; entries stay until forget or
     * forgetAll removes them.
     */
    private static final Map<UUID, EvolutionState> LAST = new HashMap<>();

    private SystemEvolutionNetwork() {
    }

    @SubscribeEvent
    public static void register(RegisterPayloadHandlersEvent event) {
        // Optional registration lets clients without these payloads still connect; sendTo checks
        // the channel before sending anything.
        PayloadRegistrar registrar = event.registrar(VERSION).optional();
        registrar.playToClient(
                EvolutionState.TYPE,
                EvolutionState.STREAM_CODEC,
                (data, ctx) -> ClientSystemEvolution.accept(data));
        // The toggle carries no data, so the handler relies only on the sending player and
        // server-side state.
        registrar.playToServer(
                ToggleAura.TYPE,
                ToggleAura.STREAM_CODEC,
                SystemEvolutionNetwork::onToggleAura);
    }

    /** Rend vrai si l'opération peut passer, après un intervalle donné. */
    private static boolean cooled(ServerPlayer sp, int ticks) {
        int now = sp.server.getTickCount();
        Integer last = LAST_TOGGLE.get(sp.getUUID());
        // With ticks 5, a toggle allowed at tick 200 makes one at tick 204 fail and one at tick
        // 205 pass; a stored tick ahead of now is treated as stale.
        if (last != null && now >= last && now - last < ticks) {
            return false;
        }
        // Past 64 entries, expired entries and entries ahead of now are removed before the new
        // tick is stored.
        if (LAST_TOGGLE.size() > 64) {
            LAST_TOGGLE.values().removeIf(t -> now < t || now - t >= ticks);
        }
        LAST_TOGGLE.put(sp.getUUID(), now);
        return true;
    }

    /** Bascule l'aura si la fenêtre de statut est débloquée pour ce joueur. */
    private static void onToggleAura(ToggleAura data, IPayloadContext context) {
        if (!(context.player() instanceof ServerPlayer player)) return;
        // The unlock check runs before the cooldown, so a locked player's attempts never stamp a
        // tick.
        if (!SystemEvolution.unlocked(player, SystemFeature.STATUS_WINDOW)) return;
        // Anti-spam : un basculement au plus toutes les 5 ticks.
        if (!cooled(player, 5)) return;
        // Toggles the aura and returns its new state, which picks the message key below.
        boolean on = SystemAura.toggle(player);
        // The true flag shows the gray text in the action bar rather than in chat.
        player.displayClientMessage(Component.translatable(
                on ? "message.slrdungeons.system.aura_on" : "message.slrdungeons.system.aura_off")
                .withStyle(ChatFormatting.GRAY), true);
        // Resends the state so the client sees the new aura flag; the call passes through the same
        // deduplication.
        sendTo(player);
    }

    /** Envoie l'état du palier actif du joueur. */
    public static void sendTo(ServerPlayer player) {
        // The channel is checked before the active tier is looked up, so clients without it cost
        // no tier work.
        if (player == null || player.connection == null || !player.connection.hasChannel(EvolutionState.TYPE)) {
            return;
        }
        sendTo(player, SystemEvolution.activeTier(player));
    }

    /** Envoie l'état pour le palier donné, sauf s'il est identique au dernier envoyé. */
    public static void sendTo(ServerPlayer player, SystemTier tier) {
        // The check is repeated because this overload is public and can be called directly with a
        // tier.
        if (player == null || player.connection == null || !player.connection.hasChannel(EvolutionState.TYPE)) {
            return;
        }
        // When the tier does not unlock daily tasks, the progress, goal and reward are sent as 0
        // and done as false.
        boolean daily = tier.unlocks(SystemFeature.DAILY_TASK);
        // The aura flag is true only when the player wants it and the level allows it, so a wanted
        // aura in a forbidding level is sent as off.
        EvolutionState state = new EvolutionState(
                tier.number(),
                SystemEvolution.invested(player),
                SystemEvolution.enabled(player.level()),
                MonarchIdentity.shadowMonarch(player),
                SystemAura.wanted(player) && SystemAura.allowed(player.serverLevel()),
                // Quête quotidienne à zéro si le palier ne la débloque pas.
                daily ? SystemDailyTask.progress(player) : 0,
                daily ? tier.dailyGoal() : 0,
                daily && SystemDailyTask.done(player),
                daily ? tier.dailyReward() : 0,
                player.getMaxHealth(),
                (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE),
                (float) (player.getAttributeValue(Attributes.MOVEMENT_SPEED) * SystemEvolution.SPEED_TO_BLOCKS),
                // Remise légion et coupe d'Éveil absentes sous leur palier.
                tier.unlocks(SystemFeature.LEGION_DISCOUNT) ? tier.legionDiscountPercent() : 0,
                tier.unlocks(SystemFeature.SWIFT_ARISE) ? tier.ariseCutPercent() : 0);
        // Record equality compares every component, with floats compared through Float.compare, so
        // any attribute change forces a resend. With no cached entry, equals(null) is false and
        // the first state always goes out.
        if (state.equals(LAST.get(player.getUUID()))) {
            return;
        }
        // The cache is updated before sending, so the next identical state is skipped.
        LAST.put(player.getUUID(), state);
        PacketDistributor.sendToPlayer(player, state);
    }

    /** Oublie le dernier état envoyé à ce joueur. */
    public static void forget(UUID player) {
        // Clearing a player's entry makes their next sendTo transmit even an unchanged state.
        LAST.remove(player);
    }

    /** Oublie tous les derniers états envoyés. */
    public static void forgetAll() {
        // Empties the whole cache, so the next sendTo for any player transmits again.
        LAST.clear();
    }

    /** État du système envoyé au client. */
    public record EvolutionState(
            int tier, int invested, boolean enabled, boolean shadowMonarch, boolean aura,
            int dailyProgress, int dailyGoal, boolean dailyDone, int dailyReward,
            float maxHealth, float attack, float speed, int legionDiscount, int ariseCut)
            implements CustomPacketPayload {

        public static final Type<EvolutionState> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "system_evolution"));

        /**
         * Counts other than tier are clamped to 0 on write, while the floats and booleans are
         * written as they are; the reader takes every value as received, in the same order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, EvolutionState> STREAM_CODEC = StreamCodec.of(
                (buf, data) -> {
                    buf.writeVarInt(data.tier);
                    buf.writeVarInt(Math.max(0, data.invested));
                    buf.writeBoolean(data.enabled);
                    buf.writeBoolean(data.shadowMonarch);
                    buf.writeBoolean(data.aura);
                    buf.writeVarInt(Math.max(0, data.dailyProgress));
                    buf.writeVarInt(Math.max(0, data.dailyGoal));
                    buf.writeBoolean(data.dailyDone);
                    buf.writeVarInt(Math.max(0, data.dailyReward));
                    buf.writeFloat(data.maxHealth);
                    buf.writeFloat(data.attack);
                    buf.writeFloat(data.speed);
                    buf.writeVarInt(Math.max(0, data.legionDiscount));
                    buf.writeVarInt(Math.max(0, data.ariseCut));
                },
                buf -> new EvolutionState(buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readBoolean(), buf.readBoolean(),
                        buf.readVarInt(), buf.readVarInt(), buf.readBoolean(), buf.readVarInt(),
                        buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readVarInt(), buf.readVarInt()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Demande d'activation ou de coupure de la lueur. Aucune donnée n'est prise au client. */
    public record ToggleAura() implements CustomPacketPayload {

        public static final Type<ToggleAura> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", "system_aura_toggle"));

        /**
         * The unit codec writes no bytes and decodes to the same shared empty instance.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, ToggleAura> STREAM_CODEC =
                StreamCodec.unit(new ToggleAura());

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
