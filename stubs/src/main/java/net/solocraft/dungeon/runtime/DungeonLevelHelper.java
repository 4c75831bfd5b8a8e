// Stand-in for SoloCraft's net.solocraft.dungeon.runtime.DungeonLevelHelper (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon.runtime;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.solocraft.network.SololevelingModVariables;

/**
 * Levels of entities: a player's is their hunter level; any other entity's is kept in its persistent data under
 * {@code slr_dungeon_level} (the older {@code Level} key is still read).
 */
public final class DungeonLevelHelper {

    public static final String TAG_LEVEL = "slr_dungeon_level";
    public static final String TAG_LEGACY_LEVEL = "Level";

    private DungeonLevelHelper() {}

    /** The entity's level; 0 for null or an entity that has none. */
    public static double levelOf(Entity entity) {
        if (entity == null) return 0.0;
        if (entity instanceof Player player) return SololevelingModVariables.of(player).Level;
        CompoundTag data = entity.getPersistentData();
        if (data.contains(TAG_LEVEL)) return data.getDouble(TAG_LEVEL);
        if (data.contains(TAG_LEGACY_LEVEL)) return data.getDouble(TAG_LEGACY_LEVEL);
        return 0.0;
    }

    public static void setEntityLevel(LivingEntity entity, int level) {
        if (entity == null) return;
        if (entity instanceof Player player) {
            SololevelingModVariables.of(player).Level = Math.max(1, level);
            return;
        }
        entity.getPersistentData().putInt(TAG_LEVEL, Math.max(0, level));
    }

    /** {@code requested} rounded to the nearest level and kept within {@code min..max} (NaN gives min). */
    public static int clampLevel(double requested, int min, int max) {
        int low = Math.min(min, max);
        int high = Math.max(min, max);
        if (Double.isNaN(requested)) return low;
        long rounded = Math.round(requested);
        return (int) Math.max(low, Math.min(high, rounded));
    }
}
