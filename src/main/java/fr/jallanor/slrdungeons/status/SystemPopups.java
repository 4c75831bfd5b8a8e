package fr.jallanor.slrdungeons.status;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.network.StatusNetwork;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/**
 * Short, self-expiring system notices over the windowed frontend.
 *
 * <p>Each popup carries its own duration in ticks.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemPopups {

    /** The longest a popup may stay up, in seconds. */
    public static final int MAX_SECONDS = 30;

    /** Severity of a popup, sent to the client as its wire number. */
    public enum Kind {
        /**
         * Wire numbers are explicit, so reordering the constants does not change what the client
         * receives.
         */
        NOTICE(StatusNetwork.POPUP_NOTICE),
        SUCCESS(StatusNetwork.POPUP_SUCCESS),
        WARNING(StatusNetwork.POPUP_WARNING);

        private final int wire;

        Kind(int wire) {
            this.wire = wire;
        }
    }

    /**
     * LISTENING is never reset, so the feed is subscribed once per JVM even though the server can
     * start several times. compareAndSet lets only one concurrent caller through.
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private SystemPopups() {}

    /**
     * Show {@code title} with an optional subtitle for {@code seconds},
     * clamped to [1, {@link #MAX_SECONDS}].
     */
    public static void show(ServerPlayer player, Kind kind, Component title, @Nullable Component subtitle, int seconds) {
        // A countdown of 0 means a static popup.
        send(player, kind, title, subtitle, seconds, 0);
    }

    /**
     * Show {@code title} with a countdown starting at {@code seconds}. The count
     * is clamped to the same bound as a static popup.
     */
    public static void countdown(ServerPlayer player, Kind kind, Component title, @Nullable Component subtitle, int seconds) {
        // Clamping here keeps the countdown equal to the shown seconds: 45 becomes 30, so 600
        // ticks and a count of 30.
        int clamped = Math.max(1, Math.min(MAX_SECONDS, seconds));
        send(player, kind, title, subtitle, clamped, clamped);
    }

    /** Cut whatever is showing now. */
    public static void clear(ServerPlayer player) {
        // An empty NOTICE popup with 0 ticks replaces whatever is up.
        StatusNetwork.sendPopup(player, new StatusNetwork.SystemPopup(StatusNetwork.POPUP_NOTICE, Component.empty(), Component.empty(), 0, 0));
    }

    private static void send(ServerPlayer player, Kind kind, Component title, @Nullable Component subtitle, int seconds,
            int countdown) {
        // A null player or title is dropped silently.
        if (player == null || title == null) {
            return;
        }
        // At 20 ticks per second, 0 seconds becomes 20 ticks and 100 seconds becomes 600.
        int ticks = Math.max(1, Math.min(MAX_SECONDS, seconds)) * 20;
        StatusNetwork.sendPopup(player, new StatusNetwork.SystemPopup(
                kind.wire, title, subtitle == null ? Component.empty() : subtitle, ticks, countdown));
    }

    /** Subscribes to the quest signal feed as the server starts. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        listen();
    }

    /** Subscribe to the quest signal feed once. Idempotent. */
    public static void listen() {
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen(SystemPopups::hear);
        }
    }

    /** Turns a rank-up or a finished periodic quest into a popup. */
    static void hear(ServerPlayer hunter, String signal, @Nullable String quest, int credit) {
        // The body gets the credit and the quest, or "-" when there is none.
        if ("hunter_rose".equals(signal)) {
            show(hunter, Kind.NOTICE, Component.translatable("status.slrdungeons.popup.rose"),
                    Component.translatable("status.slrdungeons.popup.rose.body", credit,
                            quest == null ? "-" : quest), 5);
        } else if ("periodic_quest_done".equals(signal)) {
            // Only a "weekly:" prefix counts as weekly; a null quest reads as daily.
            boolean weekly = quest != null && quest.startsWith("weekly:");
            show(hunter, Kind.SUCCESS, Component.translatable("status.slrdungeons.popup.quest"),
                    Component.translatable(weekly ? "status.slrdungeons.popup.quest.weekly" : "status.slrdungeons.popup.quest.daily"), 4);
        }
    }

}
