/*
 * Holds the fixed set of titles, each pairing an id and chat colour with one attribute and the
 * bonus it grants. The id is used both to build the title's translation keys and to find a title
 * again from text through byId, and isFlat tells which bonus is a plain number rather than a
 * percentage.
 */
package fr.jallanor.slrdungeons.progress;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * A title: one fixed bonus to one attribute, with its colour and translation keys.
 */
public enum Title {
    DRAGON_SLAYER("dragon_slayer", ChatFormatting.GOLD, Attributes.ATTACK_DAMAGE, 0.06),
    DOUBLE_DUNGEON_SURVIVOR("double_dungeon_survivor", ChatFormatting.LIGHT_PURPLE, Attributes.MAX_HEALTH, 0.08),
    ANT_KINGS_BANE("ant_kings_bane", ChatFormatting.RED, Attributes.ATTACK_DAMAGE, 0.05),
    STORM_RIDER("storm_rider", ChatFormatting.AQUA, Attributes.MOVEMENT_SPEED, 0.05),
    SHADOW_MONARCH("shadow_monarch", ChatFormatting.DARK_PURPLE, Attributes.MAX_HEALTH, 0.10),
    CRIMSON_HUNTER("crimson_hunter", ChatFormatting.DARK_RED, Attributes.ARMOR, 0.08),
    GATE_BREAKER("gate_breaker", ChatFormatting.YELLOW, Attributes.ATTACK_SPEED, 0.06),
    // The one FLAT title - every other bonus is a percentage.
    ARCHIVIST("archivist", ChatFormatting.GREEN, Attributes.LUCK, 1.0);

    /**
     * Changing an id changes every translation key built from it and the text byId accepts.
     */
    private final String id;
    private final ChatFormatting colour;
    private final Holder<Attribute> attribute;
    private final double bonus;

    Title(String id, ChatFormatting colour, Holder<Attribute> attribute, double bonus) {
        this.id = id; this.colour = colour; this.attribute = attribute; this.bonus = bonus;
    }

    public String id() { return id; }
    public ChatFormatting colour() { return colour; }
    public Holder<Attribute> attribute() { return attribute; }
    public double bonus() { return bonus; }

    /**
     * Whether this title's bonus is a FIXED number rather than a percentage.
     */
    public boolean isFlat() { return this == ARCHIVIST; }

    /**
     * Keys grow from the id, so DRAGON_SLAYER gives "title.slrdungeons.dragon_slayer" and, for
     * earnedKey, "title.slrdungeons.dragon_slayer.earned".
     */
    public String nameKey() { return "title.slrdungeons." + id; }
    public String earnedKey() { return "title.slrdungeons." + id + ".earned"; }
    public String howKey() { return "title.slrdungeons." + id + ".how"; }

    /**
     * Case is ignored, so "Dragon_Slayer" finds DRAGON_SLAYER, while null or an unknown id returns
     * null, which callers must handle.
     */
    public static Title byId(String value) {
        for (Title title : values()) {
            if (title.id.equalsIgnoreCase(value)) return title;
        }
        return null;
    }
}
