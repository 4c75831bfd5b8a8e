package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.GateOpener;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.solocraft.dungeon.DatapackDungeonGateHandler;

/**
 * The Red Gate Sigil opens a Red Gate where it is used on a block: a red-gate dungeon of the
 * hunter's rank, or of the nearest rank that has one (the lower first). Fails when no red gate can
 * be opened — the sigil is then not consumed. The gate is marked red by {@link GateOpener}, as
 * every red-gate dungeon's gate is.
 */
public class RedGateSigilItem extends Item {

    public RedGateSigilItem(Item.Properties props) {
        super(props.rarity(Rarity.EPIC).stacksTo(16));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only reports SUCCESS; dungeon picking and gate opening run on the server.
        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }
        DungeonRank own = SoloCraftCompat.getHunterRank(context.getPlayer()).orElse(DungeonRank.E);
        // The ranks by distance from the hunter's own, the lower of two at the same distance first:
        // a B hunter tries B, then C, then A, and so on.
        List<DungeonRank> ranks = new ArrayList<>(List.of(DungeonRank.values()));
        ranks.sort(Comparator.comparingInt((DungeonRank rank) -> Math.abs(rank.numeric() - own.numeric()))
                .thenComparingInt(DungeonRank::numeric));
        DungeonRank rank = null;
        ResourceLocation dungeonId = null;
        for (int i = 0; i < ranks.size() && dungeonId == null; i++) {
            rank = ranks.get(i);
            dungeonId = pickRedGate(rank, serverLevel.getRandom());
        }
        if (dungeonId == null) {
            tell(context, "message.slrdungeons.red_gate_sigil.none");
            return InteractionResult.FAIL;
        }
        // An opening failure reuses the "none" message, and FAIL leaves the sigil in hand.
        if (!GateOpener.open(context, serverLevel, dungeonId, rank)) {
            tell(context, "message.slrdungeons.red_gate_sigil.none");
            return InteractionResult.FAIL;
        }
        // Creative (instabuild) users and uses without a player keep the sigil.
        if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
            context.getItemInHand().shrink(1);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * One of our red-gate dungeons of {@code rank} among the gate options SoloCraft can bind, or
     * null when the rank has none. Unlike {@link RankGateSigilItem#pickDungeon}, other namespaces
     * never stand in: they hold no red gates.
     */
    @Nullable
    private static ResourceLocation pickRedGate(DungeonRank rank, RandomSource random) {
        List<ResourceLocation> red = new ArrayList<>();
        for (DatapackDungeonGateHandler.DungeonOption option
                : DatapackDungeonGateHandler.optionsForRank(SoloCraftCompat.toSoloCraftRank(rank))) {
            if (!"slrdungeons".equals(option.id().getNamespace())) continue;
            boolean redGate = ContentIndex.dungeon(option.id().getPath())
                    .map(entry -> entry.rank() == rank && entry.redGate())
                    .orElse(false);
            if (redGate) red.add(option.id());
        }
        return red.isEmpty() ? null : red.get(random.nextInt(red.size()));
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
                .copy().withStyle(ChatFormatting.DARK_RED);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.red_gate_sigil.summary")
                .withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.red_gate_sigil.use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
