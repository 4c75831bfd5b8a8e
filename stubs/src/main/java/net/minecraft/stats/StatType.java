// Stand-in for Minecraft's net.minecraft.stats.StatType (not served by any registry): only what slrdungeons calls.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new HashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public Stat<T> get(T value) {
        return stats.computeIfAbsent(value, key -> new Stat<>(this, key));
    }

    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
