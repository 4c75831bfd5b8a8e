// Stand-in for SoloCraft's net.solocraft.procedures.ShadowKillCreditHelper (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.solocraft.util.ShadowMonarchManager;

/** Who is credited with a death: the player who dealt it, the owner of the shadow that did, or the shooter of a projectile. */
public final class ShadowKillCreditHelper {
    private ShadowKillCreditHelper() {}

    @Nullable
    public static Player creditedPlayerForDeath(ServerLevel level, LivingEntity dead, @Nullable Entity source,
                                                @Nullable Entity direct) {
        Player found = credit(level, source);
        return found != null ? found : credit(level, direct);
    }

    @Nullable
    private static Player credit(ServerLevel level, @Nullable Entity entity) {
        if (entity == null) return null;
        if (entity instanceof Player player) return player;
        UUID owner = ShadowMonarchManager.getShadowOwnerUUID(entity);
        if (owner != null) return level.getPlayerByUUID(owner);
        if (entity instanceof Projectile projectile && projectile.getOwner() != null && projectile.getOwner() != entity) {
            return credit(level, projectile.getOwner());
        }
        return null;
    }
}
