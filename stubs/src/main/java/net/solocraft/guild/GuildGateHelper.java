// Stand-in for SoloCraft's net.solocraft.guild.GuildGateHelper (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.guild;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.entity.Portal1Entity;

/** Guild reservations of gates, kept in the gate's persistent data under {@link #TAG_RESERVED_GUILD}. */
public final class GuildGateHelper {

    public static final String TAG_RESERVED_GUILD = "sololeveling_reserved_guild";

    private GuildGateHelper() {}

    /** Gates a guild can reserve: dungeon portals. */
    public static boolean isDeployableGate(Entity entity) {
        return entity instanceof Portal1Entity;
    }

    /** The gate's numeric rank (E = 1 ... S = 6); 0 when unranked or not a gate. */
    public static int gateRank(Entity entity) {
        if (entity instanceof DatapackGateEntity gate) {
            return DatapackDungeonGateHandler.rank(gate).map(rank -> rank.numericRank).orElse(0);
        }
        return 0;
    }

    /** Reserves a gate for a guild; false when it is not a gate or is already reserved. */
    public static boolean reserve(Entity gate, GuildData guild) {
        if (!isDeployableGate(gate) || isGateReserved(gate)) return false;
        gate.getPersistentData().putString(TAG_RESERVED_GUILD, guild.name);
        return true;
    }

    public static boolean isGateReserved(Entity entity) {
        return entity != null && !entity.getPersistentData().getString(TAG_RESERVED_GUILD).isBlank();
    }

    @Nullable
    public static String reservedGuildName(Entity entity) {
        return isGateReserved(entity) ? entity.getPersistentData().getString(TAG_RESERVED_GUILD) : null;
    }

    public static void clearReservation(Entity entity) {
        if (entity != null) entity.getPersistentData().remove(TAG_RESERVED_GUILD);
    }
}
