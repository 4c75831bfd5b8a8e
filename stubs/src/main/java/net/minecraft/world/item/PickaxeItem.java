// Stand-in for Minecraft's net.minecraft.world.item.PickaxeItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(Tier tier, Properties properties) {
        super(tier, properties);
    }
}
