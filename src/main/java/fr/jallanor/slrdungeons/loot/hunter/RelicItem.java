package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One of the four {@link Relic}s. The item carries no behaviour of its own: carrying it
 * is what "having" it means, and the passive is granted in {@link RelicHandler}.
 */
public class RelicItem extends Item {

    private final Relic relic;

    /**
     * The relic is fixed for the item. RelicHandler reads it from each carried stack.
     */
    public RelicItem(Properties properties, Relic relic) {
        super(properties);
        this.relic = relic;
    }

    public Relic relic() {
        return relic;
    }

    @Override
    public Component getName(ItemStack stack) {
        // The upgrade decoration wraps the name after it has been coloured with the relic's
        // colour.
        return ItemUpgrades.decorateName(stack,
                Component.translatable(getDescriptionId(stack)).copy().withStyle(relic.colour()));
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // The tooltip keys are built from itemId, so each relic needs matching .summary and
        // .source entries.
        tooltip.add(Component.translatable("tooltip.slrdungeons." + relic.itemId() + ".summary")
                .withStyle(ChatFormatting.GRAY));
        // Upgrade lines sit between the summary and the source.
        ItemUpgrades.appendTooltip(stack, tooltip);
        tooltip.add(Component.translatable("tooltip.slrdungeons." + relic.itemId() + ".source")
                .withStyle(ChatFormatting.DARK_GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.relic.carried").withStyle(ChatFormatting.DARK_PURPLE));
    }

    /** Relics always show the enchantment glint. */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
