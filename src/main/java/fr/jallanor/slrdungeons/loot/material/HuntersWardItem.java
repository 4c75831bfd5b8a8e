package fr.jallanor.slrdungeons.loot.material;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Hunter's Ward — carried, not used. {@link HuntersWardHandler} spends
 * one from the inventory when a blow would kill the holder, leaving them at
 * 20% of max health with brief resistance and regeneration.
 */
public class HuntersWardItem extends Item {

    /**
     * There is no use override: the ward acts only through HuntersWardHandler, which finds it in
     * the main inventory or offhand.
     */
    public HuntersWardItem(Item.Properties props) {
        super(props.rarity(Rarity.RARE).stacksTo(4));
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.GOLD);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The summary and source lines follow the vanilla lines.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunters_ward.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.hunters_ward.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return true; // always glints
    }
}
