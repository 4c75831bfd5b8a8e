package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.PendingRewards;
import fr.jallanor.slrdungeons.story.StoryHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Pays a participant out, and notes when a reward could not be honoured as listed.
 *
 * <p>An item reward names an item by its id, which is only looked up here, when a line is paid.
 * When the game has no such item in this build, the reward falls back rather than failing:
 * an item line becomes its value in points, and a relic that cannot be given, or that the player
 * already has, becomes its value in points as well.</p>
 *
 * <p>Every id that names nothing the game has is reported, once per id.</p>
 */
public final class WorldRewards {

    /**
     * Ids already reported missing, so each is warned about only once.
     */
    private static final Set<String> COMPLAINED = ConcurrentHashMap.newKeySet();

    private WorldRewards() {
    }

    /**
     * The id of an item named by a quest, which may be written without its namespace or with it.
     */
    public static ResourceLocation id(String id) {
        // A quest may name an item as "relic_blade" or as "minecraft:diamond". An id without a
        // colon is placed in the slrdungeons namespace, and an id with one is parsed as written. A
        // malformed id throws, which item() catches.
        return id.indexOf(':') >= 0
                ? ResourceLocation.parse(id)
                : ResourceLocation.fromNamespaceAndPath("slrdungeons", id);
    }

    /**
     * The item an id names, or nothing when the game has none or when the id is malformed.
     * A missing item is reported once, by name.
     */
    public static Optional<Item> item(String id) {
        ResourceLocation key;
        try {
            key = id(id);
        } catch (RuntimeException malformed) {
            complain(id);
            return Optional.empty();
        }
        // Air counts as no item, so a line naming air falls back to points instead of giving empty
        // stacks.
        Optional<Item> found = BuiltInRegistries.ITEM.getOptional(key).filter(item -> item != Items.AIR);
        if (found.isEmpty()) {
            complain(id);
        }
        return found;
    }

    private static void complain(String id) {
        // add() is true only the first time an id is seen, so each missing id is logged once per
        // run, however many rewards name it.
        if (COMPLAINED.add(id)) {
            SlrLog.warn("world quests: no item {} in this build; rewards naming it are paid in points", id);
        }
    }

    /**
     * Only the main inventory and the offhand are searched, so armour slots are never counted or
     * taken from.
     */
    private static List<NonNullList<ItemStack>> pockets(ServerPlayer player) {
        return List.of(player.getInventory().items, player.getInventory().offhand);
    }

    /**
     * How many of the named item the player carries, counted across the main inventory and the offhand.
     */
    public static int count(ServerPlayer player, String id) {
        Optional<Item> item = item(id);
        if (item.isEmpty()) {
            return 0;
        }
        int found = 0;
        for (NonNullList<ItemStack> pocket : pockets(player)) {
            for (ItemStack held : pocket) {
                if (held.is(item.get())) {
                    found += held.getCount();
                }
            }
        }
        return found;
    }

    /**
     * Takes count of the named item out of the player's inventory.
     *
     * @return how many were taken, which is less than asked for when the player carries fewer
     */
    public static int take(ServerPlayer player, String id, int count) {
        Optional<Item> item = item(id);
        if (item.isEmpty() || count <= 0) {
            return 0;
        }
        int left = count;
        for (NonNullList<ItemStack> pocket : pockets(player)) {
            for (ItemStack held : pocket) {
                if (left <= 0) {
                    player.getInventory().setChanged();
                    return count;
                }
                if (held.is(item.get())) {
                    // A slot gives up no more than is still owed. Asked for 10 with a stack of 4,
                    // it takes 4 and 6 remain.
                    int taken = Math.min(left, held.getCount());
                    held.shrink(taken);
                    left -= taken;
                }
            }
        }
        player.getInventory().setChanged();
        // This is less than count when the player carries fewer, and 0 when they carry none.
        return count - left;
    }

    /**
     * Gives count of the named item to the player, spilling over into several stacks as a stack requires.
     *
     * @return whether the item exists in this build, and was therefore given
     */
    public static boolean give(ServerPlayer player, String id, int count) {
        Optional<Item> item = item(id);
        if (item.isEmpty() || count <= 0) {
            return false;
        }
        int left = count;
        // The floor of 1 keeps the loop finite. With a stack size of 64, 100 items go out as 64
        // and 36.
        int max = Math.max(1, new ItemStack(item.get()).getMaxStackSize());
        while (left > 0) {
            ItemStack stack = new ItemStack(item.get(), Math.min(left, max));
            left -= stack.getCount();
            PendingRewards.give(player, stack);
        }
        return true;
    }

    /**
     * Pays the rewards of a quest and returns what the player was actually given, named.
     *
     * <p>Whatever cannot be paid as listed is added to the points, which are granted together
     * and followed by a resend of the player's system data.</p>
     */
    public static List<Component> pay(ServerPlayer player, WorldQuestState state, WorldBand band,
            List<WorldQuest.Reward> rewards) {
        List<Component> said = new ArrayList<>();
        int points = 0;
        for (WorldQuest.Reward reward : rewards) {
            switch (reward.kind()) {
                case POINTS -> points += reward.amount();
                case ITEM -> {
                    // give() is false when the item is missing or the amount is not positive. The
                    // line then pays its amount times the band's fallback, so 4 items at 5 points
                    // each become 20 points.
                    if (give(player, reward.id(), reward.amount())) {
                        said.add(itemLine(reward.id(), reward.amount(), false));
                    } else {
                        points += band.fallbackPoints() * reward.amount();
                    }
                }
                case RELIC -> {
                    // An owned relic is never given twice. Each time it would be, it pays 3 items'
                    // worth, so 15 points at a fallback of 5.
                    if (state.hasRelic(reward.id())) {
                        points += band.fallbackPoints() * RELIC_REPEAT_ITEMS;
                    } else if (give(player, reward.id(), 1)) {
                        // The relic is recorded only after it was given, so a failed give leaves
                        // it unowned and it can still be earned later.
                        state.relic(reward.id());
                        said.add(itemLine(reward.id(), 1, true));
                    } else {
                        points += band.fallbackPoints() * RELIC_REPEAT_ITEMS;
                    }
                }
                default -> {
                }
            }
        }
        // Points from every line are granted in one call, and the points line appears only when
        // the total is positive.
        if (points > 0) {
            StoryHandler.grantPoints(player, points);
            said.add(Component.translatable("worldquest.slrdungeons.reward.points", points)
                    .withStyle(ChatFormatting.GOLD));
            // A failed resend is swallowed. The points are already granted, and the caller still
            // gets the list.
            try {
                ModNetwork.sendSystemTo(player);
            } catch (RuntimeException ignored) {
            }
        }
        return said;
    }

    private static Component itemLine(String id, int count, boolean relic) {
        // The raw id stands in for the name when the item cannot be found.
        Component name = item(id).map(Item::getDescription)
                .orElseGet(() -> Component.literal(id));
        // The description is a plain Component, so it is copied to get a MutableComponent that can
        // take a style.
        MutableComponent line = count > 1
                ? Component.translatable("worldquest.slrdungeons.reward.items", count, name)
                : name.copy();
        return relic ? line.withStyle(ChatFormatting.LIGHT_PURPLE) : line.withStyle(ChatFormatting.AQUA);
    }

    /**
     * How many items' worth of fallback points a relic is paid in when it is not given.
     */
    static final int RELIC_REPEAT_ITEMS = 3;

    /**
     * The parts of a payment joined with grey commas.
     */
    static Component join(List<Component> parts) {
        // An empty list yields an empty component, and a single part gets no comma.
        MutableComponent out = Component.empty();
        for (int index = 0; index < parts.size(); index++) {
            if (index > 0) {
                out.append(Component.literal(", ").withStyle(ChatFormatting.GRAY));
            }
            out.append(parts.get(index));
        }
        return out;
    }
}
