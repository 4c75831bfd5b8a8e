// Stand-in for Minecraft's net.minecraft.world.item.component.Unbreakable (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item.component;

public record Unbreakable(boolean showInTooltip) {
    public Unbreakable withTooltip(boolean show) {
        return new Unbreakable(show);
    }
}
