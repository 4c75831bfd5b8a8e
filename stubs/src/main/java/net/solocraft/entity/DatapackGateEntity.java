// Stand-in for SoloCraft's net.solocraft.entity.DatapackGateEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A gate bound to a datapack dungeon (binding kept by {@link net.solocraft.dungeon.DatapackDungeonGateHandler}
 * in its persistent data), showing a texture chosen by name.
 */
public class DatapackGateEntity extends Portal1Entity {

    public static final EntityDataAccessor<String> DATA_texture =
            SynchedEntityData.defineId(DatapackGateEntity.class, EntityDataSerializers.STRING);

    public DatapackGateEntity(EntityType<? extends DatapackGateEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_texture, "gate_blue");
    }

    /** A new gate is set up for binding; placed with the spawn egg, it counts as manual. */
    @Override
    public net.minecraft.world.entity.SpawnGroupData finalizeSpawn(net.minecraft.world.level.ServerLevelAccessor level,
            net.minecraft.world.DifficultyInstance difficulty, net.minecraft.world.entity.MobSpawnType spawnType,
            net.minecraft.world.entity.SpawnGroupData spawnGroupData) {
        net.solocraft.dungeon.DatapackDungeonGateHandler.initializeSpawn(this, spawnType);
        return super.finalizeSpawn(level, difficulty, spawnType, spawnGroupData);
    }

    public String getTexture() {
        return entityData.get(DATA_texture);
    }

    public void setTexture(String texture) {
        entityData.set(DATA_texture, texture);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Texture", getTexture());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Texture")) setTexture(tag.getString("Texture"));
    }
}
