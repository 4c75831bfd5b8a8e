/*
 * Holds which set and which piece an item is; the artifact handler reads both when scanning
 * inventories. Its tooltip adds the set name in the set's colour and the bonus text for every
 * tier, reached or not.
 */
package fr.jallanor.slrdungeons.loot.artifact;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * One piece of an artifact set. The bonus does not ask where in the inventory
 * it is, only how many distinct pieces you hold.
 */
public class ArtifactItem extends Item {

    private final ArtifactSet set;
    private final ArtifactSet.Piece piece;

    public ArtifactItem(Properties properties, ArtifactSet set, ArtifactSet.Piece piece) {
        super(properties);
        this.set = set;
        this.piece = piece;
    }

    public ArtifactSet set() {
        return set;
    }

    public ArtifactSet.Piece piece() {
        return piece;
    }

    /**
     * Appends after the default lines: the set name, one dark grey line for each of two, four and
     * six pieces, then a carried hint.
     */
    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        super.appendHoverText(stack, context, lines, flag);
        lines.add(Component.translatable(set.nameKey()).withStyle(set.colour()));
        for (int tier : new int[]{2, 4, 6}) {
            lines.add(Component.literal(tier + " pieces: " + set.bonusText(tier))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        lines.add(Component.translatable("tooltip.slrdungeons.artifact.carried")
                .withStyle(ChatFormatting.GRAY));
    }
}
