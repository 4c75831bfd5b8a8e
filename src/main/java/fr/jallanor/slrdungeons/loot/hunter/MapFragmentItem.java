package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
 * A piece of a map to a hidden place. With enough fragments carried in the overworld,
 * using one shows the compass direction and distance to the place they mark. The
 * marked place is remembered until the hunter reaches it, which spends the fragments.
 */
public class MapFragmentItem extends Item {

    /**
     * This is also the stack size, so a single full stack is enough to take a reading.
     */
    public static final int NEEDED = 3;
    /** Which leg of the line this hunter has followed before. */
    static final String INDEX = "slrdungeons_map_index";
    /** The place the reading pointed at, so arriving there can be detected. */
    static final String TARGET = "slrdungeons_map_target";

    public MapFragmentItem(Properties properties) {
        super(properties.rarity(Rarity.UNCOMMON).stacksTo(NEEDED));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack held = player.getItemInHand(hand);
        if (level.isClientSide() || !(player instanceof ServerPlayer hunter)) {
            return InteractionResultHolder.success(held);
        }
        // Readings work only in the overworld, because the place is derived from the overworld's
        // seed and spawn.
        if (level.dimension() != Level.OVERWORLD) {
            hunter.displayClientMessage(Component.translatable("message.slrdungeons.map_fragment.wrong_world")
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }

        // Every fragment in the inventory counts, not only the held stack.
        int carried = carried(hunter);
        if (carried < NEEDED) {
            hunter.displayClientMessage(Component.translatable(
                    "message.slrdungeons.map_fragment.incomplete", carried, NEEDED)
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(held);
        }

        // Repeated readings return the same pinned place until it is reached.
        HiddenPlaces.Place place = follow(hunter);
        // The half-block offsets aim at the block centre. For a place at x=100 and a hunter at
        // 90.5, dx is 10.
        double dx = place.x() + 0.5 - hunter.getX();
        double dz = place.z() + 0.5 - hunter.getZ();
        // The distance is horizontal only. With dx=30 and dz=40 it is 50.
        long distance = Math.round(Math.sqrt(dx * dx + dz * dz));
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.map_fragment.reading",
                HiddenPlaces.compassPoint(dx, dz), distance).withStyle(ChatFormatting.YELLOW), true);
        level.playSound(null, hunter.blockPosition(), ModSounds.FX_PAGE.get(), SoundSource.PLAYERS, 1.0F, 1.0F);
        QuestSignals.emit(hunter, "item_used", HunterItemSignals.idOf(this));
        // A reading spends nothing. Fragments are spent only when the hunter arrives.
        return InteractionResultHolder.success(held);
    }

    /**
     * The place this hunter's line is following now: the pinned one if there is one,
     * otherwise the next leg of the line, which is pinned now so that it stays put.
     */
    public static HiddenPlaces.Place follow(ServerPlayer hunter) {
        CompoundTag data = UseCooldown.persisted(hunter);

        HiddenPlaces.Place pinned = pinned(hunter);
        if (pinned != null) {
            return pinned;
        }

        // Without a server, the hunter's own level is used instead of the overworld.
        ServerLevel overworld = hunter.getServer() == null
                ? hunter.serverLevel() : hunter.getServer().overworld();
        BlockPos spawn = overworld.getSharedSpawnPos();
        // The seed, both halves of the UUID, the leg index and the spawn are all inputs. A missing
        // index reads as 0, which is the first leg.
        HiddenPlaces.Place place = HiddenPlaces.placeFor(overworld.getSeed(),
                hunter.getUUID().getMostSignificantBits(), hunter.getUUID().getLeastSignificantBits(),
                data.getInt(INDEX), spawn.getX(), spawn.getZ());
        // The pin is written to the same tag that pinned() reads, so the next reading and
        // checkArrival see this place.
        data.putIntArray(TARGET, new int[] { place.x(), place.z() });
        return place;
    }

    /** The place a prior reading marked, if it has not been reached. */
    @Nullable
    public static HiddenPlaces.Place pinned(Player hunter) {
        int[] target = UseCooldown.persisted(hunter).getIntArray(TARGET);
        // An absent key reads as an empty array. Any length other than 2 means nothing is pinned.
        return target.length == 2 ? new HiddenPlaces.Place(target[0], target[1]) : null;
    }

    /**
     * Reaching the pinned place spends the fragments, fires the quest signal and sends
     * the line on to its next leg.
     */
    static void checkArrival(ServerPlayer hunter) {
        if (hunter.level().dimension() != Level.OVERWORLD) {
            return;
        }
        HiddenPlaces.Place place = pinned(hunter);
        if (place == null || !HiddenPlaces.reached(place, hunter.getX(), hunter.getZ())) {
            return;
        }

        CompoundTag data = UseCooldown.persisted(hunter);
        // The pin is cleared before the index moves on, so the next follow() computes the next leg
        // instead of returning this one.
        data.remove(TARGET);
        data.putInt(INDEX, data.getInt(INDEX) + 1);

        // Spending takes at most what is carried. Anything short of NEEDED is simply not taken.
        spend(hunter, NEEDED);
        hunter.serverLevel().playSound(null, hunter.blockPosition(), ModSounds.FX_SUCCESS.get(),
                SoundSource.PLAYERS, 0.6F, 1.0F);
        hunter.displayClientMessage(Component.translatable("message.slrdungeons.map_fragment.arrived")
                .withStyle(ChatFormatting.GOLD), false);
        QuestSignals.emit(hunter, "place_discovered", "hidden_place");
    }

    /** How many fragments the player is carrying. */
    static int carried(Player hunter) {
        // This walks every slot of the inventory container, including armour and offhand.
        int count = 0;
        for (int slot = 0; slot < hunter.getInventory().getContainerSize(); slot++) {
            ItemStack stack = hunter.getInventory().getItem(slot);
            if (stack.getItem() instanceof MapFragmentItem) {
                count += stack.getCount();
            }
        }
        return count;
    }

    private static void spend(Player hunter, int amount) {
        // Players with instant build lose no fragments.
        if (hunter.getAbilities().instabuild) {
            return;
        }
        int left = amount;
        // Fragments are taken from the earliest slots first, and the loop stops once the amount is
        // met. For stacks of 2 then 3, spending 3 takes 2 and then 1.
        for (int slot = 0; slot < hunter.getInventory().getContainerSize() && left > 0; slot++) {
            ItemStack stack = hunter.getInventory().getItem(slot);
            if (stack.getItem() instanceof MapFragmentItem) {
                int taken = Math.min(left, stack.getCount());
                stack.shrink(taken);
                left -= taken;
            }
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId(stack)).copy().withStyle(ChatFormatting.YELLOW);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("tooltip.slrdungeons.map_fragment.summary", NEEDED).withStyle(ChatFormatting.GRAY));
        tooltip.add(Component.translatable("tooltip.slrdungeons.map_fragment.source").withStyle(ChatFormatting.DARK_GRAY));
    }
}
