/*
 * Keeps one on/off flag per combat-feel switch, loaded from a properties file in the config
 * directory on the first read or write, with the whole file rewritten after every change. A switch
 * missing from the file or the map counts as on. Read and write failures are only logged, and the
 * in-memory flags stay in use.
 */
package fr.jallanor.slrdungeons.client.feel;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The player's choice for the combat-feel switches, kept in their own properties file in the
 * config directory.
 *
 * <p>Everything defaults to on. {@code /slrfeel SWITCH on|off} writes the file at once.
 */
final class FeelSettings {

    private static final String FILE = "slrdungeons-feel.properties";

    /** One switch of the combat feel as the commands and the file name it. */
    enum Switch {
        NUMBERS,
        RECEIVED,
        HEALING,
        SHAKE,
        MOVES,
        TRAILS;

        /**
         * The switch's key in the file, e.g. SHAKE becomes "shake".
         */
        String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Filled only by load or set; a missing entry reads as true.
     */
    private static final Map<Switch, Boolean> VALUES = new EnumMap<>(Switch.class);

    private static boolean loaded;

    private FeelSettings() {
    }

    static boolean on(Switch which) {
        if (!loaded) {
            load();
        }
        return VALUES.getOrDefault(which, true);
    }

    static void set(Switch which, boolean value) {
        if (!loaded) {
            load();
        }
        // Stored in memory before saving, so the choice holds for the session even when the write
        // fails.
        VALUES.put(which, value);
        save();
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static void load() {
        // Set before reading so a missing or unreadable file is not retried on every call; all
        // switches then stay on.
        loaded = true;
        Path path = path();
        if (!Files.isRegularFile(path)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
            for (Switch which : Switch.values()) {
                // A missing key defaults to "true", and any text other than "false" (ignoring case
                // and surrounding spaces), such as "off" or "0", reads as on.
                VALUES.put(which, !"false".equalsIgnoreCase(properties.getProperty(which.id(), "true").trim()));
            }
        } catch (IOException | RuntimeException e) {
            SlrLog.warn("Combat feel: could not read {} ({}); everything stays on", path, e.toString());
        }
    }

    private static void save() {
        Path path = path();
        Properties properties = new Properties();
        // Every switch is written, unset ones as true, so a saved file lists all six keys.
        for (Switch which : Switch.values()) {
            properties.setProperty(which.id(), Boolean.toString(VALUES.getOrDefault(which, true)));
        }
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                properties.store(writer, "SoloCraft: Dungeon Expansion - combat feel. /slrfeel <switch> on|off");
            }
        } catch (IOException | RuntimeException e) {
            SlrLog.warn("Combat feel: could not write {} ({}); the choice lasts until the game closes",
                    path, e.toString());
        }
    }
}
