// Stand-in for Minecraft's net.minecraft.world.item.TridentItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class TridentItem extends Item {
    public TridentItem(Properties properties) {
        super(properties);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.SPEAR;
    }
}
