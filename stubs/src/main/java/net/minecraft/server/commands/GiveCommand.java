// Stand-in for Minecraft's net.minecraft.server.commands.GiveCommand (not served by any registry): "/give <targets> <item> [<count>]" for the host console.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Puts items into players' inventories; what does not fit is dropped at their feet. */
public final class GiveCommand {
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.item.id.invalid", "Unknown item '%s'", id));

    private GiveCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The count has no upper bound here and the item is a bare id, whereas Minecraft rejects
        // counts above 100 stacks of the item and accepts item components in the item argument.
        dispatcher.register(Commands.literal("give")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .then(Commands.argument("item", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        BuiltInRegistries.ITEM.keySet().stream().map(ResourceLocation::toString), builder))
                                .executes(context -> give(context.getSource(),
                                        ResourceLocationArgument.getId(context, "item"),
                                        EntityArgument.getPlayers(context, "targets"), 1))
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(),
                                                ResourceLocationArgument.getId(context, "item"),
                                                EntityArgument.getPlayers(context, "targets"),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        if (!BuiltInRegistries.ITEM.containsKey(id)) {
            throw ERROR_UNKNOWN_ITEM.create(id);
        }
        Item item = BuiltInRegistries.ITEM.get(id);
        if (item == Items.AIR) {
            throw ERROR_UNKNOWN_ITEM.create(id);
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                int size = Math.min(item.getDefaultMaxStackSize(), left);
                left -= size;
                ItemStack stack = new ItemStack(item, size);
                boolean added = player.getInventory().add(stack);
                if (!added || !stack.isEmpty()) {
                    // Leftovers are dropped without clearing the pickup delay or making the player
                    // the item's target, both of which Minecraft's /give does.
                    player.drop(stack, false);
                }
            }
        }
        ItemStack shown = new ItemStack(item, count);
        if (targets.size() == 1) {
            ServerPlayer only = targets.iterator().next();
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.single",
                    "Gave %s %s to %s", count, shown.getDisplayName(), only.getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.give.success.multiple",
                    "Gave %s %s to %s players", count, shown.getDisplayName(), targets.size()), true);
        }
        return targets.size();
    }
}
