// Stand-in for Minecraft's net.minecraft.world.entity.Marker (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

/** An invisible entity that only marks a place and carries data. */
public class Marker extends Entity {

    private CompoundTag data = new CompoundTag();

    public Marker(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    public void tick() {
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        data = tag.getCompound("data");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.put("data", data.copy());
    }

    @Override
    protected void addPassenger(Entity passenger) {
        throw new IllegalStateException("Should never addPassenger without checking couldAcceptPassenger()");
    }

    @Override
    public boolean isAttackable() {
        return false;
    }
}
