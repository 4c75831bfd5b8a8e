package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Feeds the hunter kit into the quest stream, and tracks when each hunter last fought.
 */
public final class HunterItemSignals {

    private HunterItemSignals() {}

    /** Every item path a quest may key on, within the {@code slrdungeons} namespace. */
    public static final Set<String> TRACKED = Set.of(
            // Consumables
            "mana_draught", "return_scroll", "awakening_stone",
            // Golden Key
            "golden_key",
            // Relic drops
            "relic_ember_heart", "relic_frost_eye", "relic_iron_will", "relic_hunters_eye",
            // Crafting materials
            "gate_essence", "sealed_letter", "map_fragment",
            // Chest finds
            "strange_crystal");

    /** Tracked items that count as found when seen in the inventory after closing a container. */
    static final Set<String> CHEST_FINDS =
            Set.of("gate_essence", "map_fragment", "strange_crystal", "awakening_stone");

    /** Persisted {@code id → true} memory of first sight, so a find is signalled once. */
    private static final String FOUND = "slrdungeons_items_found";

    /** The game time of each player's last fight. */
    private static final Map<UUID, Long> LAST_FIGHT = new ConcurrentHashMap<>();

    /** @return the item's registry id. */
    public static String idOf(Item item) {
        // Returns the full namespaced id, not only the path that TRACKED holds.
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    /** @return whether a stack holds something this pack keeps track of. */
    static boolean tracked(ItemStack stack) {
        if (stack.isEmpty()) return false;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        // The namespace check keeps another mod's item with a matching path from counting.
        return "slrdungeons".equals(id.getNamespace()) && TRACKED.contains(id.getPath());
    }

    /** The hunter found something — picked up off the ground. */
    @SubscribeEvent
    public static void onPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer hunter)) return;
        ItemStack original = event.getOriginalStack();
        // This continues only if the pickup actually took something off the ground entity. A
        // pickup that moved nothing sends no signal.
        if (!tracked(original) || original.getCount() <= event.getCurrentStack().getCount()) return;
        String id = idOf(original.getItem());
        // The signal is sent once per id for each player, the first time the item is seen.
        if (noteFound(hunter, id)) QuestSignals.emit(hunter, "item_found", id);
    }

    /**
     * The hunter found something — pulled out of a container. Checked on close by scanning what is in
     * the player's inventory afterwards.
     */
    @SubscribeEvent
    public static void onContainerClosed(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        // Any chest-find kind held at close counts, wherever it came from. noteFound limits it to
        // one signal per id.
        for (int i = 0; i < hunter.getInventory().getContainerSize(); i++) {
            ItemStack stack = hunter.getInventory().getItem(i);
            if (!tracked(stack)) continue;
            if (!CHEST_FINDS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath())) continue;
            String id = idOf(stack.getItem());
            if (noteFound(hunter, id)) QuestSignals.emit(hunter, "item_found", id);
        }
    }

    /**
     * Records that {@code hunter} has been seen carrying {@code id}, in the player's persisted data.
     *
     * @return whether this was a first sight.
     */
    public static boolean noteFound(ServerPlayer hunter, String id) {
        CompoundTag persisted = UseCooldown.persisted(hunter);
        // The compound is put back after writing because a missing key is read as a fresh empty
        // tag. Without that put, the first find would not be stored.
        CompoundTag found = persisted.getCompound(FOUND);
        if (found.getBoolean(id)) return false;
        found.putBoolean(id, true);
        // The put must come after the check, so a repeat sight writes nothing.
        persisted.put(FOUND, found);
        return true;
    }

    /** The hunter crafted a tracked item. */
    @SubscribeEvent
    public static void onCrafted(PlayerEvent.ItemCraftedEvent event) {
        // Crafting sends a signal every time, unlike finds, which are limited to the first sight.
        if (event.getEntity() instanceof ServerPlayer hunter && tracked(event.getCrafting())) {
            // The whole crafted stack counts, at least one.
            QuestSignals.emit(hunter, "item_crafted", idOf(event.getCrafting().getItem()),
                    Math.max(1, event.getCrafting().getCount()));
        }
    }

    /**
     * The hunter was hurt by, or hit, another living entity. Either direction counts as a fight, which
     * a scroll checks before it may be used.
     */
    @SubscribeEvent
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity victim = event.getEntity();
        // Damage with no living source, or that the entity deals to itself, is not a fight.
        LivingEntity source = event.getSource().getEntity() instanceof LivingEntity attacker ? attacker : null;
        if (source == null || source == victim) return;
        // Both sides are marked, so being hit and hitting each reset the scroll lockout.
        if (victim instanceof ServerPlayer hunter) markFight(hunter);
        if (source instanceof ServerPlayer hunter) markFight(hunter);
    }

    /** Notes that the hunter just fought. */
    public static void markFight(ServerPlayer hunter) {
        // Fight times are held in memory only. They are gone after a server stop and are not saved
        // with the player.
        LAST_FIGHT.put(hunter.getUUID(), now(hunter));
    }

    /** @return whether the hunter has fought within the last {@code ticks} ticks. */
    public static boolean foughtWithin(ServerPlayer hunter, int ticks) {
        Long last = LAST_FIGHT.get(hunter.getUUID());
        // A player with no recorded fight has not fought. The comparison is strict, so with 200
        // ticks a fight exactly 200 ticks ago no longer counts.
        return last != null && now(hunter) - last < ticks;
    }

    /**
     * The time to measure fight windows against: the overworld's clock when a server is present, so
     * changing dimension does not shift it; otherwise the player's level's.
     */
    private static long now(ServerPlayer hunter) {
        // One clock for every dimension keeps a window from jumping when a hunter changes
        // dimension.
        return hunter.getServer() == null
                ? hunter.level().getGameTime()
                : hunter.getServer().overworld().getGameTime();
    }

    /** Asks, once a second, whether any carried map has been brought close enough to its place. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // 20 ticks is one second at the normal tick rate, which keeps the arrival check off every
        // tick.
        if (event.getEntity() instanceof ServerPlayer hunter && SlrPoll.due(hunter, 20)) {
            MapFragmentItem.checkArrival(hunter);
        }
    }

    /** Forgets the fight times when the server stops. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        LAST_FIGHT.clear();
    }
}
