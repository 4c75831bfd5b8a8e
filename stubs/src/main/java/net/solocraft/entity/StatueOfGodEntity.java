// Stand-in for SoloCraft's net.solocraft.entity.StatueOfGodEntity (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** The Statue of God (a plain mob). */
public class StatueOfGodEntity extends Mob {
    public StatueOfGodEntity(EntityType<? extends StatueOfGodEntity> type, Level level) {
        super(type, level);
    }
}
