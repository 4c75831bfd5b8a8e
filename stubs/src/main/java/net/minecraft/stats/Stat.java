// Stand-in for Minecraft's net.minecraft.stats.Stat (not served by any registry): only what slrdungeons calls.
package net.minecraft.stats;

/** One counted statistic: a type and the value it counts (an item, an entity type...). */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    public Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public StatType<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Stat<?> stat && stat.type == type && stat.value.equals(value);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(type) * 31 + value.hashCode();
    }

    @Override
    public String toString() {
        return type + ":" + value;
    }
}
