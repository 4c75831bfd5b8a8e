/*
 * Holds the single subtitles flag for chronicle lines and persists it to a properties file in the
 * config directory. The flag is read lazily on the first query; a missing or unreadable file
 * leaves the default of on. Setting the flag marks it loaded and writes the file at once, so the
 * file is only read when nothing has been set yet.
 */
package fr.jallanor.slrdungeons.client.narrative;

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
 * Whether chronicle lines are shown as subtitles. One flag, stored in a properties file of its own
 * in the config directory and read on first use. Subtitles are on by default, and stay on when the
 * file cannot be read.
 */
final class NarrationSettings {

	private static final String FILE = "slrdungeons-chronicle.properties";
	private static final String SUBTITLES = "subtitles";

	private static boolean loaded;
	private static boolean subtitles = true;

	private NarrationSettings() {
	}

	static boolean subtitles() {
		if (!loaded)
			load();
		return subtitles;
	}

	static void setSubtitles(boolean value) {
		// Marked loaded before saving, so a later query never reloads the file and overwrites the
		// choice, even when the write fails.
		loaded = true;
		subtitles = value;
		save();
	}

	private static java.nio.file.Path path() {
		return FMLPaths.CONFIGDIR.get().resolve(FILE);
	}

	private static void load() {
		// Set first, so a missing or broken file is tried once per session and not again on every
		// query.
		loaded = true;
		java.nio.file.Path path = path();
		if (!Files.isRegularFile(path))
			return;
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
			properties.load(reader);
			String raw = properties.getProperty(SUBTITLES, "true").trim();
			// Only "false", trimmed and in any case, turns subtitles off; "no" or "0" leave them
			// on, and a missing key reads as "true".
			subtitles = !"false".equalsIgnoreCase(raw);
		} catch (IOException | RuntimeException e) {
			SlrLog.warn("Chronicle: could not read {} ({}); subtitles stay on", path, e.toString());
		}
	}

	private static void save() {
		java.nio.file.Path path = path();
		Properties properties = new Properties();
		properties.setProperty(SUBTITLES, Boolean.toString(subtitles));
		try {
			// Creates the config directory if it is absent, so the write does not fail on a fresh
			// install.
			Files.createDirectories(path.getParent());
			try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
				properties.store(writer,
						"SoloCraft: Dungeon Expansion - the Chronicle of the Gates. /slrchronicle subtitles on|off");
			}
		} catch (IOException | RuntimeException e) {
			SlrLog.warn("Chronicle: could not write {} ({}); the choice lasts until the game closes", path,
					e.toString());
		}
	}

}
