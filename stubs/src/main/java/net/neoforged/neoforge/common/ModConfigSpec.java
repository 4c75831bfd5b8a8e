// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (not served by any registry): only what
// slrdungeons calls. The loader hands it the config file's data (night-config): missing or wrong entries are put back
// to their defaults, then every value reads the file; set() writes into the data and save() writes the file.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableCommentedConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final Map<List<String>, ConfigValue<?>> values;
    private final Map<List<String>, String> comments;
    @Nullable
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(Map<List<String>, ConfigValue<?>> values, Map<List<String>, String> comments) {
        this.values = Collections.unmodifiableMap(values);
        this.comments = Collections.unmodifiableMap(comments);
    }

    @Override
    public boolean isLoaded() {
        return loadedConfig != null;
    }

    @Override
    public boolean isCorrect(UnmodifiableCommentedConfig config) {
        return values.values().stream().allMatch(value -> value.fromFile(config.get(value.getPath())) != null);
    }

    @Override
    public void correct(CommentedConfig config) {
        // This only fills in missing or invalid entries and rewrites the comments, so entries in
        // the file that the spec does not define are kept, unlike NeoForge, which removes them.
        for (ConfigValue<?> value : values.values()) {
            if (value.fromFile(config.get(value.getPath())) == null) {
                config.set(value.getPath(), value.defaultForFile());
            }
        }
        comments.forEach(config::setComment);
    }

    @Override
    public void acceptConfig(@Nullable ILoadedConfig config) {
        loadedConfig = config;
        if (config != null) {
            values.values().forEach(value -> value.load(config.config()));
        }
    }

    /** Every value by its dotted path ("section.key"), in definition order. */
    public Map<List<String>, ConfigValue<?>> getValues() {
        return values;
    }

    /** The comment written above a path (section or value), or null. */
    public String getComment(List<String> path) {
        return comments.get(path);
    }

    public static class Builder {
        private final Map<List<String>, ConfigValue<?>> values = new LinkedHashMap<>();
        private final Map<List<String>, String> comments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;
        private ModConfigSpec built;

        public Builder() {
        }

        public Builder comment(String comment) {
            pendingComment = pendingComment == null ? comment : pendingComment + "\n" + comment;
            return this;
        }

        public Builder comment(String... comment) {
            return comment(String.join("\n", comment));
        }

        /**
         * The key is ignored in this stub, while NeoForge records it as the translation key of the
         * next value or section.
         */
        public Builder translation(String translationKey) {
            return this;
        }

        /**
         * No restart flag is recorded in this stub, while NeoForge marks the next value as needing
         * a world restart.
         */
        public Builder worldRestart() {
            return this;
        }

        /**
         * No restart flag is recorded in this stub, while NeoForge marks the next value as needing
         * a game restart.
         */
        public Builder gameRestart() {
            return this;
        }

        public Builder push(String path) {
            return push(split(path));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            takeComment(List.copyOf(currentPath));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when only "
                        + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, fullPath(path), defaultValue));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(this, fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            checkRange(path, defaultValue, min, max);
            return add(new IntValue(this, fullPath(path), defaultValue, min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            checkRange(path, defaultValue, min, max);
            return add(new LongValue(this, fullPath(path), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            checkRange(path, defaultValue, min, max);
            return add(new DoubleValue(this, fullPath(path), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(this, fullPath(path), defaultValue));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config builder not popped back to the root: " + currentPath);
            }
            built = new ModConfigSpec(new LinkedHashMap<>(values), new LinkedHashMap<>(comments));
            return built;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.containsKey(value.getPath())) {
                throw new IllegalArgumentException("Config value " + String.join(".", value.getPath())
                        + " is defined twice");
            }
            values.put(value.getPath(), value);
            takeComment(value.getPath());
            return value;
        }

        private void takeComment(List<String> path) {
            if (pendingComment != null) {
                comments.put(path, pendingComment);
                pendingComment = null;
            }
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split(path));
            return List.copyOf(full);
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }

        private static <N extends Comparable<N>> void checkRange(String path, N value, N min, N max) {
            if (min.compareTo(max) > 0) {
                throw new IllegalArgumentException("Range min must be less than max for " + path);
            }
            if (value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default of " + path + " (" + value + ") is outside ["
                        + min + ", " + max + "]");
            }
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder parent;
        private final List<String> path;
        private final T defaultValue;
        private T value;

        ConfigValue(Builder parent, List<String> path, T defaultValue) {
            this.parent = parent;
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        /** The current value. Throws, as the real one does, when read before the spec is built. */
        @Override
        public T get() {
            // Only the build is checked here. Once the spec is built, a value read before any
            // config is loaded gives its default, while NeoForge throws until a config is loaded.
            if (parent.built == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            return value;
        }

        public T getRaw() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T value) {
            this.value = value;
            ILoadedConfig loaded = parent.built == null ? null : parent.built.loadedConfig;
            if (loaded != null) {
                loaded.config().set(path, toFile(this.value));
            }
        }

        /** Writes the config file (with what set() put in it). */
        public void save() {
            ILoadedConfig loaded = parent.built == null ? null : parent.built.loadedConfig;
            if (loaded != null) {
                loaded.save();
            }
        }

        /** What the file's entry gives this value, or null when it is missing, of the wrong kind or out of range. */
        @Nullable
        @SuppressWarnings("unchecked")
        T fromFile(@Nullable Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        /** The form written to the file. */
        Object toFile(T value) {
            return value;
        }

        Object defaultForFile() {
            return toFile(defaultValue);
        }

        private void load(CommentedConfig config) {
            T read = fromFile(config.get(path));
            this.value = read == null ? defaultValue : read;
        }

        /**
         * This does nothing because the value is held directly and reset by acceptConfig, while
         * NeoForge drops its cached value here so that the next get reads the file again.
         */
        public void clearCache() {
        }

        @Override
        public String toString() {
            return String.join(".", path) + "=" + value;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path, boolean defaultValue) {
            super(parent, path, defaultValue);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(Builder parent, List<String> path, int defaultValue, int min, int max) {
            super(parent, path, defaultValue);
            this.min = min;
            this.max = max;
        }

        public int getAsInt() {
            return get();
        }

        @Override
        Integer fromFile(@Nullable Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min
                    && n.longValue() <= max ? n.intValue() : null;
        }

        @Override
        public void set(Integer value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        private final long min;
        private final long max;

        LongValue(Builder parent, List<String> path, long defaultValue, long min, long max) {
            super(parent, path, defaultValue);
            this.min = min;
            this.max = max;
        }

        public long getAsLong() {
            return get();
        }

        @Override
        Long fromFile(@Nullable Object raw) {
            return raw instanceof Number n && n.doubleValue() == n.longValue() && n.longValue() >= min
                    && n.longValue() <= max ? n.longValue() : null;
        }

        @Override
        public void set(Long value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(Builder parent, List<String> path, double defaultValue, double min, double max) {
            super(parent, path, defaultValue);
            this.min = min;
            this.max = max;
        }

        public double getAsDouble() {
            return get();
        }

        @Override
        Double fromFile(@Nullable Object raw) {
            return raw instanceof Number n && n.doubleValue() >= min && n.doubleValue() <= max ? n.doubleValue() : null;
        }

        @Override
        public void set(Double value) {
            super.set(Math.max(min, Math.min(max, value)));
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(Builder parent, List<String> path, T defaultValue) {
            super(parent, path, defaultValue);
        }

        @Override
        T fromFile(@Nullable Object raw) {
            for (T constant : getDefault().getDeclaringClass().getEnumConstants()) {
                if (constant == raw || constant.name().equalsIgnoreCase(String.valueOf(raw))) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        Object toFile(T value) {
            return value.name();
        }
    }
}
