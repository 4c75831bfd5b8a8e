package fr.jallanor.slrdungeons.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The legion entries as the server last sent them, kept on the client so screens can read them at any
 * time.
 *
 * <p>Also holds an optional refresh listener, which runs whenever a changed list arrives.</p>
 */
public final class ClientLegionCache {

    /**
     * Both fields are volatile so a reader on another thread sees the latest list and listener.
     */
    private static volatile List<LegionEntry> entries = List.of();
    private static volatile Runnable listener;

    private ClientLegionCache() {
    }

    /**
     * incoming must be non-null, or the copy throws.
     */
    static void accept(List<LegionEntry> incoming) {
        // Notify only on a real change, so the listener (and a screen redraw) never fires for nothing.
        List<LegionEntry> fresh = Collections.unmodifiableList(new ArrayList<>(incoming));
        // Computed before the swap, against the list that was published until now.
        boolean changed = !fresh.equals(entries);
        // The fresh list is stored even when equal; only the notification depends on a change.
        entries = fresh;

        // A local copy, so a listener cleared between the check and the call is never run as null.
        Runnable open = listener;

        if (changed && open != null) {
            // The listener runs on whichever thread called accept.
            open.run();
        }
    }

    /** Registers the action to run when the entries change, or clears it with {@code null}. */
    public static void setListener(Runnable onUpdate) {
        listener = onUpdate;
    }

    /** Detaches the listener. */
    public static void clearListener() {
        listener = null;
    }

    /** Drops what was known and detaches the listener. */
    public static void forget() {
        entries = List.of();
        listener = null;
    }

    /** The cached legion entries, in the order the server sent them. */
    public static List<LegionEntry> entries() {
        return entries;
    }
}
