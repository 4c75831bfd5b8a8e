// Stand-in for SoloCraft's net.solocraft.util.SystemAuthorityManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.network.SololevelingModVariables;

/** The System's authority over hunters: the level cap, the finale, and release from the System. */
public final class SystemAuthorityManager {

    private SystemAuthorityManager() {}

    /** The hunter level the System allows before its finale: the soloLevelingLevelCap game rule (0 = no cap). */
    public static int levelCap(LevelAccessor level) {
        return level.getLevelData().getGameRules().getInt(SololevelingModGameRules.SOLO_LEVELING_LEVEL_CAP);
    }

    /** The finale opens to a hunter who has reached a level cap. */
    public static boolean isFinaleAvailable(Entity entity) {
        return entity instanceof Player player
                && LevelCapRules.isCapped((int) SololevelingModVariables.of(player).Level, levelCap(player.level()));
    }

    public static boolean isReleased(ServerPlayer player) {
        return SololevelingModVariables.of(player).systemReleased;
    }
}
