// Stand-in for Minecraft's net.minecraft.server.commands.AttributeCommand (not served by any registry):
// "/attribute <target> <attribute> get | base get | base set <value>" for the host console.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Reads an entity's attribute, or sets its base value (the modifiers stay on top). */
public final class AttributeCommand {
    private static final SimpleCommandExceptionType ERROR_NO_ATTRIBUTE = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.attribute.failed.no_attribute", "The entity has no such attribute"));

    private AttributeCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Only get, base get and base set are registered in this stub, unlike Minecraft's
        // /attribute, which also has modifier add, remove and value get and an optional scale on
        // the get forms.
        dispatcher.register(Commands.literal("attribute")
                .requires(source -> source.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("target", EntityArgument.entity())
                        .then(Commands.argument("attribute", ResourceLocationArgument.id())
                                .then(Commands.literal("get").executes(context -> report(context.getSource(),
                                        instance(context.getSource(), EntityArgument.getEntity(context, "target"),
                                                ResourceLocationArgument.getId(context, "attribute")), false)))
                                .then(Commands.literal("base")
                                        .then(Commands.literal("get").executes(context -> report(context.getSource(),
                                                instance(context.getSource(), EntityArgument.getEntity(context, "target"),
                                                        ResourceLocationArgument.getId(context, "attribute")), true)))
                                        .then(Commands.literal("set")
                                                .then(Commands.argument("value", DoubleArgumentType.doubleArg())
                                                        .executes(context -> {
                                                            AttributeInstance attribute = instance(context.getSource(),
                                                                    EntityArgument.getEntity(context, "target"),
                                                                    ResourceLocationArgument.getId(context, "attribute"));
                                                            attribute.setBaseValue(DoubleArgumentType.getDouble(context, "value"));
                                                            return report(context.getSource(), attribute, true);
                                                        })))))));
    }

    private static AttributeInstance instance(CommandSourceStack source, Entity entity,
            net.minecraft.resources.ResourceLocation id) throws CommandSyntaxException {
        Holder<Attribute> holder = Attributes.byDescriptionId(id.toString());
        AttributeInstance instance = entity instanceof LivingEntity living && holder != null
                ? living.getAttributes().getInstance(holder) : null;
        if (instance == null) {
            throw ERROR_NO_ATTRIBUTE.create();
        }
        return instance;
    }

    private static int report(CommandSourceStack source, AttributeInstance attribute, boolean base) {
        double value = base ? attribute.getBaseValue() : attribute.getValue();
        source.sendSuccess(() -> Component.literal((base ? "Base value of " : "Value of ")
                + attribute.getAttribute().value().getDescriptionId() + " is " + value), false);
        // The value is truncated to the command result, as Minecraft does with its default scale
        // of 1, since the scale argument is not offered here.
        return (int) value;
    }
}
