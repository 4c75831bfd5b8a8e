package fr.jallanor.slrdungeons.util;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An on-switch for timing one step of the tick, and a report of where the cost went.
 *
 * <p>Each measured handler brackets its work with {@link #start()} and
 * {@link #stop(String, long)}, both of which record nothing while the switch is off.
 *
 * <p>Totals accumulate until {@link #enabled} is switched back off.
 */
public final class SlrProfiler {

    private SlrProfiler() {
    }

    /**
     * Volatile, so a switch flipped by a command is seen by the tick thread.
     */
    private static volatile boolean on;

    private static final class Sample {
        private final AtomicLong nanos = new AtomicLong();
        private final AtomicLong calls = new AtomicLong();
    }

    private static final Map<String, Sample> SAMPLES = new ConcurrentHashMap<>();

    public static void enabled(final boolean value) {
        on = value;
        // Switching off discards every total, so the next switch-on starts from zero.
        if (!value) SAMPLES.clear();
    }

    public static boolean enabled() {
        return on;
    }

    /** 0 while the switch is off, so {@link #stop} knows there is nothing to record. */
    public static long start() {
        return on ? System.nanoTime() : 0L;
    }

    public static void stop(final String what, final long started) {
        // A start taken while the switch was off records nothing, even if it has been switched on
        // since.
        if (started == 0L) return;

        // In the concurrent map, handlers stopping under the same name at once share one Sample.
        final Sample sample = SAMPLES.computeIfAbsent(what, key -> new Sample());
        sample.nanos.addAndGet(System.nanoTime() - started);
        sample.calls.incrementAndGet();
    }

    /** The present totals, biggest first, as lines ready to print. */
    public static List<String> report() {
        final List<String> out = new ArrayList<>();
        if (!on) {
            out.add("Profiling is off. /slrdungeons dev profile on");
            return out;
        }
        if (SAMPLES.isEmpty()) {
            out.add("Profiling is on, and nothing has been measured yet.");
            return out;
        }

        final List<Map.Entry<String, Sample>> rows = new ArrayList<>(SAMPLES.entrySet());
        // Reversed, so the most expensive handler is listed first.
        rows.sort(Comparator.comparingLong((Map.Entry<String, Sample> row) -> row.getValue().nanos.get()).reversed());

        long total = 0L;
        for (final Map.Entry<String, Sample> row : rows) total += row.getValue().nanos.get();

        out.add(String.format("%-28s %10s %9s %10s", "handler", "total ms", "calls", "us/call"));
        for (final Map.Entry<String, Sample> row : rows) {
            final long nanos = row.getValue().nanos.get();
            // Floored at 1 so the per-call division below never divides by zero.
            final long calls = Math.max(1L, row.getValue().calls.get());
            out.add(String.format("%-28s %10.1f %9d %10.1f", row.getKey(),
                    nanos / 1.0e6D, calls, nanos / 1.0e3D / calls));
        }
        out.add(String.format("%-28s %10.1f", "everything", total / 1.0e6D));
        return out;
    }
}
