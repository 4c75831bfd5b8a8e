package fr.jallanor.slrdungeons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;

/**
 * Starts the stand-in dedicated server once for the whole test run, with the mod loaded the way the
 * host's start loads it, and logs one player in. Tests type lines as that player and read back what
 * the player was sent, as a person at the console would.
 */
final class TestHost {

    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    private static final PrintStream PRINT = new PrintStream(OUT, true, StandardCharsets.UTF_8);
    private static Main.Session session;

    private TestHost() {
    }

    private static synchronized Main.Session session() {
        if (session == null) {
            try {
                MinecraftServer server = Main.startServer(Dist.DEDICATED_SERVER,
                        Files.createTempDirectory("slr-world"), PRINT);
                session = Main.Session.login(server, "Dev", PRINT);
                session.flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return session;
    }

    /** Types one line as the player (a "/" command, or a host verb) and returns what it printed. */
    static synchronized String type(String line) {
        Main.Session current = session();
        OUT.reset();
        current.handle(line);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** Runs {@code count} server ticks and returns what the player was sent meanwhile. */
    static synchronized String ticks(int count) {
        Main.Session current = session();
        OUT.reset();
        for (int i = 0; i < count; i++) {
            current.server().tickServer();
        }
        current.flush();
        return OUT.toString(StandardCharsets.UTF_8);
    }

    static ServerPlayer player() {
        return session().player();
    }

    static MinecraftServer server() {
        return session().server();
    }

    static ServerLevel level() {
        return server().overworld();
    }
}
