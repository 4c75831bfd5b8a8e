package fr.jallanor.slrdungeons.economy;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/** Routes picked-up mana crystals into the hunter's gold balance instead of
 * the inventory, and sums the gains into a single action-bar line. */
@EventBusSubscriber(modid = "slrdungeons")
public final class CrystalPickup {

    /** How many ticks the total waits after it last grew before it is shown. */
    private static final int QUIET_TICKS = 6;

    /** Gold owed to the hunter but not shown yet: the total so far, and when it
     * was last earned. */
    private record Owed(long amount, int at) {}

    /**
     * Keyed by player UUID. An entry leaves once its total is shown, or when the player logs out.
     */
    private static final Map<UUID, Owed> OWED = new HashMap<>();

    private CrystalPickup() {}

    /** Cashes a crystal pickup when auto-convert applies, cancelling the normal
     * pickup so the crystal never reaches the inventory. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        // A pickup another handler already denied is left alone, and non-server players are
        // ignored.
        if (!(event.getPlayer() instanceof ServerPlayer player) || event.canPickup().isFalse()) {
            return;
        }
        ItemEntity entity = event.getItemEntity();
        if (entity.isRemoved()) {
            return;
        }
        ItemStack stack = entity.getItem();
        int unit = HunterGold.crystalValue(stack);
        // A value of 0 means the item is not a crystal. With auto-convert off, or while sneaking,
        // the normal pickup goes ahead.
        if (unit <= 0 || stack.isEmpty() || !converts(player)) {
            return;
        }

        // Someone else's drop is not this player's income.
        UUID target = entity.getTarget();
        // A crystal still on pickup delay, or aimed at another player, is left to the normal
        // pickup rules.
        if (entity.hasPickUpDelay() || (target != null && !target.equals(player.getUUID()))) {
            return;
        }

        int count = stack.getCount();
        // This is widened to long before multiplying, so a high crystal value times a full stack
        // cannot overflow int.
        long paid = (long) unit * count;
        HunterGold.credit(player, paid);
        owe(player, paid);

        // Take it ourselves so the pickup animation and stat still happen; the
        // inventory never takes the crystal.
        player.take(entity, count);
        player.awardStat(Stats.ITEM_PICKED_UP.get(stack.getItem()), count);
        // Discarding the entity and denying the event stop the stack from also being added to the
        // inventory.
        entity.discard();
        event.setCanPickup(TriState.FALSE);

        SlrLog.debug("{} picked up {} x{} for {} gold",
            player.getGameProfile().getName(), stack.getItem(), count, paid);
    }

    private static boolean converts(ServerPlayer player) {
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.MANA_TO_MONEY, true)
                || !HunterGold.autoConvert(player)) {
            return false;
        }
        // Sneaking keeps the crystals as items.
        return !player.isShiftKeyDown();
    }

    private static void owe(ServerPlayer player, long paid) {
        MinecraftServer server = player.server;
        int now = server.getTickCount();
        Owed running = OWED.get(player.getUUID());
        // Every pickup adds to the running total and restarts the quiet window from this tick.
        OWED.put(player.getUUID(), new Owed((running == null ? 0 : running.amount()) + paid, now));
    }

    /** Once it stops growing, say what the hunter was paid. */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        if (OWED.isEmpty()) {
            return;
        }
        MinecraftServer server = event.getServer();
        int now = server.getTickCount();
        OWED.entrySet().removeIf(entry -> {
            Owed owed = entry.getValue();
            // The entry waits while fewer than QUIET_TICKS ticks have passed since the last gain:
            // if the last gain was at tick 100, it is shown at tick 106. If the counter reads
            // earlier than the last gain, the entry is shown at once.
            if (now >= owed.at() && now - owed.at() < QUIET_TICKS) {
                return false;
            }
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            // An offline player or a zero total drops the entry without a message.
            if (player != null && owed.amount() > 0) {
                player.displayClientMessage(Component.translatable("message.slrdungeons.gold.gained",
                    HunterGold.format(owed.amount()), HunterGold.format(HunterGold.balance(player))), true);
            }
            return true;
        });
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the unshown message is lost; the gold was already credited at pickup.
        OWED.remove(event.getEntity().getUUID());
    }
}
