package fr.jallanor.slrdungeons.client.notice;

import fr.jallanor.slrdungeons.network.NoticeNetwork;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Client-side queue of "SYSTEM" banners awaiting display. A banner is queued, never played
 * immediately, so notices that arrive back-to-back reveal one after the other instead of on top
 * of each other.
 */
public final class ClientNotices {

    /** Total lifetime of one banner, in milliseconds. */
    public static final int LIFE_MS = 1700;
    /** Maximum number of notices kept alive (including the one on screen). */
    public static final int QUEUE = 3;

    /**
     * One queued notice. The greeting is split into single letters so they can be revealed one
     * at a time.
     */
    public static final class Notice {

        /** 0 when the skill was acquired, 1 when it was activated. */
        public final int kind;
        /** Display name of the skill concerned. */
        public final Component subject;

        /** Millisecond timestamp at which the banner first appeared; {@code < 0} until shown. */
        public long shownAt = -1L;

        /** {@link Notice}'s greeting, set the first time it is shown. */
        @Nullable
        public String line;
        /** One entry per code point of {@link #line}, drawn left-to-right. */
        public String[] letters = EMPTY;
        /** x offset of each letter at scale 1, relative to the line's left edge. */
        public float[] offsets = NO_OFFSETS;
        /** Unscaled line width in pixels. */
        public float natural;
        /** Scale the line is currently fitted at. */
        public float scale = 1f;
        /** Scaled viewport width {@link #scale} was computed for. */
        public int scaledFor = -1;

        /**
         * Package-private, so only accept creates notices. The layout fields keep their empty
         * defaults until the overlay builds the line on first display.
         */
        Notice(NoticeNetwork.SystemNotice payload) {
            this.kind = payload.kind();
            this.subject = payload.subject();
        }

        /** Fraction of the lifetime elapsed at {@code nowMillis}, 0 if not yet shown, 1 if the clock ran backwards. */
        public float progress(long nowMillis) {
            if (shownAt < 0L) return 0f;
            long gone = nowMillis - shownAt;
            // A clock that ran backwards reports the banner as finished rather than giving a
            // negative fraction.
            if (gone < 0L) return 1f;
            return Math.min(1f, gone / (float) ClientNotices.LIFE_MS);
        }
    }

    private static final String[] EMPTY = new String[0];
    private static final float[] NO_OFFSETS = new float[0];

    /** Pending notices in arrival order; the head is on screen, the tail waits its turn. */
    private static final Deque<Notice> NOTICES = new ArrayDeque<>();

    private ClientNotices() {}

    public static void accept(NoticeNetwork.SystemNotice payload) {
        // Malformed payloads are dropped silently. Only kinds 0 and 1 get in, so the overlay's
        // two-way colour and sound choice covers every queued notice.
        if (payload == null || payload.subject() == null) return;
        if (payload.kind() != NoticeNetwork.NOTICE_ACQUIRED && payload.kind() != NoticeNetwork.NOTICE_ACTIVATED) return;
        // Bound the queue. While the head is on screen, drop the first waiting banner behind it
        // rather than cutting the live one.
        while (NOTICES.size() >= QUEUE) {
            Notice head = NOTICES.peekFirst();
            // The size check guarantees the iterator has a second element. With QUEUE at 3 and a
            // shown head, the notice at index 1 goes, so the newest arrival always gets in.
            if (head != null && head.shownAt >= 0L && NOTICES.size() > 1) {
                Iterator<Notice> it = NOTICES.iterator();
                it.next(); // keep the head
                it.next();
                it.remove();
            } else {
                // The head has not been shown yet: drop the oldest notice.
                NOTICES.pollFirst();
            }
        }
        // Added after trimming, so the deque never holds more than QUEUE entries.
        NOTICES.addLast(new Notice(payload));
    }

    // ---------- Read ----------

    /** The banner on screen right now (may just be queued and not yet shown), or null if idle. */
    @Nullable
    public static Notice current(long nowMillis) {
        // Retire shown banners whose life has elapsed, in order.
        Notice head = NOTICES.peekFirst();
        // Only a stamped head retires; an unshown head waits however long it takes. The strict
        // comparison keeps a banner for the whole LIFE_MS. After a long pause, several can retire
        // in one call.
        while (head != null && head.shownAt >= 0L && (nowMillis - head.shownAt) > LIFE_MS) {
            NOTICES.pollFirst();
            head = NOTICES.peekFirst();
        }
        return head;
    }

    public static boolean none() {
        return NOTICES.isEmpty();
    }

    /**
     * Drops waiting and on-screen notices alike.
     */
    public static void forget() {
        NOTICES.clear();
    }
}
