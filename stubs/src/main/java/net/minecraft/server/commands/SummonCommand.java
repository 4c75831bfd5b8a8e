// Stand-in for Minecraft's net.minecraft.server.commands.SummonCommand (not served by any registry): "/summon <entity> [<pos>]" for the host console.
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

/** Creates an entity where asked; a mob is finalised as the game does for a command spawn (FinalizeSpawnEvent). */
public final class SummonCommand {
    public static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.summon.failed", "Unable to summon entity"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_ENTITY = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found",
                    "Can't find element '%s' of type '%s'", id, "minecraft:entity_type"));

    private SummonCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Unlike the game's command, there is no optional NBT argument after the position, and any
        // registered entity type id is accepted rather than only summonable ones.
        dispatcher.register(Commands.literal("summon")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("entity", ResourceLocationArgument.id())
                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(
                                BuiltInRegistries.ENTITY_TYPE.keySet().stream().map(ResourceLocation::toString), builder))
                        .executes(context -> spawn(context.getSource(), ResourceLocationArgument.getId(context, "entity"),
                                context.getSource().getPosition()))
                        .then(Commands.argument("pos", Vec3Argument.vec3())
                                .executes(context -> spawn(context.getSource(),
                                        ResourceLocationArgument.getId(context, "entity"),
                                        Vec3Argument.getVec3(context, "pos"))))));
    }

    /** Summons the entity {@code id} at {@code pos} in the source's level; returns it. */
    public static Entity createEntity(CommandSourceStack source, ResourceLocation id, Vec3 pos)
            throws CommandSyntaxException {
        // The game also rejects a position outside spawnable world bounds; no such check is made
        // here.
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
            throw ERROR_UNKNOWN_ENTITY.create(id);
        }
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        ServerLevel level = source.getLevel();
        Entity entity = type.create(level);
        if (entity == null) {
            throw ERROR_FAILED.create();
        }
        entity.moveTo(pos.x, pos.y, pos.z, entity.getYRot(), entity.getXRot());
        if (entity instanceof Mob mob) {
            EventHooks.finalizeMobSpawn(mob, level, level.getCurrentDifficultyAt(BlockPos.containing(pos)),
                    MobSpawnType.COMMAND, null);
        }
        // Where the game reports a duplicate UUID on this failure, this stub throws its generic
        // failure.
        if (!level.tryAddFreshEntityWithPassengers(entity)) {
            throw ERROR_FAILED.create();
        }
        return entity;
    }

    private static int spawn(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        Entity entity = createEntity(source, id, pos);
        source.sendSuccess(() -> Component.translatableWithFallback("commands.summon.success", "Summoned new %s",
                entity.getDisplayName()), true);
        return 1;
    }
}
