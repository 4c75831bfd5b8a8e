/*
 * Defines an epic-rarity item whose name shows in bold dark red and which always glints, with two
 * translated tooltip lines added after the inherited ones.
 */
package fr.jallanor.slrdungeons.loot.star;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * "Crimson Star", the Red Gate crown jewel. Dropped by the bosses of a Red Gate dungeon.
 */
public class CrimsonStarItem extends Item {

    public CrimsonStarItem(Properties properties) {
        // The caller's properties get epic rarity before the base constructor runs, so any rarity
        // set earlier on them is replaced.
        super(properties.rarity(Rarity.EPIC));
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.DARK_RED, ChatFormatting.BOLD);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        // Inherited tooltip lines come first, with the grey summary and dark grey source lines
        // added after them.
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.crimson_star.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.crimson_star.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        /* Always glints. */
        return true;
    }
}
