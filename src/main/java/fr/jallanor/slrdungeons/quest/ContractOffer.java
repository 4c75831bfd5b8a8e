package fr.jallanor.slrdungeons.quest;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.GateOffer;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooses which dungeons a contract may name for a hunter.
 */
public final class ContractOffer {

    private ContractOffer() {}

    /**
     * Whether the hunter may take this dungeon: when its rank asks for a level,
     * the hunter must have it.
     *
     * @param margin the world's level margin
     */
    public static boolean canTake(DungeonEntry dungeon, int hunterLevel, int margin) {
        // Dungeons whose rank asks for no level are always open. The margin only feeds the level
        // check.
        return !GateOffer.asksTheLevel(dungeon.rank())
                || GateOffer.hasTheLevel(hunterLevel, dungeon.minLevel(), margin);
    }

    /**
     * The dungeons a contract of {@code own} rank could name for this hunter:
     * those at the rank or one above it, or failing that, those of the highest
     * rank below it.
     */
    public static List<DungeonEntry> candidates(Iterable<DungeonEntry> catalogue, DungeonRank own,
                                                int hunterLevel, int margin) {
        List<DungeonEntry> preferred = new ArrayList<>();
        List<DungeonEntry> below = new ArrayList<>();
        // This tracks the best rank below the hunter's own. The below list only ever holds
        // dungeons of that one rank.
        int highestBelow = Integer.MIN_VALUE;
        for (DungeonEntry dungeon : catalogue) {
            // Ranks beyond SoloCraft, and dungeons the hunter cannot take, are never offered.
            if (dungeon.rank().beyondSoloCraft() || !canTake(dungeon, hunterLevel, margin)) continue;
            int gap = dungeon.rank().numeric() - own.numeric();
            if (gap >= 0 && gap <= 1) {
                // At the hunter's rank, or one above it.
                preferred.add(dungeon);
            } else if (gap < 0) {
                // Fallback: keep only the highest rank found below the hunter's own.
                int numeric = dungeon.rank().numeric();
                if (numeric > highestBelow) {
                    highestBelow = numeric;
                    below.clear();
                }
                if (numeric == highestBelow) below.add(dungeon);
            }
        }
        // For example, a C-rank hunter with only D and E dungeons open gets the D ones. The result
        // may be empty.
        return preferred.isEmpty() ? below : preferred;
    }
}
