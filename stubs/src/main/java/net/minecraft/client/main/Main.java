// Stand-in for Minecraft's net.minecraft.client.main.Main (not served by any registry): the client start of the
// stand-in host. Singleplayer in one process: the integrated server and this client, Dist.CLIENT.
package net.minecraft.client.main;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import io.netty.channel.embedded.EmbeddedChannel;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.lwjgl.glfw.GLFW;

/**
 * Starts the client: finds, loads and sets up the mods as the server start ({@link net.minecraft.server.Main}) does
 * (SoloCraft's stand-in, then every class-path root with a META-INF/neoforge.mods.toml), for Dist.CLIENT, plus the
 * client registration events; starts the integrated server through the same sequence (host commands, lifecycle
 * events), logs the local player in (ClientPlayerNetworkEvent.LoggingIn), then runs 20 ticks a
 * second: a server tick, the packets it sent handed to the client, a client tick and a frame.
 *
 * <p>Console verbs (stdin, or a file given with --script; one per line, # starts a comment):
 * <pre>
 *   key NAME          press and release the key of a key mapping (e.g. key.slrdungeons.journal)
 *   hold NAME | release NAME   hold down / let go of a key mapping's key
 *   click LABEL       click the widget of the open screen whose label is LABEL (exact, else the first containing it)
 *   click X Y         click the open screen at GUI coordinates X Y (the PNG's pixels divided by the GUI scale)
 *   type TEXT         type TEXT into the focused text box (focusing the first text box if none has focus)
 *   enter | escape    press Enter / Escape
 *   close             close the open screen
 *   png PATH          save the current frame as a PNG
 *   /COMMAND          run a command as the player (client commands first, then the server)
 *   say TEXT          chat
 *   interact [UUID]   right-click an entity (by UUID, else the nearest) as the player
 *   screen            show the open screen and its widgets
 *   keys              list the key mappings
 *   net               turn the trace of payloads (client -> server, server -> client) on or off
 *   wait TICKS        let TICKS ticks pass (scripts)
 *   quit              log out and stop (as end of input does)
 * </pre>
 * Options: --gameDir DIR (default run-client), --username NAME (Dev), --script FILE, --width W --height H --guiScale S
 * (960 540 2), --seed N, --job N (the player holds SoloCraft job N, e.g. 1 = Shadow Monarch, through its vessel).
 */
public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private final Minecraft minecraft;
    private final IntegratedServer server;
    private ServerPlayer serverPlayer;
    private final ClientPacketListener connection;
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    private final AtomicLong ticks = new AtomicLong();
    private volatile boolean running = true;
    private int chatPrinted;
    private String lastOverlay;
    private String lastTitle;
    private Screen lastScreen;
    private final BiConsumer<PacketFlow, CustomPacketPayload> networkTrace = Main::tracePayload;
    private boolean tracingNetwork;

    private Main(Minecraft minecraft, IntegratedServer server, ServerPlayer serverPlayer,
            ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.server = server;
        this.serverPlayer = serverPlayer;
        this.connection = connection;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Path gameDir = Path.of(option(args, "--gameDir", "run-client"));
        String username = option(args, "--username", "Dev");
        String script = option(args, "--script", null);
        int width = Integer.parseInt(option(args, "--width", "960"));
        int height = Integer.parseInt(option(args, "--height", "540"));
        int guiScale = Integer.parseInt(option(args, "--guiScale", "2"));
        long seed = Long.parseLong(option(args, "--seed", "0"));
        Files.createDirectories(gameDir);
        FMLPaths.setGameDir(gameDir);

        // ----- the client and the mods: found, loaded and set up as the server start does, for Dist.CLIENT -----
        Minecraft minecraft = new Minecraft(width, height, guiScale);
        List<ModLoader> loaders = net.minecraft.server.Main.loadMods(Dist.CLIENT);
        List<KeyMapping> mappings = new ArrayList<>();
        loaders.forEach(loader -> loader.postToModBuses(new RegisterKeyMappingsEvent(mappings)));
        net.minecraft.server.Main.setUpMods(loaders, System.out);
        List<PreparableReloadListener> reloadListeners = new ArrayList<>();
        for (ModLoader loader : loaders) {
            loader.postToModBuses(new RegisterParticleProvidersEvent(minecraft.particleEngine));
            loader.postToModBuses(new RegisterClientReloadListenersEvent(reloadListeners));
            loader.postToModBuses(new EntityRenderersEvent.RegisterRenderers(minecraft.getEntityRenderDispatcher()::register));
        }
        reloadClientResources(reloadListeners);
        System.out.println("[client] " + mappings.size() + " mod key mapping(s): "
                + mappings.stream().map(KeyMapping::getName).toList());

        // ----- the integrated server and the local player -----
        IntegratedServer server = net.minecraft.server.Main.startServer(loaders, new IntegratedServer(gameDir, seed),
                System.out);
        minecraft.setSingleplayerServer(server);
        GameProfile profile = new GameProfile(
                UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        ServerPlayer serverPlayer = server.placeLocalPlayer(profile);
        String job = option(args, "--job", null);
        if (job != null) {
            System.out.println("[client] SoloCraft job " + job + ": "
                    + net.minecraft.server.Main.giveJob(serverPlayer, Integer.parseInt(job)));
        }

        Connection clientConnection = new Connection(PacketFlow.CLIENTBOUND);
        ClientPacketListener connection = new ClientPacketListener(minecraft, clientConnection, profile);
        Main main = new Main(minecraft, server, serverPlayer, connection);
        connection.setCommandSink(main::runCommand);
        connection.setPacketSink(main::sendToServer);
        NetworkRegistry.setLocalServerPlayer(() -> main.serverPlayer);
        NetworkRegistry.setClientPlayer(target -> target == main.serverPlayer ? minecraft.player : target);
        NetworkRegistry.setRegistryAccess(server::registryAccess);

        ClientLevel level = new ClientLevel(connection, server.overworld().getLevelData(), Level.OVERWORLD,
                server.registryAccess());
        LocalPlayer player = new LocalPlayer(minecraft, level, connection);
        // The login tells the client its player's entity id, so what the server says about that id reaches it.
        player.setId(serverPlayer.getId());
        MultiPlayerGameMode gameMode = new MultiPlayerGameMode();
        main.mirrorPlayer(player);
        minecraft.setLevel(connection, level, player, gameMode);
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(main.clientCommands));
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(gameMode, player, clientConnection));
        System.out.println("[client] " + username + " joined the integrated server in " + gameDir.toAbsolutePath());

        main.deliverServerPackets();
        main.startConsole(script);
        main.loop();
    }

    private static String option(String[] args, String name, String fallback) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(name)) {
                return args[i + 1];
            }
        }
        return fallback;
    }

    /** Runs each client reload listener once over the mods' assets (the first resource reload). */
    private static void reloadClientResources(List<PreparableReloadListener> listeners) {
        MultiPackResourceManager resources = new MultiPackResourceManager(
                net.minecraft.server.Main.modResourceRoots("assets"));
        Minecraft.getInstance().getSoundManager().onResourceManagerReload(resources);
        for (PreparableReloadListener listener : listeners) {
            if (listener instanceof ResourceManagerReloadListener simple) {
                simple.onResourceManagerReload(resources);
            } else {
                System.out.println("[client] reload listener " + listener.getClass().getName()
                        + " needs the async reload, which the stand-in does not run");
            }
        }
    }

    // ----- the loop -------------------------------------------------------------------------------------

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            tick();
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            } else {
                next = System.nanoTime();
            }
        }
        stop();
    }

    private void tick() {
        try {
            // A respawn replaces the server's player object: follow the one the player list holds.
            ServerPlayer listed = server.getPlayerList().getPlayer(serverPlayer.getUUID());
            serverPlayer = listed != null ? listed : serverPlayer;
            if (!minecraft.isPaused()) {
                server.tickServer();
            }
            deliverServerPackets();
            mirrorPlayer(minecraft.player);
            minecraft.runTick();
            if (minecraft.level != null && !minecraft.isPaused()) {
                for (Player player : minecraft.level.players()) {
                    if (player instanceof AbstractClientPlayer clientPlayer) {
                        PlayerAnimationAccess.getPlayerAssociatedData(clientPlayer).tick();
                    }
                }
            }
            minecraft.renderFrame(minecraft.getWindow().getGuiScaledWidth() / 2,
                    minecraft.getWindow().getGuiScaledHeight() / 2);
            report();
        } catch (RuntimeException e) {
            System.out.println("[client] tick failed: " + e);
            e.printStackTrace(System.out);
        }
        ticks.incrementAndGet();
    }

    /** Hands what the server wrote on the player's connection to the client, in order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliverServerPackets() {
        EmbeddedChannel channel = IntegratedServer.channelOf(serverPlayer);
        Object message;
        while ((message = channel.readOutbound()) != null) {
            if (message instanceof Packet<?> packet) {
                try {
                    ((Packet) packet).handle((ClientGamePacketListener) connection);
                } catch (RuntimeException e) {
                    System.out.println("[client] packet " + packet + " failed: " + e);
                }
            }
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void sendToServer(Packet<?> packet) {
        server.execute(() -> ((Packet) packet).handle(serverPlayer.connection));
    }

    /**
     * The client player follows the server player (the position, attribute and health sync the game's packets do:
     * the attributes the game syncs, max health among them, before the health they bound).
     */
    private void mirrorPlayer(LocalPlayer player) {
        if (player == null) {
            return;
        }
        player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
        player.setYRot(serverPlayer.getYRot());
        player.setXRot(serverPlayer.getXRot());
        for (AttributeInstance synced : serverPlayer.getAttributes().getSyncableAttributes()) {
            AttributeInstance mine = player.getAttribute(synced.getAttribute());
            if (mine != null) {
                mine.replaceFrom(synced);
            }
        }
        player.setHealth(serverPlayer.getHealth());
        player.tickCount = serverPlayer.tickCount;
        // The inventory and experience reach the client as the game's packets bring them: changed slots only.
        for (int slot = 0; slot < serverPlayer.getInventory().getContainerSize(); slot++) {
            ItemStack held = serverPlayer.getInventory().getItem(slot);
            if (!ItemStack.matches(held, player.getInventory().getItem(slot))) {
                player.getInventory().setItem(slot, held.copy());
            }
        }
        player.getInventory().selected = serverPlayer.getInventory().selected;
        player.experienceLevel = serverPlayer.experienceLevel;
    }

    /** Prints what the person would see change: chat, action bar, title, the open screen. */
    private void report() {
        List<Component> chat = minecraft.gui.chatLines();
        while (chatPrinted < chat.size()) {
            System.out.println("[chat] " + chat.get(chatPrinted++).getString());
        }
        Component overlay = minecraft.gui.overlayMessage();
        String overlayText = overlay == null ? null : overlay.getString();
        if (overlayText != null && !overlayText.equals(lastOverlay)) {
            System.out.println("[actionbar] " + overlayText);
        }
        lastOverlay = overlayText;
        Component title = minecraft.gui.title();
        String titleText = title == null ? null : title.getString();
        if (titleText != null && !titleText.equals(lastTitle)) {
            Component subtitle = minecraft.gui.subtitle();
            System.out.println("[title] " + titleText + (subtitle == null ? "" : " / " + subtitle.getString()));
        }
        lastTitle = titleText;
        if (minecraft.screen != lastScreen) {
            lastScreen = minecraft.screen;
            System.out.println("[screen] " + (lastScreen == null ? "closed" : describe(lastScreen)));
        }
    }

    private static String describe(Screen screen) {
        return screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    private void stop() {
        if (minecraft.player != null) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(minecraft.gameMode, minecraft.player,
                    connection.getConnection()));
            minecraft.setScreen(null);
            minecraft.setLevel(null, null, null, null);
        }
        net.minecraft.server.Main.stopServer(server, null, System.out);
        System.out.println("[client] stopped");
    }

    // ----- commands ---------------------------------------------------------------------------------------

    /** A command typed by the player: a client command when one matches (as NeoForge does), else the server's. */
    private void runCommand(String command) {
        String root = command.split(" ", 2)[0];
        if (clientCommands.getRoot().getChild(root) != null) {
            try {
                // Replies go straight to the client's chat, as NeoForge's client command source sends them.
                clientCommands.execute(command, serverPlayer.createCommandSourceStack()
                        .withSource(CommandSource.of(minecraft.gui::addChatMessage, false)));
            } catch (CommandSyntaxException e) {
                minecraft.gui.addChatMessage(Component.literal(e.getMessage()));
            }
            return;
        }
        server.execute(() -> server.runPlayerCommand(serverPlayer, command));
    }

    // ----- the console ------------------------------------------------------------------------------------

    private void startConsole(String script) throws IOException {
        Reader source = script == null ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
                : Files.newBufferedReader(Path.of(script), StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> readVerbs(new BufferedReader(source), script != null), "client-console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("[client] ready; verbs: key NAME, hold NAME, release NAME, click LABEL, click X Y, type TEXT, enter,"
                + " escape, close, png PATH, /COMMAND, say TEXT, interact [UUID], screen, keys, net, wait TICKS, quit");
    }

    private void readVerbs(BufferedReader in, boolean fromScript) {
        try {
            String line;
            while (running && (line = in.readLine()) != null) {
                line = line.strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                if (fromScript) {
                    System.out.println("> " + line);
                }
                if (line.startsWith("wait")) {
                    String[] parts = line.split("\\s+");
                    waitTicks(parts.length > 1 ? Long.parseLong(parts[1]) : 1L);
                    continue;
                }
                String verb = line;
                CountDownLatch done = new CountDownLatch(1);
                minecraft.execute(() -> {
                    try {
                        run(verb);
                    } catch (RuntimeException | IOException e) {
                        System.out.println("[client] '" + verb + "' failed: " + e);
                    } finally {
                        done.countDown();
                    }
                });
                done.await();
                // Let the verb's effects settle before the next verb: the verb ran inside a tick, and a command it sent
                // runs on the server's next tick, whose packets reach the client in that same tick.
                waitTicks(2);
            }
            // End of input stops the game, as it stops the server start.
            if (running) {
                waitTicks(2);
                running = false;
            }
        } catch (IOException | InterruptedException e) {
            running = false;
        }
    }

    private void waitTicks(long count) throws InterruptedException {
        long target = ticks.get() + count;
        while (running && ticks.get() < target) {
            Thread.sleep(5);
        }
    }

    private void run(String line) throws IOException {
        if (line.startsWith("/")) {
            minecraft.player.connection.sendCommand(line.substring(1));
            return;
        }
        String[] parts = line.split("\\s+", 2);
        String verb = parts[0].toLowerCase();
        String arg = parts.length > 1 ? parts[1] : "";
        switch (verb) {
            case "key", "press" -> pressMapping(arg);
            case "hold" -> holdMapping(arg, true);
            case "release" -> holdMapping(arg, false);
            case "click" -> {
                if (arg.matches("-?[0-9.]+\\s+-?[0-9.]+")) {
                    String[] at = arg.split("\\s+");
                    clickAt(Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                } else {
                    clickWidget(arg);
                }
            }
            case "type" -> typeText(arg);
            case "enter" -> pressKey(GLFW.GLFW_KEY_ENTER);
            case "escape", "esc" -> pressKey(GLFW.GLFW_KEY_ESCAPE);
            case "close" -> closeScreen();
            case "png", "screenshot" -> savePng(arg);
            case "say" -> minecraft.player.connection.sendChat(arg);
            case "interact" -> interact(arg);
            case "screen" -> printScreen();
            case "keys" -> printKeys();
            case "net" -> traceNetwork();
            case "quit", "exit", "stop" -> running = false;
            default -> System.out.println("[client] unknown verb: " + verb);
        }
    }

    /** A right click on an entity (by UUID, else the nearest), handled by the integrated server as the game does. */
    private void interact(String uuid) {
        server.execute(() -> {
            ServerPlayer player = server.getPlayerList().getPlayer(serverPlayer.getUUID());
            net.minecraft.world.entity.Entity target = net.minecraft.server.Main.interactTarget(player, uuid);
            System.out.println(target == null ? "[client] nothing to interact with" : "[client] interact with "
                    + target.getDisplayName().getString() + ": "
                    + player.interactOn(target, net.minecraft.world.InteractionHand.MAIN_HAND));
        });
    }

    private KeyMapping mapping(String name) {
        KeyMapping mapping = KeyMapping.get(name);
        if (mapping == null) {
            for (KeyMapping candidate : KeyMapping.all().values()) {
                if (candidate.getName().endsWith("." + name)) {
                    return candidate;
                }
            }
            throw new IllegalArgumentException("no key mapping named " + name + " (see 'keys')");
        }
        return mapping;
    }

    /** Presses the mapping's key as the keyboard (or mouse) would: the open screen sees it, else the mappings. */
    private void pressMapping(String name) {
        KeyMapping mapping = mapping(name);
        InputConstants.Key key = mapping.getKey();
        if (key.getType() == InputConstants.Type.MOUSE) {
            double x = minecraft.getWindow().getGuiScaledWidth() / 2.0;
            double y = minecraft.getWindow().getGuiScaledHeight() / 2.0;
            minecraft.mouseClick(x, y, key.getValue());
        } else {
            pressKey(key.getValue());
        }
        System.out.println("[client] pressed " + mapping.getName() + " (" + key.displayText() + ")");
    }

    private void holdMapping(String name, boolean held) {
        KeyMapping mapping = mapping(name);
        int code = mapping.getKey().getValue();
        minecraft.keyPress(code, 0, held ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE, 0);
        System.out.println("[client] " + (held ? "holding " : "released ") + mapping.getName());
    }

    private void pressKey(int keyCode) {
        minecraft.keyPress(keyCode, 0, GLFW.GLFW_PRESS, 0);
        minecraft.keyPress(keyCode, 0, GLFW.GLFW_RELEASE, 0);
    }

    private Screen requireScreen() {
        if (minecraft.screen == null) {
            throw new IllegalStateException("no screen is open");
        }
        return minecraft.screen;
    }

    private List<AbstractWidget> widgets(Screen screen) {
        List<AbstractWidget> widgets = new ArrayList<>();
        for (GuiEventListener child : screen.children()) {
            if (child instanceof AbstractWidget widget) {
                widgets.add(widget);
            }
        }
        return widgets;
    }

    /** Clicks (press and release at its centre) the widget labelled so: an exact label first, else a containing one. */
    private void clickWidget(String label) {
        Screen screen = requireScreen();
        minecraft.renderFrame(0, 0);
        AbstractWidget found = null;
        for (AbstractWidget widget : widgets(screen)) {
            if (widget.visible && widget.getMessage().getString().strip().equalsIgnoreCase(label.strip())) {
                found = widget;
                break;
            }
        }
        if (found == null) {
            String wanted = label.strip().toLowerCase();
            for (AbstractWidget widget : widgets(screen)) {
                if (widget.visible && widget.getMessage().getString().toLowerCase().contains(wanted)) {
                    found = widget;
                    break;
                }
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no widget labelled \"" + label + "\" on " + describe(screen)
                    + " (see 'screen')");
        }
        if (!found.active) {
            System.out.println("[client] \"" + found.getMessage().getString() + "\" is inactive; clicking anyway");
        }
        double x = found.getX() + found.getWidth() / 2.0;
        double y = found.getY() + found.getHeight() / 2.0;
        minecraft.mouseClick(x, y, 0);
        System.out.println("[client] clicked \"" + found.getMessage().getString() + "\"");
    }

    /** A left click at GUI coordinates (PNG pixels divided by the GUI scale), handed to the open screen. */
    private void clickAt(double x, double y) {
        requireScreen();
        minecraft.renderFrame((int) x, (int) y);
        boolean handled = minecraft.mouseClick(x, y, 0);
        System.out.println("[client] clicked at " + x + "," + y + (handled ? "" : " (nothing there took it)"));
    }

    private void typeText(String text) {
        Screen screen = requireScreen();
        if (!(screen.getFocused() instanceof EditBox)) {
            for (GuiEventListener child : screen.children()) {
                if (child instanceof EditBox box) {
                    screen.setFocused(box);
                    break;
                }
            }
        }
        for (char c : text.toCharArray()) {
            minecraft.charTyped(c, 0);
        }
        System.out.println("[client] typed \"" + text + "\"");
    }

    private void closeScreen() {
        Screen screen = requireScreen();
        screen.onClose();
        if (minecraft.screen == screen) {
            minecraft.setScreen(null);
        }
    }

    private void savePng(String path) throws IOException {
        Path file = Path.of(path.isBlank() ? "frame-" + minecraft.frameCount() + ".png" : path);
        int mouseX = minecraft.getWindow().getGuiScaledWidth() / 2;
        int mouseY = minecraft.getWindow().getGuiScaledHeight() / 2;
        minecraft.saveFrame(file, mouseX, mouseY);
        System.out.println("[client] saved " + file.toAbsolutePath());
    }

    private void printScreen() {
        Screen screen = minecraft.screen;
        if (screen == null) {
            System.out.println("[client] no screen open");
            return;
        }
        minecraft.renderFrame(0, 0);
        System.out.println("[client] " + describe(screen) + ", " + screen.width + "x" + screen.height);
        for (AbstractWidget widget : widgets(screen)) {
            System.out.println("  - " + widget.getClass().getSimpleName() + " \"" + widget.getMessage().getString()
                    + "\" at " + widget.getX() + "," + widget.getY() + " " + widget.getWidth() + "x"
                    + widget.getHeight() + (widget.active ? "" : " (inactive)") + (widget.visible ? "" : " (hidden)"));
        }
    }

    /** Turns on or off the trace of the payloads going each way (what a button click sends, what comes back). */
    private void traceNetwork() {
        tracingNetwork = !tracingNetwork;
        if (tracingNetwork) {
            NetworkRegistry.addObserver(networkTrace);
        } else {
            NetworkRegistry.removeObserver(networkTrace);
        }
        System.out.println("[client] payload trace " + (tracingNetwork ? "on" : "off"));
    }

    private static void tracePayload(PacketFlow flow, CustomPacketPayload payload) {
        String text = payload.toString();
        System.out.println("[net] " + (flow == PacketFlow.SERVERBOUND ? "client -> server " : "server -> client ")
                + (text.length() > 300 ? text.substring(0, 300) + "..." : text));
    }

    private void printKeys() {
        for (Map.Entry<String, KeyMapping> entry : KeyMapping.all().entrySet()) {
            System.out.println("  " + entry.getKey() + " = " + entry.getValue().getKey().displayText());
        }
    }
}
