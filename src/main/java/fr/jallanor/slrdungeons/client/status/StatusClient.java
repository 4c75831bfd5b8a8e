package fr.jallanor.slrdungeons.client.status;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallanor.slrdungeons.client.SlrKeybinds;
import fr.jallanor.slrdungeons.client.SlrWidgets;
import fr.jallanor.slrdungeons.client.music.AdaptiveMusic;
import fr.jallanor.slrdungeons.network.StatusNetwork;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client wiring for the status feature: the open key, arriving sheets and penalty updates, the
 * watch request to the server, and the HUD overlays for the penalty timer and system popups.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class StatusClient {

	private StatusClient() {
	}

	// Poll the open key only in-world and while no screen owns the input.
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.player == null || mc.screen != null) {
			return;
		}
		// Every press queued since the last tick is consumed here, not just one.
		while (SlrKeybinds.OPEN_STATUS.consumeClick()) {
			open(null);
		}
	}

	/** Open the status screen. {@code parent} is an outer menu to return to. */
	public static void open(@Nullable Screen parent) {
		Minecraft mc = Minecraft.getInstance();
		mc.setScreen(new StatusScreen(parent));
	}

	/** Store an arriving sheet and open the status screen when the sheet asks to be opened. */
	public static void accept(StatusNetwork.StatusSheet sheet) {
		ClientStatus.accept(sheet);
		if (sheet.open()) {
			Minecraft mc = Minecraft.getInstance();
			// Only in-world, and not over an already open status screen.
			if (mc.player != null && !(mc.screen instanceof StatusScreen)) {
				open(null);
			}
		}
	}

	public static void penalty(StatusNetwork.PenaltyHud hud) {
		ClientStatus.penalty(hud);
		// The music follows the penalty zone state from the same payload.
		AdaptiveMusic.setPenaltyZone(hud.active());
	}

	/** Can the server take status watch packets? Checked against the live connection's channels. */
	public static boolean serverListens() {
		ClientPacketListener connection = Minecraft.getInstance().getConnection();
		// Without this channel check, a watch packet could be sent to a server that has no handler
		// for it.
		return connection != null && connection.hasChannel(StatusNetwork.StatusWatch.TYPE);
	}

	/** Tell the server whether the status screen is watching -- only when it listens for that. */
	static void watch(boolean wanted) {
		if (serverListens()) {
			PacketDistributor.sendToServer(new StatusNetwork.StatusWatch(wanted));
		}
	}

	@SubscribeEvent
	public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
		ClientStatus.forget();
	}

	/** Darken the screen while the penalty zone is active: a red band fading down from the top
	 *  half over a faint whole-screen wash. Drawn before the HUD so the HUD sits on top. */
	@SubscribeEvent
	public static void onRenderGuiPre(RenderGuiEvent.Pre event) {
		if (!ClientStatus.penaltyActive()) {
			return;
		}
		GuiGraphics g = event.getGuiGraphics();
		int w = g.guiWidth();
		int h = g.guiHeight();
		SlrWidgets.batched(g, () -> {
			// The first gradient runs from alpha 0x7A at the top to transparent at mid-height. The
			// second darkens slightly toward the bottom, from 0x22 to 0x3A.
			g.fillGradient(0, 0, w, h / 2, 0x7A2A0A04, 0x002A0A04);
			g.fillGradient(0, 0, w, h, 0x22301008, 0x3A180604);
		});
	}

	/** Draw the penalty timer while the zone is active and the current popup card, if any,
	 *  unless the GUI is hidden. */
	@SubscribeEvent
	public static void onRenderGuiPost(RenderGuiEvent.Post event) {
		boolean zone = ClientStatus.penaltyActive();
		long now = System.currentTimeMillis();
		// Expired cards are dropped even while the GUI is hidden. A card not yet drawn stays
		// unstamped until the GUI shows again.
		ClientStatus.Popup popup = ClientStatus.current(now);
		if (!zone && popup == null) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		if (mc.options.hideGui) {
			return;
		}
		GuiGraphics g = event.getGuiGraphics();
		Font font = mc.font;
		SlrWidgets.batched(g, () -> {
			if (zone) {
				drawTimer(g, font, now);
			}
			if (popup != null) {
				drawPopup(g, font, g.guiWidth(), popup, now);
			}
		});
	}

	// -- The penalty HUD: a small red card pinned to the top-right with the zone title over a
	//    countdown and wave line.

	/** Memo of the last drawn second, so the two lines are only rebuilt when it changes. */
	private static int timerSecond = -1;
	private static String timerText = "";
	private static String timerTitle = "";

	// Accent colours of the status cards, and the card background.
	static final int CYAN = 0xFF4FD8FF;
	static final int GOLD = 0xFFEAD29C;
	static final int RED = 0xFFFF5A5A;
	static final int INK = 0xE0061226;

	private static void drawTimer(GuiGraphics g, Font font, long now) {
		int total = ClientStatus.penaltySecondsLeft(now);
		// The lines are rebuilt only when the second changes, so a language change shows on the
		// next second.
		if (total != timerSecond) {
			timerSecond = total;
			timerTitle = Component.translatable("screen.slrdungeons.status.penalty.hud").getString();
			timerText = Component.translatable("screen.slrdungeons.status.penalty.hud.line",
				total / 60 + ":" + (total % 60 < 10 ? "0" : "") + total % 60,
				ClientStatus.penaltyWave(), ClientStatus.penaltyWaves()).getString();
		}
		// The card is as wide as the wider of the two lines.
		int textWidth = Math.max(font.width(timerTitle), font.width(timerText));
		// 8 px padding on each side of the text, with the card 6 px in from the right edge.
		int cardW = textWidth + 16;
		int cardX = g.guiWidth() - cardW - 6;
		int cardY = 6;
		frame(g, cardX, cardY, cardW, 26, RED, now);
		int cardTx = cardX + 8;
		g.drawString(font, timerTitle, cardTx, cardY + 4, RED, false);
		g.drawString(font, timerText, cardTx, cardY + 15, 0xFFF2E6E6, false);
	}

	/** One system-popup card: accent frame, a boxed '!' badge, the title, an optional body line and an
	 *  optional large countdown numeral. The card slides in from above, glitches briefly on arrival
	 *  and now and then, and slides back out as its lifetime ends. */
	static void drawPopup(GuiGraphics g, Font font, int screenWidth, ClientStatus.Popup popup, long now) {
		// The width is -1 until the first draw, so the card's lifetime starts when it first
		// appears, not when it arrives.
		if (popup.width < 0) { // first drawn frame: stamp the clock and size the card
			popup.shownAt = now;
			popup.titleText = popup.title.getString();
			String bodyStr = popup.body.getString();
			int bodyPad = popup.countdown > 0 ? 34 : 0; // clear of the countdown numeral
			// Example: a 100 px title gives 144. A 130 px body with a countdown gives 188, so 188
			// wins.
			int width = Math.max(font.width(popup.titleText) + 44, font.width(bodyStr) + 24 + bodyPad);
			// Clamped between 150 and min(300, screen width - 16). On a screen narrower than 166
			// px, 150 still wins.
			popup.width = Math.max(150, Math.min(Math.min(300, screenWidth - 16), width));
			int inner = popup.width - 44;
			// Text that still does not fit is cut to the card width once, here.
			popup.titleText = SlrWidgets.fit(font, popup.titleText, inner);
			popup.bodyText = SlrWidgets.fit(font, bodyStr, popup.width - 24 - bodyPad);
		}
		long elapsed = now - popup.shownAt;
		long lifetime = popup.ticks * 50L;
		// Slide in over the first 320 ms and out over the last 320 ms, eased out.
		float fadeIn = Math.min(1.0F, elapsed / 320.0F);
		// Example: 60 ticks make a 3000 ms lifetime, so at 2840 ms fadeOut is 0.5.
		float fadeOut = Math.min(1.0F, Math.max(0.0F, (lifetime - elapsed) / 320.0F));
		float alpha = Math.min(fadeIn, fadeOut);
		// Ease-out: alpha 0.5 becomes 0.75.
		float eased = 1.0F - (1.0F - alpha) * (1.0F - alpha);

		int width = popup.width;
		boolean hasBody = !popup.bodyText.isEmpty();
		int height = hasBody ? 36 : 24;
		int rest = 6; // resting y, the same top margin as the penalty timer
		// Height 24 runs from y = -30 at eased 0 to y = 8 at eased 1.
		int y = Math.round(-height - 6 + (height + rest + 8) * eased);
		int x = (screenWidth - width) / 2;
		// Glitch on arrival and in one short beat every 2.3 seconds: horizontal jitter and a
		// split-colour ghost of the title.
		boolean glitch = elapsed < 260L || elapsed % 2300L < 70L;
		if (glitch) {
			// The jitter steps through -2..+2 px, changing every 35 ms.
			x += (int) (now / 35L % 5L) - 2;
		}
		int accent = switch (popup.kind) {
			case StatusNetwork.POPUP_SUCCESS -> GOLD;
			case StatusNetwork.POPUP_WARNING -> RED;
			default -> CYAN;
		};
		frame(g, x, y, width, height, accent, now);
		g.renderOutline(x + 6, y + 5, 13, 13, accent);
		g.drawString(font, "!", x + 11, y + 8, accent, false);
		if (glitch) {
			g.drawString(font, popup.titleText, x + 25, y + 8, 0x90FF3050, false);
			g.drawString(font, popup.titleText, x + 23, y + 8, 0x9030E0FF, false);
		}
		g.drawString(font, popup.titleText, x + 24, y + 8, 0xFFFFFFFF, false);
		if (hasBody) {
			g.drawString(font, popup.bodyText, x + 10, y + 22, 0xFFC8E6FF, false);
		}
		if (popup.countdown > 0) {
			// The countdown runs from the first draw and holds at 0 once it passes.
			int second = (int) Math.max(0L, popup.countdown - elapsed / 1000L);
			if (second != popup.shownSecond) {
				popup.shownSecond = second;
				popup.secondText = String.valueOf(second);
			}
			// Double-size numeral at the card's right edge.
			PoseStack pose = g.pose();
			pose.pushPose();
			// The numeral is drawn at twice the font size, so its scaled width is twice the font
			// width. It ends 8 px inside the right edge.
			pose.translate(x + width - 8 - font.width(popup.secondText) * 2, y + (height - 16) / 2.0F + 1.0F, 0.0F);
			pose.scale(2.0F, 2.0F, 1.0F);
			g.drawString(font, popup.secondText, 0, 0, accent, false);
			pose.popPose();
		}
	}

	/** A status card background: dark fill, pulsing outer glow, accent outline, a moving scanline
	 *  and corner brackets. */
	static void frame(GuiGraphics g, int x, int y, int w, int h, int accent, long now) {
		int rgb = accent & 0xFFFFFF;
		// The glow alpha swings between 48 and 80, with a period of about 1.6 s (2π × 260 ms).
		int pulse = 48 + (int) (32.0 * (0.5 + 0.5 * Math.sin(now / 260.0)));
		g.fill(x, y, x + w, y + h, INK);
		g.renderOutline(x - 1, y - 1, w + 2, h + 2, pulse << 24 | rgb);
		g.renderOutline(x, y, w, h, accent);
		// Math.max(1, …) avoids a modulo by zero on cards 2 px tall or less.
		int scan = y + 1 + (int) (now / 30L % Math.max(1, h - 2));
		g.fill(x + 1, scan, x + w - 1, scan + 1, 0x28000000 | rgb);
		// OR-ing in 0x40 per channel lightens the accent for the brackets.
		brackets(g, x, y, w, h, 6, 0xFF000000 | Math.min(0xFFFFFF, rgb | 0x404040));
	}

	/** Corner brackets {@code size} pixels long, 3 pixels outside the given box. */
	static void brackets(GuiGraphics g, int x, int y, int w, int h, int size, int colour) {
		int l = x - 3;
		int t = y - 3;
		int r = x + w + 3;
		int b = y + h + 3;
		g.fill(l, t, l + size, t + 1, colour);
		g.fill(l, t, l + 1, t + size, colour);
		g.fill(r - size, t, r, t + 1, colour);
		g.fill(r - 1, t, r, t + size, colour);
		g.fill(l, b - 1, l + size, b, colour);
		g.fill(l, b - size, l + 1, b, colour);
		g.fill(r - size, b - 1, r, b, colour);
		g.fill(r - 1, b - size, r, b, colour);
	}
}
