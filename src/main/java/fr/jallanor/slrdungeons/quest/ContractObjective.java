package fr.jallanor.slrdungeons.quest;

/**
 * What a dungeon contract asks for: a visible goal with a rank-scaled payout.
 */
public enum ContractObjective {
    SLAY("slay"),
    HUNT("hunt"),
    CULL("cull"),
    BREAK_HORNS("break_horns"),
    CHAMPION("champion"),
    CRIMSON("crimson"),
    PURGE("purge"),
    SWARM("swarm"),
    REGICIDE("regicide"),
    /**
     * Survey a named dungeon — clear it to its end boss, once.
     */
    EXPEDITION("expedition");

    private final String id;

    ContractObjective(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    /** Whether kills only count when they come from a dungeon of the contract's rank. */
    public boolean ranked() {
        // Unranked objectives count kills from any rank. Swarm and regicide kills are reported
        // with no rank at all.
        return this != REGICIDE && this != SWARM && this != EXPEDITION;
    }

    /** Whether the issuer rolls a concrete dungeon into the slip as the objective. */
    public boolean namesADungeon() {
        return this == EXPEDITION;
    }

    /** Single-hunt objectives: one kill completes the contract. */
    public boolean single() {
        // These objectives always get a count of 1 and pay at the boss XP tier.
        return this == HUNT || this == REGICIDE || this == EXPEDITION;
    }

    /** Translation key of the objective's one-line description (count + rank substituted). */
    public String descriptionKey() {
        return "contract.slrdungeons." + id;
    }

    public static @org.jetbrains.annotations.Nullable ContractObjective tryParse(String value) {
        for (ContractObjective objective : values()) {
            // This matches either the enum name, which save writes, or the id, ignoring case. No
            // match gives null.
            if (objective.name().equalsIgnoreCase(value) || objective.id.equalsIgnoreCase(value)) {
                return objective;
            }
        }
        return null;
    }
}
