// Stand-in for FML's net.neoforged.fml.ModList (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The mods present. {@link ModLoader} adds a container per loaded mod; {@link #addPresent} lets a host declare
 * other mod ids as present (e.g. the SoloCraft stand-in) without a container.
 */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> containers = new LinkedHashMap<>();
    private final List<String> present = new ArrayList<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return containers.containsKey(modId) || present.contains(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(containers.get(modId));
    }

    public int size() {
        return containers.size() + present.size();
    }

    public List<ModContainer> getSortedMods() {
        return Collections.unmodifiableList(new ArrayList<>(containers.values()));
    }

    /** Stand-in only: registers a constructed mod's container. */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
    }

    /** Stand-in only: marks a mod id as loaded though it has no container here. */
    public void addPresent(String modId) {
        if (!present.contains(modId)) {
            present.add(modId);
        }
    }
}
