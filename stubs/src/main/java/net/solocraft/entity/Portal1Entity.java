// Stand-in for SoloCraft's net.solocraft.entity.Portal1Entity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A dungeon portal. {@link #DATA_usedbefore} turns true once a hunter has gone through it. */
public class Portal1Entity extends Mob {

    public static final EntityDataAccessor<Boolean> DATA_usedbefore =
            SynchedEntityData.defineId(Portal1Entity.class, EntityDataSerializers.BOOLEAN);

    public Portal1Entity(EntityType<? extends Portal1Entity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_usedbefore, false);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Datausedbefore", entityData.get(DATA_usedbefore));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        entityData.set(DATA_usedbefore, tag.getBoolean("Datausedbefore"));
    }
}
