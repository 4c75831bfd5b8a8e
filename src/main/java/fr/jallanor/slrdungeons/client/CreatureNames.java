package fr.jallanor.slrdungeons.client;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.resources.ResourceLocation;

/** Creature and dungeon display names. */
public final class CreatureNames {

    private CreatureNames() {}

    /**
     * The name the player actually gave, else the creature's display name, else a pretty id.
     *
     * <p>Tries the id as written when it carries a namespace, else as an SLR one.
     */
    public static String shadow(String sent, String creatureId) {
        // A blank sent name counts as none.
        if (sent != null && !sent.isBlank()) return sent;
        if (creatureId == null || creatureId.isBlank()) {
            // No sent name and no id to show.
            return I18n.get("screen.slrdungeons.legion.unnamed");
        }
        // An id with a colon is parsed as written. Otherwise it is placed in the slrdungeons
        // namespace. Either call yields null for an invalid id.
        ResourceLocation id = creatureId.indexOf(':') >= 0
                ? ResourceLocation.tryParse(creatureId)
                : ResourceLocation.tryBuild("slrdungeons", creatureId);
        if (id != null) {
            String key = "entity." + id.getNamespace() + "." + id.getPath();
            if (I18n.exists(key)) return I18n.get(key);
        }
        // Shows the parsed path when there is one, so a namespace is dropped, and the raw id
        // otherwise.
        return SystemScreen.pretty(id != null ? id.getPath() : creatureId);
    }

    /** A dungeon's display name: `dungeon.slrdungeons.*`, falling back to the sent name. */
    public static String dungeon(String id, String fallback) {
        String key = "dungeon.slrdungeons." + id;
        return I18n.exists(key) ? I18n.get(key) : fallback;
    }
}
