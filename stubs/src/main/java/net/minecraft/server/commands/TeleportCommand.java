// Stand-in for Minecraft's net.minecraft.server.commands.TeleportCommand (not served by any registry): "/tp" and "/teleport" for the host console.
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * {@code tp <location>}, {@code tp <destination>}, {@code tp <targets> <location>}, {@code tp <targets> <destination>}.
 * Moving into another entity's level changes dimension.
 */
public final class TeleportCommand {
    private TeleportCommand() {
    }

    /**
     * The game also accepts a rotation or a facing target after a location; this tree offers
     * neither.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> node = dispatcher.register(Commands.literal("teleport")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("location", Vec3Argument.vec3())
                        .executes(context -> toPosition(context.getSource(),
                                List.of(context.getSource().getEntityOrException()),
                                context.getSource().getLevel(), Vec3Argument.getVec3(context, "location"))))
                .then(Commands.argument("destination", EntityArgument.entity())
                        .executes(context -> toEntity(context.getSource(),
                                List.of(context.getSource().getEntityOrException()),
                                EntityArgument.getEntity(context, "destination"))))
                .then(Commands.argument("targets", EntityArgument.entities())
                        .then(Commands.argument("location", Vec3Argument.vec3())
                                .executes(context -> toPosition(context.getSource(),
                                        EntityArgument.getEntities(context, "targets"),
                                        context.getSource().getLevel(), Vec3Argument.getVec3(context, "location"))))
                        .then(Commands.argument("destination", EntityArgument.entity())
                                .executes(context -> toEntity(context.getSource(),
                                        EntityArgument.getEntities(context, "targets"),
                                        EntityArgument.getEntity(context, "destination"))))));
        // "tp" is the same tree under a shorter name.
        com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> alias = Commands.literal("tp")
                .requires(node.getRequirement());
        // The game makes tp a redirect to the teleport node; copying the children gives the same
        // syntax now, but children added to teleport later will not reach tp.
        for (com.mojang.brigadier.tree.CommandNode<CommandSourceStack> child : node.getChildren()) {
            alias.then(child);
        }
        dispatcher.register(alias);
    }

    /**
     * The game's teleport also rejects positions outside spawnable bounds, zeroes vertical motion
     * and sets the entity on ground unless it is fall flying, and stops a pathfinding mob's
     * navigation; here only teleportTo runs.
     */
    private static void move(Entity entity, ServerLevel level, double x, double y, double z) {
        if (level != null && level != entity.level()) {
            entity.teleportTo(level, x, y, z, java.util.Set.of(), entity.getYRot(), entity.getXRot());
        } else {
            entity.teleportTo(x, y, z);
        }
    }

    private static int toPosition(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level,
            Vec3 pos) {
        for (Entity entity : targets) {
            move(entity, level, pos.x, pos.y, pos.z);
        }
        String x = String.format(java.util.Locale.ROOT, "%f", pos.x);
        String y = String.format(java.util.Locale.ROOT, "%f", pos.y);
        String z = String.format(java.util.Locale.ROOT, "%f", pos.z);
        if (targets.size() == 1) {
            Entity only = targets.iterator().next();
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.single",
                    "Teleported %s to %s, %s, %s", only.getDisplayName(), x, y, z), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.location.multiple",
                    "Teleported %s entities to %s, %s, %s", targets.size(), x, y, z), true);
        }
        return targets.size();
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) {
        ServerLevel level = destination.level() instanceof ServerLevel server ? server : source.getLevel();
        for (Entity entity : targets) {
            move(entity, level, destination.getX(), destination.getY(), destination.getZ());
        }
        if (targets.size() == 1) {
            Entity only = targets.iterator().next();
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.entity.single",
                    "Teleported %s to %s", only.getDisplayName(), destination.getDisplayName()), true);
        } else {
            source.sendSuccess(() -> Component.translatableWithFallback("commands.teleport.success.entity.multiple",
                    "Teleported %s entities to %s", targets.size(), destination.getDisplayName()), true);
        }
        return targets.size();
    }
}
