// Stand-in for SoloCraft's net.solocraft.entity.ShadowSold1Entity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** SoloCraft's own shadow soldier (a plain mob), the body a raised soul takes; in the minecraft:shadows tag. */
public class ShadowSold1Entity extends Mob {
    public ShadowSold1Entity(EntityType<? extends ShadowSold1Entity> type, Level level) {
        super(type, level);
    }
}
