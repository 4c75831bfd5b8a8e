package fr.jallanor.slrdungeons;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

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

    /**
     * Types one line as the player and returns the translation keys of the messages it was sent,
     * so a test reads what the mod said rather than its English wording.
     */
    static synchronized List<String> keys(String line) {
        player().clearReceivedMessages();
        type(line);
        return receivedKeys();
    }

    /** The translation keys of every message the player was sent since its messages were last cleared. */
    static synchronized List<String> receivedKeys() {
        List<String> keys = new ArrayList<>();
        for (ServerPlayer.ReceivedMessage received : player().receivedMessages()) {
            collect(received.message(), keys);
        }
        return keys;
    }

    private static void collect(Component message, List<String> keys) {
        if (message.getContents() instanceof TranslatableContents translatable) {
            keys.add(translatable.getKey());
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof Component inner) {
                    collect(inner, keys);
                }
            }
        }
        message.getSiblings().forEach(sibling -> collect(sibling, keys));
    }

    /** Types one line as the player and returns the payloads the server sent to clients meanwhile. */
    static List<CustomPacketPayload> payloads(String line) {
        return clientbound(() -> type(line));
    }

    /** Sends a payload from the player's client to the server, as the client's network would. */
    static synchronized void sendToServer(CustomPacketPayload payload) {
        session();
        NetworkRegistry.setLocalServerPlayer(TestHost::player);
        NetworkRegistry.deliverToServer(payload);
    }

    /** Runs {@code action} and returns the payloads the server sent to clients meanwhile. */
    static synchronized List<CustomPacketPayload> clientbound(Runnable action) {
        session();
        List<CustomPacketPayload> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.util.function.BiConsumer<PacketFlow, CustomPacketPayload> observer = (flow, payload) -> {
            if (flow == PacketFlow.CLIENTBOUND) {
                sent.add(payload);
            }
        };
        NetworkRegistry.addObserver(observer);
        try {
            action.run();
        } finally {
            NetworkRegistry.removeObserver(observer);
        }
        return sent;
    }

    /**
     * Summons {@code id} (a full entity id) at the console's {@code summon} and returns the newest entity of that
     * type standing at the spot.
     */
    static net.minecraft.world.entity.Entity summon(String id, double x, double y, double z) {
        net.minecraft.world.entity.EntityType<?> wanted = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE
                .get(net.minecraft.resources.ResourceLocation.parse(id));
        java.util.Set<java.util.UUID> before = new java.util.HashSet<>();
        for (net.minecraft.world.entity.Entity entity : level().getAllEntities()) {
            before.add(entity.getUUID());
        }
        String out = type("summon " + id + " " + x + " " + y + " " + z);
        for (net.minecraft.world.entity.Entity entity : level().getAllEntities()) {
            if (entity.getType() == wanted && !before.contains(entity.getUUID())
                    && entity.distanceToSqr(x, y, z) < 4.0) {
                return entity;
            }
        }
        throw new AssertionError("nothing summoned: " + out);
    }

    /** A gate placed by hand (as with SoloCraft's gate egg), so it keeps the dungeon it is bound to. */
    static net.solocraft.entity.DatapackGateEntity gate(double x, double y, double z) {
        net.solocraft.entity.DatapackGateEntity gate = (net.solocraft.entity.DatapackGateEntity)
                summon("sololeveling:datapack_gate", x, y, z);
        net.solocraft.dungeon.DatapackDungeonGateHandler.initializeSpawn(gate, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG);
        return gate;
    }

    /**
     * Sends a payload from the player's client to the server (as a screen would) and returns the payloads the
     * server sent to clients meanwhile.
     */
    static List<CustomPacketPayload> toServer(CustomPacketPayload payload) {
        return clientbound(() -> {
            sendToServer(payload);
            session().flush();
        });
    }

    /** SoloCraft's dungeon dimension, added to the server the first time a test needs it. */
    static ServerLevel dungeonLevel() {
        return server().addLevel(net.minecraft.resources.ResourceKey.create(net.minecraft.core.registries.Registries.DIMENSION,
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("sololeveling", "dungeon_dimension")));
    }

    /**
     * The player, respawned first if something in the shared world killed them, and at full health: for tests
     * that need a living hunter.
     */
    static ServerPlayer alivePlayer() {
        if (!player().isAlive()) {
            type("respawn");
        }
        player().setHealth(player().getMaxHealth());
        return player();
    }

    /**
     * Runs the server program in a process of its own on {@code folder}, as {@code ./run server} does, with the
     * given options; types {@code lines}, then returns everything it printed once it has stopped.
     */
    static String runServer(Path folder, List<String> options, String... lines) {
        List<String> command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main", "--world", folder.toString()));
        command.addAll(options);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
                in.write(String.join("\n", lines) + "\n");
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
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
