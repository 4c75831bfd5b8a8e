// Stand-in for Minecraft's net.minecraft.locale.Language (not served by any registry): only what slrdungeons calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The translation table. The default instance reads every {@code /assets/<ns>/lang/en_us.json} found on the
 * classpath for the namespaces in {@link #DEFAULT_NAMESPACES} (later files win on clashes), as the game's
 * default en_us language does. {@link #inject(Language)} swaps it.
 */
public abstract class Language {
    public static final String DEFAULT = "en_us";
    /** Namespaces whose en_us.json the default language loads, in order. */
    public static final List<String> DEFAULT_NAMESPACES = List.of("minecraft", "neoforge", "sololeveling", "slrdungeons");
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static volatile Language instance = loadDefault();

    private static Language loadDefault() {
        Map<String, String> table = new LinkedHashMap<>();
        for (String namespace : DEFAULT_NAMESPACES) {
            String path = "assets/" + namespace + "/lang/" + DEFAULT + ".json";
            try {
                ClassLoader loader = Language.class.getClassLoader();
                Enumeration<URL> found = loader == null ? ClassLoader.getSystemResources(path) : loader.getResources(path);
                for (URL url : Collections.list(found)) {
                    try (InputStream in = url.openStream()) {
                        loadFromJson(in, table::put);
                    }
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't read strings from {}", path, e);
            }
        }
        return fromMap(table);
    }

    /** Reads a flat JSON object of key to string into the output. */
    public static void loadFromJson(InputStream in, BiConsumer<String, String> output) {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
            // Non-primitive values are skipped silently and strings go out unchanged, whereas the
            // game's loader rejects a non-string value and rewrites %d and %f style placeholders
            // to %s.
            if (entry.getValue().isJsonPrimitive()) {
                output.accept(entry.getKey(), entry.getValue().getAsString());
            }
        }
    }

    /** A language answering from a fixed table. */
    public static Language fromMap(Map<String, String> table) {
        Map<String, String> copy = Collections.unmodifiableMap(new LinkedHashMap<>(table));
        return new Language() {
            @Override
            public String getOrDefault(String key, String fallback) {
                return copy.getOrDefault(key, fallback);
            }

            @Override
            public boolean has(String key) {
                return copy.containsKey(key);
            }

            @Override
            public boolean isDefaultRightToLeft() {
                return false;
            }

            @Override
            public Map<String, String> getLanguageData() {
                return copy;
            }
        };
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    /** Reloads the default table from the classpath (after resources changed). */
    public static void reloadDefault() {
        instance = loadDefault();
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public abstract boolean isDefaultRightToLeft();

    public Map<String, String> getLanguageData() {
        return Map.of();
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        text.visit((style, content) -> {
            parts.add(FormattedCharSequence.forward(content, style));
            return java.util.Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        return texts.stream().map(this::getVisualOrder).collect(Collectors.toList());
    }
}
