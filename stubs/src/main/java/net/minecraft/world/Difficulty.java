// Stand-in for Minecraft's net.minecraft.world.Difficulty (not served by any registry): only what slrdungeons calls.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

/**
 * Vanilla's Difficulty implements StringRepresentable, but this stub does not, so
 * getSerializedName is only a plain method here.
 */
public enum Difficulty {
    PEACEFUL(0, "peaceful"),
    EASY(1, "easy"),
    NORMAL(2, "normal"),
    HARD(3, "hard");

    private final int id;
    private final String key;

    Difficulty(int id, String key) {
        this.id = id;
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getSerializedName() {
        return key;
    }

    public Component getDisplayName() {
        return Component.translatable("options.difficulty." + key);
    }

    public static Difficulty byId(int id) {
        Difficulty[] values = values();
        return values[Math.floorMod(id, values.length)];
    }

    public static Difficulty byName(String name) {
        for (Difficulty difficulty : values()) {
            if (difficulty.key.equals(name)) {
                return difficulty;
            }
        }
        return null;
    }
}
