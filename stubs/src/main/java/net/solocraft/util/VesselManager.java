// Stand-in for SoloCraft's net.solocraft.util.VesselManager (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/**
 * Monarch vessels: a vessel gives its job to the player who holds it. A player holds at most {@link #vesselLimit} vessel,
 * so taking another is refused ({@link AssignmentResult#LOCKED}) unless forced.
 */
public final class VesselManager {

    private static final List<VesselDefinition> VESSELS = List.of(
            new VesselDefinition(1, "Ashborn"));

    private VesselManager() {}

    public enum AssignmentResult { SUCCESS, LOCKED, ALREADY_ASSIGNED, INVALID }

    public record VesselDefinition(int jobId, @Nullable String name) {}

    /** The vessel the player holds (by their vesselType variable), or null. */
    @Nullable
    public static VesselDefinition currentDefinition(ServerPlayer player) {
        String type = SololevelingModVariables.of(player).vesselType;
        if (type == null || type.isBlank()) return null;
        for (VesselDefinition vessel : VESSELS) {
            if (type.equalsIgnoreCase(vessel.name())) return vessel;
        }
        return null;
    }

    /** The vessel that gives {@code job}, or null. */
    @Nullable
    public static VesselDefinition definitionForJob(int job) {
        for (VesselDefinition vessel : VESSELS) {
            if (vessel.jobId() == job) return vessel;
        }
        return null;
    }

    /**
     * Gives the player a vessel and its job, as the awakening does: the player holds the System from then on
     * ({@code Player}), and the variables go to their client. Refused when they hold another vessel, unless forced.
     */
    public static AssignmentResult assignPlayer(ServerPlayer player, VesselDefinition definition, boolean force) {
        if (definition == null || definition.name() == null) return AssignmentResult.INVALID;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        VesselDefinition current = currentDefinition(player);
        if (definition.equals(current) && vars.JOB == definition.jobId()) return AssignmentResult.ALREADY_ASSIGNED;
        if (!force && current != null && vesselLimit(player) <= 1) return AssignmentResult.LOCKED;
        vars.Player = true;
        vars.JOB = definition.jobId();
        vars.vesselType = definition.name();
        vars.vesselIdentity = player.getUUID().toString();
        vars.syncPlayerVariables(player);
        return AssignmentResult.SUCCESS;
    }

    /** How many vessels a player may hold. */
    public static int vesselLimit(ServerPlayer player) {
        return 1;
    }
}
