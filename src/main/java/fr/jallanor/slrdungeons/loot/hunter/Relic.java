package fr.jallanor.slrdungeons.loot.hunter;

import net.minecraft.ChatFormatting;

/**
 * The four relics a Hunter can carry. Each is a real item in the registry, while the
 * passive it grants lives in one place, in {@link RelicHandler}.
 */
public enum Relic {

    /** Fire resistance, and more damage dealt while in a dungeon. */
    EMBER_HEART("relic_ember_heart", ChatFormatting.GOLD),
    /** A chance to slow whatever it hits. */
    FROST_EYE("relic_frost_eye", ChatFormatting.AQUA),
    /** More health, more knockback resistance. */
    IRON_WILL("relic_iron_will", ChatFormatting.GRAY),
    /** Senses nearby gates and the marked hidden place. */
    HUNTERS_EYE("relic_hunters_eye", ChatFormatting.GREEN);

    /**
     * Builds the tooltip keys "tooltip.slrdungeons.<itemId>.summary" and ".source".
     */
    private final String itemId;
    /**
     * Applied to the item's display name.
     */
    private final ChatFormatting colour;

    Relic(String itemId, ChatFormatting colour) {
        this.itemId = itemId;
        this.colour = colour;
    }

    public String itemId() {
        return itemId;
    }

    public ChatFormatting colour() {
        return colour;
    }
}
