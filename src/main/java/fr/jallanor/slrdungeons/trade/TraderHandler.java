package fr.jallanor.slrdungeons.trade;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.ai.StateAwareMeleeGoal;
import fr.jallanor.slrdungeons.entity.ai.StateAwareStrollGoal;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.quest.ContractManager;
import fr.jallanor.slrdungeons.quest.world.WorldGiver;
import fr.jallanor.slrdungeons.quest.world.WorldQuests;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * The Guild Quartermaster's two jobs: stand still, and take your crystals.
 *
 * Its body is an ordinary {@link DungeonMobEntity}; the trade menu lives here.
 *
 * Trading is the SoloCraft currency loop: crystals are consumed from the hunter's bags up front,
 * and the goods are handed over through {@link PendingRewards}.
 */
public final class TraderHandler {

    /** Definition id of the creature that trades. */
    public static final String MERCHANT = "guild_quartermaster";

    /** How close a hunter must be to a trader to trade. */
    private static final double REACH = 6.0D;

    private TraderHandler() {}

    /** Whether a spawned body speaks for the Guild Quartermaster and its trade. */
    public static boolean isTraderId(String definitionId) {
        return MERCHANT.equals(definitionId);
    }

    public static boolean isTrader(Entity entity) {
        return entity instanceof DungeonMobEntity mob
                && MERCHANT.equals(mob.definition().id());
    }

    /**
     * Pins the body where it stands: AI stays on, but its wandering and melee goals and every
     * targeting goal are removed, its target is cleared and it is restricted to its own block.
     */
    public static void stand(Mob mob) {
        // AI stays on; only the wandering and melee goals are taken away.
        mob.setNoAi(false);
        mob.removeAllGoals(goal -> goal instanceof StateAwareStrollGoal
                || goal instanceof StateAwareMeleeGoal);
        // Every targeting goal goes, so it never picks a target of its own.
        mob.targetSelector.removeAllGoals(goal -> true);
        mob.setTarget(null);
        // Restricted to a radius of 1 around its current block.
        mob.restrictTo(mob.blockPosition(), 1);
        // Drops any path already under way.
        mob.getNavigation().stop();
    }

    /** Pins every trader as it joins a server level. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Pinned only on the server side.
        if (event.getLevel().isClientSide()) return;
        if (event.getEntity() instanceof DungeonMobEntity mob && isTrader(mob)) {
            stand(mob);
        }
    }

    /** A click on the trader opens the counter; a shift-click opens its quest board. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.EntityInteract event) {
        // Other entities are left alone. Canceling with SUCCESS keeps the mob's own interaction
        // from running, on both sides.
        if (!isTrader(event.getTarget())) return;
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        // The client stops here, after consuming the click.
        if (event.getEntity() instanceof ServerPlayer player) {
            if (player.isShiftKeyDown()) {
                // Shift-click reads the board instead: the same body posts contracts.
                WorldQuests.openFor(player, WorldGiver.QUARTERMASTER);
                return;
            }
            // The quest board opens even with traders off; a plain click then does nothing at all.
            if (!SlrGameRules.enabled(player.level(), SlrGameRules.TRADERS, true)) return;
            player.level().playSound(null, event.getTarget().blockPosition(),
                    ModSounds.FX_SUCCESS.get(), SoundSource.NEUTRAL, 0.8F, 1.0F);
            ModNetwork.openTrade(player);
        }
    }

    // ---- the transaction -----------------------------------------------------------------------

    public enum Result {
        BOUGHT, SOLD, TOO_POOR, NOTHING_TO_SELL, NO_ROOM, NO_TRADER, DISABLED, UNKNOWN
    }

    /** Whether a hunter within reach of the Quartermaster can trade right now. */
    private static boolean atATrader(ServerPlayer player) {
        // Any trader within REACH blocks of the player's box counts, not only the one clicked.
        return player.isAlive() && !player.isSpectator()
                && !player.level().getEntitiesOfClass(DungeonMobEntity.class,
                player.getBoundingBox().inflate(REACH), TraderHandler::isTrader).isEmpty();
    }

    /** Takes the crystals up front, then delivers. */
    public static Result buy(ServerPlayer player, TradeOffer offer) {
        // Rule and reach are checked again at transaction time, not only when the menu opened.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.TRADERS, true)) return Result.DISABLED;
        if (!atATrader(player)) return Result.NO_TRADER;

        ItemStack cost = offer.cost();
        // Counts main inventory and offhand only, and for contracts only spare ones.
        if (count(player, cost) < cost.getCount()) return Result.TOO_POOR;

        // Crystals are removed before delivery; the count above guarantees the full amount is
        // there.
        take(player, cost);
        give(player, offer.goods());
        chime(player, offer, true);
        return Result.BOUGHT;
    }

    /** Takes the offered amount of goods; pays out crystals of the offer's currency. */
    public static Result sell(ServerPlayer player, TradeOffer offer) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.TRADERS, true)) return Result.DISABLED;
        if (!atATrader(player)) return Result.NO_TRADER;

        ItemStack goods = offer.goods();
        // Only spare contracts count toward a contract sale.
        int goodsCount = count(player, goods);
        // Must hold the offer's whole stack, for example 8 beast fangs for one sale.
        if (goodsCount < goods.getCount()) {
            explainShortfall(player, goods, goodsCount);
            return Result.NOTHING_TO_SELL;
        }

        take(player, goods);
        give(player, offer.payout());
        chime(player, offer, false);
        return Result.SOLD;
    }

    /**
     * Says why a contract sale refused: the hunter may hold many contracts yet few spare ones.
     * Shown only when held contracts outnumber the spare ones, so an honest "you have none" stays
     * silent.
     */
    private static void explainShortfall(ServerPlayer player, ItemStack goods, int sellable) {
        // Only contract sales get an explanation.
        if (!goods.is(ModItems.DUNGEON_CONTRACT.get())) return;
        int held = rawCount(player, goods);
        if (held <= sellable) return; // not holding more than could have been sold - nothing to explain

        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.trade.contract_locked", sellable, held),
                ChatFormatting.GRAY));
    }

    private static void chime(ServerPlayer player, TradeOffer offer, boolean bought) {
        // Buying and selling differ only in pitch, 1.1 against 0.9.
        player.level().playSound(null, player.blockPosition(),
                bought ? ModSounds.FX_SUCCESS.get() : ModSounds.FX_SUCCESS.get(),
                SoundSource.NEUTRAL, 0.7F, bought ? 1.1F : 0.9F);
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable(bought ? "message.slrdungeons.trade.bought"
                        : "message.slrdungeons.trade.sold",
                        Component.translatable(offer.nameKey())), ChatFormatting.AQUA));
        SlrLog.debug("{} {} {}", player.getGameProfile().getName(),
                bought ? "bought" : "sold", offer.id());
    }

    // ---- inventory maths -----------------------------------------------------------------------

    private static List<NonNullList<ItemStack>> pockets(ServerPlayer player) {
        // Main inventory first, then offhand, so take() empties main stacks first. Armor slots are
        // never counted or taken from.
        return java.util.List.of(player.getInventory().items, player.getInventory().offhand);
    }

    /** Whether a held stack can be spent as {@code wanted}; contracts must also be spare. */
    private static boolean matches(ItemStack held, ItemStack wanted) {
        // isSameItem compares item type only, so stacks with different data count alike.
        if (!ItemStack.isSameItem(held, wanted)) return false;
        // Any other item matches freely; a contract must also be spare.
        return !wanted.is(ModItems.DUNGEON_CONTRACT.get()) || ContractManager.spare(held);
    }

    /** How many {@code wanted} the hunter can validly spend - contracts that are not spare excluded. */
    public static int count(ServerPlayer player, ItemStack wanted) {
        return countMatching(player, held -> matches(held, wanted));
    }

    /** How many of {@code wanted} the hunter holds, spare or not - for explaining a refusal. */
    private static int rawCount(ServerPlayer player, ItemStack wanted) {
        return countMatching(player, held -> ItemStack.isSameItem(held, wanted));
    }

    private static int countMatching(ServerPlayer player, Predicate<ItemStack> keep) {
        int count = 0;
        for (NonNullList<ItemStack> pocket : pockets(player)) {
            for (ItemStack held : pocket) {
                if (keep.test(held)) count += held.getCount();
            }
        }
        return count;
    }

    /**
     * Removes {@code wanted} stack by stack, only from stacks that {@link #matches match}.
     * Callers verify {@link #count} first; a shortfall still takes what is there.
     */
    private static void take(ServerPlayer player, ItemStack wanted) {
        int remaining = wanted.getCount();
        for (NonNullList<ItemStack> pocket : pockets(player)) {
            for (ItemStack held : pocket) {
                // Stops as soon as the full amount is taken.
                if (remaining <= 0) return;
                if (!matches(held, wanted)) continue;
                // Needing 6 from stacks of 4 and 5 takes all 4, then 2 from the second.
                int taken = Math.min(remaining, held.getCount());
                // Shrinks the inventory's own stack in place; a stack brought to zero becomes
                // empty.
                held.shrink(taken);
                remaining -= taken;
            }
        }
    }

    /** Hands the stack over through {@link PendingRewards#give}. */
    private static void give(ServerPlayer player, ItemStack stack) {
        PendingRewards.give(player, stack);
    }
}
