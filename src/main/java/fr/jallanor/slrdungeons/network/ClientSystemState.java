package fr.jallanor.slrdungeons.network;

/**
 * The cached system state the client renders from, as the server last sent it.
 */
public final class ClientSystemState {

    private static boolean held;
    private static int step;
    private static int total;
    private static int points;
    private static String questName = "";
    private static String questProgress = "";
    private static String rank = "";
    private static int skillPoints;
    private static int[] skillLevels = new int[0];
    private static int powers;

    private ClientSystemState() {
    }

    public static void accept(boolean authority, int atStep, int ofTotal, int systemPoints,
                              String quest, String progress, String standing, int spend, int[] levels, int court) {
        skillPoints = spend;
        // The array is stored as passed, not copied. A null becomes an empty array so skillLevel
        // never meets null.
        skillLevels = levels == null ? new int[0] : levels;
        powers = court;
        held = authority;
        step = atStep;
        total = ofTotal;
        points = systemPoints;
        // Null strings become empty so these getters never return null.
        questName = quest == null ? "" : quest;
        questProgress = progress == null ? "" : progress;
        rank = standing == null ? "" : standing;
    }

    /** Whether the power with this ordinal is held, read from the powers bit mask. */
    public static boolean holdsPower(int ordinal) {
        // The mask has 32 bits. Java masks shift counts to five bits, so without this guard
        // ordinal 32 would read bit 0.
        if (ordinal < 0 || ordinal >= 32) {
            return false;
        }

        // Example: powers = 5 (binary 101) holds ordinals 0 and 2 but not 1.
        return (powers & (1 << ordinal)) != 0;
    }

    /** Resets everything to its empty defaults. */
    public static void forget() {
        skillPoints = 0;
        skillLevels = new int[0];
        powers = 0;
        held = false;
        step = 0;
        total = 0;
        points = 0;
        questName = "";
        questProgress = "";
        rank = "";
    }

    /** The skill points waiting to be spent. */
    public static int skillPoints() {
        return skillPoints;
    }

    /** The level of one skill, by ordinal. Unknown ordinals read 0 rather than throwing. */
    public static int skillLevel(int ordinal) {
        // Out-of-range ordinals, including any before the first sync, read 0.
        return ordinal >= 0 && ordinal < skillLevels.length ? skillLevels[ordinal] : 0;
    }

    public static boolean held() {
        return held;
    }

    public static int step() {
        return step;
    }

    public static int total() {
        return total;
    }

    public static int points() {
        return points;
    }

    /** The current quest's name, or empty when none was sent. */
    public static String questName() {
        return questName;
    }

    /** The current objective's progress as the server formatted it. */
    public static String questProgress() {
        return questProgress;
    }

    public static String rank() {
        return rank;
    }
}
