/*
 * Holds one flag, whether the adaptive music is on. It is read lazily from a properties file in
 * the config directory on first use and written back on every change. The loaded flag means the
 * file is read at most once, and setEnabled sets it as well, so a choice made before any read is
 * never overwritten by the file. Read and write failures are logged and leave the in-memory value
 * in force.
 */
package fr.jallanor.slrdungeons.client.music;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * The player's choice on the music. Client-only and written straight to the config directory, so
 * the choice lasts across restarts.
 */
final class MusicSettings {

    private static final String FILE = "slrdungeons-music.properties";
    private static final String ENABLED = "enabled";

    private static boolean loaded;
    /**
     * Defaults to on, and stays on when the file is missing or cannot be read.
     */
    private static boolean enabled = true;

    private MusicSettings() {
    }

    static boolean enabled() {
        if (!loaded) load();
        return enabled;
    }

    static void setEnabled(boolean value) {
        // Marking it loaded stops a later enabled() call from replacing this value with the file's
        // older contents.
        loaded = true;
        enabled = value;
        save();
    }

    private static Path path() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static void load() {
        // Set first, so a missing or broken file is not tried again on every call.
        loaded = true;
        Path path = path();
        if (!Files.isRegularFile(path)) return;

        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // Only "false" turns the music off.
            enabled = !"false".equalsIgnoreCase(properties.getProperty(ENABLED, "true").trim());
        } catch (IOException | RuntimeException e) {
            SlrLog.warn("Adaptive music: could not read {} ({}); music stays on", path, e.toString());
        }
    }

    private static void save() {
        Path path = path();
        Properties properties = new Properties();
        properties.setProperty(ENABLED, Boolean.toString(enabled));
        try {
            // The config directory may not exist yet; createDirectories does nothing when it
            // already does.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                properties.store(writer, "SoloCraft: Dungeon Expansion - adaptive combat music. /slrmusic on|off");
            }
        } catch (IOException | RuntimeException e) {
            SlrLog.warn("Adaptive music: could not write {} ({}); the choice lasts until the game closes",
                    path, e.toString());
        }
    }
}
