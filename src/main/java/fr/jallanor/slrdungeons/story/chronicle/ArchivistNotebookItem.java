package fr.jallanor.slrdungeons.story.chronicle;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Archivist's Notebook — opening it lists the chronicle's contents
 * ({@link GateChronicle#showContents}), as {@code /slrdungeons chronicle} does. It is read, never
 * spent.
 */
public class ArchivistNotebookItem extends Item {

    public ArchivistNotebookItem(Item.Properties props) {
        super(props.rarity(Rarity.UNCOMMON).stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The chronicle is the player's server-side state; the client only reports success.
        if (!level.isClientSide() && player instanceof ServerPlayer reader) {
            GateChronicle.showContents(reader);
        }
        // The stack is left whole: a notebook is read as often as wanted.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.archivist_notebook.summary")
                .withStyle(ChatFormatting.GRAY));
    }
}
