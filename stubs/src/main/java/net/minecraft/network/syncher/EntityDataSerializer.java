// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataSerializer (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.syncher;

/** How a synced value is handled; here only copying matters (no network). */
public interface EntityDataSerializer<T> {

    default T copy(T value) {
        return value;
    }

    default EntityDataAccessor<T> createAccessor(int id) {
        return new EntityDataAccessor<>(id, this);
    }

    static <T> EntityDataSerializer<T> simple() {
        return new EntityDataSerializer<>() {
        };
    }
}
