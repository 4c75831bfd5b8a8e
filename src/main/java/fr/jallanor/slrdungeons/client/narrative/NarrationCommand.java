/*
 * Registers the client command /slrchronicle, which needs no operator level, with two branches:
 * one switches chronicle subtitles on or off through NarrationSettings, the other halts narration
 * through NarrationPlayer. Each handler acts first, then replies in chat with a translated,
 * coloured message.
 */
package fr.jallanor.slrdungeons.client.narrative;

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
 * The client command {@code /slrchronicle}: turn the subtitles on or off, and stop a chapter before
 * it ends. No operator level is asked for.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class NarrationCommand {

	private NarrationCommand() {
	}

	@SubscribeEvent
	public static void onRegisterClientCommands(RegisterClientCommandsEvent event) {
		// The tree is slrchronicle subtitles on, slrchronicle subtitles off and slrchronicle stop;
		// on and off share one handler that differs only by its boolean.
		event.getDispatcher().register(Commands.literal("slrchronicle")
				.then(Commands.literal("subtitles")
						.then(Commands.literal("on").executes(context -> subtitles(context, true)))
						.then(Commands.literal("off").executes(context -> subtitles(context, false))))
				.then(Commands.literal("stop").executes(NarrationCommand::stop)));
	}

	private static int subtitles(CommandContext<CommandSourceStack> context, boolean on) {
		NarrationSettings.setSubtitles(on);
		context.getSource().sendSuccess(
				() -> Component.translatable(on ? "message.slrdungeons.chronicle.subtitles_on"
						: "message.slrdungeons.chronicle.subtitles_off")
						.withStyle(ChatFormatting.AQUA),
				false);
		// Brigadier counts a return of 1 as one success; no branch here reports failure.
		return 1;
	}

	private static int stop(CommandContext<CommandSourceStack> context) {
		// Read before stopping, because stop() clears the chapter, so asking afterwards would
		// always answer nothing playing.
		boolean was = NarrationPlayer.playing();
		NarrationPlayer.stop();
		context.getSource().sendSuccess(() -> Component
				.translatable(was ? "message.slrdungeons.chronicle.stopped" : "message.slrdungeons.chronicle.nothing_playing")
				.withStyle(ChatFormatting.GRAY), false);
		return 1;
	}

}
