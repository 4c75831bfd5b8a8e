// Stand-in for Minecraft's net.minecraft.network.syncher.SynchedEntityData (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The values an entity shares with clients. Here there is no network: values live in a map,
 * {@link #set} notifies the holder when a value changes, and {@link #isDirty()} tells whether
 * anything changed since the last {@link #packDirty()}.
 */
public class SynchedEntityData {

    private static final java.util.concurrent.atomic.AtomicInteger NEXT_ID = new java.util.concurrent.atomic.AtomicInteger();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> itemsById;
    private boolean isDirty;

    SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.itemsById = items;
    }

    /**
     * Hands out a fresh id. Ids are unique over all classes here (the real game numbers them per
     * class hierarchy), so two definitions never collide.
     */
    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
            EntityDataSerializer<T> serializer) {
        return serializer.createAccessor(NEXT_ID.getAndIncrement());
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        DataItem<T> item = (DataItem<T>) itemsById.get(key.id());
        if (item == null) {
            throw new IllegalArgumentException("Data value id not registered: " + key.id()
                    + " on " + entity.getClass().getName());
        }
        return item;
    }

    public boolean hasItem(EntityDataAccessor<?> key) {
        return itemsById.containsKey(key.id());
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return getItem(key).getValue();
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = getItem(key);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            item.setDirty(true);
            isDirty = true;
            entity.onSyncedDataUpdated(key);
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values, clearing their dirty marks; null when nothing changed. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById.values()) {
            if (item.isDirty()) {
                item.setDirty(false);
                values.add(item.value());
            }
        }
        isDirty = false;
        return values;
    }

    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> values = new ArrayList<>();
        for (DataItem<?> item : itemsById.values()) {
            if (!item.isSetToDefault()) {
                values.add(item.value());
            }
        }
        return values.isEmpty() ? null : values;
    }

    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> value : values) {
            DataItem<Object> item = (DataItem<Object>) itemsById.get(value.id());
            if (item != null) {
                item.setValue(value.value());
                entity.onSyncedDataUpdated(item.getAccessor());
            }
        }
        entity.onSyncedDataUpdated(values);
    }

    /** One synced slot: accessor, initial value and current value. */
    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        private final T initialValue;
        T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public boolean isDirty() {
            return dirty;
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        public DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), value);
        }
    }

    /** A value as it would be sent. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    /** Collects the definitions of an entity's synced values before the entity is used. */
    public static class Builder {
        private final SyncedDataHolder context;
        private final Map<Integer, DataItem<?>> itemsById = new HashMap<>();

        public Builder(SyncedDataHolder context) {
            this.context = context;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (itemsById.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            itemsById.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(context, itemsById);
        }
    }
}
