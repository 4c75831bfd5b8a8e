package fr.jallanor.slrdungeons.story;

/** The kinds of goal a story gate can ask of a hunter. */
public enum StoryGoal {
    /**
     * Declaration order sets each constant's ordinal, so reordering changes ordinal() and
     * compareTo.
     */
    SLAY,
    HUNT,
    CULL,
    CHAMPION,
    CLEAR,
    EXPEDITION,
    CRIMSON,
    PURGE,
    EXTRACT,
    PROMOTE,
    COLLECT,
    LEARN,
    RANK,
    ASCEND,
    BEAR,
    SWARM,
    REGICIDE,
    TRIAL,
    AUTHORITY,
    TRADE,
    COURT,
    CODEX,
    FLAWLESS,
    SHADOWS_ONLY,
    SWIFT,
    UNTOUCHED,
    ENDURE,
    SOLO,
    HARVEST,
    BESIEGED,
    SCARRED,
    CONSORT,
    DEFIANT,
}
