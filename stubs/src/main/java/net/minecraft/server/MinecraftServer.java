// Stand-in for Minecraft's net.minecraft.server.MinecraftServer (not served by any registry): only what slrdungeons calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javax.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.slf4j.LoggerFactory;

import net.minecraft.commands.CommandSource;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The game server: its levels (the three vanilla dimensions plus any added), players, game rules
 * and tick counter. {@link #tickServer} runs one tick: queued tasks, ServerTickEvent.Pre, each
 * level's tick between LevelTickEvent.Pre/Post, ServerTickEvent.Post. SavedData is read from
 * {@code <runFolder>/world/...} on first use and written back by {@link #saveAllChunks}/{@link #stopServer}; the level
 * data ({@code world/level.dat}: game rules, clocks) is read when the server is made and written with them.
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
        this.registryAccess = withDataRegistries(RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY));
        this.serverThread = Thread.currentThread();
        this.playerList = new PlayerList(this);
        addLevel(Level.OVERWORLD);
        addLevel(Level.NETHER);
        addLevel(Level.END);
        Path levelData = getWorldFolder().resolve("level.dat");
        if (Files.exists(levelData)) {
            try {
                worldData.load(NbtIo.readCompressed(levelData, NbtAccounter.unlimitedHeap()).getCompound("Data"));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read " + levelData, e);
            }
        }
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

    /**
     * Installs the data packs' resources (folders of namespaces): adds the damage types they define, reloads the loot
     * tables and binds the tags.
     */
    public void setResourceManager(ResourceManager manager) {
        this.resourceManager = manager;
        Registry<DamageType> damageTypes = registryAccess.registryOrThrow(Registries.DAMAGE_TYPE);
        FileToIdConverter damageTypeFiles = FileToIdConverter.json(Registries.elementsDirPath(Registries.DAMAGE_TYPE));
        damageTypeFiles.listMatchingResources(manager).forEach((file, resource) -> {
            ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, damageTypeFiles.fileToId(file));
            if (damageTypes.containsKey(key)) {
                return;
            }
            try (Reader reader = resource.openAsReader()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                damageTypes.register(key, new DamageType(json.get("message_id").getAsString(),
                        json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.1F));
            } catch (IOException | RuntimeException e) {
                LoggerFactory.getLogger(MinecraftServer.class).error("Couldn't read damage type {}", file, e);
            }
        });
        this.reloadableRegistries = ReloadableServerRegistries.Holder.load(manager);
        registryAccess.registries().forEach(entry -> bindTags(manager, entry.value()));
        // The mods' own data listeners (NeoForge's AddReloadListenerEvent) run after the game's, on this thread.
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent(registryAccess));
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.reload(CompletableFuture::completedFuture, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                    Runnable::run, Runnable::run).join();
        }
    }

    /**
     * The built-in registries plus the data ones a world carries: damage types (the vanilla ones, then those the data
     * packs add) and biomes (the few the flat stand-in levels know).
     */
    private static RegistryAccess.Frozen withDataRegistries(RegistryAccess.Frozen builtIn) {
        MappedRegistry<DamageType> damageTypes = new MappedRegistry<>(Registries.DAMAGE_TYPE);
        for (java.lang.reflect.Field field : DamageTypes.class.getFields()) {
            try {
                if (field.get(null) instanceof ResourceKey<?> key) {
                    @SuppressWarnings("unchecked")
                    ResourceKey<DamageType> typed = (ResourceKey<DamageType>) key;
                    damageTypes.register(typed, DamageTypes.Known.holder(typed).value());
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome(0.8F, true));
        biomes.register(Biomes.DESERT, new Biome(2.0F, false));
        biomes.register(Biomes.TAIGA, new Biome(0.25F, true));
        biomes.register(Biomes.THE_VOID, new Biome(0.5F, false));
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> data = new LinkedHashMap<>();
        data.put(damageTypes.key(), damageTypes);
        data.put(biomes.key(), biomes);
        return new RegistryAccess.Frozen() {
            @Override
            @SuppressWarnings("unchecked")
            public <E> java.util.Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
                Registry<?> found = data.get(key);
                return found != null ? java.util.Optional.of((Registry<E>) found) : builtIn.registry(key);
            }

            @Override
            public java.util.stream.Stream<RegistryEntry<?>> registries() {
                return java.util.stream.Stream.concat(builtIn.registries(),
                        data.values().stream().map(registry -> registryEntry(registry)));
            }
        };
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static RegistryAccess.RegistryEntry<?> registryEntry(Registry<?> registry) {
        return new RegistryAccess.RegistryEntry<>((ResourceKey) registry.key(), (Registry) registry);
    }

    /**
     * Binds the tags the packs define for {@code registry} (data/<ns>/tags/<registry>/<tag>.json; every pack's file of
     * a tag adds to it unless it says "replace", "#tag" values pull in another tag). Values the registry does not hold
     * are left out.
     */
    private static <T> void bindTags(ResourceManager manager, Registry<T> registry) {
        FileToIdConverter files = FileToIdConverter.json(Registries.tagsDirPath(registry.key()));
        Map<ResourceLocation, List<String>> values = new LinkedHashMap<>();
        files.listMatchingResourceStacks(manager).forEach((file, stack) -> {
            List<String> members = values.computeIfAbsent(files.fileToId(file), ignored -> new ArrayList<>());
            for (Resource resource : stack) {
                try (Reader reader = resource.openAsReader()) {
                    JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                    if (json.has("replace") && json.get("replace").getAsBoolean()) {
                        members.clear();
                    }
                    for (JsonElement value : json.getAsJsonArray("values")) {
                        members.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString()
                                : value.getAsString());
                    }
                } catch (IOException | RuntimeException e) {
                    LoggerFactory.getLogger(MinecraftServer.class).error("Couldn't read tag {}", file, e);
                }
            }
        });
        for (ResourceLocation tag : values.keySet()) {
            TagKey<T> key = TagKey.create(registry.key(), tag);
            for (ResourceLocation member : tagMembers(tag, values, new HashSet<>())) {
                if (registry.containsKey(member)) {
                    registry.bindTag(key, registry.get(member));
                }
            }
        }
    }

    private static Set<ResourceLocation> tagMembers(ResourceLocation tag, Map<ResourceLocation, List<String>> values,
            Set<ResourceLocation> seen) {
        Set<ResourceLocation> found = new LinkedHashSet<>();
        if (!seen.add(tag)) {
            return found;
        }
        for (String value : values.getOrDefault(tag, List.of())) {
            boolean nested = value.startsWith("#");
            ResourceLocation id = ResourceLocation.tryParse(nested ? value.substring(1) : value);
            if (id != null && nested) {
                found.addAll(tagMembers(id, values, seen));
            } else if (id != null) {
                found.add(id);
            }
        }
        return found;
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

    /**
     * Only the stored difficulty changes here; the game's server also refreshes the mob-spawning
     * flags and sends the new difficulty to every player, and this stub does neither.
     */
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

    /**
     * Fixed to true in this stub; in the game the answer depends on the kind of server: a
     * dedicated server answers true and the integrated server of a singleplayer world answers
     * false.
     */
    public boolean isDedicatedServer() {
        return true;
    }

    /**
     * Fixed to false in this stub; the game's server answers true when a singleplayer host profile
     * is set.
     */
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

    /**
     * Always queues the task and returns nothing; the game's submit runs the task at once when
     * called on the server thread and returns a future for it.
     */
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
            saveEverything(true, false, false);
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

    /** Writes every level's SavedData and the level data to the run folder. */
    public boolean saveAllChunks(boolean suppressLog, boolean flush, boolean forced) {
        // The suppressLog and forced flags are ignored, and only SavedData and level.dat are
        // written here, with no chunks; the game uses suppressLog to silence its save log lines.
        for (ServerLevel level : getAllLevels()) {
            level.save(flush);
        }
        CompoundTag root = new CompoundTag();
        root.put("Data", worldData.createTag());
        try {
            Files.createDirectories(getWorldFolder());
            NbtIo.writeCompressed(root, getWorldFolder().resolve("level.dat"));
        } catch (IOException e) {
            throw new UncheckedIOException("Could not save the level data", e);
        }
        return true;
    }

    /** Saves the players' data, then the levels. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean forced) {
        playerList.saveAll();
        return saveAllChunks(suppressLog, flush, forced);
    }

    /** Logs every player out (which saves their data) and saves; the server can't tick afterwards. */
    public void stopServer() {
        if (stopped) {
            return;
        }
        stopped = true;
        running = false;
        playerList.removeAll();
        saveAllChunks(false, true, false);
    }

    /**
     * The waitForShutdown flag is ignored, so this only clears the running flag; the game's halt,
     * when asked to wait, also joins the server thread.
     */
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
