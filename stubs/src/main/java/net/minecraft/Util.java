// Stand-in for Minecraft's net.minecraft.Util (not served by any registry): only what slrdungeons calls.
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;

public final class Util {
    public static final UUID NIL_UUID = new UUID(0L, 0L);

    private static final AtomicInteger WORKER_COUNT = new AtomicInteger(1);
    /**
     * This is a fixed pool of at least 1 and at most 7 threads (one fewer than the processor
     * count). The game builds its background executor as a fork-join pool instead.
     */
    private static final ExecutorService BACKGROUND_EXECUTOR = Executors.newFixedThreadPool(
            Math.max(1, Math.min(Runtime.getRuntime().availableProcessors() - 1, 7)), daemonThreads("Worker-Main-"));
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(daemonThreads("IO-Worker-"));

    private Util() {
    }

    private static ThreadFactory daemonThreads(String prefix) {
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + WORKER_COUNT.getAndIncrement());
            thread.setDaemon(true);
            return thread;
        };
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }

    public static long getEpochMillis() {
        return System.currentTimeMillis();
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND_EXECUTOR;
    }

    public static ExecutorService ioPool() {
        return IO_POOL;
    }

    public static String makeDescriptionId(String type, @Nullable ResourceLocation id) {
        return id == null ? type + ".unregistered_sadface" : type + "." + id.getNamespace() + "."
                + id.getPath().replace('/', '.');
    }

    public static <T> T make(Supplier<T> factory) {
        return factory.get();
    }

    public static <T> T make(T object, Consumer<? super T> initializer) {
        initializer.accept(object);
        return object;
    }

    public static <T> T getRandom(List<T> list, RandomSource random) {
        return list.get(random.nextInt(list.size()));
    }

    public static <T> T getRandom(T[] array, RandomSource random) {
        return array[random.nextInt(array.length)];
    }

    public static <K, V> V getOrDefault(Map<K, V> map, K key, V fallback) {
        return map.getOrDefault(key, fallback);
    }
}
