// Stand-in for Minecraft's net.minecraft.server.Main (not served by any registry): the dedicated server's launch, cut
// down to what a console host needs. It loads the mods as NeoForge does, starts a MinecraftServer stand-in, logs one
// player in and lets standard input drive the game.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;

import io.netty.channel.ChannelHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.server.commands.AttributeCommand;
import net.minecraft.server.commands.DamageCommand;
import net.minecraft.server.commands.DeOpCommands;
import net.minecraft.server.commands.ExperienceCommand;
import net.minecraft.server.commands.GameRuleCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.OpCommand;
import net.minecraft.server.commands.SetBlockCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TickCommand;
import net.minecraft.server.commands.TimeCommand;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.solocraft.util.JobSkillManager;
import net.solocraft.util.VesselManager;

/**
 * The dedicated server start.
 *
 * <pre>
 * java -cp &lt;stubs classes&gt;:&lt;mod classes&gt;:&lt;libraries&gt; net.minecraft.server.Main [name] [--op] [--world DIR] [--job N]
 * </pre>
 *
 * It finds the mods: the stand-in mods inside the host itself (SoloCraft's), then each folder or jar on the class path
 * holding a {@code META-INF/neoforge.mods.toml}; loads them for {@link Dist#DEDICATED_SERVER} through
 * {@link ModLoader} and fires their startup events phase by phase; creates the
 * server; posts ServerAboutToStartEvent, RegisterCommandsEvent (with the server's dispatcher, which also holds the
 * host's vanilla commands), ServerStartingEvent and ServerStartedEvent; logs a player in (PlayerLoggedInEvent) over
 * an in-memory connection, then reads standard input line by line:
 * <ul>
 * <li>{@code /command ...} is typed by the player and runs through the dispatcher with the player's permission;</li>
 * <li>{@code use}, {@code useon <x> <y> <z> [face]}, {@code attack} and {@code respawn} are what the player does
 * with their hands (use the held item, use it on a block, hit the nearest living entity, respawn after death);</li>
 * <li>{@code inventory}, {@code select <0-8>} and {@code nearby [radius]} show what the player holds and what is
 * around;</li>
 * <li>{@code say <text>} is a chat line the player sends (ServerChatEvent, then every player receives it);</li>
 * <li>{@code login <name>} logs a further player in, {@code as <name> <line>} types a line as that player;</li>
 * <li>{@code suggest <partial line>} prints the completions the dispatcher offers for it;</li>
 * <li>{@code help} lists these, {@code stop} ends like end of input, {@code #...} is a comment;</li>
 * <li>anything else is typed at the server console (permission 4), e.g. {@code op Dev}.</li>
 * </ul>
 * What the player is sent (chat, action bar, titles) is printed after each line. The world is stepped: it stands
 * still between lines and {@code /tick step <n>} runs n ticks. End of input posts ServerStoppingEvent, logs the
 * player out, saves, and posts ServerStoppedEvent. {@code --job N} gives the first player SoloCraft job N (1 is the
 * Shadow Monarch's), as the client's option does.
 */
public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Host");

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        String name = "Dev";
        boolean op = false;
        Path world = Path.of("run-server");
        String job = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--op" -> op = true;
                case "--world", "--universe" -> world = Path.of(args[++i]);
                case "--name", "--username" -> name = args[++i];
                case "--job" -> job = args[++i];
                case "--nogui" -> { }
                default -> {
                    if (args[i].startsWith("--")) {
                        System.err.println("Unknown option " + args[i]);
                    } else {
                        name = args[i];
                    }
                }
            }
        }
        PrintStream out = System.out;
        MinecraftServer server = startServer(Dist.DEDICATED_SERVER, world, out);
        Session session = Session.login(server, name, out);
        if (op) {
            server.getPlayerList().op(session.player().getGameProfile());
            out.println("[host] " + name + " is an operator");
        }
        if (job != null) {
            out.println("[host] SoloCraft job " + job + ": " + giveJob(session.player(), Integer.parseInt(job)));
        }
        session.flush();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!session.handle(line)) {
                    break;
                }
            }
        }
        stopServer(server, session, out);
    }

    /**
     * Gives {@code player} SoloCraft job {@code job}, as the player's own awakening would (the stand-in plays no
     * awakening); returns how the assignment went.
     */
    public static VesselManager.AssignmentResult giveJob(ServerPlayer player, int job) {
        VesselManager.AssignmentResult result = VesselManager.assignPlayer(player, VesselManager.definitionForJob(job),
                true);
        JobSkillManager.syncJobSkills(player);
        return result;
    }

    /**
     * The entity a right click of {@code player} reaches: the living one whose UUID is {@code uuid}, or the nearest
     * living one when {@code uuid} is blank or {@code nearest}; null when there is none.
     */
    @Nullable
    public static Entity interactTarget(ServerPlayer player, String uuid) {
        boolean named = !uuid.isBlank() && !uuid.equalsIgnoreCase("nearest");
        Entity target = null;
        for (Entity entity : player.serverLevel().getAllEntities()) {
            if (entity != player && entity.isAlive() && (named ? entity.getStringUUID().equals(uuid)
                    : target == null || entity.distanceToSqr(player) < target.distanceToSqr(player))) {
                target = entity;
            }
        }
        return target;
    }

    // ---------------------------------------------------------------- start and stop

    /**
     * Loads the mods found on the class path for {@code dist}, then creates and starts a server in {@code world}, which
     * is also the game folder (its {@code config/} holds the mods' config files).
     */
    public static MinecraftServer startServer(Dist dist, Path world, PrintStream out) {
        FMLPaths.setGameDir(world);
        return startServer(setUpMods(loadMods(dist), out), new MinecraftServer(world), out);
    }

    /** Fires the mods' startup events, each phase reaching every mod before the next starts (as FML does). */
    public static List<ModLoader> setUpMods(List<ModLoader> loaders, PrintStream out) {
        List<java.util.function.Consumer<ModLoader>> phases = List.of(ModLoader::fireRegistryEvents,
                ModLoader::fireAttributeCreation, ModLoader::firePayloadRegistration, ModLoader::loadConfigs,
                ModLoader::fireCommonSetup, ModLoader::fireSidedSetup, ModLoader::fireLoadComplete);
        for (java.util.function.Consumer<ModLoader> phase : phases) {
            loaders.forEach(phase);
        }
        for (ModLoader loader : loaders) {
            for (String issue : loader.getLoadingIssues()) {
                out.println("[host] loading issue: " + issue);
            }
        }
        return loaders;
    }

    /**
     * Starts {@code server} (a dedicated one, or the client's integrated one) for the set-up mods: about to start,
     * the host commands and RegisterCommandsEvent, starting, started.
     */
    public static <S extends MinecraftServer> S startServer(List<ModLoader> loaders, S server, PrintStream out) {
        server.setServerThread(Thread.currentThread());
        server.setResourceManager(new MultiPackResourceManager(modResourceRoots("data")));
        ServerLifecycleHooks.handleServerAboutToStart(server);
        Commands commands = server.getCommands();
        registerHostCommands(commands.getDispatcher());
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), server.isDedicatedServer()
                ? Commands.CommandSelection.DEDICATED : Commands.CommandSelection.INTEGRATED, CommandBuildContext.EMPTY));
        ServerLifecycleHooks.handleServerStarting(server);
        ServerLifecycleHooks.handleServerStarted(server);
        List<String> mods = new ArrayList<>();
        for (ModLoader loader : loaders) {
            loader.getContainers().forEach(container -> mods.add(container.getModId()));
        }
        out.println("[host] Server started (" + (loaders.isEmpty() ? "?" : loaders.get(0).getDist()) + ") with "
                + (mods.isEmpty() ? "no mods" : "mods " + mods) + "; world folder "
                + server.getWorldFolder().toAbsolutePath().normalize());
        return server;
    }

    /** ServerStoppingEvent, the player's logout, saving, ServerStoppedEvent. */
    public static void stopServer(MinecraftServer server, @Nullable Session session, PrintStream out) {
        ServerLifecycleHooks.handleServerStopping(server);
        if (session != null) {
            session.flush();
        }
        server.stopServer();
        ServerLifecycleHooks.handleServerStopped(server);
        out.println("[host] Server stopped; world saved to " + server.getWorldFolder().toAbsolutePath().normalize());
    }

    /** The vanilla commands the host offers, registered like the game's own. */
    public static void registerHostCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        GiveCommand.register(dispatcher);
        SummonCommand.register(dispatcher);
        KillCommand.register(dispatcher);
        DamageCommand.register(dispatcher);
        AttributeCommand.register(dispatcher);
        ExperienceCommand.register(dispatcher);
        TeleportCommand.register(dispatcher);
        TimeCommand.register(dispatcher);
        TickCommand.register(dispatcher);
        OpCommand.register(dispatcher);
        DeOpCommands.register(dispatcher);
        GameRuleCommand.register(dispatcher);
        SetBlockCommand.register(dispatcher);
    }

    // ---------------------------------------------------------------- finding the mods

    /**
     * The {@code root} folder ({@code data} or {@code assets}, holding {@code <namespace>/...}) of the host and of
     * every mod on the class path: the data packs, or the resource packs.
     */
    public static List<Path> modResourceRoots(String root) {
        Set<Path> locations = new LinkedHashSet<>();
        locations.add(locationOf(Main.class));
        locations.addAll(modLocations(Thread.currentThread().getContextClassLoader()));
        List<Path> folders = new ArrayList<>();
        for (Path location : locations) {
            try {
                Path folder = Files.isDirectory(location) ? location.resolve(root)
                        : FileSystems.newFileSystem(location).getPath("/" + root);
                if (Files.isDirectory(folder)) {
                    folders.add(folder);
                }
            } catch (IOException e) {
                LOGGER.warn("Cannot open the {} of mod location {}: {}", root, location, e.toString());
            }
        }
        return folders;
    }

    /**
     * Finds every folder or jar on the class path that holds a {@code META-INF/neoforge.mods.toml} and loads the
     * mods in it with {@link ModLoader} (scan for {@code @Mod}/{@code @EventBusSubscriber}, construct, subscribe).
     */
    public static List<ModLoader> loadMods(Dist dist) {
        Bootstrap.bootStrap();
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        List<ModLoader> loaders = new ArrayList<>();
        // The host's own folder or jar first: stand-ins of the mods the others depend on (SoloCraft's) live there.
        Path host = locationOf(Main.class);
        loaders.add(ModLoader.load(dist, Main.class));
        for (Path location : modLocations(classLoader)) {
            if (location.equals(host)) {
                continue;
            }
            Class<?> anchor = anyClassIn(location, classLoader);
            if (anchor == null) {
                LOGGER.warn("No loadable class in mod location {}", location);
                continue;
            }
            loaders.add(ModLoader.load(dist, anchor));
        }
        if (loaders.size() == 1) {
            LOGGER.warn("No META-INF/neoforge.mods.toml on the class path: starting without mods");
        }
        return loaders;
    }

    private static Path locationOf(Class<?> type) {
        try {
            return Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException("Cannot find where " + type.getName() + " was loaded from", e);
        }
    }

    private static Set<Path> modLocations(ClassLoader classLoader) {
        Set<Path> locations = new LinkedHashSet<>();
        try {
            Enumeration<URL> found = classLoader.getResources("META-INF/neoforge.mods.toml");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    locations.add(Path.of(connection.getJarFileURL().toURI()));
                } else {
                    locations.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mods on the class path", e);
        }
        return locations;
    }

    /** Some class of the location, to show ModLoader where to scan (loaded without running its initialiser). */
    @Nullable
    private static Class<?> anyClassIn(Path location, ClassLoader classLoader) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(location)) {
                try (Stream<Path> files = Files.walk(location)) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .map(file -> location.relativize(file).toString().replace('\\', '/'))
                            .sorted()
                            .forEach(names::add);
                }
            } else {
                try (JarFile jar = new JarFile(location.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String entry = entries.nextElement().getName();
                        if (entry.endsWith(".class")) {
                            names.add(entry);
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot read {}", location, e);
            return null;
        }
        for (String path : names) {
            if (path.startsWith("META-INF/") || path.endsWith("module-info.class") || path.endsWith("package-info.class")) {
                continue;
            }
            String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
            try {
                return Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException | LinkageError e) {
                // try the next one
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the player at the console

    /**
     * One logged-in player driven by typed lines; prints what the player is sent. Further players logged in from it
     * ({@code login <name>}) share its console: {@code as <name> <line>} types a line as one of them, and what each
     * is sent is printed after every line, marked with their name.
     */
    public static final class Session {
        private final MinecraftServer server;
        private final EmbeddedChannel channel;
        private final PrintStream out;
        private final List<Session> console;
        private final String label;
        private ServerPlayer player;

        private Session(MinecraftServer server, ServerPlayer player, EmbeddedChannel channel, PrintStream out,
                List<Session> console, String label) {
            this.server = server;
            this.player = player;
            this.channel = channel;
            this.out = out;
            this.console = console;
            this.label = label;
            console.add(this);
        }

        /**
         * Logs {@code name} in as the game does: a ServerPlayer in the overworld, placed through
         * PlayerList.placeNewPlayer over an in-memory connection (PlayerLoggedInEvent).
         */
        public static Session login(MinecraftServer server, String name, PrintStream out) {
            return login(server, name, out, new ArrayList<>(), "");
        }

        private static Session login(MinecraftServer server, String name, PrintStream out, List<Session> console,
                String label) {
            GameProfile profile = new GameProfile(
                    UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
            CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
            ServerPlayer player = new ServerPlayer(server, server.overworld(), profile, cookie.clientInformation());
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            EmbeddedChannel channel = new EmbeddedChannel(new ChannelHandler[]{connection});
            NetworkRegistry.configureMockConnection(connection);
            server.getPlayerList().placeNewPlayer(connection, player, cookie);
            out.println("[host] " + name + " joined the game");
            return new Session(server, player, channel, out, console, label);
        }

        /** The player as the player list holds it now (a respawn replaces the player object). */
        public ServerPlayer player() {
            ServerPlayer listed = server.getPlayerList().getPlayer(player.getUUID());
            if (listed != null) {
                player = listed;
            }
            return player;
        }

        public MinecraftServer server() {
            return server;
        }

        /**
         * Handles one typed line (see {@link Main}); returns false when the session should end.
         */
        public boolean handle(String raw) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                return true;
            }
            out.println("> " + line);
            if (!run(line, raw)) {
                return false;
            }
            console.forEach(Session::flush);
            return true;
        }

        /** Runs one typed line as this session's player; returns false when the session should end. */
        private boolean run(String line, String raw) {
            player();
            try {
                if (line.startsWith("/")) {
                    server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line);
                } else {
                    String[] words = line.split("\\s+");
                    switch (words[0].toLowerCase(Locale.ROOT)) {
                        case "stop", "quit", "exit" -> {
                            return false;
                        }
                        case "help" -> help();
                        case "use", "useon", "attack" -> {
                            // A dead player's hands do nothing until they respawn, as in the game.
                            if (player.isDeadOrDying()) {
                                out.println("[host] " + player.getGameProfile().getName() + " is dead: type respawn");
                            } else if (words[0].equalsIgnoreCase("use")) {
                                use();
                            } else if (words[0].equalsIgnoreCase("useon")) {
                                useOn(words);
                            } else {
                                attack();
                            }
                        }
                        case "interact" -> interact(words);
                        case "respawn" -> respawn();
                        case "say" -> new ServerboundChatPacket(line.substring(3).strip()).handle(player.connection);
                        case "login" -> join(words);
                        case "as" -> {
                            return as(words, raw);
                        }
                        case "inventory", "inv" -> inventory();
                        case "select" -> select(words);
                        case "nearby" -> nearby(words);
                        case "suggest" -> suggest(raw.stripLeading().substring(words[0].length()).stripLeading());
                        default -> server.getCommands().performPrefixedCommand(consoleSource(), line);
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.error("Line failed: {}", line, e);
                out.println("[host] failed: " + e);
            }
            return true;
        }

        /** Logs a further player in on this console. */
        private void join(String[] words) {
            if (words.length < 2) {
                out.println("[host] usage: login <name>");
            } else if (server.getPlayerList().getPlayerByName(words[1]) != null) {
                out.println("[host] " + words[1] + " is already on the server");
            } else {
                login(server, words[1], out, console, "[" + words[1] + "] ");
            }
        }

        /** Runs the rest of the line as another player of this console (one still on the server). */
        private boolean as(String[] words, String raw) {
            for (Session other : console) {
                if (words.length > 2 && other.player().getGameProfile().getName().equalsIgnoreCase(words[1])
                        && server.getPlayerList().getPlayer(other.player.getUUID()) != null) {
                    String rest = raw.stripLeading().substring(words[0].length()).stripLeading()
                            .substring(words[1].length()).stripLeading();
                    return other.run(rest.strip(), rest);
                }
            }
            out.println("[host] usage: as <name> <line>, for a player logged in here (login <name>)");
            return true;
        }

        private CommandSourceStack consoleSource() {
            CommandSource console = CommandSource.of(message -> out.println("[console] " + message.getString()), false);
            return server.createCommandSourceStack().withSource(console);
        }

        private void help() {
            out.println("[host] /<command>            typed by " + player.getGameProfile().getName()
                    + " (e.g. /slrdungeons rank, /give @s minecraft:diamond 3, /tick step 20)");
            out.println("[host] <command>             typed at the server console (e.g. op "
                    + player.getGameProfile().getName() + ")");
            out.println("[host] use                   use the held item");
            out.println("[host] useon <x> <y> <z> [face]  use the held item on a block");
            out.println("[host] attack                hit the nearest living entity");
            out.println("[host] interact [uuid|nearest]  right-click an entity (by UUID, as 'nearby' lists it)");
            out.println("[host] respawn               respawn after death");
            out.println("[host] say <text>            say it in chat");
            out.println("[host] login <name>          log a further player in; as <name> <line> types a line as them");
            out.println("[host] inventory | select <0-8> | nearby [radius]   look at what is held and around");
            out.println("[host] suggest <partial line> list completions (e.g. suggest /summon slrdungeons:)");
            out.println("[host] stop                  stop the server (as end of input does)");
            out.println("[host] vanilla commands: give, summon, kill, damage, tp/teleport, time, tick, op, deop, gamerule,"
                    + " setblock, attribute, experience");
        }

        /** The game's right click in the air: RightClickItem, then the item's use. */
        private void use() {
            InteractionHand hand = InteractionHand.MAIN_HAND;
            ItemStack stack = player.getItemInHand(hand);
            if (stack.isEmpty()) {
                out.println("[host] nothing in hand");
                return;
            }
            PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                out.println("[host] use cancelled: " + event.getCancellationResult());
                return;
            }
            String name = stack.getHoverName().getString();
            InteractionResultHolder<ItemStack> result = stack.use(player.level(), player, hand);
            ItemStack after = result.getObject();
            if (after != stack || after.isEmpty()) {
                player.setItemInHand(hand, after);
            }
            out.println("[host] used " + name + ": " + result.getResult());
        }

        /** The game's right click on a block: RightClickBlock, then the item's useOn. */
        private void useOn(String[] words) {
            if (words.length < 4) {
                out.println("[host] usage: useon <x> <y> <z> [up|down|north|south|east|west]");
                return;
            }
            BlockPos pos;
            Direction face = Direction.UP;
            try {
                pos = new BlockPos(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
                if (words.length > 4) {
                    face = Direction.valueOf(words[4].toUpperCase(Locale.ROOT));
                }
            } catch (IllegalArgumentException e) {
                out.println("[host] usage: useon <x> <y> <z> [up|down|north|south|east|west]");
                return;
            }
            InteractionHand hand = InteractionHand.MAIN_HAND;
            ItemStack stack = player.getItemInHand(hand);
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false);
            PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                out.println("[host] use on block cancelled: " + event.getCancellationResult());
                return;
            }
            if (stack.isEmpty()) {
                out.println("[host] nothing in hand");
                return;
            }
            String name = stack.getHoverName().getString();
            InteractionResult result = stack.useOn(new UseOnContext(player, hand, hit));
            out.println("[host] used " + name + " on " + pos.toShortString() + ": " + result);
        }

        /** Hits the nearest living entity of the player's level with the held item (AttackEntityEvent, damage). */
        private void attack() {
            LivingEntity target = null;
            double best = Double.MAX_VALUE;
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity != player && entity instanceof LivingEntity living && living.isAlive()) {
                    double distance = living.distanceToSqr(player);
                    if (distance < best) {
                        best = distance;
                        target = living;
                    }
                }
            }
            if (target == null) {
                out.println("[host] nothing to attack");
                return;
            }
            float strength = player.getAttackStrengthScale(0.5F);
            float before = target.getHealth();
            player.attack(target);
            out.println(String.format(Locale.ROOT, "[host] %s attacks %s at %.1f blocks%s: health %.1f -> %.1f%s",
                    player.getGameProfile().getName(), target.getDisplayName().getString(), Math.sqrt(best),
                    strength < 0.9F ? String.format(Locale.ROOT, " (swing charged %.0f%%; /tick step 20 recharges it)",
                            strength * 100) : "",
                    before, target.getHealth(), target.isAlive() ? "" : " (dead)"));
        }

        /** The game's right click on an entity (by UUID, else the nearest): EntityInteract, then the entity's interact. */
        private void interact(String[] words) {
            Entity target = interactTarget(player, words.length > 1 ? words[1] : "");
            if (target == null || player.isDeadOrDying()) {
                out.println(target == null ? "[host] nothing to interact with" : "[host] dead: type respawn");
                return;
            }
            String name = target.getDisplayName().getString();
            out.println("[host] interact with " + name + ": " + player.interactOn(target, InteractionHand.MAIN_HAND));
        }

        /** Lists the player's non-empty inventory slots; the held one is marked with '*'. */
        private void inventory() {
            net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
            int shown = 0;
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!stack.isEmpty()) {
                    shown++;
                    out.println("[host] " + (slot == inventory.selected ? "*" : " ") + " slot " + slot + ": "
                            + stack.getCount() + " x " + stack.getHoverName().getString() + " ("
                            + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()) + ")");
                }
            }
            if (shown == 0) {
                out.println("[host] the inventory is empty (held slot " + inventory.selected + ")");
            }
        }

        /** Selects the held hotbar slot (0-8). */
        private void select(String[] words) {
            try {
                int slot = Integer.parseInt(words[1]);
                if (slot < 0 || slot > 8) {
                    throw new NumberFormatException();
                }
                player.getInventory().selected = slot;
                out.println("[host] holding slot " + slot + ": " + player.getMainHandItem().getHoverName().getString());
            } catch (RuntimeException e) {
                out.println("[host] usage: select <0-8>");
            }
        }

        /** Lists the entities within a radius (default 16) of the player, nearest first. */
        private void nearby(String[] words) {
            double radius = 16;
            if (words.length > 1) {
                try {
                    radius = Double.parseDouble(words[1]);
                } catch (NumberFormatException e) {
                    out.println("[host] usage: nearby [radius]");
                    return;
                }
            }
            List<Entity> found = new ArrayList<>();
            for (Entity entity : player.serverLevel().getAllEntities()) {
                if (entity != player && entity.isAlive() && entity.distanceToSqr(player) <= radius * radius) {
                    found.add(entity);
                }
            }
            found.sort(java.util.Comparator.comparingDouble(entity -> entity.distanceToSqr(player)));
            if (found.isEmpty()) {
                out.println("[host] nothing within " + radius + " blocks");
            }
            for (Entity entity : found) {
                String health = entity instanceof LivingEntity living
                        ? String.format(Locale.ROOT, ", health %.1f/%.1f", living.getHealth(), living.getMaxHealth()) : "";
                String item = entity instanceof net.minecraft.world.entity.item.ItemEntity drop
                        ? ", " + drop.getItem().getCount() + " x " + drop.getItem().getHoverName().getString() : "";
                out.println(String.format(Locale.ROOT, "[host] %s (%s) at %.1f blocks, %s%s%s",
                        entity.getDisplayName().getString(),
                        net.minecraft.world.entity.EntityType.getKey(entity.getType()),
                        Math.sqrt(entity.distanceToSqr(player)), entity.getUUID(), health, item));
            }
        }

        /** Prints the completions of a partly typed line ("/..." as the player, else as the console). */
        private void suggest(String partial) {
            boolean asPlayer = partial.startsWith("/");
            String command = asPlayer ? partial.substring(1) : partial;
            CommandSourceStack source = asPlayer ? player.createCommandSourceStack() : consoleSource();
            CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
            List<String> texts = new ArrayList<>();
            dispatcher.getCompletionSuggestions(dispatcher.parse(command, source)).join().getList()
                    .forEach(suggestion -> texts.add(suggestion.getText()));
            out.println("[host] " + (texts.isEmpty() ? "no suggestions" : texts.size() + " suggestion(s): "
                    + String.join(" ", texts)));
        }

        private void respawn() {
            if (player.isAlive()) {
                out.println("[host] " + player.getGameProfile().getName() + " is alive");
                return;
            }
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
            out.println("[host] respawned at " + player.blockPosition().toShortString());
        }

        /** Prints (and consumes) what the player has been sent since the last call. */
        public void flush() {
            channel.runPendingTasks();
            Object message;
            while ((message = channel.readOutbound()) != null) {
                print(message);
            }
        }

        private void print(Object message) {
            if (message instanceof ClientboundSystemChatPacket chat) {
                out.println(label + (chat.overlay() ? "[action bar] " : "[chat] ") + chat.content().getString());
            } else if (message instanceof ClientboundSetTitleTextPacket title) {
                out.println(label + "[title] " + title.text().getString());
            } else if (message instanceof ClientboundSetSubtitleTextPacket subtitle) {
                out.println(label + "[subtitle] " + subtitle.text().getString());
            } else if (message instanceof ClientboundBundlePacket bundle) {
                for (Packet<?> inner : bundle.subPackets()) {
                    print(inner);
                }
            } else {
                LOGGER.debug("Sent to the player: {}", message);
            }
        }
    }
}
