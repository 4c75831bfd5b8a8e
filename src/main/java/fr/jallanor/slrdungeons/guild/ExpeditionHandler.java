/*
 * Turns expeditions that have come due into rewards for their owners. Every 200 ticks of overworld
 * game time, resolveDue walks each owner's retinue. It resolves each due expedition against its
 * dungeon, or recalls it when the dungeon id no longer resolves, and marks the saved data dirty.
 * If the owner is online, their pending rewards are drained and announced at once. For offline
 * owners the rewards stay queued in the retinue until onLogin drains them, so the announce and
 * give path runs for both cases.
 */
package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/** Resolves expeditions when they are due and delivers their rewards. */
public final class ExpeditionHandler {

    /** Due expeditions are checked every ten seconds. */
    private static final int RESOLVE_INTERVAL = 200;

    private ExpeditionHandler() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The timer starts before the guards, and the finally block stops it even on the early
        // returns, so every tick is profiled.
        long timer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            // Other dimensions return here, so resolution happens once per interval rather than
            // once per loaded level.
            if (level.dimension() != Level.OVERWORLD) return;
            // Resolution runs at game times 0, 200, 400 and so on, so an expedition due at tick
            // 250 is only resolved at 400. A return can lag its returnTick by up to 199 ticks.
            if (level.getGameTime() % RESOLVE_INTERVAL != 0) return;

            resolveDue(level);
        } finally {
            SlrProfiler.stop("expedition-handler", timer);
        }
    }

    /**
     * Rewards resolved while the player was offline are delivered when they
     * log in.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        RetinueData data = RetinueData.get(player.serverLevel());
        // Draining pending rewards changes saved retinue state, so the data is marked dirty only
        // when deliver reports that something was drained.
        if (deliver(player, data.retinueOf(player.getUUID()))) data.setDirty();
    }

    private static void resolveDue(ServerLevel level) {
        RetinueData data = RetinueData.get(level);
        long now = level.getGameTime();

        for (var entry : data.all().entrySet()) {
            UUID owner = entry.getKey();
            Retinue retinue = entry.getValue();
            List<Expedition> due = retinue.dueExpeditions(now);
            for (Expedition expedition : due) {
                // A dungeon id that no longer resolves is not rolled at all; the party goes
                // through recallVanished instead of getting an outcome.
                ContentIndex.dungeon(expedition.dungeonId()).ifPresentOrElse(
                        dungeon -> retinue.resolve(expedition, dungeon, level.getRandom()),
                        () -> recallVanished(retinue, expedition));
            }
            // One dirty mark per owner covers every resolved or recalled expedition in that
            // retinue.
            if (!due.isEmpty()) data.setDirty();

            ServerPlayer online = level.getServer().getPlayerList().getPlayer(owner);
            // An offline owner gets null here, and their rewards stay queued for onLogin.
            if (online != null && deliver(online, retinue)) data.setDirty();
        }
    }

    /** A party sent after a gate that no longer exists is recalled. */
    private static void recallVanished(Retinue retinue, Expedition expedition) {
        retinue.recall(expedition);
        SlrLog.warn("expedition #{} pointed at missing dungeon {}; recalled instead of resolved",
                expedition.id(), expedition.dungeonId());
    }

    /** @return true when something was waiting and was delivered */
    private static boolean deliver(ServerPlayer player, Retinue retinue) {
        // Returning false for an empty queue lets both callers skip marking the data dirty.
        if (retinue.pendingRewards().isEmpty()) return false;
        for (Retinue.PendingReward reward : retinue.drainPendingRewards()) {
            announce(player, reward);
        }
        return true;
    }

    private static void announce(ServerPlayer player, Retinue.PendingReward reward) {
        Component dungeon = Component.literal(reward.dungeonName());

        if (reward.success()) {
            // The count can be larger than one stack allows; give splits it into stacks.
            ItemStack crystals = new ItemStack(
                    SoloCraftItems.manaCrystal(reward.crystalRank()), reward.crystals());
            // The award line names the crystal by its item name.
            Component awarded = Component.literal(reward.crystals() + " ").append(crystals.getHoverName());
            // Crystals are handed over before the message, so the award line reports what was
            // already given.
            give(player, crystals);
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.retinue.return_success",
                            dungeon, reward.survived(), reward.sent(), awarded),
                    ChatFormatting.AQUA));

            if (reward.hasBonusMaterial()) {
                ItemStack material = reward.bonusStack();
                // A reward that reports a bonus material can still yield an empty stack, and then
                // nothing is given or announced for it.
                if (!material.isEmpty()) {
                    Component materialName = material.getHoverName();
                    give(player, material);
                    player.sendSystemMessage(SystemAuthority.say(player,
                            Component.translatable("message.slrdungeons.retinue.return_bonus",
                                    reward.bonusMaterialCount(), materialName),
                            ChatFormatting.AQUA));
                }
            }
        } else if (reward.lost() > 0) {
            // A failed party that lost no one falls through to the empty-handed message below
            // instead.
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.retinue.return_failure",
                            dungeon, reward.lost(), reward.sent()),
                    ChatFormatting.RED));
        } else {
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.retinue.return_empty", dungeon),
                    ChatFormatting.RED));
        }

        // The news feed hears about every reward, failed ones included, with zero crystals on
        // failure.
        NewsFeed.expeditionReturned(player, reward.dungeonId(),
                reward.success(), reward.survived(), reward.sent(),
                reward.crystalRank(), reward.crystals());

        SlrLog.debug("{} - expedition to {} resolved: success={} survived={}/{} crystals={}",
                player.getGameProfile().getName(), reward.dungeonId(),
                reward.success(), reward.survived(), reward.sent(), reward.crystals());
    }

    /** Inventory first, then the floor at their feet, so nothing is ever lost. */
    private static void give(ServerPlayer player, ItemStack stack) {
        while (!stack.isEmpty()) {
            // For 150 crystals with a stack size of 64, the loop hands out 64, 64 and then 22. Any
            // part that add cannot place is dropped at the player's feet.
            ItemStack part = stack.split(Math.min(stack.getMaxStackSize(), stack.getCount()));
            if (!player.getInventory().add(part)) {
                player.drop(part, false);
            }
        }
    }
}
