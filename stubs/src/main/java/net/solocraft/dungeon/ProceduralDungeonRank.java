// Stand-in for SoloCraft's net.solocraft.dungeon.ProceduralDungeonRank (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.dungeon;

/** Ranks of procedural dungeon gates, with their numeric rank (E = 1 ... S = 6). */
public enum ProceduralDungeonRank {
    E(1), D(2), C(3), B(4), A(5), S(6);

    public final int numericRank;

    ProceduralDungeonRank(int numericRank) {
        this.numericRank = numericRank;
    }
}
