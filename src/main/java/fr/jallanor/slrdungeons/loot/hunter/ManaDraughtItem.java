/*
 * Server-side mana draught: use skips the client, refuses while a UseCooldown wait remains, then
 * restores an amount HunterItemRules derives from SoloCraftHunter's maximum mana, and on a
 * positive result it spends one draught, starts the cooldown, plays a sound, shows the amount and
 * emits an item_used quest signal.
 */
package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.QuestSignals;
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
 * Restores part of the player's SoloCraft mana, scaled by their maximum. Nothing is
 * consumed and no cooldown starts when the mana is already full; otherwise a
 * {@link UseCooldown} guards against spam.
 */
public class ManaDraughtItem extends Item {

    public ManaDraughtItem(Properties properties) {
        // Rarity and a stack limit of 8 are forced here on whatever properties the registry passes
        // in.
        super(properties.rarity(Rarity.UNCOMMON).stacksTo(8));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The client returns success without acting; restoring, consuming and cooldown all happen
        // only on the server copy.
        if (level.isClientSide() || !(player instanceof ServerPlayer hunter)) {
            return InteractionResultHolder.success(held);
        }

        long wait = UseCooldown.remaining(hunter, this);
        if (wait > 0L) {
            // The wait is reported to the player and the stack stays untouched.
            UseCooldown.tell(hunter, wait);
            return InteractionResultHolder.fail(held);
        }

        double maximum = SoloCraftHunter.maximumMana(hunter);
        // restored is what restoreMana reports as actually applied, so it can be less than the
        // requested amount.
        double restored = SoloCraftHunter.restoreMana(hunter, HunterItemRules.manaRestored(maximum));
        if (restored <= 0.0) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.mana_draught.full")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }

        // Consuming and starting the cooldown come after the positive check, so a refused use
        // costs nothing.
        held.consume(1, player);
        UseCooldown.start(hunter, this, HunterItemRules.MANA_COOLDOWN_TICKS);
        level.playSound(null, hunter.blockPosition(), ModSounds.FX_CAST.get(), SoundSource.PLAYERS, 0.8F, 1.27F);
        // The restored amount is rounded for display, for example 12.6 shows as 13.
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.mana_draught.restored",
                Math.round(restored)).withStyle(ChatFormatting.BLUE), true);
        QuestSignals.emit(hunter, "item_used", HunterItemSignals.idOf(this));
        // consume rather than success marks that the stack was actually used up.
        return InteractionResultHolder.consume(held);
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(ChatFormatting.BLUE);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.mana_draught.summary").withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.mana_draught.source").withStyle(ChatFormatting.DARK_GRAY));
    }
}
