// Stand-in for Minecraft's net.minecraft.world.item.BowItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class BowItem extends Item {
    public BowItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BOW;
    }
}
