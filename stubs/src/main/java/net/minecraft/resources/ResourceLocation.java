// Stand-in for Minecraft's net.minecraft.resources.ResourceLocation (not served by any registry): only what slrdungeons calls.
package net.minecraft.resources;

import io.netty.buffer.ByteBuf;
import javax.annotation.Nullable;
import net.minecraft.ResourceLocationException;
import net.minecraft.network.Utf8String;
import net.minecraft.network.codec.StreamCodec;

/**
 * A namespaced id "namespace:path". Namespaces allow [a-z0-9_.-], paths also '/'; anything else is refused
 * (the factories throw {@link ResourceLocationException}, the try-variants give null).
 */
public final class ResourceLocation implements Comparable<ResourceLocation> {
    public static final char NAMESPACE_SEPARATOR = ':';
    public static final String DEFAULT_NAMESPACE = "minecraft";
    public static final String REALMS_NAMESPACE = "realms";
    public static final StreamCodec<ByteBuf, ResourceLocation> STREAM_CODEC = StreamCodec.of(
            (buf, id) -> Utf8String.write(buf, id.toString(), Short.MAX_VALUE),
            buf -> parse(Utf8String.read(buf, Short.MAX_VALUE)));

    private final String namespace;
    private final String path;

    /**
     * This stub constructor does not check its arguments, unlike the game's, which asserts that
     * the namespace and path are valid when Java assertions are enabled; here only the factories
     * and withPath check them.
     */
    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    private static ResourceLocation createUntrusted(String namespace, String path) {
        return new ResourceLocation(assertValidNamespace(namespace, path), assertValidPath(namespace, path));
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return createUntrusted(namespace, path);
    }

    /** Parses "ns:path", or "path" in the minecraft namespace. */
    public static ResourceLocation parse(String location) {
        return bySeparator(location, NAMESPACE_SEPARATOR);
    }

    public static ResourceLocation withDefaultNamespace(String path) {
        return new ResourceLocation(DEFAULT_NAMESPACE, assertValidPath(DEFAULT_NAMESPACE, path));
    }

    @Nullable
    public static ResourceLocation tryParse(String location) {
        return tryBySeparator(location, NAMESPACE_SEPARATOR);
    }

    @Nullable
    public static ResourceLocation tryBuild(String namespace, String path) {
        return isValidNamespace(namespace) && isValidPath(path) ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation bySeparator(String location, char separator) {
        int at = location.indexOf(separator);
        if (at >= 0) {
            String path = location.substring(at + 1);
            if (at != 0) {
                return createUntrusted(location.substring(0, at), path);
            }
            return withDefaultNamespace(path);
        }
        return withDefaultNamespace(location);
    }

    @Nullable
    public static ResourceLocation tryBySeparator(String location, char separator) {
        int at = location.indexOf(separator);
        if (at >= 0) {
            String path = location.substring(at + 1);
            if (!isValidPath(path)) {
                return null;
            }
            if (at != 0) {
                String namespace = location.substring(0, at);
                return isValidNamespace(namespace) ? new ResourceLocation(namespace, path) : null;
            }
            return new ResourceLocation(DEFAULT_NAMESPACE, path);
        }
        return isValidPath(location) ? new ResourceLocation(DEFAULT_NAMESPACE, location) : null;
    }

    public String getPath() {
        return path;
    }

    public String getNamespace() {
        return namespace;
    }

    public ResourceLocation withPath(String newPath) {
        return new ResourceLocation(namespace, assertValidPath(namespace, newPath));
    }

    public ResourceLocation withPrefix(String prefix) {
        return withPath(prefix + path);
    }

    public ResourceLocation withSuffix(String suffix) {
        return withPath(path + suffix);
    }

    public String toDebugFileName() {
        return toString().replace('/', '_').replace(':', '_');
    }

    public String toLanguageKey() {
        return namespace + "." + path;
    }

    public String toShortLanguageKey() {
        return namespace.equals(DEFAULT_NAMESPACE) ? path : toLanguageKey();
    }

    public String toLanguageKey(String type) {
        return type + "." + toLanguageKey();
    }

    public String toLanguageKey(String type, String suffix) {
        return type + "." + toLanguageKey() + "." + suffix;
    }

    @Override
    public String toString() {
        return namespace + NAMESPACE_SEPARATOR + path;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceLocation other
                && namespace.equals(other.namespace) && path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }

    @Override
    public int compareTo(ResourceLocation other) {
        int byPath = path.compareTo(other.path);
        return byPath != 0 ? byPath : namespace.compareTo(other.namespace);
    }

    public static boolean isAllowedInResourceLocation(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c == '_' || c == ':' || c == '/' || c == '.'
                || c == '-';
    }

    public static boolean validPathChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '/' || c == '.';
    }

    public static boolean validNamespaceChar(char c) {
        return c == '_' || c == '-' || c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '.';
    }

    public static boolean isValidPath(String path) {
        for (int i = 0; i < path.length(); i++) {
            if (!validPathChar(path.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidNamespace(String namespace) {
        for (int i = 0; i < namespace.length(); i++) {
            if (!validNamespaceChar(namespace.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private static String assertValidNamespace(String namespace, String path) {
        if (!isValidNamespace(namespace)) {
            throw new ResourceLocationException("Non [a-z0-9_.-] character in namespace of location: "
                    + namespace + NAMESPACE_SEPARATOR + path);
        }
        return namespace;
    }

    private static String assertValidPath(String namespace, String path) {
        if (!isValidPath(path)) {
            throw new ResourceLocationException("Non [a-z0-9/._-] character in path of location: "
                    + namespace + NAMESPACE_SEPARATOR + path);
        }
        return path;
    }
}
