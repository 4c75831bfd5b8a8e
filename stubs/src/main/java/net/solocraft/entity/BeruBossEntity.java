// Stand-in for SoloCraft's net.solocraft.entity.BeruBossEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Beru, the ant king of Jeju island; plays the animation it was last told to. */
public class BeruBossEntity extends Mob {

    public static final EntityDataAccessor<String> ANIMATION =
            SynchedEntityData.defineId(BeruBossEntity.class, EntityDataSerializers.STRING);

    public BeruBossEntity(EntityType<? extends BeruBossEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(ANIMATION, "undefined");
    }

    public void setAnimation(String animation) {
        entityData.set(ANIMATION, animation);
    }

    public String getAnimation() {
        return entityData.get(ANIMATION);
    }
}
