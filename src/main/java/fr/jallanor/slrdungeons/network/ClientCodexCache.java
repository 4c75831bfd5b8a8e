package fr.jallanor.slrdungeons.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The codex entries as the server last sent them, kept on the client so screens can read them at any
 * time. The list is read-only and swapped whole, so a reader never sees half an update.
 */
public final class ClientCodexCache {

    private static volatile List<CodexEntry> entries = List.of();

    private ClientCodexCache() {
    }

    /**
     * incoming must be non-null; copying a null list throws. The copy keeps later changes by the
     * sender out of the cache.
     */
    static void accept(List<CodexEntry> incoming) {
        // Republish only on a real change, so a screen polling the cache never redraws a steady list.
        List<CodexEntry> fresh = Collections.unmodifiableList(new ArrayList<>(incoming));

        // Compared element by element with List.equals. On a match the existing list instance
        // stays published.
        if (!fresh.equals(entries)) {
            entries = fresh;
        }
    }

    /** The cached codex entries, in the order the server sent them. */
    public static List<CodexEntry> entries() {
        return entries;
    }

    /** Drops what was known. */
    public static void forget() {
        entries = List.of();
    }
}
