// Stand-in for SoloCraft's net.solocraft.util.SystemAuthorityManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.network.SololevelingModVariables;

/** The System's authority over hunters: the level cap, the finale, and release from the System. */
public final class SystemAuthorityManager {

    /** The hunter level the System allows before its finale. */
    public static final int LEVEL_CAP = 100;

    private SystemAuthorityManager() {}

    public static int levelCap(LevelAccessor level) {
        return LEVEL_CAP;
    }

    /** The finale opens to a hunter who has reached the level cap. */
    public static boolean isFinaleAvailable(Entity entity) {
        return entity instanceof Player player
                && SololevelingModVariables.of(player).Level >= levelCap(player.level());
    }

    public static boolean isReleased(ServerPlayer player) {
        return SololevelingModVariables.of(player).systemReleased;
    }
}
