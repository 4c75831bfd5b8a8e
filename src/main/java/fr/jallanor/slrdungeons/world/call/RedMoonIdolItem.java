/*
 * Turns using the idol into a server-side Red Moon summon: RedMoon.summon either starts it and
 * returns null, or returns the reason it refused. On success the code plays a sound at the player,
 * sends a dark red confirmation line and takes one idol from the held stack. On refusal it wraps
 * the reason in a translated message and fails without touching the stack. Unlike the horn, no
 * cooldown is set. The tooltip adds two translated lines after the standard ones.
 */
package fr.jallanor.slrdungeons.world.call;

import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.world.event.RedMoon;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * Red Moon Idol — summons the Red Moon for the player who uses it.
 *
 * <p>The mirror of {@link HuntersHornItem}: same shape. A successful use consumes one idol;
 * a refused one costs nothing and says why. Stacks to four.
 */
public class RedMoonIdolItem extends Item {

    public RedMoonIdolItem(final Properties properties) {
        // Rarity and stack size are set on the properties before they reach Item, so they hold
        // whatever properties the registration passes in.
        super(properties.rarity(Rarity.EPIC).stacksTo(4));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(final Level level, final Player player,
                                                  final InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            // A refusal costs nothing: RedMoon returns the reason, which is shown to the player.
            final Component refused = RedMoon.summon(serverPlayer);
            // Null is the only success signal; any non-null component is the refusal text and
            // becomes the argument of the unheard message.
            if (refused != null) {
                serverPlayer.displayClientMessage(Component.translatable(
                                "message.slrdungeons.red_moon_idol.unheard", refused)
                        .withStyle(ChatFormatting.GRAY), false);
                return InteractionResultHolder.fail(stack);
            }
            // A null player argument leaves no one out, so the user hears the sound as well as
            // those nearby.
            level.playSound(null, serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(),
                    ModSounds.FX_POWER_DOWN.get(), SoundSource.PLAYERS, 1.2F, 0.78F);
            serverPlayer.displayClientMessage(Component.translatable("message.slrdungeons.red_moon_idol.heard")
                    .withStyle(ChatFormatting.DARK_RED), false);
            stack.consume(1, serverPlayer);
            return InteractionResultHolder.consume(stack);
        }
        // The client, and any player that is not a ServerPlayer, ends here with success and no
        // state change.
        return InteractionResultHolder.success(stack);
    }

    @Override
    public void appendHoverText(final ItemStack stack, final TooltipContext context,
                                final List<Component> tooltip, final TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.red_moon_idol.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.red_moon_idol.use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
