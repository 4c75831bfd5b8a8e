// Stand-in for SoloCraft's net.solocraft.api.skill.HunterRunestoneItem (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A runestone that teaches the ability of the same name: using it teaches the ability (set on the ability key, see
 * {@link HunterAbilityRegistry#learn}) and spends the stone; a known or unregistered ability leaves it whole.
 */
public class HunterRunestoneItem extends Item {

    private final String displayName;

    public HunterRunestoneItem(String displayName, Item.Properties properties) {
        super(properties);
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide() || !(player instanceof ServerPlayer hunter)) {
            return InteractionResultHolder.success(stack);
        }
        HunterAbilityRegistry.Entry entry = HunterAbilityRegistry.byName(displayName);
        if (entry == null) {
            hunter.displayClientMessage(Component.literal("This runestone teaches nothing."), true);
            return InteractionResultHolder.fail(stack);
        }
        if (!HunterAbilityRegistry.learn(hunter, entry.ability())) {
            hunter.displayClientMessage(Component.literal("You already know " + displayName + "."), true);
            return InteractionResultHolder.fail(stack);
        }
        hunter.displayClientMessage(Component.literal("Learnt " + displayName + ": " + entry.ability().summary()), false);
        stack.consume(1, player);
        return InteractionResultHolder.consume(stack);
    }
}
