// Stand-in for SoloCraft's net.solocraft.entity.StatueswordEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls. (Internal: the type behind SololevelingModEntities.STATUESWORD.)
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A sword-bearing temple statue (a plain mob). */
public class StatueswordEntity extends Mob {
    public StatueswordEntity(EntityType<? extends StatueswordEntity> type, Level level) {
        super(type, level);
    }
}
