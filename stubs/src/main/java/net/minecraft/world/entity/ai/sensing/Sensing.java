// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** What a mob can see: here, anything in the same level (no terrain to block the view). */
public class Sensing {

    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public void tick() {
    }

    public boolean hasLineOfSight(Entity entity) {
        return mob.hasLineOfSight(entity);
    }
}
