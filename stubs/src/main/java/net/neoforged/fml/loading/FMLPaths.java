// Stand-in for FML's net.neoforged.fml.loading.FMLPaths (not served by any registry): only what slrdungeons calls.
// The game directory is the system property "fml.gameDir" (default: the working directory, as in the real game),
// or whatever the host passes to setGameDir; the other paths sit under it.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR(""),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private static Path gameDir = Path.of(System.getProperty("fml.gameDir", "")).toAbsolutePath().normalize();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Stand-in only: sets the run folder every path is resolved against. */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath().normalize();
    }

    /** The path; directories (all but FMLCONFIG) are created if missing, as the real loader does. */
    public Path get() {
        Path path = relative.isEmpty() ? gameDir : gameDir.resolve(relative);
        if (this != FMLCONFIG) {
            try {
                Files.createDirectories(path);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not create " + path, e);
            }
        }
        return path;
    }
}
