package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.GoalsNetwork;

import java.util.List;

/**
 * What the HUD may draw of the goals board: the last board the server pushed.
 */
public final class ClientGoalsBoard {
    /**
     * The last board pushed by the server. Null until the server has sent one, which is the
     * difference between the board being off and us simply not knowing yet.
     */
    private static GoalsNetwork.GoalsBoard state;

    /**
     * Bumped whenever the board changes or is forgotten. A reader keeps the last value it saw and
     * rebuilds when this differs.
     */
    private static int revision;

    private ClientGoalsBoard() {
    }

    /**
     * A null board is ignored and the last board is kept; only forget() clears it.
     */
    public static void accept(GoalsNetwork.GoalsBoard next) {
        if (next == null) {
            return;
        }
        // The same board re-sent does not bump the revision.
        if (!next.equals(state)) {
            state = next;
            revision++;
        }
    }

    /**
     * Always bumps the revision, even when no board was known.
     */
    public static void forget() {
        state = null;
        revision++;
    }

    public static int revision() {
        return revision;
    }

    /** Whether the server has sent a board at all. */
    public static boolean known() {
        return state != null;
    }

    /** Whether the server wants the panel drawn. */
    public static boolean shown() {
        return state != null && state.enabled();
    }

    public static List<GoalsNetwork.Line> daily() {
        return state == null ? List.of() : state.daily();
    }

    public static List<GoalsNetwork.Line> weekly() {
        return state == null ? List.of() : state.weekly();
    }

    /**
     * 0 when no board is known, which secondsUntil turns into 0.
     */
    public static long nextDaily() {
        return state == null ? 0 : state.nextDaily();
    }

    public static long nextWeekly() {
        return state == null ? 0 : state.nextWeekly();
    }

    public static boolean rerollReady() {
        return state != null && state.rerollReady();
    }

    public static boolean dailyBonusPaid() {
        return state != null && state.dailyBonusPaid();
    }

    public static boolean weeklyBonusPaid() {
        return state != null && state.weeklyBonusPaid();
    }

    public static int dailyBonus() {
        return state == null ? 0 : state.dailyBonus();
    }

    /** Whole seconds from now until the given epoch second, never negative. */
    public static long secondsUntil(long epochSecond) {
        // The current time is floored to whole seconds. With epochSecond 1000 and the clock at
        // 990.8 s, this gives 10; a time already past gives 0.
        return Math.max(0, epochSecond - System.currentTimeMillis() / 1000);
    }
}
