package fr.jallanor.slrdungeons.quest.world;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The page of quest panels this client currently holds, exactly as the
 * server last sent it.
 */
public final class ClientWorldQuestLog {
    private static volatile boolean answered;
    private static volatile boolean running;
    /** The giver the last answer was given at; empty when none. */
    private static volatile String here = "";
    /** The band id of the last answer; empty when none. */
    private static volatile String band = "";
    private static volatile List<WorldQuestEntry> entries = List.of();

    private ClientWorldQuestLog() {
    }

    /**
     * Copies the page into an unmodifiable list, so later changes to the caller's list never reach
     * readers. A null page becomes an empty list, and a null giver or band becomes "".
     */
    public static void accept(boolean questsRunning, String giverHere, String bandId,
                              List<WorldQuestEntry> page) {
        List<WorldQuestEntry> fresh = page == null
                ? List.of() : Collections.unmodifiableList(new ArrayList<>(page));
        // The held list is replaced only when its contents differ, so while nothing changes
        // readers keep getting the very same list object.
        if (!fresh.equals(entries)) {
            entries = fresh;
        }
        running = questsRunning;
        here = giverHere == null ? "" : giverHere;
        band = bandId == null ? "" : bandId;
        // Written last. A reader that sees answered as true also sees the values written above it.
        answered = true;
    }

    /** Drops everything held, so the next read has to ask the server again. */
    public static void forget() {
        answered = false;
        running = false;
        here = "";
        band = "";
        entries = List.of();
    }

    public static boolean answered() {
        return answered;
    }

    public static boolean running() {
        return running;
    }

    public static String here() {
        return here;
    }

    public static String band() {
        return band;
    }

    public static List<WorldQuestEntry> entries() {
        return entries;
    }

    /** The panel with this id in the page we hold, or null. */
    public static WorldQuestEntry entry(String questId) {
        // A null questId matches no panel.
        for (WorldQuestEntry entry : entries) {
            if (entry.quest().equals(questId)) {
                return entry;
            }
        }
        return null;
    }
}
