// Stand-in for SoloCraft's net.solocraft.entity.StatuehammerEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls. (Internal: the type behind SololevelingModEntities.STATUEHAMMER.)
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** A hammer-bearing temple statue (a plain mob). */
public class StatuehammerEntity extends Mob {
    public StatuehammerEntity(EntityType<? extends StatuehammerEntity> type, Level level) {
        super(type, level);
    }
}
