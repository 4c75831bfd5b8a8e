// Stand-in for Minecraft's net.minecraft.network.syncher.EntityDataAccessor (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.syncher;

/** Names one synced value of an entity: its id and its serializer. */
public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {

    public int getId() {
        return id;
    }

    public EntityDataSerializer<T> getSerializer() {
        return serializer;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EntityDataAccessor<?> that && that.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
