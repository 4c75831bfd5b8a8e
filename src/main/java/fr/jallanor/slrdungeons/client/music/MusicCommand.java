/*
 * Registers the client-side /slrmusic command when NeoForge fires its client command event, with a
 * bare form and on and off branches. The on and off branches save the choice through MusicSettings
 * and confirm it in chat. The bare form reports whether the music is enabled and, if it is, which
 * cue is playing. Both paths that leave the music on then check the volume sliders, so the player
 * is warned when the music is on but nothing can be heard.
 */
package fr.jallanor.slrdungeons.client.music;

import com.mojang.brigadier.context.CommandContext;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;

/**
 * {@code /slrmusic on|off}: turns the adaptive music on or off; plain {@code /slrmusic} reports
 * its state. A client command, so there is no op level to check.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class MusicCommand {

    private static final String PREFIX = "message.slrdungeons.music.";

    private MusicCommand() {
    }

    @SubscribeEvent
    public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
        // The bare literal runs status, and each child literal runs set with a fixed flag, so no
        // other argument is accepted.
        event.getDispatcher().register(Commands.literal("slrmusic")
                .executes(MusicCommand::status)
                .then(Commands.literal("on").executes(context -> set(context, true)))
                .then(Commands.literal("off").executes(context -> set(context, false))));
    }

    private static int set(CommandContext<CommandSourceStack> context, boolean enabled) {
        // The setting is saved before the reply. The reply is still sent when writing the file
        // fails, because save only logs a warning.
        MusicSettings.setEnabled(enabled);
        context.getSource().sendSuccess(() -> Component.translatable(
                PREFIX + (enabled ? "enabled" : "disabled"))
                .withStyle(enabled ? ChatFormatting.AQUA : ChatFormatting.GRAY), false);
        if (enabled) warnIfMuted(context);
        // Returning 1 reports a single success to Brigadier.
        return 1;
    }

    private static int status(CommandContext<CommandSourceStack> context) {
        if (MusicSettings.enabled()) {
            // The name of what AdaptiveMusic.playing() returns is lowercased with the root locale,
            // so the result does not depend on the player's language, and it ends the translation
            // key. A value named BOSS gives music.slrdungeons.cue.boss.
            Component now = Component.translatable("music.slrdungeons.cue."
                    + AdaptiveMusic.playing().name().toLowerCase(Locale.ROOT));
            context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "status_on", now)
                .withStyle(ChatFormatting.AQUA), false);
            warnIfMuted(context);
        } else {
            context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "status_off")
                .withStyle(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    /** Warns when the music or master volume is at zero, since nothing could then be heard. */
    private static void warnIfMuted(CommandContext<CommandSourceStack> context) {
        Minecraft mc = Minecraft.getInstance();
        // Either slider at zero or below counts as muted. The master slider scales every category,
        // so it silences the music even when the music slider is up.
        if (mc.options.getSoundSourceVolume(SoundSource.MUSIC) <= 0f
                || mc.options.getSoundSourceVolume(SoundSource.MASTER) <= 0f) {
            context.getSource().sendSuccess(() -> Component.translatable(PREFIX + "muted")
                    .withStyle(ChatFormatting.YELLOW), false);
        }
    }
}
