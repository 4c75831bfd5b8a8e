package fr.jallanor.slrdungeons.heart;

import fr.jallanor.slrdungeons.loot.hunter.LoreItem;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The Black Heart as an item: the keepsake the Monarch's plate is issued with. The heart's state
 * and rules are the player's, in {@link BlackHeart} and {@link BlackHeartHandler}; the item only
 * carries them in hand. Held to the ear, it tells whether it beats for its bearer.
 */
public class BlackHeartItem extends LoreItem {

    public BlackHeartItem(Item.Properties properties) {
        super(properties, "black_heart", ChatFormatting.DARK_PURPLE, true);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The state lives on the server; the client only reports success.
        if (!level.isClientSide() && player instanceof ServerPlayer bearer) {
            boolean beats = BlackHeart.held(bearer) && BlackHeart.allowed(bearer);
            bearer.displayClientMessage(Component.translatable(beats
                            ? "message.slrdungeons.heart.beats"
                            : "message.slrdungeons.heart.silent")
                    .withStyle(beats ? ChatFormatting.DARK_PURPLE : ChatFormatting.DARK_GRAY), true);
        }
        // Never consumed: the heart is kept.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }
}
