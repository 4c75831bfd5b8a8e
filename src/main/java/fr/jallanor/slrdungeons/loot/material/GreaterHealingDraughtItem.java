/*
 * Provides a drinkable heal whose amount is held per instance. Using it on the server asks
 * Attrition.mend to restore that amount and takes one item only when mend reports that healing
 * happened. If it does not, the player gets a gray notice and the stack stays. The protected
 * constructor lets a subclass reuse the same use logic with its own amount and properties.
 */
package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.dungeon.Attrition;
import fr.jallanor.slrdungeons.registry.ModSounds;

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
 * The Greater Healing Draught — mends {@value #MENDS} points through
 * {@link Attrition#mend}. Fails, and is kept, when the drinker is unhurt.
 */
public class GreaterHealingDraughtItem extends Item {

    /**
     * The amount used by the public constructor, in whatever units Attrition.mend takes.
     */
    public static final double MENDS = 14.0;

    /** How much this draught mends; {@link HealingDraughtItem} is the smaller one. */
    private final double mends;

    public GreaterHealingDraughtItem(Item.Properties props) {
        // Sets this variant's rarity and stack size of 4, then passes MENDS to the shared
        // constructor.
        this(props.rarity(Rarity.RARE).stacksTo(4), MENDS);
    }

    protected GreaterHealingDraughtItem(Item.Properties props, double mends) {
        // Properties are passed through unchanged, so a subclass must set its own rarity and stack
        // size.
        super(props);
        this.mends = mends;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only reports success; mending, consumption and messages happen on the server.
        if (level.isClientSide() || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.success(stack);
        }
        // A false result is treated as the drinker being unhurt, so nothing is consumed and the
        // use fails.
        if (!Attrition.mend(serverPlayer, mends)) {
            serverPlayer.displayClientMessage(
                    Component.translatable("message.slrdungeons.draught.unhurt")
                            .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // Consumption happens only after a successful mend.
        stack.consume(1, player);
        level.playSound(null, player.blockPosition(), ModSounds.FX_CAST.get(),
                SoundSource.PLAYERS, 0.9f, 0.8f);
        serverPlayer.displayClientMessage(
                Component.translatable("message.slrdungeons.draught.mended")
                        .withStyle(ChatFormatting.GREEN), true);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.LIGHT_PURPLE);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.greater_healing_draught.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.greater_healing_draught.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // Glints on every stack, with or without enchantments.
        return true;
    }
}
