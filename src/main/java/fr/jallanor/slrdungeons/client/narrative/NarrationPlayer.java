package fr.jallanor.slrdungeons.client.narrative;

import fr.jallanor.slrdungeons.network.ChronicleNetwork;
import fr.jallanor.slrdungeons.story.chronicle.ChronicleScript;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Plays the chapters the server has told this client about, one at a time, in the order they
 * arrived. A chapter that arrives while another is playing waits in the queue; one that is already
 * playing or already queued, or that the script does not know, is dropped.
 *
 * <h3>Timing</h3>
 * A line is done once its voice clip has stopped and it has been on screen long enough to read,
 * or once it has held the screen for {@link #LONGEST_LINE_MS}, whichever comes first. A short pause
 * follows before the next line.
 *
 * <h3>Hearer</h3>
 * Voice is played with {@link SoundInstance.Attenuation#NONE}, so it is heard the same wherever the
 * player stands.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class NarrationPlayer {

	/** The pause kept after a line is done, before the next one starts. */
	private static final long BREATH_MS = 650;
	/** The least time a line is given to be read. */
	private static final long SHORTEST_LINE_MS = 2500;
	/**
	 * Reading time per character of the translated line; startLine bounds the result.
	 */
	private static final long PER_CHARACTER_MS = 55;
	/** The most a line may hold the screen, however it is timed. */
	private static final long LONGEST_LINE_MS = 22000;
	/**
	 * How long the chapter title stays, fading in over the first FADE_MS and out over the last.
	 */
	private static final long TITLE_MS = 3500;
	/**
	 * Length of every fade-in and fade-out ramp, for the title and for the lines.
	 */
	private static final long FADE_MS = 250;

	/**
	 * Plain RGB; colour() adds the alpha byte.
	 */
	private static final int ARCHIVIST_COLOUR = 0xe8c35a;
	private static final int TEXT_COLOUR = 0xf2f2f2;

	private static final Deque<ChronicleNetwork.Play> QUEUE = new ArrayDeque<>();

	@Nullable
	private static ChronicleScript.Chapter chapter;
	/**
	 * -1 while no line is shown; the renderer draws nothing then.
	 */
	private static int line = -1;
	private static long chapterStarted;
	private static long lineStarted;
	private static long lineReadMs;
	@Nullable
	private static SoundInstance voice;
	/** When the line stopped owning the screen; zero while it still does. */
	private static long lineDoneAt;

	private NarrationPlayer() {
	}

	/** Queue a chapter the server has spoken for. Duplicates are dropped, see the class note. */
	public static void play(ChronicleNetwork.Play payload) {
		if (ChronicleScript.Chapter.byId(payload.chapter()).isEmpty())
			return;
		// Only the playing and queued chapters are checked, so a chapter that has finished can be
		// queued again.
		if (chapter != null && chapter.id().equals(payload.chapter()))
			return;
		for (ChronicleNetwork.Play queued : QUEUE)
			if (queued.chapter().equals(payload.chapter()))
				return;
		QUEUE.addLast(payload);
	}

	/** Cut the chapter on the air, and the ones behind it. */
	public static void stop() {
		if (voice != null)
			Minecraft.getInstance().getSoundManager().stop(voice);
		QUEUE.clear();
		chapter = null;
		line = -1;
		voice = null;
	}

	/** Whether a chapter is on the air. */
	public static boolean playing() {
		return chapter != null;
	}

	/** Everything queued or playing ends with the world it was sent from. */
	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		stop();
	}

	/** Advance the queue. */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null)
			return;
		long now = Util.getMillis();

		if (chapter == null) {
			/* Only start a chapter while the camera is on the player; the queue keeps until then. */
			if (QUEUE.isEmpty() || client.getCameraEntity() != client.player)
				return;
			// The entry is removed even when its id no longer resolves, so the next one can start
			// on a later tick.
			Optional<ChronicleScript.Chapter> next = ChronicleScript.Chapter.byId(QUEUE.pollFirst().chapter());
			if (next.isEmpty())
				return;
			chapter = next.get();
			chapterStarted = now;
			startLine(client, 0, now);
			return;
		}

		// A line without a clip counts as voiced, so it is timed by its reading length alone.
		boolean voiceDone = voice == null || !client.getSoundManager().isActive(voice);
		boolean read = now - lineStarted >= lineReadMs;
		// Set once per line. A 2500 ms read with a 6 s clip is done at 6 s, or at 2.5 s without a
		// clip, and the next line follows 650 ms later.
		if (lineDoneAt == 0 && ((voiceDone && read) || now - lineStarted >= LONGEST_LINE_MS))
			lineDoneAt = now;
		if (lineDoneAt != 0 && now - lineDoneAt >= BREATH_MS) {
			if (line + 1 < chapter.lines())
				startLine(client, line + 1, now);
			else {
				// Nothing starts here; the next queued chapter begins on a later tick.
				chapter = null;
				line = -1;
				voice = null;
			}
		}
	}

	/** Put a line on the screen and play its voice clip, if there is one. */
	private static void startLine(Minecraft client, int index, long now) {
		line = index;
		lineStarted = now;
		// Must be cleared, or the previous line's done time would end this line right after the
		// pause.
		lineDoneAt = 0;

		String text = Component.translatable(chapter.lineKey(index)).getString();
		// Capped 2 s below LONGEST_LINE_MS, so reading time alone never meets the hard limit. 30
		// characters give 1650 ms, raised to 2500; 500 give 27500, cut to 20000.
		lineReadMs = Mth.clamp(text.length() * PER_CHARACTER_MS, SHORTEST_LINE_MS, LONGEST_LINE_MS - 2000);

		/*
		 * The clip under the line follows the interface language. When no sound is registered at
		 * that path, the line plays without a voice.
		 */
		boolean french = client.getLanguageManager().getSelected().startsWith("fr");
		ResourceLocation sound = ResourceLocation.fromNamespaceAndPath("slrdungeons",
				chapter.soundPath(index, french));
		// Cleared first so a missing sound never leaves the previous line's clip in the done
		// check.
		voice = null;
		if (client.getSoundManager().getSoundEvent(sound) != null) {
			voice = new SimpleSoundInstance(sound, SoundSource.VOICE, 1.0F, 1.0F, RandomSource.create(),
					false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
			client.getSoundManager().play(voice);
		}
	}

	/** The current line, wrapped and measured once rather than on every frame. */
	private static int laidLine = -1;
	private static int laidRoom = -1;
	private static String laidLanguage = "";
	private static Component laidName;
	private static List<FormattedCharSequence> laidRows = List.of();
	private static int[] laidRowWidths = new int[0];
	private static int laidBoxWidth;
	private static Component laidTitle;
	private static int laidTitleWidth;

	private static void layOut(Font font, ChronicleScript.Chapter playing, int room, String language) {
		// The chapter is compared by identity; any change in chapter, line, width or language lays
		// the line out again.
		if (playing == laidChapter && line == laidLine && room == laidRoom && language.equals(laidLanguage))
			return;
		laidChapter = playing;
		laidLine = line;
		laidRoom = room;
		laidLanguage = language;

		laidTitle = Component.translatable("chronicle.slrdungeons.title").append(" — ")
				.append(Component.translatable(playing.titleKey()));
		laidTitleWidth = font.width(laidTitle);

		laidName = Component.translatable(playing.speaker(line).nameKey());
		laidRows = font.split(Component.translatable(playing.lineKey(line)), room);
		laidRowWidths = new int[laidRows.size()];
		int widest = font.width(laidName);
		for (int index = 0; index < laidRows.size(); index++) {
			laidRowWidths[index] = font.width(laidRows.get(index));
			widest = Math.max(widest, laidRowWidths[index]);
		}
		// 8 px of padding on each side; the name is drawn at left + 8.
		laidBoxWidth = widest + 16;
	}

	private static ChronicleScript.Chapter laidChapter;

	/** Draw the current line: a title near the top, the speaker's line low on the screen. */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		ChronicleScript.Chapter playing = chapter;
		Minecraft client = Minecraft.getInstance();
		if (playing == null || line < 0 || client.options.hideGui || !NarrationSettings.subtitles())
			return;

		GuiGraphics g = event.getGuiGraphics();
		Font font = client.font;
		long now = Util.getMillis();
		int width = g.guiWidth();
		int height = g.guiHeight();
		// A third of the screen, at least 300 but always 12 px clear of each edge: width 480 gives
		// 300, 1200 gives 400, 200 gives 176.
		int room = Math.min(width - 24, Math.max(300, width / 3));

		layOut(font, playing, room, client.getLanguageManager().getSelected());

		/* The chapter's title, for its first seconds. */
		if (now - chapterStarted < TITLE_MS) {
			float alpha = fade(now - chapterStarted, TITLE_MS);
			g.drawString(font, laidTitle, (width - laidTitleWidth) / 2, height / 5,
					colour(ARCHIVIST_COLOUR, alpha), true);
		}

		ChronicleScript.Speaker speaker = playing.speaker(line);
		long shown = now - lineStarted;
		/* Once the line is done, it fades out over the pause that follows. */
		long total = lineDoneAt == 0 ? Long.MAX_VALUE : lineDoneAt - lineStarted + BREATH_MS;
		// fade(shown, Long.MAX_VALUE) is the fade-in only. A line done 3000 ms in has a total of
		// 3650, fades out from 3400 and is gone when the next line starts.
		float alpha = Math.min(fade(shown, Long.MAX_VALUE), total == Long.MAX_VALUE ? 1.0F : fadeOut(shown, total));
		// Skips near-invisible frames; colour() never goes below alpha 8, so the text would
		// otherwise linger faintly.
		if (alpha <= 0.02F)
			return;

		int rowHeight = font.lineHeight + 2;
		// Top margin 6, a row for the name and one per text row, bottom margin 4: two rows of a 9
		// px font give 6 + 33 + 4 = 43.
		int boxHeight = 6 + rowHeight * (laidRows.size() + 1) + 4;
		int top = height - 68 - boxHeight;
		int left = (width - laidBoxWidth) / 2;

		/* A translucent black box behind the caption. */
		int background = (int) (alpha * 0x90) << 24;
		// At full strength the box alpha is 0x90, a little over half opaque.
		g.fill(left, top, left + laidBoxWidth, top + boxHeight, background);

		g.drawString(font, laidName, left + 8, top + 5, colour(speaker.colour(), alpha), true);
		int y = top + 5 + rowHeight;
		for (int index = 0; index < laidRows.size(); index++) {
			// Each row is centred on its own width, while the name stays left-aligned.
			g.drawString(font, laidRows.get(index), (width - laidRowWidths[index]) / 2, y,
					colour(TEXT_COLOUR, alpha), true);
			y += rowHeight;
		}
	}

	private static float fade(long shown, long total) {
		// Rises from 0 to 1 over the first FADE_MS.
		float in = Mth.clamp(shown / (float) FADE_MS, 0, 1);
		return total == Long.MAX_VALUE ? in : Math.min(in, fadeOut(shown, total));
	}

	private static float fadeOut(long shown, long total) {
		// 1 until FADE_MS before total, 0 at total and after.
		return Mth.clamp((total - shown) / (float) FADE_MS, 0, 1);
	}

	private static int colour(int rgb, float alpha) {
		// Alpha is kept at 8 or more, because the font draws a colour whose top alpha bits are all
		// zero as fully opaque.
		return Mth.clamp((int) (alpha * 255), 8, 255) << 24 | rgb;
	}

}
