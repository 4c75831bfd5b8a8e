// Stand-in for SoloCraft's net.solocraft.entity.PortalBeruEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/** The portal that leads to Beru's nest. Its state lives in its persistent data. */
public class PortalBeruEntity extends Entity {
    public PortalBeruEntity(EntityType<? extends PortalBeruEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
