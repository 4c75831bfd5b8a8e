// Stand-in for Minecraft's net.minecraft.network.syncher.SyncedDataHolder (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.syncher;

import java.util.List;

/** Something that owns a {@link SynchedEntityData} and hears about changes to it. */
public interface SyncedDataHolder {

    void onSyncedDataUpdated(EntityDataAccessor<?> key);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
