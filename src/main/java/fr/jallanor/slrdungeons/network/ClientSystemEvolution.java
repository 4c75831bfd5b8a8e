package fr.jallanor.slrdungeons.network;

import fr.jallanor.slrdungeons.progress.system.SystemFeature;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

/**
 * The cached evolution state the client renders from, as the server last sent it.
 *
 * <p>A revision counter advances on every change, so readers can rebuild derived data only when it
 * moves instead of every frame.</p>
 */
public final class ClientSystemEvolution {

    /**
     * null until the first accept and after forget. Every getter maps null to zero or false.
     */
    private static SystemEvolutionNetwork.EvolutionState state;
    private static int revision;

    /** Cached tier, recomputed once per sync rather than resolved on every frame. */
    private static SystemTier tier = SystemTier.NASCENT;

    private ClientSystemEvolution() {
    }

    public static void accept(SystemEvolutionNetwork.EvolutionState next) {
        // Equal packets advance nothing, so an idle re-broadcast never rebuilds the surface.
        if (next == null || next.equals(state)) {
            return;
        }

        state = next;
        // Resolved once here so tier() never resolves it per frame.
        tier = SystemTier.byNumber(next.tier());
        // An int counter. After overflow it wraps, but readers compare only for a change, so that
        // still works.
        revision++;
    }

    /** Drops the cached state and resets the tier. */
    public static void forget() {
        state = null;
        tier = SystemTier.NASCENT;
        // Bumped even when already empty, so readers always rebuild after a reset.
        revision++;
    }

    /** Advances whenever the state changes; readers compare against it to rebuild on change only. */
    public static int revision() {
        return revision;
    }

    public static boolean known() {
        return state != null;
    }

    public static SystemTier tier() {
        return tier;
    }

    public static int invested() {
        return state == null ? 0 : state.invested();
    }

    public static boolean enabled() {
        return state != null && state.enabled();
    }

    public static boolean shadowMonarch() {
        return state != null && state.shadowMonarch();
    }

    public static boolean aura() {
        return state != null && state.aura();
    }

    /** True when the current tier unlocks this feature. */
    public static boolean unlocked(SystemFeature feature) {
        // Before any sync nothing is unlocked, even if the default tier would unlock the feature.
        return state != null && tier().unlocks(feature);
    }

    public static int dailyProgress() {
        return state == null ? 0 : state.dailyProgress();
    }

    public static int dailyGoal() {
        return state == null ? 0 : state.dailyGoal();
    }

    public static boolean dailyDone() {
        return state != null && state.dailyDone();
    }

    public static int dailyReward() {
        return state == null ? 0 : state.dailyReward();
    }

    /** The server's stat values, shown as sent rather than recomputed on the client. */
    public static float maxHealth() {
        return state == null ? 0.0F : state.maxHealth();
    }

    public static float attack() {
        return state == null ? 0.0F : state.attack();
    }

    public static float speed() {
        return state == null ? 0.0F : state.speed();
    }

    public static int legionDiscount() {
        return state == null ? 0 : state.legionDiscount();
    }

    public static int ariseCut() {
        return state == null ? 0 : state.ariseCut();
    }

}
