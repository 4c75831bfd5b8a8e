/*
 * Defines a single-stack, fire-resistant, epic-rarity sword on the Netherite tier, with all of its
 * properties fixed in the constructor. Both its display name and its hover text pass the stack to
 * ItemUpgrades, so each stack's upgrades are applied on top of the vanilla name and tooltip.
 */
package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;

/**
 * The divine blade — a Netherite-tier sword (+3 damage, -2.4 speed),
 * fire resistant, epic and always glinting. Its name and tooltip carry
 * the item's upgrades.
 */
public class DivineBladeItem extends SwordItem {

    /**
     * Translation key for the one fixed gold tooltip line; it is public so other code can refer to
     * the same line.
     */
    public static final String TOOLTIP_KEY = "tooltip.slrdungeons.divine_blade.1";

    public DivineBladeItem(Item.Properties props) {
        // The caller's properties are extended here, so any setting the caller made for rarity,
        // stack size, attributes or glint is replaced. The glint override forces the shimmer even
        // without enchantments.
        super(Tiers.NETHERITE, props.fireResistant()
                .rarity(Rarity.EPIC)
                .stacksTo(1)
                .attributes(SwordItem.createAttributes(Tiers.NETHERITE, 3, -2.4f))
                .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The vanilla name is built first, then handed with the stack to ItemUpgrades, so the
        // decoration always starts from the plain translated name.
        return ItemUpgrades.decorateName(stack, super.getName(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx,
                                 List<Component> tooltip, TooltipFlag flag) {
        // The order is vanilla lines, then the gold flavour line, then the upgrade lines from
        // ItemUpgrades, which come last in what this method adds.
        super.appendHoverText(stack, ctx, tooltip, flag);
        tooltip.add(Component.translatable(TOOLTIP_KEY)
                .withStyle(ChatFormatting.GOLD));
        ItemUpgrades.appendTooltip(stack, tooltip);
    }
}
