package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.config.SlrGameRules;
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
 * The Awakening Stone — a consumable that grants a hunter holding the system a lump of hunter XP.
 *
 * <p>The amount is {@link HunterItemRules#awakeningXp} of the level-up requirement at the floor of
 * the hunter's current rank band, scaled by {@link SlrGameRules#HUNTER_XP}. It refuses hunters
 * without the system, released hunters and capped hunters.
 */
public class AwakeningStoneItem extends Item {

    /**
     * Rarity and stack size are forced here, so anything set on the passed properties is replaced.
     */
    public AwakeningStoneItem(Properties properties) {
        super(properties.rarity(Rarity.RARE).stacksTo(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        // The client only reports success so the hand animates; every check and the XP award run
        // on the server alone.
        if (level.isClientSide() || !(player instanceof ServerPlayer hunter)) {
            return InteractionResultHolder.success(held);
        }
        // Cooldown gate first: nothing else is worth reporting while the cooldown is still running.
        long wait = UseCooldown.remaining(hunter, this);
        if (wait > 0) {
            UseCooldown.tell(hunter, wait);
            return InteractionResultHolder.fail(held);
        }
        // XP is worked out only for an eligible hunter, so a refused hunter never reaches the rank
        // and scale lookups.
        String refusal = refusal(hunter);
        int xp = refusal == null ? xpFor(hunter) : 0;
        // An eligible hunter whose award comes to zero, for example when the scale is zero, is
        // refused rather than left holding an empty result.
        if (refusal == null && xp <= 0) refusal = "message.slrdungeons.awakening_stone.no_xp";
        // Every refusal leaves the stone in the stack and starts no cooldown.
        if (refusal != null) {
            hunter.displayClientMessage(Component.translatable(refusal).withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }

        // XP is awarded before the stone is spent and the cooldown begins, and each step runs only
        // after all checks have passed.
        SoloCraftHunter.awardXp(hunter, xp);
        held.consume(1, player);
        UseCooldown.start(hunter, this, HunterItemRules.AWAKENING_COOLDOWN_TICKS);
        level.playSound(null, hunter.blockPosition(), ModSounds.FX_CHIME.get(), SoundSource.PLAYERS, 1.0f, 0.86f);
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.awakening_stone.granted", xp)
                .withStyle(ChatFormatting.DARK_AQUA), true);
        QuestSignals.emit(hunter, "item_used", HunterItemSignals.idOf(this));
        return InteractionResultHolder.consume(held);
    }

    /** The reason {@code hunter} can't be awakened right now, or {@code null} when they're eligible. */
    static String refusal(ServerPlayer hunter) {
        if (!SoloCraftHunter.holdsSystem(hunter)) return "message.slrdungeons.awakening_stone.no_system";
        if (SoloCraftHunter.released(hunter)) return "message.slrdungeons.awakening_stone.released";
        if (SoloCraftHunter.capped(hunter)) return "message.slrdungeons.awakening_stone.capped";
        return null;
    }

    /**
     * XP to award this hunter: {@link HunterItemRules#AWAKENING_LEVELS_WORTH levels-worth} of the XP
     * requirement at the minimum level of the {@link DungeonRank} band their level falls into
     * ({@link SoloCraftHunter#requiredXpFor}), passed through {@link SlrGameRules#HUNTER_XP}'s scale.
     */
    static int xpFor(ServerPlayer hunter) {
        // The award is sized from the floor level of the hunter's band, not from their exact
        // level, so every level in one band earns the same amount.
        DungeonRank band = HunterItemRules.band(SoloCraftHunter.level(hunter));
        return HunterItemRules.awakeningXp(SoloCraftHunter.requiredXpFor(band.minLevel()),
                SlrGameRules.scale(hunter.level(), SlrGameRules.HUNTER_XP, 1.0));
    }

    @Override
    public Component getName(ItemStack stack) {
        // The name is always dark aqua, whatever colour the RARE rarity would give it.
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(ChatFormatting.DARK_AQUA);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.awakening_stone.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.awakening_stone.source")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * The glint is always shown.
     */
    @Override
    public boolean isFoil(ItemStack stack) {
        return true;
    }
}
