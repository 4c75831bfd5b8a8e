// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not served by any registry): only what slrdungeons calls.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The game server: its levels (the three vanilla dimensions plus any added), players, game rules
 * and tick counter. {@link #tickServer} runs one tick: queued tasks, ServerTickEvent.Pre, each
 * level's tick between LevelTickEvent.Pre/Post, ServerTickEvent.Post. SavedData is read from
 * {@code <runFolder>/world/...} on first use and written back by {@link #saveAllChunks}/{@link #stopServer}.
 */
public class MinecraftServer implements CommandSource, AutoCloseable {
    private final Path runFolder;
    private final RegistryAccess.Frozen registryAccess;
    private final GameRules gameRules = new GameRules();
    private final PrimaryLevelData worldData = new PrimaryLevelData(gameRules);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final net.minecraft.commands.Commands commands = new net.minecraft.commands.Commands();
    private final ServerScoreboard scoreboard = new ServerScoreboard(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private final long seed;
    private ResourceManager resourceManager = new MultiPackResourceManager(List.of());
    private ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder();
    private Thread serverThread;
    private int tickCount;
    private boolean pvp = true;
    private boolean running = true;
    private boolean stopped;

    public MinecraftServer(Path runFolder) {
        this(runFolder, 0L);
    }

    public MinecraftServer(Path runFolder, long seed) {
        this.runFolder = runFolder;
        this.seed = seed;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        addLevel(Level.OVERWORLD);
        addLevel(Level.NETHER);
        addLevel(Level.END);
    }

    // --- levels ---

    /** Adds a dimension (a flat level like the others) unless it is already there; returns it. */
    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key, worldData, dataFolder(key), seed));
    }

    private Path dataFolder(ResourceKey<Level> dimension) {
        Path world = getWorldFolder();
        if (dimension == Level.OVERWORLD) {
            return world.resolve("data");
        }
        if (dimension == Level.NETHER) {
            return world.resolve("DIM-1").resolve("data");
        }
        if (dimension == Level.END) {
            return world.resolve("DIM1").resolve("data");
        }
        return world.resolve("dimensions").resolve(dimension.location().getNamespace())
                .resolve(dimension.location().getPath()).resolve("data");
    }

    public Path getWorldFolder() {
        return runFolder.resolve("world");
    }

    public Path getServerDirectory() {
        return runFolder;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    @Nullable
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return List.copyOf(levels.values());
    }

    public Set<ResourceKey<Level>> levelKeys() {
        return levels.keySet();
    }

    // --- parts ---

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The server's command dispatcher holder (added by E-commands; the host fills it through RegisterCommandsEvent). */
    public net.minecraft.commands.Commands getCommands() {
        return commands;
    }

    /** The console as a command source: permission 4, at the overworld spawn (added by E-commands). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new net.minecraft.commands.CommandSourceStack(this,
                level == null ? net.minecraft.world.phys.Vec3.ZERO
                        : net.minecraft.world.phys.Vec3.atBottomCenterOf(level.getSharedSpawnPos()),
                level, 4, "Server", Component.literal("Server"), this, null);
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public PrimaryLevelData getWorldData() {
        return worldData;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerScoreboard getScoreboard() {
        return scoreboard;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    /** Installs the data packs' resources (folders of namespaces) and reloads the loot tables from them. */
    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
        this.reloadableRegistries = ReloadableServerRegistries.Holder.load(manager);
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isPvpAllowed() {
        return pvp;
    }

    public void setPvpAllowed(boolean pvp) {
        this.pvp = pvp;
    }

    public void setDifficulty(Difficulty difficulty, boolean forced) {
        if (forced || !worldData.isDifficultyLocked()) {
            worldData.setDifficulty(worldData.isHardcore() ? Difficulty.HARD : difficulty);
        }
    }

    public void setDifficultyLocked(boolean locked) {
        worldData.setDifficultyLocked(locked);
    }

    public long getWorldSeed() {
        return seed;
    }

    public int getPlayerCount() {
        return playerList.getPlayerCount();
    }

    public int getMaxPlayers() {
        return playerList.getMaxPlayers();
    }

    public boolean isDedicatedServer() {
        return true;
    }

    public boolean isSingleplayer() {
        return false;
    }

    public boolean isRunning() {
        return running;
    }

    // --- threading and tasks ---

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Makes the calling thread the server thread (the host calls this from the thread that ticks). */
    public void setServerThread(Thread thread) {
        this.serverThread = thread;
    }

    public Thread getRunningThread() {
        return serverThread;
    }

    public void tell(TickTask task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tell(new TickTask(tickCount, task));
        }
    }

    public void submit(Runnable task) {
        tell(new TickTask(tickCount, task));
    }

    /** Runs every queued task (those queued while running included). */
    public void runAllTasks() {
        while (true) {
            Runnable task;
            synchronized (pendingTasks) {
                task = pendingTasks.poll();
            }
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    // --- ticking ---

    /** One server tick. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(hasTimeLeft, this));
        tickChildren(hasTimeLeft);
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(hasTimeLeft, this));
        if (tickCount % 6000 == 0) {
            saveAllChunks(true, false, false);
        }
    }

    public void tickServer() {
        tickServer(() -> true);
    }

    protected void tickChildren(BooleanSupplier hasTimeLeft) {
        for (ServerLevel level : getAllLevels()) {
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(hasTimeLeft, level));
            level.tick(hasTimeLeft);
            NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(hasTimeLeft, level));
        }
        playerList.tick();
    }

    // --- saving and stopping ---

    /** Writes every level's SavedData to the run folder. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        for (ServerLevel level : getAllLevels()) {
            level.save(flush);
        }
        return true;
    }

    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        return saveAllChunks(suppressLog, flush, forced);
    }

    /** Logs every player out and saves; the server can't tick afterwards. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        playerList.removeAll();
        saveAllChunks(false, true, false);
    }

    public void halt(boolean waitForShutdown) {
        running = false;
    }

    @Override
    public void close() {
        stopServer();
    }

    // --- CommandSource: the console ---

    @Override
    public void sendSystemMessage(Component message) {
        org.slf4j.LoggerFactory.getLogger(MinecraftServer.class).info(message.getString());
    }

    @Override
    public boolean acceptsSuccess() {
        return true;
    }

    @Override
    public boolean acceptsFailure() {
        return true;
    }

    @Override
    public boolean shouldInformAdmins() {
        return true;
    }
}
