// Stand-in for Minecraft's net.minecraft.world.entity.ai.navigation.GroundPathNavigation (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Navigation for walking mobs. */
public class GroundPathNavigation extends PathNavigation {

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }
}
