// Stand-in for SoloCraft's net.solocraft.entity.BeruShadowEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Beru as a shadow soldier (a plain mob). */
public class BeruShadowEntity extends Mob {
    public BeruShadowEntity(EntityType<? extends BeruShadowEntity> type, Level level) {
        super(type, level);
    }
}
