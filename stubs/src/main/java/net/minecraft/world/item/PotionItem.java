// Stand-in for Minecraft's net.minecraft.world.item.PotionItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class PotionItem extends Item {
    public PotionItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.DRINK;
    }
}
