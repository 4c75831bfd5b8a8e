package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.NoticeNetwork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The on-screen notification - one event, one card.
 */
public final class SystemNotices {

    private SystemNotices() {}

    /**
     * Whether notices are shown to this player.
     *
     * <p>It gates the notification and nothing else.
     */
    private static boolean shown(ServerPlayer player) {
        // A null player gets no notice instead of an exception.
        return player != null && SlrGameRules.enabled(player.level(),
                SlrGameRules.SKILL_NOTICES, true);
    }

    /** Something is GAINED - e.g. the first point taken in a skill. */
    public static void acquired(ServerPlayer player, Component name) {
        // Kind 0 is acquired and 1 is activated. These ints travel inside SystemNotice, so keep
        // them stable.
        send(player, NoticeNetwork.NOTICE_ACQUIRED, name);
    }

    /** Something has been activated. */
    public static void activated(ServerPlayer player, Component name) {
        send(player, NoticeNetwork.NOTICE_ACTIVATED, name);
    }

    private static void send(ServerPlayer player, int kind, Component name) {
        // A null name is dropped without a notice.
        if (name == null || !shown(player)) return;
        NoticeNetwork.sendNotice(player, new NoticeNetwork.SystemNotice(kind, name));
    }
}
