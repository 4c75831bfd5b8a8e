package fr.jallanor.slrdungeons.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The shadow-network posts as the server last sent them, kept on the client so screens can read them at
 * any time. An optional listener runs whenever a changed feed arrives.
 */
public final class ClientPostsCache {

    private static volatile List<ShadowPost> posts = List.of();
    private static volatile Runnable listener;

    private ClientPostsCache() {
    }

    /**
     * incoming must be non-null, or the copy throws.
     */
    static void accept(List<ShadowPost> incoming) {
        // Notify only on a real change, so the listener never fires for a steady feed.
        List<ShadowPost> fresh = Collections.unmodifiableList(new ArrayList<>(incoming));
        // Compared against the feed published until now, before it is replaced.
        boolean changed = !fresh.equals(posts);
        // Stored even when unchanged; only the listener call depends on a change.
        posts = fresh;

        // Read once into a local, so a concurrent clearListener cannot leave a null to run.
        Runnable open = listener;

        if (changed && open != null) {
            // Runs on the thread that called accept.
            open.run();
        }
    }

    /** Registers the action to run when a changed feed lands, or clears it with {@code null}. */
    public static void setListener(Runnable onUpdate) {
        listener = onUpdate;
    }

    /** Detaches the listener. */
    public static void clearListener() {
        listener = null;
    }

    /** Drops what was known and detaches the listener. */
    public static void forget() {
        posts = List.of();
        listener = null;
    }

    /** The cached posts, in the order the server sent them. */
    public static List<ShadowPost> posts() {
        return posts;
    }
}
