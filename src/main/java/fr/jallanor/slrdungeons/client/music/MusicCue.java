package fr.jallanor.slrdungeons.client.music;

/**
 * What the music should express. Each cue names its tracks by key and carries a relative volume;
 * {@link #SILENCE} has no tracks at all.
 */
public enum MusicCue {
    /**
     * A null key means no tracks: MusicTracks.resolve returns false. Ordinal order is the priority
     * used by BossBarWatch.settle.
     */
    SILENCE(null, 0f),
    EXPLORE("explore", 0.45f),
    COMBAT("combat", 0.75f),
    PENALTY("penalty", 0.8f),
    BOSS("boss", 0.9f),
    GOD("god", 1f),
    /** Played once, never looped. */
    VICTORY("victory", 0.9f);

    final String key;

    /** Volume of the cue's tracks, relative to the player's music volume. */
    final float level;

    MusicCue(String key, float level) {
        this.key = key;
        this.level = level;
    }
}
