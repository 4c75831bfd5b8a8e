// Stand-in for SoloCraft's net.solocraft.util.ShadowExperienceManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.world.entity.LivingEntity;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;

/** The XP a victim is worth to the shadows that fought it: its max health, plus 10% a level. */
public final class ShadowExperienceManager {
    private ShadowExperienceManager() {}

    public static int targetXpPool(LivingEntity victim) {
        if (victim == null) return 0;
        double level = Math.max(0.0, DungeonLevelHelper.levelOf(victim));
        return (int) Math.round(Math.max(1.0, victim.getMaxHealth()) * (1.0 + level * 0.1));
    }
}
