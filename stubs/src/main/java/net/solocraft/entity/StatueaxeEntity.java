// Stand-in for SoloCraft's net.solocraft.entity.StatueaxeEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls. (Internal: the type behind SololevelingModEntities.STATUEAXE.)
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** An axe-bearing temple statue (a plain mob). */
public class StatueaxeEntity extends Mob {
    public StatueaxeEntity(EntityType<? extends StatueaxeEntity> type, Level level) {
        super(type, level);
    }
}
