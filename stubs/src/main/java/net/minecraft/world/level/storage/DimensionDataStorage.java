// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps a level's SavedData by name; each is read from {@code <dataFolder>/<name>.dat} the first
 * time it is asked for and written back by {@link #save()} when dirty.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T existing = get(factory, name);
        if (existing != null) {
            return existing;
        }
        T created = factory.constructor().get();
        set(name, created);
        return created;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached != null) {
            return (T) cached;
        }
        CompoundTag tag = read(name);
        if (tag == null) {
            return null;
        }
        T loaded = factory.deserializer().apply(tag.getCompound("data"), registries);
        cache.put(name, loaded);
        return loaded;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    @Nullable
    private CompoundTag read(String name) {
        Path path = file(name);
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            // A failed read throws here, while Minecraft logs it and returns null, so a fresh
            // instance gets made.
            throw new UncheckedIOException("Could not read saved data " + path, e);
        }
    }

    /** Writes every dirty entry to its file. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            // This is a fixed number here, while Minecraft writes the running game's data version.
            root.putInt("DataVersion", 3955);
            try {
                Files.createDirectories(dataFolder);
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException e) {
                // A failed write throws here and ends the loop, while Minecraft logs it and goes
                // on.
                throw new UncheckedIOException("Could not save data " + entry.getKey(), e);
            }
            data.setDirty(false);
        }
    }

    public Path getDataFolder() {
        return dataFolder;
    }
}
