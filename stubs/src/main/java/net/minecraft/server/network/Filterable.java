// Stand-in for Minecraft's net.minecraft.server.network.Filterable (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.network;

import java.util.Optional;

public record Filterable<T>(T raw, Optional<T> filtered) {
    public static <T> Filterable<T> passThrough(T value) {
        return new Filterable<>(value, Optional.empty());
    }

    public T get(boolean useFiltered) {
        return useFiltered ? filtered.orElse(raw) : raw;
    }
}
