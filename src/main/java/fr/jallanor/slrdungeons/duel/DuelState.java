package fr.jallanor.slrdungeons.duel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;

/**
 * The live who-is-dueling-whom registry. Reads are public; mutation is package-private to the
 * duel engine.
 */
public final class DuelState {

    /** Each fighter's opponent UUID, stored for both sides. */
    private static final Map<UUID, UUID> OPPONENT = new HashMap<>();

    private DuelState() {}

    /** Is {@code entity} a fighter in a live duel? Null-safe. */
    public static boolean inDuel(@Nullable Entity entity) {
        // OPPONENT is a plain HashMap with no locking, so every call must come from the same
        // thread.
        return entity != null && !OPPONENT.isEmpty() && OPPONENT.containsKey(entity.getUUID());
    }

    /** {@code entity}'s opponent UUID while in a duel, else {@code null}. Null-safe. */
    @Nullable
    public static UUID opponentOf(@Nullable Entity entity) {
        return entity == null || OPPONENT.isEmpty() ? null : OPPONENT.get(entity.getUUID());
    }

    /** Fighters currently in duels (two per live duel). */
    public static int fighters() {
        return OPPONENT.size();
    }

    // --- mutation (package-only) ---------------------------------------------------------------

    static void bind(UUID first, UUID second) {
        // Stored in both directions so opponentOf works from either fighter. This is why
        // fighters() counts two per duel.
        OPPONENT.put(first, second);
        OPPONENT.put(second, first);
    }

    static void release(UUID first, UUID second) {
        // Both keys are removed whichever opponent they currently point to.
        OPPONENT.remove(first);
        OPPONENT.remove(second);
    }

    static void clear() {
        OPPONENT.clear();
    }
}
