// Stand-in for Minecraft's net.minecraft.server.commands.SetBlockCommand (not served by any registry): "/setblock <pos> <block>" for the host console.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Puts a block's default state at a position of the source's level. */
public final class SetBlockCommand {
    public static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.setblock.failed", "Could not set the block"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.block.id.invalid", "Unknown block type '%s'", id));

    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The game's command parses a block position and a full block state with properties and
        // NBT, plus destroy, keep and replace modes; this stub reads a vector rounded down by
        // BlockPos.containing and a bare block id, and always places that block's default state
        // with no mode.
        dispatcher.register(Commands.literal("setblock")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("pos", Vec3Argument.vec3())
                        .then(Commands.argument("block", ResourceLocationArgument.id())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                        BuiltInRegistries.BLOCK.keySet().stream().map(ResourceLocation::toString), builder))
                                .executes(context -> setBlock(context.getSource(),
                                        BlockPos.containing(Vec3Argument.getVec3(context, "pos")),
                                        ResourceLocationArgument.getId(context, "block"))))));
    }

    private static int setBlock(CommandSourceStack source, BlockPos pos, ResourceLocation id)
            throws CommandSyntaxException {
        if (!BuiltInRegistries.BLOCK.containsKey(id)) {
            throw ERROR_UNKNOWN_BLOCK.create(id);
        }
        Block block = BuiltInRegistries.BLOCK.get(id);
        BlockState state = block.defaultBlockState();
        ServerLevel level = source.getLevel();
        if (level.getBlockState(pos) == state || !level.setBlock(pos, state, Block.UPDATE_ALL)) {
            throw ERROR_FAILED.create();
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.setblock.success",
                "Changed the block at %s, %s, %s", pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
