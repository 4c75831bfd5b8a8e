// Stand-in for the part of FML's loading that slrdungeons relies on (no real counterpart by this shape; not served
// by any registry). A plain loader for a host launch: it scans the directory or jar holding a given class for
// @Mod and @EventBusSubscriber classes, constructs the @Mod classes for the current Dist with a mod bus (a real
// net.neoforged:bus bus that accepts only IModBusEvent events) and a ModContainer, registers each subscriber class
// on the bus and dist it names, and fires the mod-bus startup events in the game's order.
//
// Use:
//     ModLoader loader = ModLoader.load(Dist.DEDICATED_SERVER, SlrDungeons.class); // scan, construct, subscribe
//     loader.fireStartupEvents();  // registries, attributes, payloads, configs, setup, load complete
//     loader.getLoadingIssues();   // what went wrong (also logged); -Dfml.strictLoading=true throws instead
//
// The steps of fireStartupEvents are public too, and postToModBuses(event) lets a host (or the client stand-in)
// post other mod-bus events, such as the client registration events, to every mod bus.
package net.neoforged.fml;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.CommonHooks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FML ModLoader (stand-in)");

    /**
     * The order registry events fire in (the game's registration order, trimmed to what matters here); registries
     * not listed fire afterwards in the order their DeferredRegisters were created.
     */
    private static final List<String> REGISTRY_ORDER = List.of(
            "minecraft:sound_event", "minecraft:fluid", "minecraft:mob_effect", "minecraft:block",
            "minecraft:attribute", "minecraft:armor_material", "minecraft:data_component_type",
            "minecraft:entity_type", "minecraft:item", "minecraft:potion", "minecraft:particle_type",
            "minecraft:block_entity_type", "minecraft:menu", "minecraft:recipe_type", "minecraft:recipe_serializer",
            "minecraft:creative_mode_tab");

    /** A mod found by the scan. */
    private record ModInfo(String getModId, String getDisplayName, String getVersion) implements IModInfo {
    }

    private final Dist dist;
    private final boolean strict = Boolean.getBoolean("fml.strictLoading");
    private final List<Class<?>> modClasses = new ArrayList<>();
    private final List<Class<?>> subscriberClasses = new ArrayList<>();
    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final Map<String, List<Object>> modInstances = new LinkedHashMap<>();
    private final List<String> issues = new ArrayList<>();
    private int skippedClasses;
    private boolean startupFired;

    private ModLoader(Dist dist) {
        this.dist = dist;
    }

    /** Scans the whole directory or jar holding {@code anchor}, then constructs and subscribes. */
    public static ModLoader load(Dist dist, Class<?> anchor) {
        return load(dist, anchor, "");
    }

    /**
     * Scans the directory or jar holding {@code anchor} (only classes whose name starts with
     * {@code packagePrefix}), sets {@link FMLEnvironment#dist}, constructs every {@code @Mod} class meant for
     * {@code dist} and registers every {@code @EventBusSubscriber} class meant for it.
     */
    public static ModLoader load(Dist dist, Class<?> anchor, String packagePrefix) {
        FMLEnvironment.dist = dist;
        ModLoader loader = new ModLoader(dist);
        ClassLoader classLoader = anchor.getClassLoader();
        List<String> names = classNamesAt(locationOf(anchor));
        names.removeIf(name -> !name.startsWith(packagePrefix));
        loader.scan(names, classLoader);
        loader.construct();
        loader.subscribe();
        LOGGER.info("Loaded {} mod(s) {} on {}: {} @Mod class(es), {} subscriber class(es), {} issue(s)",
                loader.containers.size(), loader.containers.keySet(), dist, loader.modClasses.size(),
                loader.subscriberClasses.size(), loader.issues.size());
        return loader;
    }

    // ---- scanning ----

    /**
     * The classes of the directory or jar {@code location} that carry {@code annotation}: the same scan as
     * {@link #load}, classes loaded without initialising them (the game-test server finds @GameTestHolder classes
     * with it).
     */
    public static List<Class<?>> findAnnotated(Path location, ClassLoader classLoader,
            Class<? extends Annotation> annotation) {
        List<Class<?>> found = new ArrayList<>();
        for (String name : classNamesAt(location)) {
            try {
                Class<?> type = Class.forName(name, false, classLoader);
                if (type.isAnnotationPresent(annotation)) {
                    found.add(type);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.debug("Scan skipped {}: {}", name, e.toString());
            }
        }
        return found;
    }

    private static Path locationOf(Class<?> anchor) {
        try {
            return Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException | NullPointerException e) {
            throw new IllegalStateException("Cannot find where " + anchor.getName() + " was loaded from", e);
        }
    }

    private static List<String> classNamesAt(Path location) {
        List<String> names = new ArrayList<>();
        try {
            if (Files.isDirectory(location)) {
                try (Stream<Path> files = Files.walk(location)) {
                    files.filter(file -> file.toString().endsWith(".class"))
                            .sorted(Comparator.comparing(Path::toString))
                            .forEach(file -> addClassName(names, location.relativize(file).toString()
                                    .replace(file.getFileSystem().getSeparator(), "/")));
                }
            } else {
                try (JarFile jar = new JarFile(location.toFile())) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        JarEntry entry = entries.nextElement();
                        if (!entry.isDirectory() && entry.getName().endsWith(".class")) {
                            addClassName(names, entry.getName());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot scan " + location, e);
        }
        return names;
    }

    private static void addClassName(List<String> names, String path) {
        String name = path.substring(0, path.length() - ".class".length());
        if (name.startsWith("META-INF/") || name.endsWith("module-info") || name.endsWith("package-info")) {
            return;
        }
        names.add(name.replace('/', '.'));
    }

    private void scan(List<String> names, ClassLoader classLoader) {
        for (String name : names) {
            Class<?> type;
            try {
                // Not initialised: reading annotations must not run static initialisers.
                type = Class.forName(name, false, classLoader);
                if (type.isAnnotationPresent(Mod.class)) {
                    modClasses.add(type);
                }
                if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                    subscriberClasses.add(type);
                }
            } catch (ClassNotFoundException | LinkageError e) {
                skippedClasses++;
                LOGGER.debug("Scan skipped {}: {}", name, e.toString());
            }
        }
        if (skippedClasses > 0) {
            LOGGER.warn("Scan could not load {} class(es); they were skipped (enable debug logging for names)",
                    skippedClasses);
        }
    }

    // ---- construction ----

    private boolean onThisDist(Dist[] dists) {
        return Arrays.asList(dists).contains(dist);
    }

    private void construct() {
        // Classes meant for every dist first, then the dist-specific ones (e.g. a client entry point).
        List<Class<?>> ordered = new ArrayList<>(modClasses);
        ordered.sort(Comparator.comparingInt(type -> type.getAnnotation(Mod.class).dist().length > 1 ? 0 : 1));
        for (Class<?> type : ordered) {
            Mod mod = type.getAnnotation(Mod.class);
            if (!onThisDist(mod.dist())) {
                LOGGER.info("Not constructing {} on {}", type.getName(), dist);
                continue;
            }
            ModContainer container = containers.computeIfAbsent(mod.value(), id -> {
                ModContainer made = new ModContainer(new ModInfo(id, id, versionOf(type)), newModBus(id));
                ModList.get().addContainer(made);
                return made;
            });
            Object instance = instantiate(type, container);
            if (instance != null) {
                modInstances.computeIfAbsent(mod.value(), id -> new ArrayList<>()).add(instance);
            }
        }
    }

    private static String versionOf(Class<?> type) {
        Package pkg = type.getPackage();
        String version = pkg == null ? null : pkg.getImplementationVersion();
        return version != null ? version : System.getProperty("fml.modVersion", "0.0.0-standin");
    }

    private IEventBus newModBus(String modId) {
        return BusBuilder.builder()
                .setExceptionHandler((bus, event, listeners, index, throwable) -> LOGGER.error(
                        "Mod bus of {} failed on {} (listener {})", modId, event.getClass().getName(),
                        index < listeners.length ? listeners[index] : "?", throwable))
                .markerType(IModBusEvent.class)
                .allowPerPhasePost()
                .build();
    }

    /** Calls the public constructor taking the most of (IEventBus, ModContainer, Dist). */
    @Nullable
    private Object instantiate(Class<?> type, ModContainer container) {
        Constructor<?> best = null;
        for (Constructor<?> constructor : type.getConstructors()) {
            boolean usable = Arrays.stream(constructor.getParameterTypes()).allMatch(p ->
                    p == IEventBus.class || p == ModContainer.class || p == Dist.class);
            if (usable && (best == null || constructor.getParameterCount() > best.getParameterCount())) {
                best = constructor;
            }
        }
        if (best == null) {
            issue("@Mod class " + type.getName() + " has no public constructor taking only IEventBus, ModContainer"
                    + " and Dist", null);
            return null;
        }
        Object[] args = Arrays.stream(best.getParameterTypes())
                .map(p -> p == IEventBus.class ? container.getEventBus() : p == ModContainer.class ? container : dist)
                .toArray();
        try {
            LOGGER.info("Constructing {} for mod {}", type.getName(), container.getModId());
            return best.newInstance(args);
        } catch (InvocationTargetException e) {
            // A failed mod constructor leaves the mod half-built: always fatal.
            throw new ModLoadingException("Constructing " + type.getName() + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new ModLoadingException("Cannot construct " + type.getName(), e);
        }
    }

    // ---- automatic subscribers ----

    private void subscribe() {
        for (Class<?> type : subscriberClasses) {
            EventBusSubscriber annotation = type.getAnnotation(EventBusSubscriber.class);
            if (!onThisDist(annotation.value())) {
                continue;
            }
            String modId = annotation.modid().isEmpty() ? soleModId() : annotation.modid();
            if (modId == null) {
                issue("@EventBusSubscriber " + type.getName() + " names no modid and the scan found "
                        + containers.size() + " mods", null);
                continue;
            }
            ModContainer container = containers.get(modId);
            if (container == null) {
                issue("@EventBusSubscriber " + type.getName() + " names mod " + modId + ", which is not loaded", null);
                continue;
            }
            IEventBus bus = annotation.bus() == EventBusSubscriber.Bus.MOD ? container.getEventBus() : NeoForge.EVENT_BUS;
            try {
                bus.register(type);
            } catch (RuntimeException e) {
                issue("Registering " + type.getName() + " on the " + annotation.bus() + " bus failed: " + e.getMessage(), e);
            }
        }
    }

    @Nullable
    private String soleModId() {
        return containers.size() == 1 ? containers.keySet().iterator().next() : null;
    }

    // ---- startup events ----

    /**
     * Fires, in order: the registry events (one RegisterEvent per registry), EntityAttributeCreationEvent,
     * RegisterPayloadHandlersEvent, ModConfigEvent.Loading per registered config, FMLCommonSetupEvent (then its
     * queued work), FMLClientSetupEvent on the client or FMLDedicatedServerSetupEvent on a dedicated server
     * (then queued work), FMLLoadCompleteEvent (then queued work). Runs once.
     */
    public void fireStartupEvents() {
        if (startupFired) {
            throw new IllegalStateException("Startup events have already been fired");
        }
        startupFired = true;
        fireRegistryEvents();
        fireAttributeCreation();
        firePayloadRegistration();
        loadConfigs();
        fireCommonSetup();
        fireSidedSetup();
        fireLoadComplete();
    }

    public void fireRegistryEvents() {
        for (ResourceKey<? extends Registry<?>> key : registryKeysInOrder()) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            if (registry == null) {
                LOGGER.warn("No game registry for {}: its entries are created but only reachable through their holders",
                        key.location());
            }
            step("RegisterEvent " + key.location(), () -> postToModBuses(new RegisterEvent(key, registry)));
        }
    }

    private static List<ResourceKey<? extends Registry<?>>> registryKeysInOrder() {
        List<ResourceKey<? extends Registry<?>>> keys = new ArrayList<>(DeferredRegister.knownRegistryKeys());
        keys.sort(Comparator.comparingInt(key -> {
            int index = REGISTRY_ORDER.indexOf(key.location().toString());
            return index < 0 ? REGISTRY_ORDER.size() : index;
        }));
        return keys;
    }

    public void fireAttributeCreation() {
        step("EntityAttributeCreationEvent",
                () -> postToModBuses(new EntityAttributeCreationEvent(CommonHooks.attributesForCreation())));
    }

    public void firePayloadRegistration() {
        step("RegisterPayloadHandlersEvent", () -> postToModBuses(new RegisterPayloadHandlersEvent()));
    }

    /**
     * Loads each registered config (a client one only on the client) from its TOML file in the config folder, as
     * NeoForge's config tracker does: a missing file, or missing or wrong entries, get the defaults and the file is
     * written; the spec then reads the file and ModConfigEvent.Loading is posted.
     */
    public void loadConfigs() {
        for (ModContainer container : containers.values()) {
            for (ModConfig config : container.getConfigs()) {
                if (config.getType() == ModConfig.Type.CLIENT && dist != Dist.CLIENT) {
                    continue;
                }
                step("ModConfigEvent.Loading " + config.getFileName(), () -> {
                    CommentedFileConfig data = CommentedFileConfig.builder(
                            FMLPaths.CONFIGDIR.get().resolve(config.getFileName()), TomlFormat.instance())
                            .sync().preserveInsertionOrder().build();
                    data.load();
                    if (!config.getSpec().isCorrect(data)) {
                        config.getSpec().correct(data);
                        data.save();
                    }
                    config.getSpec().acceptConfig(new IConfigSpec.ILoadedConfig() {
                        @Override
                        public CommentedConfig config() {
                            return data;
                        }

                        @Override
                        public void save() {
                            data.save();
                        }
                    });
                    container.getEventBus().post(new ModConfigEvent.Loading(config));
                });
            }
        }
    }

    public void fireCommonSetup() {
        fireParallel("FMLCommonSetupEvent", new FMLCommonSetupEvent());
    }

    public void fireSidedSetup() {
        if (dist.isClient()) {
            fireParallel("FMLClientSetupEvent", new FMLClientSetupEvent());
        } else {
            fireParallel("FMLDedicatedServerSetupEvent", new FMLDedicatedServerSetupEvent());
        }
    }

    public void fireLoadComplete() {
        fireParallel("FMLLoadCompleteEvent", new FMLLoadCompleteEvent());
    }

    private void fireParallel(String name, ParallelDispatchEvent event) {
        step(name, () -> postToModBuses(event));
        step(name + " enqueued work", event::runEnqueuedWork);
    }

    /** Posts a mod-bus event on every loaded mod's bus, in load order. */
    public <T extends Event> T postToModBuses(T event) {
        if (!(event instanceof IModBusEvent)) {
            throw new IllegalArgumentException(event.getClass().getName() + " is not a mod-bus event");
        }
        for (ModContainer container : containers.values()) {
            container.getEventBus().post(event);
        }
        return event;
    }

    private void step(String name, Runnable action) {
        try {
            action.run();
        } catch (RuntimeException | LinkageError e) {
            issue(name + " failed: " + e, e);
        }
    }

    private void issue(String message, @Nullable Throwable cause) {
        if (strict) {
            throw new ModLoadingException(message, cause);
        }
        issues.add(message);
        LOGGER.error("Loading issue: {}", message, cause);
    }

    // ---- queries ----

    public Dist getDist() {
        return dist;
    }

    public List<ModContainer> getContainers() {
        return List.copyOf(containers.values());
    }

    @Nullable
    public IEventBus getModBus(String modId) {
        ModContainer container = containers.get(modId);
        return container == null ? null : container.getEventBus();
    }

    /** The constructed {@code @Mod} instances of a mod, in construction order. */
    public List<Object> getModInstances(String modId) {
        return Collections.unmodifiableList(modInstances.getOrDefault(modId, List.of()));
    }

    public List<Class<?>> getModClasses() {
        return Collections.unmodifiableList(modClasses);
    }

    public List<Class<?>> getSubscriberClasses() {
        return Collections.unmodifiableList(subscriberClasses);
    }

    /** Problems met while loading (each also logged); empty when all went well. */
    public List<String> getLoadingIssues() {
        return Collections.unmodifiableList(issues);
    }

    /** Thrown for a loading failure that cannot be passed over. */
    public static final class ModLoadingException extends RuntimeException {
        public ModLoadingException(String message, @Nullable Throwable cause) {
            super(message, cause);
        }
    }

}
