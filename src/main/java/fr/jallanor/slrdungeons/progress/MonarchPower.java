/*
 * Defines the monarch powers, each with a stable id, a cost and a chat colour. The id builds the
 * translation keys for a power's name, tell and line text, and byId maps a string back to a
 * constant. everything() sums every cost: with the six constants shown, 3 + 2 + 4 + 2 + 2 + 3 =
 * 16.
 */
package fr.jallanor.slrdungeons.progress;

import java.util.Locale;

import net.minecraft.ChatFormatting;

public enum MonarchPower {

    UNBROKEN_WILL("unbroken_will", 3, ChatFormatting.DARK_RED),

    SHADOW_TITHE("shadow_tithe", 2, ChatFormatting.DARK_PURPLE),

    SOVEREIGN_RETURN("sovereign_return", 4, ChatFormatting.GOLD),

    LEGION_REACH("legion_reach", 2, ChatFormatting.AQUA),

    GATEKEEPER("gatekeeper", 2, ChatFormatting.GREEN),

    CROWN_TOLL("crown_toll", 3, ChatFormatting.YELLOW);

    /** Stable id. Also the lang-key component. */
    private final String id;

    /** What it takes to unlock. */
    private final int cost;

    /** Chat colour of the name. */
    private final ChatFormatting colour;

    MonarchPower(String id, int cost, ChatFormatting colour) {
        this.id = id;
        this.cost = cost;
        this.colour = colour;
    }

    public String id() {
        return id;
    }

    public int cost() {
        return cost;
    }

    public ChatFormatting colour() {
        return colour;
    }

    /**
     * For GATEKEEPER this gives "power.slrdungeons.gatekeeper"; tellKey and lineKey append ".tell"
     * and ".line" to it.
     */
    public String nameKey() {
        return "power.slrdungeons." + id;
    }

    public String tellKey() {
        return nameKey() + ".tell";
    }

    public String lineKey() {
        return nameKey() + ".line";
    }

    public static MonarchPower byId(String wanted) {
        if (wanted == null) {
            return null;
        }
        // Ids are all lower case, so "Crown_Toll" still finds CROWN_TOLL; an unknown id returns
        // null, as null input does.
        String needle = wanted.toLowerCase(Locale.ROOT);

        for (MonarchPower power : values()) {
            if (power.id.equals(needle)) {
                return power;
            }
        }

        return null;
    }

    /** The total cost of every power. */
    public static int everything() {
        int total = 0;
        for (MonarchPower power : values()) {
            total += power.cost;
        }
        return total;
    }
}
