package fr.jallanor.slrdungeons.util;

import com.mojang.logging.LogUtils;

import org.slf4j.Logger;

/**
 * Single logging gateway for the mod.
 *
 * <p>Three levels — {@link #info}, {@link #warn}, {@link #error} — plus a {@link #debug}
 * that is a no-op unless enabled. Every line is prefixed with {@code [SLRDungeons]} so mod
 * output is easy to filter in {@code latest.log}; messages use SLF4J placeholders ({@code {}}).
 *
 * <p>Thread-safe: SLF4J loggers are.
 */
public final class SlrLog {

    /**
     * The prefix holds no {} placeholder, so the argument count still matches the message.
     */
    private static final String PREFIX = "[SLRDungeons] ";
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Volatile, so a toggle made on one thread is seen by loggers on others.
     */
    private static volatile boolean debugEnabled = false;

    private SlrLog() {
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static boolean isDebugEnabled() {
        return debugEnabled;
    }

    public static void info(String message, Object... args) {
        LOGGER.info(PREFIX + message, args);
    }

    public static void warn(String message, Object... args) {
        LOGGER.warn(PREFIX + message, args);
    }

    public static void error(String message, Object... args) {
        LOGGER.error(PREFIX + message, args);
    }

    /**
     * A lone Throwable goes to SLF4J as the throwable, so its stack trace is printed.
     */
    public static void error(String message, Throwable t) {
        LOGGER.error(PREFIX + message, t);
    }

    public static void debug(String message, Object... args) {
        if (debugEnabled) {
            // Logged at info level, so debug lines show without changing the logger's configured
            // level.
            LOGGER.info(PREFIX + "[debug] " + message, args);
        }
    }

    public static Logger raw() {
        return LOGGER;
    }
}
