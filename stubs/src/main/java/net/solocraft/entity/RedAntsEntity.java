// Stand-in for SoloCraft's net.solocraft.entity.RedAntsEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls. (Internal: the type behind SololevelingModEntities.RED_ANTS.)
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A red ant of Jeju island (a plain mob). */
public class RedAntsEntity extends Mob {
    public RedAntsEntity(EntityType<? extends RedAntsEntity> type, Level level) {
        super(type, level);
    }
}
