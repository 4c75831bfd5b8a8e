// Stand-in for Minecraft's net.minecraft.world.item.alchemy.Potion (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Potion[" + name + "]";
    }
}
