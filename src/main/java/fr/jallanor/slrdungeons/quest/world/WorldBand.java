package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.api.DungeonRank;

/**
 * A slice of the open world by hunter rank and level. A quest belongs to a
 * band and is read by hunters who stand in it.
 */
public enum WorldBand {
    E_D("e_d", DungeonRank.E, 0, 15),
    C_B("c_b", DungeonRank.C, 0, 35),
    A("a", DungeonRank.A, 0, 60),
    S("s", DungeonRank.S, 0, 90),
    /**
     * BEYOND keeps S as its rank floor and adds SS's minimum level. of() reaches it only from rank
     * S.
     */
    BEYOND("beyond", DungeonRank.S, DungeonRank.SS.minLevel(), 130);

    private final String id;
    /** The lowest rank of this band. */
    private final DungeonRank floor;
    /** The lowest level of this band; 0 when only the rank matters. */
    private final int floorLevel;
    /** Points paid when nothing else is named. */
    private final int fallbackPoints;

    WorldBand(String id, DungeonRank floor, int floorLevel, int fallbackPoints) {
        this.id = id;
        this.floor = floor;
        this.floorLevel = floorLevel;
        this.fallbackPoints = fallbackPoints;
    }

    public String id() {
        return id;
    }

    public DungeonRank floor() {
        return floor;
    }

    public int floorLevel() {
        return floorLevel;
    }

    public int fallbackPoints() {
        return fallbackPoints;
    }

    /** The lang key the book names a band by. */
    public String nameKey() {
        return "worldquest.slrdungeons.band." + id;
    }

    /**
     * The band a hunter of this rank and level stands in. Below rank S the
     * level plays no part, so {@link #BEYOND} is reached only from S.
     */
    public static WorldBand of(int rank, int level) {
        // Checked from the highest rank down, so each test only has to give a lower bound.
        if (rank >= DungeonRank.S.numeric()) {
            // At rank S, a level of BEYOND's floor level or more gives BEYOND, and anything lower
            // gives S.
            return level >= BEYOND.floorLevel ? BEYOND : S;
        }
        if (rank >= DungeonRank.A.numeric()) {
            return A;
        }
        if (rank >= DungeonRank.C.numeric()) {
            return C_B;
        }
        // Every rank below C, including D, falls into E_D.
        return E_D;
    }

    public static WorldBand byId(String id) {
        for (WorldBand band : values()) {
            if (band.id.equals(id)) {
                return band;
            }
        }
        // An unknown or null id falls back to E_D.
        return E_D;
    }
}
