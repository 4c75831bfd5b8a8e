package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.solocraft.entity.DatapackGateEntity;

/**
 * Hands a dungeon site back to the pool when the gate that owns it is removed.
 *
 * <p>The condition is read off {@link Entity#getRemovalReason()}: a gate leaving the level without
 * a removal reason, or merely unloaded, keeps its site.
 */
public final class GateSiteReclaim {

    private GateSiteReclaim() {
    }

    @SubscribeEvent
    public static void onGateLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof DatapackGateEntity gate)
                || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity.RemovalReason reason = gate.getRemovalReason();
        // No removal reason means the gate only left tracking, so its site stays booked.
        if (reason == null) {
            // Leaving tracking is not dying: keep the booking.
            SlrLog.debug("gate {} stopped being tracked without being removed; its dungeon site stays booked",
                    gate.getUUID());
            return;
        }
        if (!aRealRemoval(reason)) {
            return; // unloaded, not gone: the site is still its own
        }
        // Reached only for KILLED and DISCARDED.
        GateOpener.releaseSite(gate, level);
        SlrLog.debug("gate {} was removed ({}); handed its dungeon site back to the pool", gate.getUUID(), reason);
    }

    /** Killed or discarded; unloads and dimension changes keep the site. */
    private static boolean aRealRemoval(Entity.RemovalReason reason) {
        // An exhaustive switch over RemovalReason: a new reason will not compile until it is
        // sorted here.
        return switch (reason) {
            case KILLED, DISCARDED -> true;
            case UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION -> false;
        };
    }
}
