package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

/**
 * Warns, once the server has started, when SoloCraft's level cap sits below the level
 * God dungeons need, so God gates could never appear.
 *
 * <p>This is a log line, not an enforcement: the cap is read from SoloCraft, the
 * shortfall is reported as a warning, and otherwise only a debug line is written.
 */
public final class GodReachability {

    /** The default of the gate level margin game rule. */
    private static final int DEFAULT_LEVEL_MARGIN = 15;

    private GodReachability() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        ServerLevel overworld = event.getServer().overworld();
        OptionalInt lowestGodMin = lowestMinimum();
        // Nothing to check without an overworld or when no God dungeon is loaded, so neither line
        // is logged.
        if (overworld == null || lowestGodMin.isEmpty()) return;

        // The margin game rule is read from the overworld and falls back to 15 when unset.
        int margin = GateOffer.margin(SlrGameRules.count(overworld,
                SlrGameRules.GATE_LEVEL_MARGIN, DEFAULT_LEVEL_MARGIN));
        int neededLevel = neededLevel(lowestGodMin.getAsInt(), margin);
        int cap = SoloCraftCompat.levelCap(overworld);

        // A cap of 0 never warns, because zero means no cap at all.
        if (capKeepsGodOut(cap, neededLevel)) {
            SlrLog.warn("God gates cannot appear: soloLevelingLevelCap is {}, God dungeons"
                    + " need level {}; set it to 300 or 0. (Lowest God minimum {} less"
                    + " slrGateLevelMargin {}.)",
                    cap, neededLevel, lowestGodMin.getAsInt(), margin);
        } else {
            SlrLog.debug("God reachability: soloLevelingLevelCap {} ({}), God dungeons"
                    + " need level {}", cap, cap == 0 ? "no cap" : "reaches it", neededLevel);
        }
    }

    /** The lowest minimum level among God dungeons, or empty when none are loaded. */
    public static OptionalInt lowestMinimum() {
        return ContentIndex.dungeonList().stream()
                .filter(entry -> entry.rank() == DungeonRank.GOD)
                .mapToInt(DungeonEntry::minLevel)
                .min();
    }

    /** The minimum level less the margin, never below zero. */
    public static int neededLevel(int minLevel, int marginRule) {
        // The subtraction is done in long so that a very low minimum cannot wrap around. Below
        // zero it is clamped, so if the margin works out to 15, a minimum of 10 needs level 0 and
        // a minimum of 300 needs 285.
        return (int) Math.max(0L, (long) minLevel - GateOffer.margin(marginRule));
    }

    /** A cap below the needed level keeps God gates out; zero means uncapped. */
    public static boolean capKeepsGodOut(int levelCap, int neededLevel) {
        // For example, a cap of 250 against a needed level of 285 keeps God out, while a cap of 0
        // or 300 does not.
        return levelCap != 0 && levelCap < neededLevel;
    }
}
