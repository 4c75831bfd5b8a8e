// Stand-in for Minecraft's net.minecraft.world.item.AxeItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public AxeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
