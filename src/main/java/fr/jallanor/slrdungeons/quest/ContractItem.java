/*
 * A single-stack contract item with three states on use. When blank, the server rolls a contract
 * through ContractManager and stores it on the stack. When unfinished, using it only reports
 * progress. When complete, it is consumed and paid out. The name and tooltip read the stored
 * contract again on each call, so they show whatever ContractManager last wrote to the stack.
 */
package fr.jallanor.slrdungeons.quest;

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

public class ContractItem extends Item {

    /**
     * Whatever properties are passed in, the item is forced to uncommon rarity and a stack size of
     * one, so each contract sits on its own stack.
     */
    public ContractItem(Properties properties) {
        super(properties
                .rarity(Rarity.UNCOMMON)
                .stacksTo(1));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client returns success without touching the stack; reading, rolling and writing the
        // contract happen only on the server.
        if (level.isClientSide()) {
            return InteractionResultHolder.success(stack);
        }
        DungeonContract contract = ContractManager.read(stack);
        if (contract == null) {
            // A blank stack gets a contract rolled from the player's hunter rank. It is written to
            // the stack before the acceptance message is built from it.
            contract = ContractManager.roll(player, player.getRandom());
            ContractManager.write(stack, contract);
            // Passing false sends this line to chat; the progress line below passes true, so it
            // shows in the action bar instead.
            player.displayClientMessage(Component.translatable(
                    "contract.slrdungeons.accepted", objectiveLine(contract))
                    .withStyle(ChatFormatting.AQUA), false);
            level.playSound(null, player.blockPosition(), ModSounds.FX_PAGE.get(),
                    SoundSource.PLAYERS, 0.8F, 1.0F);
            return InteractionResultHolder.consume(stack);
        }
        // An unfinished contract returns fail, so using it changes nothing and only reports
        // progress, such as 3 of 10 kills.
        if (!contract.complete()) {
            player.displayClientMessage(Component.translatable(
                    "contract.slrdungeons.progress", contract.progress(), contract.required())
                    .withStyle(ChatFormatting.GRAY), true);
            return InteractionResultHolder.fail(stack);
        }
        // With a stack size of one, shrinking by one removes the contract before payout.
        stack.shrink(1);
        // Payout and the paid message need a ServerPlayer; the sound below plays either way.
        if (player instanceof ServerPlayer server) {
            ContractManager.payout(server, contract);
            server.displayClientMessage(Component.translatable("contract.slrdungeons.paid")
                    .withStyle(ChatFormatting.GOLD), false);
        }
        level.playSound(null, player.blockPosition(), ModSounds.FX_SUCCESS.get(),
                SoundSource.PLAYERS, 0.7F, 1.2F);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public Component getName(ItemStack stack) {
        Component base = Component.translatable(getDescriptionId(stack));
        // A blank stack keeps the plain translated name in gray. A filled one appends its rank id
        // in brackets and takes the rank's colour for the whole name.
        DungeonContract contract = ContractManager.read(stack);
        if (contract == null) {
            return base.copy().withStyle(ChatFormatting.GRAY);
        }
        return base.copy()
                .append(Component.literal(" [" + contract.rank().id() + "]"))
                .withStyle(contract.rank().colour());
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // The base lines come first, and the contract lines follow them.
        super.appendHoverText(stack, context, tooltip, flag);
        DungeonContract contract = ContractManager.read(stack);
        if (contract == null) {
            tooltip.add(Component.translatable("tooltip.slrdungeons.contract.blank")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The lines are the objective, then progress (green once complete), then a turn-in hint
        // only when the contract is complete.
        tooltip.add(objectiveLine(contract).copy().withStyle(ChatFormatting.WHITE));
        tooltip.add(Component.translatable(
                "tooltip.slrdungeons.contract.progress", contract.progress(), contract.required())
                .withStyle(contract.complete() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        if (contract.complete()) {
            tooltip.add(Component.translatable("tooltip.slrdungeons.contract.turn_in")
                    .withStyle(ChatFormatting.GOLD));
        }
    }

    /** One formatted line: objective template with its count/rank (and dungeon name, when it names one). */
    private static Component objectiveLine(DungeonContract contract) {
        // The first template argument depends on the objective: an expedition passes its dungeon's
        // translated name, and every other objective passes the required count as text. The rank
        // id is always the second argument.
        return Component.translatable(contract.objective().descriptionKey(),
                contract.objective().namesADungeon()
                        ? Component.translatable("dungeon.slrdungeons." + contract.dungeonId())
                        : Component.literal(String.valueOf(contract.required())),
                contract.rank().id());
    }
}
