// Stand-in for Minecraft's net.minecraft.server.commands.DamageCommand (not served by any registry): "/damage <target> <amount> [<damageType> [by <entity>]]" for the host console.
package net.minecraft.server.commands;

import java.util.List;
import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Hurts an entity through the game's damage path (incoming-damage and damage events, armour, death). */
public final class DamageCommand {
    private static final List<String> TYPES = List.of("generic", "magic", "player_attack", "mob_attack", "fall",
            "on_fire", "in_fire", "lava", "drown", "starve", "wither", "out_of_world", "generic_kill");

    public static final SimpleCommandExceptionType ERROR_INVULNERABLE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.damage.invulnerable",
                    "Target is invulnerable to the given damage type"));
    public static final DynamicCommandExceptionType ERROR_UNKNOWN_TYPE = new DynamicCommandExceptionType(
            id -> Component.translatableWithFallback("argument.resource.not_found",
                    "Can't find element '%s' of type '%s'", id, "minecraft:damage_type"));

    private DamageCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only a fixed word list of damage types and the by branch are offered here, whereas
        // Minecraft takes any damage_type registry entry and also accepts at <location> and by
        // <entity> from <cause>.
        dispatcher.register(Commands.literal("damage")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("amount", FloatArgumentType.floatArg(0.0f))
                                .executes(context -> damage(context.getSource(),
                                        EntityArgument.getEntity(context, "target"),
                                        FloatArgumentType.getFloat(context, "amount"), "generic", null))
                                .then(Commands.argument("damageType", StringArgumentType.word())
                                        .suggests((context, builder) -> SharedSuggestionProvider.suggest(TYPES, builder))
                                        .executes(context -> damage(context.getSource(),
                                                EntityArgument.getEntity(context, "target"),
                                                FloatArgumentType.getFloat(context, "amount"),
                                                StringArgumentType.getString(context, "damageType"), null))
                                        .then(Commands.literal("by")
                                                .then(Commands.argument("entity", EntityArgument.entity())
                                                        .executes(context -> damage(context.getSource(),
                                                                EntityArgument.getEntity(context, "target"),
                                                                FloatArgumentType.getFloat(context, "amount"),
                                                                StringArgumentType.getString(context, "damageType"),
                                                                EntityArgument.getEntity(context, "entity")))))))));
    }

    private static DamageSource source(DamageSources sources, String type, @Nullable Entity by)
            throws CommandSyntaxException {
        String name = type.toLowerCase(Locale.ROOT);
        if (name.startsWith("minecraft:")) {
            name = name.substring("minecraft:".length());
        }
        return switch (name) {
            case "generic" -> sources.generic();
            case "magic" -> sources.magic();
            // The by entity reaches the source only for these two types and other types ignore it,
            // and a by entity that is not living, or none, falls back to generic; Minecraft
            // instead attaches the by entity to whatever type is named.
            case "player_attack", "mob_attack" -> {
                if (by instanceof Player player) {
                    yield sources.playerAttack(player);
                } else if (by instanceof LivingEntity living) {
                    yield sources.mobAttack(living);
                }
                yield sources.generic();
            }
            case "fall" -> sources.fall();
            case "on_fire" -> sources.onFire();
            case "in_fire" -> sources.inFire();
            case "lava" -> sources.lava();
            case "drown" -> sources.drown();
            case "starve" -> sources.starve();
            case "wither" -> sources.wither();
            case "out_of_world" -> sources.fellOutOfWorld();
            case "generic_kill" -> sources.genericKill();
            default -> throw ERROR_UNKNOWN_TYPE.create(type);
        };
    }

    private static int damage(CommandSourceStack source, Entity target, float amount, String type, @Nullable Entity by)
            throws CommandSyntaxException {
        DamageSource damage = source(target.damageSources(), type, by);
        if (!target.hurt(damage, amount)) {
            throw ERROR_INVULNERABLE.create();
        }
        source.sendSuccess(() -> Component.translatableWithFallback("commands.damage.success",
                "Applied %s damage to %s", amount, target.getDisplayName()), true);
        return 1;
    }
}
