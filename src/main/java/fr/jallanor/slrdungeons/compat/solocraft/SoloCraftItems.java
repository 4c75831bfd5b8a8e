package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.solocraft.init.SololevelingModItems;

/**
 * SoloCraft item lookups used by the addon, plus the gold value of mana crystals by rank.
 */
public final class SoloCraftItems {

    /** Mana-crystal unit value in gold, by rank. */
    private static final Map<DungeonRank, Integer> GOLD_VALUE = new EnumMap<>(DungeonRank.class);

    static {
        // The values rise in steps of ×2 or ×3. For example, one A crystal is worth 32 E crystals
        // (320 / 10), and one S crystal is worth 64.
        GOLD_VALUE.put(DungeonRank.E, 10);
        GOLD_VALUE.put(DungeonRank.D, 20);
        GOLD_VALUE.put(DungeonRank.C, 60);
        GOLD_VALUE.put(DungeonRank.B, 180);
        GOLD_VALUE.put(DungeonRank.A, 320);
        GOLD_VALUE.put(DungeonRank.S, 640);
    }

    private SoloCraftItems() {}

    /**
     * The SoloCraft mana crystal for a rank. Ranks beyond SoloCraft's ladder use the S crystal.
     */
    public static Item manaCrystal(DungeonRank rank) {
        // This is an exhaustive enum switch expression: a new DungeonRank constant without a case
        // here stops compilation.
        return switch (rank) {
            case E -> SololevelingModItems.MANA_CRYSTAL_E.get();
            case D -> SololevelingModItems.MANA_CRYSTAL_D.get();
            case C -> SololevelingModItems.MANA_CRYSTAL_C.get();
            case B -> SololevelingModItems.MANA_CRYSTAL_B.get();
            case A -> SololevelingModItems.MANA_CRYSTAL_A.get();
            case S, SS, NATIONAL, GOD -> SololevelingModItems.MANA_CRYSTAL_S.get();
        };
    }

    /** Gold unit value for a rank; defaults to 10 for ranks without an entry. */
    public static int goldValue(DungeonRank rank) {
        // Ranks beyond SoloCraft's ladder pay the S value.
        DungeonRank paid = rank.beyondSoloCraft() ? DungeonRank.S : rank;
        // Ranks beyond SoloCraft are mapped to S first, and E through S all have entries, so those
        // ranks never fall back to the 10 default.
        return GOLD_VALUE.getOrDefault(paid, 10);
    }

    /** SoloCraft's datapack gate spawn egg. */
    public static Item datapackGateSpawnEgg() {
        return SololevelingModItems.DATAPACK_GATE_SPAWN_EGG.get();
    }
}
