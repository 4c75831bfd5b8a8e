package fr.jallanor.slrdungeons.client;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Borrowed look-alike skins, by creature id. Currently none: every creature keeps the
 * generic body.
 */
public final class ExternalSkins {

    private static final String THEIR_HUMAN = "sololeveling:textures/entities/human_base.png";

    /** creature id → skin id string. Empty. */
    private static final Map<String, String> BORROWED = Map.of();

    private ExternalSkins() {}

    /** The borrowed texture's id string, or `null` for the generic body. */
    @Nullable
    public static String forCreature(String creatureId) {
        // Map.of() maps reject null lookups, so a null creatureId throws NullPointerException
        // instead of returning null.
        return BORROWED.get(creatureId);
    }
}
