package fr.jallanor.slrdungeons.quest.world;

/**
 * Who gives a quest.
 */
public enum WorldGiver {
    INSTRUCTOR("instructor", true),
    QUARTERMASTER("quartermaster", true),
    /**
     * Famous and hidden givers do not hand out quests in person.
     */
    FAMOUS("famous", false),
    HIDDEN("hidden", false);

    private final String id;
    private final boolean inPerson;

    WorldGiver(String id, boolean inPerson) {
        this.id = id;
        this.inPerson = inPerson;
    }

    public String id() {
        return id;
    }

    /** Whether this giver hands out quests in person. */
    public boolean inPerson() {
        return inPerson;
    }

    /** The lang key the book names a giver by. */
    public String nameKey() {
        return "worldquest.slrdungeons.giver." + id;
    }

    /**
     * Unlike WorldBand.byId, an unknown or null id gives null here, so callers must check the
     * result.
     */
    public static WorldGiver byId(String id) {
        for (WorldGiver giver : values()) {
            if (giver.id.equals(id)) {
                return giver;
            }
        }
        return null;
    }
}
