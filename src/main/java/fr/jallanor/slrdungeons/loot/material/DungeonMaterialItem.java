package fr.jallanor.slrdungeons.loot.material;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * A dungeon material (a beast fang, a void shard...): a plain item whose name takes its rarity's
 * colour and whose one tooltip line says where it drops ({@link DungeonMaterials} is the drop
 * logic). Like {@code LoreItem}, but with the single source line the materials have in the
 * language files, so it does not build on LoreItem's two-line tooltip.
 */
public class DungeonMaterialItem extends Item {

    /** The full translation key of the "where it drops" line. */
    private final String tooltipKey;

    public DungeonMaterialItem(Item.Properties properties, Rarity rarity, String tooltipKey) {
        super(properties.rarity(rarity));
        this.tooltipKey = tooltipKey;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable(tooltipKey).withStyle(ChatFormatting.DARK_GRAY));
    }
}
