package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * The Gate Sigil opens a dungeon gate where it is used on a block. It starts
 * at the hunter's own rank (capped at S) and steps down one rank at a time
 * until a dungeon is found. Fails when no dungeon fits or the gate cannot be
 * opened — the sigil is then not consumed.
 */
public class GateSigilItem extends Item {

    public GateSigilItem(Item.Properties props) {
        super(props.rarity(Rarity.RARE).stacksTo(16));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports SUCCESS; dungeon picking and gate opening run on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        DungeonRank rank = null;
        ResourceLocation dungeonId = null;
        // The search steps down from the ceiling to numeric 1 and stops at the first rank that
        // yields a dungeon. rank then holds the rank that matched, which is passed to the opener.
        for (int numeric = ceiling(context); numeric >= 1 && dungeonId == null; numeric--) {
            rank = DungeonRank.fromNumeric(numeric);
            dungeonId = RankGateSigilItem.pickDungeon(rank,
                    SoloCraftCompat.toSoloCraftRank(rank), serverLevel.getRandom(), false);
        }
        if (dungeonId == null) {
            tell(context, "message.slrdungeons.gate_sigil.none");
            return InteractionResult.FAIL;
        }
        // An opening failure reuses the "none" message, and FAIL leaves the sigil in hand.
        if (!GateOpener.open(context, serverLevel, dungeonId, rank)) {
            tell(context, "message.slrdungeons.gate_sigil.none");
            return InteractionResult.FAIL;
        }
        // Creative (instabuild) users and uses without a player keep the sigil.
        if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    /** The highest rank to try: the hunter's own (E if unknown), capped at S. */
    private static int ceiling(UseOnContext context) {
        DungeonRank own = SoloCraftCompat.getHunterRank(context.getPlayer())
                .orElse(DungeonRank.E);
        // A hunter above S is capped to S, and a player without a hunter rank starts at E.
        return Math.min(own.numeric(), DungeonRank.S.numeric());
    }

    private static void tell(UseOnContext context, String key) {
        // Uses without a player get no message.
        if (context.getPlayer() != null) {
            context.getPlayer().displayClientMessage(
                    Component.translatable(key).withStyle(ChatFormatting.RED), true);
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(this.getDescriptionId(stack))
                .copy().withStyle(ChatFormatting.AQUA);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.gate_sigil.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.gate_sigil.use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
