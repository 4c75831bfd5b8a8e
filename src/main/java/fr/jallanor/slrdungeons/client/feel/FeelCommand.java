/*
 * Registers the client-only /slrfeel command. The bare command prints a header, one line per FEEL
 * switch with its current state, and the keys bound to dodge and parry; each switch also gets "on"
 * and "off" subcommands. Setting a switch stores it in FeelSettings and then resends the whole
 * switch set through FeelClient.sendPrefs, which sends nothing when the server lacks that channel.
 */
package fr.jallanor.slrdungeons.client.feel;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * /slrfeel: a client-side command that lists the FEEL switches and turns each one on or off.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class FeelCommand {

    private static final String PREFIX = "message.slrdungeons.feel.";

    private FeelCommand() {}

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("slrfeel")
                .executes(FeelCommand::status);
        // One literal per switch id, so a new Switch value gets its on and off subcommands with no
        // change here; each lambda captures its own key.
        for (FeelSettings.Switch key : FeelSettings.Switch.values()) {
            root.then(Commands.literal(key.id())
                    .then(Commands.literal("on").executes(ctx -> set(ctx, key, true)))
                    .then(Commands.literal("off").executes(ctx -> set(ctx, key, false))));
        }
        event.getDispatcher().register(root);
    }

    private static int set(CommandContext<CommandSourceStack> ctx, FeelSettings.Switch key, boolean value) {
        // The setting is stored first because sendPrefs reads the switches back from FeelSettings,
        // so reversing these two lines would send the old value.
        FeelSettings.set(key, value);
        FeelClient.sendPrefs(); // keeps the server's copy of the switches in step
        ctx.getSource().sendSuccess(() -> Component.translatable(PREFIX + "set",
                name(key), state(value)).withStyle(ChatFormatting.AQUA), false);
        // Brigadier treats a positive result as one success.
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        source.sendSuccess(() -> Component.translatable(PREFIX + "header")
                .withStyle(ChatFormatting.AQUA), false);
        for (FeelSettings.Switch key : FeelSettings.Switch.values()) {
            // Read into a local so the message supplier captures the value at the time of the
            // listing.
            boolean on = FeelSettings.on(key);
            source.sendSuccess(() -> Component.translatable(PREFIX + "line", name(key), state(on))
                    .withStyle(ChatFormatting.GRAY), false);
        }
        source.sendSuccess(() -> Component.translatable(PREFIX + "keys",
                        KEY(FeelKeys.DODGE), KEY(FeelKeys.PARRY))
                .withStyle(ChatFormatting.GRAY), false);
        return 1;
    }

    /** The bound key's name, in white. */
    private static Component KEY(net.minecraft.client.KeyMapping key) {
        // copy() gives a mutable component to style, so the key mapping's own message keeps its
        // look.
        return key.getTranslatedKeyMessage().copy().withStyle(ChatFormatting.WHITE);
    }

    private static Component name(FeelSettings.Switch key) {
        // Every switch id needs a matching "switch." translation entry, or the raw key is shown.
        return Component.translatable(PREFIX + "switch." + key.id()).withStyle(ChatFormatting.WHITE);
    }

    private static Component state(boolean on) {
        return Component.translatable(PREFIX + (on ? "on" : "off"))
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
    }
}
