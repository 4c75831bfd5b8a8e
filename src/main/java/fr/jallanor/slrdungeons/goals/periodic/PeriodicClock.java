package fr.jallanor.slrdungeons.goals.periodic;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;

import net.minecraft.network.chat.Component;

/**
 * The daily and weekly reset clocks for the goal system.
 *
 * A "day" (and the week it belongs to) is keyed on the server's local calendar date, shifted back
 * by {@link #RESET_HOUR} hours so the boundary lands at {@code RESET_HOUR:00} rather than midnight.
 *
 * All public methods derive from one {@link #dayIndex} / {@link #weekIndex} /
 * {@link #nextDailyReset} / {@link #nextWeeklyReset} primitive set. The week index is the epoch day
 * of the Monday that starts the week.
 *
 * The accessors are cached until the next daily reset, so repeated calls to {@code today()},
 * {@code thisWeek()}, {@code nextDaily()} and {@code nextWeekly()} only pay the LocalDate /
 * ZonedDateTime cost once per day.
 */
public final class PeriodicClock {

    /** Hour of day (server local time) at which a new daily/weekly period begins. */
    public static final int RESET_HOUR = 04;

    private PeriodicClock() {
    }

    /** The local date of {@code now} in {@code zone}, shifted back by {@link #RESET_HOUR} hours. */
    private static java.time.LocalDate shifted(Instant now, ZoneId zone) {
        // Example with RESET_HOUR 4: Tuesday 03:30 maps to Monday's date, and Tuesday 04:00 maps
        // to Tuesday.
        return LocalDateTime.ofInstant(now, zone).minusHours(RESET_HOUR).toLocalDate();
    }

    /** The day index at {@link #RESET_HOUR}: increments by one each local day at {@link #RESET_HOUR}:00. */
    public static long dayIndex(Instant now, ZoneId zone) {
        return shifted(now, zone).toEpochDay();
    }

    /** The week index (Monday at {@link #RESET_HOUR}) the wall clock {@code now} falls in. */
    public static long weekIndex(Instant now, ZoneId zone) {
        // A Monday before RESET_HOUR shifts to Sunday, so it still belongs to the previous week.
        return shifted(now, zone).with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toEpochDay();
    }

    /** Epoch second at which the next daily reset fires. */
    public static long nextDailyReset(Instant now, ZoneId zone) {
        // At Tuesday 03:30 the shifted date is Monday, so the next reset is Tuesday 04:00, thirty
        // minutes away.
        return shifted(now, zone).plusDays(1).atTime(RESET_HOUR, 0).atZone(zone).toEpochSecond();
    }

    /** Epoch second at which the next weekly reset fires. */
    public static long nextWeeklyReset(Instant now, ZoneId zone) {
        // Seven days after the week's Monday, at RESET_HOUR local time.
        return LocalDate.ofEpochDay(weekIndex(now, zone)).plusDays(7).atTime(RESET_HOUR, 0).atZone(zone).toEpochSecond();
    }

    // --- Cache, valid until the next daily reset ---

    private static long cachedUntilMillis = Long.MIN_VALUE;
    private static long cachedDay;
    private static long cachedWeek;
    private static long cachedNextDaily;
    private static long cachedNextWeekly;

    private static synchronized void refresh() {
        long now = System.currentTimeMillis();
        // Starts at Long.MIN_VALUE so the first call always computes.
        if (now < cachedUntilMillis) {
            return;
        }
        Instant wall = Instant.ofEpochMilli(now);
        // The zone is read only on recompute, so a zone change takes effect at the next daily
        // boundary.
        ZoneId zone = ZoneId.systemDefault();
        cachedDay = dayIndex(wall, zone);
        cachedWeek = weekIndex(wall, zone);
        cachedNextDaily = nextDailyReset(wall, zone);
        cachedNextWeekly = nextWeeklyReset(wall, zone);
        // Invalidate at the daily reset (so the very next call after the boundary recomputes)
        // — the daily reset is never later than the weekly one.
        cachedUntilMillis = cachedNextDaily * 1000L;
    }

    /** The current daily period index. Equal across two calls before the next daily reset. */
    public static long today() {
        refresh();
        return cachedDay;
    }

    /** The current weekly period index. Equal for every Mon-Sunday within a weekly period. */
    public static long thisWeek() {
        refresh();
        return cachedWeek;
    }

    /** Epoch second at which the next daily reset fires. */
    public static long nextDaily() {
        refresh();
        return cachedNextDaily;
    }

    /** Epoch second at which the next weekly reset fires. */
    public static long nextWeekly() {
        refresh();
        return cachedNextWeekly;
    }

    /** Compact remaining-time text ("3d 4h", "5h 20m", "42m") for a reset that is {@code seconds} away. */
    public static Component remaining(long seconds) {
        // Floored at one minute so a reset under a minute away, or already past, shows "1m" rather
        // than "0m". Example: 19,200 s gives 5h 20m; 97,500 s gives 1d 3h, with its 5 minutes
        // dropped because the days form shows only days and hours.
        long total = Math.max(60, seconds);
        long days = total / 86400L;
        long hours = (total % 86400L) / 3600L;
        long minutes = (total % 3600L) / 60L;
        if (days > 0) {
            return Component.translatable("goals.slrdungeons.time.days", days, hours);
        }
        if (hours > 0) {
            return Component.translatable("goals.slrdungeons.time.hours", hours, minutes);
        }
        return Component.translatable("goals.slrdungeons.time.minutes", minutes);
    }

}
