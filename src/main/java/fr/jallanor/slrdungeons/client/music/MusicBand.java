package fr.jallanor.slrdungeons.client.music;

import fr.jallanor.slrdungeons.api.DungeonRank;

import javax.annotation.Nullable;

/**
 * A music intensity band; {@link #of} groups the dungeon ranks into bands.
 */
public enum MusicBand {
    CALM("calm"),
    HEAVY("heavy"),
    EPIC("epic"),
    /** Monarch bosses, and the victory over a monarch or a god-rank boss. */
    MONARCH("monarch");

    final String key;

    MusicBand(String key) {
        this.key = key;
    }

    /**
     * A null rank (unknown creature with no matching colour) counts as CALM.
     */
    static MusicBand of(@Nullable DungeonRank rank) {
        if (rank == null) return CALM;
        // With no default branch, adding a DungeonRank without a case here fails to compile.
        return switch (rank) {
            case E, D, C -> CALM;
            case B, A, S -> HEAVY;
            case SS, NATIONAL, GOD -> EPIC;
        };
    }

    /** The higher of two bands. */
    static MusicBand max(MusicBand a, MusicBand b) {
        // On a tie, a is returned.
        return a.ordinal() >= b.ordinal() ? a : b;
    }
}
