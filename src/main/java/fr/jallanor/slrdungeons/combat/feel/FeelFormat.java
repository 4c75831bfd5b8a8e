package fr.jallanor.slrdungeons.combat.feel;

/** Abbreviates big combat numbers so they stay legible over a crowd (222k, 1.5M). */
public final class FeelFormat {

    private static final String[] SUFFIXES = { "k", "M", "B" };

    private FeelFormat() {
    }

    public static String amount(float v) {
        if (!Float.isFinite(v)) return "?";
        double a = Math.abs((double) v);
        String sign = v < 0f ? "-" : "";
        // Values under 9.95 keep one decimal. 9.94 shows "9.9", while 9.96 rounds to 100 tenths
        // and falls through to the whole-number branch as "10".
        if (Math.round(a * 10d) < 100L) return sign + oneDecimal(a);
        if (Math.round(a) < 1000L) return sign + Math.round(a);
        double scaled = a;
        for (int i = 0; i < SUFFIXES.length; i++) {
            scaled /= 1000d;
            // Carry when rounding would hit 1000 of the next unit
            // (999.97 -> "1M", never the unreadable "1000k").
            if (i == SUFFIXES.length - 1 || Math.round(scaled) < 1000L) {
                return sign + compact(scaled) + SUFFIXES[i];
            }
        }
        return sign + "?";
    }

    private static String compact(double scaled) {
        // From 99.95 of a unit upward the decimal is dropped: 222.4k shows "222k", but 1.46M still
        // shows "1.5M".
        return Math.round(scaled * 10d) >= 1000L ? String.valueOf(Math.round(scaled)) : oneDecimal(scaled);
    }

    private static String oneDecimal(double a) {
        double rounded = Math.round(a * 10d) / 10d;
        return rounded == Math.floor(rounded) ? String.valueOf((long) rounded)
                : String.valueOf(rounded);
    }
}
