// Stand-in for Minecraft's net.minecraft.server.commands.DeOpCommands (not served by any registry): "/deop <targets>" for the host console.
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

/** Takes operator status from online players. */
public final class DeOpCommands {
    private static final SimpleCommandExceptionType ERROR_NOT_OP = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.deop.failed", "Nothing changed. The player is not an operator"));

    private DeOpCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Targets must be online players here because EntityArgument.players() is used, whereas
        // Minecraft takes game profiles, so offline operators can be deopped too.
        dispatcher.register(Commands.literal("deop")
                .requires(source -> source.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> deop(context.getSource(), EntityArgument.getPlayers(context, "targets")))));
    }

    private static int deop(CommandSourceStack source, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        PlayerList list = source.getServer().getPlayerList();
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (list.isOp(player.getGameProfile())) {
                list.deop(player.getGameProfile());
                changed++;
                source.sendSuccess(() -> Component.translatableWithFallback("commands.deop.success",
                        "Made %s no longer a server operator", player.getDisplayName()), true);
            }
        }
        if (changed == 0) {
            throw ERROR_NOT_OP.create();
        }
        return changed;
    }
}
