// Stand-in for NeoForge's net.neoforged.neoforge.event.AddReloadListenerEvent (not served by any registry): only what
// slrdungeons calls. Posted on NeoForge.EVENT_BUS when server data is (re)loaded; the listeners added are run by
// whoever posted the event. Deviation: built from a RegistryAccess alone (no ReloadableServerResources here).
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    @Nullable
    private final RegistryAccess registryAccess;

    public AddReloadListenerEvent(@Nullable RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** Adds a reload listener, run after the game's own ones. */
    public void addListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** The listeners added, in order. */
    public List<PreparableReloadListener> getListeners() {
        return Collections.unmodifiableList(listeners);
    }

    @Nullable
    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }
}
