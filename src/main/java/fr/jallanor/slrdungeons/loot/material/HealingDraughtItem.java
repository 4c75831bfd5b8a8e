package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.dungeon.Attrition;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;

/**
 * The Healing Draught — the small form of the {@link GreaterHealingDraughtItem}: it mends
 * {@value #MENDS} points through {@link Attrition#mend}, drinks the same way, and is kept when the
 * drinker is unhurt.
 */
public class HealingDraughtItem extends GreaterHealingDraughtItem {

    /**
     * The amount is in the units Attrition.mend takes; three of these are a little more than one
     * greater draught.
     */
    public static final double MENDS = 5.0;

    public HealingDraughtItem(Item.Properties props) {
        super(props.rarity(Rarity.UNCOMMON).stacksTo(16), MENDS);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId(stack));
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The greater draught's lines are not wanted here, so its override is not called.
        tooltip.add(Component.translatable("tooltip.slrdungeons.healing_draught.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.healing_draught.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return false;
    }
}
