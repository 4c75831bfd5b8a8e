package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.news.NewsEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The news entries as the server last sent them, kept on the client so screens can read them at any
 * time.
 */
public final class ClientNewsCache {

    private static volatile List<NewsEntry> entries = List.of();

    private ClientNewsCache() {
    }

    /**
     * incoming must be non-null, or the copy throws. The copy keeps later changes by the sender
     * out of the cache.
     */
    static void accept(List<NewsEntry> incoming) {
        // Republish only on a real change, so a screen polling the cache never redraws a steady slate.
        List<NewsEntry> fresh = Collections.unmodifiableList(new ArrayList<>(incoming));

        // Compared element by element. On a match the existing list instance stays published.
        if (!fresh.equals(entries)) {
            entries = fresh;
        }
    }

    /** The cached news entries, in the order the server sent them. */
    public static List<NewsEntry> entries() {
        return entries;
    }

    /** Drops what was known. */
    public static void forget() {
        entries = List.of();
    }
}
