// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestServer (not served by any registry): the
// game-test server's part of runGameTestServer, cut down to a console runner on the stand-in host.
package net.minecraft.gametest.framework;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Runs the mods' game tests on the stand-in host.
 *
 * <pre>
 * java -cp &lt;stubs classes&gt;:&lt;mod classes&gt;:&lt;libraries&gt; net.minecraft.gametest.framework.GameTestServer
 *      [filter ...] [--skips FILE] [--world DIR] [--trace]
 * </pre>
 *
 * It starts the host as the dedicated server start does ({@link Main#startServer}: bootstrap, the mods loaded for
 * {@link Dist#DEDICATED_SERVER}, their startup events, the server and its start events) in a fresh temporary run
 * folder (deleted at the end) or the {@code --world} folder,
 * finds the {@code @GameTestHolder} classes of every mod on the class path (the same scan as {@link ModLoader}), and
 * runs each {@code @GameTest} method, one at a time, sorted by batch, class and method:
 * <ul>
 * <li>the test's space is a box of {@link #SIZE} at its own spot of the overworld, spaced apart from the others; the
 * structure ({@code gametest/platform} or any other) stands for a flat floor: its bottom {@link #FLOOR_LAYERS}
 * layers are floor, the rest air;</li>
 * <li>{@code setupTicks} server ticks pass, then the method is called with a {@link GameTestHelper}; each further
 * server tick ticks the helper (runAfterDelay, succeedWhen, the {@code timeoutTicks} limit) until it is done;</li>
 * <li>when it ends, the entities it brought into the level are discarded and the players it logged in are logged
 * out, so one test does not reach into the next.</li>
 * </ul>
 * Each test is reported as PASS, FAIL (with its message) or SKIP (with the reason), then a closing line
 * {@code N passed, N failed} (plus {@code , N skipped}); the exit status is 1 when a required test failed.
 * A test with {@code required = false} that fails is reported but does not count as failed; {@code manualOnly} tests
 * run only when a filter names them.
 * <p>
 * A filter is a holder class's simple name, a method name, or {@code Class.method} (case-insensitive); with filters
 * only matching tests run. Skips are read from the resource {@code gametest-skips.txt} and from {@code --skips FILE}:
 * one test per line, {@code Class.method  reason...}; blank lines and {@code #} comments are ignored.
 * {@code --trace} prints the stack trace of a failure that is not an assertion.
 */
public final class GameTestServer {
    /** The space every test gets: the platform's floor with room above it. */
    public static final BlockPos SIZE = new BlockPos(12, 8, 12);
    /**
     * The platform's floor fills relative y 0 and 1: the tests stand walls and sites at y 2 on solid ground at y 1
     * (DungeonVarietyGameTests, EmergencyGameTests), while their creatures and players are put at y 1.
     */
    public static final int FLOOR_LAYERS = 2;
    private static final int SPACING = 64;
    private static final int PER_ROW = 16;
    private static final String SKIPS_RESOURCE = "gametest-skips.txt";

    private GameTestServer() {
    }

    public static void main(String[] args) throws IOException {
        List<String> filters = new ArrayList<>();
        List<Path> skipFiles = new ArrayList<>();
        Path world = null;
        boolean trace = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--skips" -> skipFiles.add(Path.of(args[++i]));
                case "--world" -> world = Path.of(args[++i]);
                case "--trace" -> trace = true;
                default -> filters.add(args[i]);
            }
        }
        PrintStream out = System.out;
        Map<String, String> skips = readSkips(skipFiles);
        boolean temporaryWorld = world == null;
        if (temporaryWorld) {
            world = Files.createTempDirectory("gametest-world");
        }
        MinecraftServer server = Main.startServer(Dist.DEDICATED_SERVER, world, out);
        List<TestFunction> tests = findTests();
        out.println("[gametest] " + tests.size() + " test(s) found");
        Runner runner = new Runner(server, out, trace);
        int index = 0;
        for (TestFunction test : tests) {
            boolean named = !filters.isEmpty() && matches(test, filters);
            if (!filters.isEmpty() && !named) {
                continue;
            }
            String reason = skips.get(test.testName().toLowerCase(Locale.ROOT));
            if (reason == null && test.manualOnly() && !named) {
                reason = "manualOnly";
            }
            if (reason != null) {
                runner.skipped++;
                out.println("SKIP " + test.testName() + ": " + reason);
                continue;
            }
            runner.run(test, index++);
        }
        Main.stopServer(server, null, out);
        if (temporaryWorld) {
            deleteTree(world);
        }
        StringBuilder closing = new StringBuilder(runner.passed + " passed, " + runner.failed + " failed");
        if (runner.skipped > 0) {
            closing.append(", ").append(runner.skipped).append(" skipped");
        }
        if (runner.optionalFailed > 0) {
            closing.append(" (").append(runner.optionalFailed).append(" optional test(s) failed too)");
        }
        out.println(closing);
        if (runner.passed + runner.failed + runner.optionalFailed == 0) {
            out.println("[gametest] no test ran" + (filters.isEmpty() ? "" : " for " + filters));
            System.exit(1);
        }
        System.exit(runner.failed > 0 ? 1 : 0);
    }

    private static void deleteTree(Path root) throws IOException {
        try (var paths = Files.walk(root)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }

    // ---------------------------------------------------------------- finding the tests

    /** Every @GameTest method of every @GameTestHolder class of the mods on the class path. */
    public static List<TestFunction> findTests() {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        List<TestFunction> tests = new ArrayList<>();
        for (Path location : modLocations(classLoader)) {
            for (Class<?> holder : ModLoader.findAnnotated(location, classLoader, GameTestHolder.class)) {
                for (Method method : holder.getDeclaredMethods()) {
                    if (method.isAnnotationPresent(GameTest.class)) {
                        tests.add(toTestFunction(holder, method));
                    }
                }
            }
        }
        tests.sort(Comparator.comparing(TestFunction::batchName).thenComparing(TestFunction::testName));
        return tests;
    }

    private static TestFunction toTestFunction(Class<?> holder, Method method) {
        GameTest test = method.getAnnotation(GameTest.class);
        String namespace = holder.getAnnotation(GameTestHolder.class).value();
        String template = test.template().isEmpty() ? method.getName().toLowerCase(Locale.ROOT) : test.template();
        PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                ? method.getAnnotation(PrefixGameTestTemplate.class) : holder.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null || prefix.value()) {
            template = holder.getSimpleName().toLowerCase(Locale.ROOT) + "." + template;
        }
        String structure = template.contains(":") ? template : namespace + ":" + template;
        method.setAccessible(true);
        return new TestFunction(test.batch(), holder.getSimpleName() + "." + method.getName(), structure,
                test.timeoutTicks(), test.setupTicks(), test.required(), test.manualOnly(),
                helper -> invoke(holder, method, helper));
    }

    private static void invoke(Class<?> holder, Method method, GameTestHelper helper) {
        try {
            Object target = null;
            if (!Modifier.isStatic(method.getModifiers())) {
                var constructor = holder.getDeclaredConstructor();
                constructor.setAccessible(true);
                target = constructor.newInstance();
            }
            method.invoke(target, helper);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot call " + method, e);
        }
    }

    /** The folders and jars on the class path holding a META-INF/neoforge.mods.toml. */
    private static Set<Path> modLocations(ClassLoader classLoader) {
        Set<Path> locations = new LinkedHashSet<>();
        try {
            Enumeration<URL> found = classLoader.getResources("META-INF/neoforge.mods.toml");
            while (found.hasMoreElements()) {
                URL url = found.nextElement();
                if ("jar".equals(url.getProtocol())) {
                    locations.add(Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI()));
                } else {
                    locations.add(Path.of(url.toURI()).getParent().getParent());
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the mods on the class path", e);
        }
        return locations;
    }

    private static boolean matches(TestFunction test, List<String> filters) {
        String name = test.testName();
        String holder = name.substring(0, name.indexOf('.'));
        String method = name.substring(name.indexOf('.') + 1);
        for (String filter : filters) {
            if (filter.equalsIgnoreCase(name) || filter.equalsIgnoreCase(holder) || filter.equalsIgnoreCase(method)) {
                return true;
            }
        }
        return false;
    }

    /** Test name (lower case) to reason, from the resource and the given files. */
    private static Map<String, String> readSkips(List<Path> files) throws IOException {
        Map<String, String> skips = new LinkedHashMap<>();
        InputStream resource = GameTestServer.class.getClassLoader().getResourceAsStream(SKIPS_RESOURCE);
        if (resource != null) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(resource, StandardCharsets.UTF_8))) {
                reader.lines().forEach(line -> addSkip(skips, line));
            }
        }
        for (Path file : files) {
            Files.readAllLines(file, StandardCharsets.UTF_8).forEach(line -> addSkip(skips, line));
        }
        return skips;
    }

    private static void addSkip(Map<String, String> skips, String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] parts = line.split("\\s+", 2);
        skips.put(parts[0].toLowerCase(Locale.ROOT), parts.length > 1 ? parts[1] : "(no reason given)");
    }

    // ---------------------------------------------------------------- running them

    private static final class Runner {
        private final MinecraftServer server;
        private final ServerLevel level;
        private final PrintStream out;
        private final boolean trace;
        int passed;
        int failed;
        int optionalFailed;
        int skipped;

        Runner(MinecraftServer server, PrintStream out, boolean trace) {
            this.server = server;
            this.level = server.overworld();
            this.out = out;
            this.trace = trace;
        }

        void run(TestFunction test, int index) {
            int x = (index % PER_ROW) * SPACING;
            int z = (index / PER_ROW) * SPACING;
            // The platform is sunk into the flat world: its floor's top is level with the ground around it.
            BlockPos origin = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - FLOOR_LAYERS, z);
            placePlatform(origin);
            Set<UUID> entitiesBefore = new HashSet<>();
            level.getAllEntities().forEach(entity -> entitiesBefore.add(entity.getUUID()));
            Set<UUID> playersBefore = new HashSet<>();
            server.getPlayerList().getPlayers().forEach(player -> playersBefore.add(player.getUUID()));

            GameTestHelper helper = new GameTestHelper(level, origin, SIZE, test.maxTicks());
            for (long tick = 0; tick < test.setupTicks() && helper.getError() == null; tick++) {
                tickServer(helper);
            }
            if (helper.getError() == null) {
                try {
                    test.run(helper);
                } catch (Throwable thrown) {
                    helper.fail(thrown);
                }
            }
            // The helper fails itself once the timeout passes; the bound only guards against a helper that won't.
            long limit = (long) test.maxTicks() + 20;
            for (long tick = 0; !helper.isDone() && tick < limit; tick++) {
                tickServer(helper);
                if (helper.getError() == null) {
                    helper.tick();
                }
            }
            if (!helper.isDone()) {
                helper.fail(new GameTestAssertException("Game test did not end within " + limit + " ticks"));
            }
            cleanUp(entitiesBefore, playersBefore);
            report(test, helper);
        }

        private void tickServer(GameTestHelper helper) {
            try {
                server.tickServer();
            } catch (RuntimeException | LinkageError e) {
                helper.fail(new IllegalStateException("Exception while ticking the server: " + e, e));
            }
        }

        /** The stand-in structure: {@link #FLOOR_LAYERS} layers of floor and air above them, over the whole space. */
        private void placePlatform(BlockPos origin) {
            BlockState floor = Blocks.STONE.defaultBlockState();
            BlockState air = Blocks.AIR.defaultBlockState();
            for (int dx = 0; dx < SIZE.getX(); dx++) {
                for (int dz = 0; dz < SIZE.getZ(); dz++) {
                    for (int dy = 0; dy < SIZE.getY(); dy++) {
                        BlockPos pos = origin.offset(dx, dy, dz);
                        BlockState wanted = dy < FLOOR_LAYERS ? floor : air;
                        if (level.getBlockState(pos) != wanted) {
                            level.setBlock(pos, wanted, 2);
                        }
                    }
                }
            }
        }

        /** Discards the entities the test brought in and logs out the players it logged in. */
        private void cleanUp(Set<UUID> entitiesBefore, Set<UUID> playersBefore) {
            for (ServerPlayer player : new ArrayList<>(server.getPlayerList().getPlayers())) {
                if (!playersBefore.contains(player.getUUID())) {
                    try {
                        server.getPlayerList().remove(player);
                    } catch (RuntimeException e) {
                        out.println("[gametest] could not log out " + player.getScoreboardName() + ": " + e);
                    }
                }
            }
            for (ServerLevel each : server.getAllLevels()) {
                List<Entity> left = new ArrayList<>();
                each.getAllEntities().forEach(entity -> {
                    if (!(entity instanceof Player) && !entitiesBefore.contains(entity.getUUID())) {
                        left.add(entity);
                    }
                });
                left.forEach(Entity::discard);
            }
        }

        private void report(TestFunction test, GameTestHelper helper) {
            if (helper.hasSucceeded()) {
                passed++;
                out.println("PASS " + test.testName() + " (" + helper.getTick() + " ticks)");
                return;
            }
            Throwable error = helper.getError();
            String message = describe(error);
            if (test.required()) {
                failed++;
                out.println("FAIL " + test.testName() + ": " + message);
            } else {
                optionalFailed++;
                out.println("FAIL (optional) " + test.testName() + ": " + message);
            }
            if (trace && error != null && !(error instanceof GameTestAssertException)) {
                StringWriter stack = new StringWriter();
                error.printStackTrace(new PrintWriter(stack));
                out.print(stack);
            }
        }

        private static String describe(Throwable error) {
            if (error == null) {
                return "did not succeed";
            }
            if (error instanceof GameTestAssertException) {
                return error.getMessage();
            }
            StackTraceElement[] frames = error.getStackTrace();
            return error + (frames.length > 0 ? " at " + frames[0] : "");
        }
    }
}
