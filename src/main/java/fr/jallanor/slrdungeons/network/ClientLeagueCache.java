package fr.jallanor.slrdungeons.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Client-side holder for the last league snapshot the server sent. Not edited on the client.
 */
public final class ClientLeagueCache {

    /**
     * Last received snapshot, swapped wholesale on sync.
     */
    private static volatile List<LeagueEntry> entries = List.of();

    private ClientLeagueCache() {
    }

    /**
     * Replaces the cache with an unmodifiable copy of the given snapshot.
     */
    static void accept(List<LeagueEntry> incoming) {
        // Copying detaches the cache from the caller's list; the volatile write publishes the
        // whole new list to readers at once.
        entries = Collections.unmodifiableList(new ArrayList<>(incoming));
    }

    /**
     * The last synced league snapshot, in the order received — empty before the first sync.
     */
    public static List<LeagueEntry> entries() {
        return entries;
    }

    /**
     * Drops the snapshot.
     */
    public static void forget() {
        // Back to the same empty list seen before the first sync.
        entries = List.of();
    }
}
