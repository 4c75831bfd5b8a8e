/*
 * Three settings given to the constructor are stored once and never changed, and each of the three
 * overrides reads one of them, so every stack of one item looks alike.
 */
package fr.jallanor.slrdungeons.loot.hunter;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * A plain item with a coloured name, an optional glint and a two-line tooltip keyed by its id.
 */
public class LoreItem extends Item {

    /**
     * Placed inside the tooltip translation keys, so an id of "x" needs
     * "tooltip.slrdungeons.x.summary" and "tooltip.slrdungeons.x.source" in the language files.
     */
    private final String id;
    private final ChatFormatting colour;
    private final boolean foil;

    public LoreItem(Properties properties, String id, ChatFormatting colour, boolean foil) {
        super(properties);
        this.id = id;
        this.colour = colour;
        this.foil = foil;
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(colour);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // These lines go after whatever the base item already added, summary first, then source.
        tooltip.add(Component.translatable("tooltip.slrdungeons." + id + ".summary")
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        tooltip.add(Component.translatable("tooltip.slrdungeons." + id + ".source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Ignores the stack, so the glint is the same for every stack of this item.
        return foil;
    }
}
