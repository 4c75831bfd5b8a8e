package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.solocraft.dkc.DkcFloorRegistry;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure;
import net.solocraft.procedures.XPGainProcedure;
import net.solocraft.util.LevelCapRules;

/**
 * Bridges over SoloCraft hunter state used by the bonus hunter items.
 * Every capability read goes through Optional, so a missing capability
 * yields a neutral answer instead of an error.
 */
final class SoloCraftHunter {

    private SoloCraftHunter() {
    }

    /* ---------------- mana ---------------- */

    static double currentMana(Player player) {
        return SoloCraftCompat.getCurrentMana(player);
    }

    static double maximumMana(Player player) {
        return SoloCraftCompat.getMaximumMana(player);
    }

    /**
     * Adds mana to the player's pool, clamped to the current maximum.
     *
     * @return the mana actually restored — {@code 0.0} when the pool
     *         was full, the capability is unavailable, or
     *         {@code amount} is not positive
     */
    static double restoreMana(ServerPlayer player, double amount) {
        // Non-positive amounts return early, so this can never drain mana.
        if (amount <= 0.0) {
            return 0.0;
        }
        double maximum = maximumMana(player);
        return variables(player).map(vars -> {
            // A pool already at or above the maximum is left alone and never clamped down.
            if (vars.MP >= maximum) {
                return 0.0;
            }
            double before = vars.MP;
            // For example, with a maximum of 100, MP at 90 and an amount of 25, MP becomes 100 and
            // 10 is returned.
            vars.MP = Math.min(maximum, vars.MP + amount);
            // Sync runs only when MP changed.
            vars.syncPlayerVariables(player);
            return vars.MP - before;
        }).orElse(0.0);
    }

    /* ---------------- the System ---------------- */

    /** Whether the System has touched this hunter at all. */
    static boolean holdsSystem(Player player) {
        return variables(player).map(vars -> vars.Player).orElse(false);
    }

    /** The {@code systemReleased} flag. */
    static boolean released(Player player) {
        return variables(player).map(vars -> vars.systemReleased).orElse(false);
    }

    /* ---------------- level & XP ---------------- */

    static int level(Player player) {
        return SoloCraftCompat.getProgressLevel(player);
    }

    /** Whether the hunter stands at the dimension's level cap. */
    static boolean capped(ServerPlayer player) {
        return LevelCapRules.isCapped(level(player), SoloCraftCompat.levelCap(player.level()));
    }

    /** Total XP a hunter of the given level must have accrued. */
    static double requiredXpFor(int level) {
        return LevelCapRules.requiredXpFor(level);
    }

    /** Credits XP through SoloCraft's reward XP path. */
    static void awardXp(ServerPlayer player, int xp) {
        XPGainProcedure.awardRewardXp(player, xp);
    }

    /* ---------------- dimension ---------------- */

    static boolean onDemonCastleFloor(Level level) {
        // LinkageError is caught too, so a SoloCraft build without this registry answers false
        // instead of crashing the caller.
        try {
            return DkcFloorRegistry.isDkc(level);
        } catch (RuntimeException | LinkageError unreadable) {
            // An unreadable registry counts as not a Demon Castle floor.
            return false;
        }
    }

    /**
     * Sends the player home through SoloCraft's emergency-exit path.
     *
     * @return SoloCraft's answer, or {@code false} when the call threw
     */
    static boolean emergencyExit(ServerPlayer player) {
        // Any failure is logged and reported as false. The caller then keeps the scroll and starts
        // no cooldown.
        try {
            return DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(player);
        } catch (RuntimeException | LinkageError problem) {
            SlrLog.warn("return scroll: SoloCraft's exit failed for {}: {}",
                    player.getGameProfile().getName(), problem.toString());
            return false;
        }
    }

    private static Optional<SololevelingModVariables.PlayerVariables> variables(@Nullable Player player) {
        if (player == null) {
            return Optional.empty();
        }
        // This is an unchecked cast of the capability result. A null result is treated as an empty
        // Optional.
        Optional<SololevelingModVariables.PlayerVariables> variables = (Optional) player
                .getCapability(SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        return variables == null ? Optional.empty() : variables;
    }
}
