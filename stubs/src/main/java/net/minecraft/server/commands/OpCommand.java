// Stand-in for Minecraft's net.minecraft.server.commands.OpCommand (not served by any registry): "/op <targets>" for the host console.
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

/** Makes online players operators (permission level 4). */
public final class OpCommand {
    private static final SimpleCommandExceptionType ERROR_ALREADY_OP = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.op.failed",
                    "Nothing changed. The player already is an operator"));

    private OpCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's command takes game profiles, so offline players can be opped; this stub takes
        // an entity selector, which matches only players present in the world.
        dispatcher.register(Commands.literal("op")
                .requires(source -> source.hasPermission(Commands.LEVEL_ADMINS))
                .then(Commands.argument("targets", EntityArgument.players())
                        .executes(context -> op(context.getSource(), EntityArgument.getPlayers(context, "targets")))));
    }

    private static int op(CommandSourceStack source, Collection<ServerPlayer> targets) throws CommandSyntaxException {
        PlayerList list = source.getServer().getPlayerList();
        int changed = 0;
        for (ServerPlayer player : targets) {
            if (!list.isOp(player.getGameProfile())) {
                list.op(player.getGameProfile());
                changed++;
                source.sendSuccess(() -> Component.translatableWithFallback("commands.op.success",
                        "Made %s a server operator", player.getDisplayName()), true);
            }
        }
        if (changed == 0) {
            throw ERROR_ALREADY_OP.create();
        }
        return changed;
    }
}
