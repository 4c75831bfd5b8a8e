package fr.jallanor.slrdungeons.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The quest log as the server last sent it, kept on the client so screens can read it at any time.
 */
public final class ClientQuestLog {

    /**
     * Kept apart from running, so a screen can tell "no reply yet" from "campaign not running".
     */
    private static volatile boolean answered;
    private static volatile boolean running;
    private static volatile int step;
    private static volatile int total;
    private static volatile List<QuestEntry> entries = List.of();

    private ClientQuestLog() {
    }

    /**
     * A null page is stored as an empty list.
     */
    static void accept(boolean campaignRunning, int atStep, int ofTotal, List<QuestEntry> page) {
        // Republish only on a real change, so a screen polling the cache never redraws a steady log.
        List<QuestEntry> fresh = page == null
                ? List.of()
                : Collections.unmodifiableList(new ArrayList<>(page));

        if (!fresh.equals(entries)) {
            entries = fresh;
        }

        running = campaignRunning;
        step = atStep;
        total = ofTotal;
        // Written last. A reader that sees answered true also sees the entries, running, step and
        // total from this call.
        answered = true;
    }

    /** Drops what was known. */
    public static void forget() {
        // Cleared first, so a reader never pairs answered with half-reset values.
        answered = false;
        running = false;
        step = 0;
        total = 0;
        entries = List.of();
    }

    /** True once the server has sent a log since the last reset. */
    public static boolean answered() {
        return answered;
    }

    /** Whether the campaign is running, as the server reported it. */
    public static boolean running() {
        return running;
    }

    public static int step() {
        return step;
    }

    public static int total() {
        return total;
    }

    /** The entries the server sent with the log. */
    public static List<QuestEntry> entries() {
        return entries;
    }
}
