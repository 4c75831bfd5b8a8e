package fr.jallanor.slrdungeons.client.status;

import fr.jallanor.slrdungeons.network.StatusNetwork;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;

/**
 * Client-side mirror of the status payloads: the current
 * {@link fr.jallanor.slrdungeons.network.StatusNetwork.StatusSheet}, the queue of system-popup cards and
 * the penalty-zone HUD state. An equal resend of the sheet changes nothing, and leaving the world
 * forgets everything. Pure state, no rendering: the event wiring lives in {@code StatusClient}.
 */
public final class ClientStatus {

	/** Most cards held at once -- past it the oldest waiting card yields (a card already on screen
	 *  is kept while others wait behind it). */
	public static final int QUEUE = 4;

	private static StatusNetwork.StatusSheet sheet;
	private static int revision;

	/** One system-popup card's client lifecycle: the payload fields plus layout and draw memo. */
	public static final class Popup {
		public final int kind;
		public final Component title;
		public final Component body;
		public final int ticks;
		public final int countdown;
		/** Wall-clock millis of the first draw; negative = not yet drawn. */
		public long shownAt = -1L;
		/** Memoized strings + width avoid per-frame Component resolution; the layout needs the
		 *  live font, so the renderer fills them on first draw. */
		public String titleText;
		public String bodyText;
		public int width = -1;
		public int shownSecond = -1;
		public String secondText = "";

		Popup(StatusNetwork.SystemPopup payload) {
			kind = payload.kind();
			this.title = payload.title();
			this.body = payload.body();
			this.ticks = payload.ticks();
			this.countdown = payload.countdown();
		}
	}

	private static final Deque<Popup> POPUPS = new ArrayDeque<>();
	private static boolean penaltyActive;
	private static long penaltyEndsAt;
	private static int penaltyWave;
	private static int penaltyWaves;

	private ClientStatus() {
	}

	/** Mirror the server's sheet (its watched view). An equal resend is a no-op. */
	public static void accept(StatusNetwork.StatusSheet next) {
		if (next == null) {
			return;
		}
		StatusNetwork.StatusSheet plain = next.watched();
		// The first arrival always counts, since a non-null sheet never equals null.
		if (!plain.equals(sheet)) {
			sheet = plain;
			revision++;
		}
	}

	/** The currently mirrored sheet, or null before the first arrival. */
	public static @Nullable StatusNetwork.StatusSheet sheet() {
		return sheet;
	}

	/** Bumped on every accepted change so screens can cheaply detect updates between frames. */
	public static int revision() {
		return revision;
	}

	/** Admit one popup card: {@code ticks <= 0} retracts every queued card; otherwise the card is
	 *  queued FIFO, and past {@link #QUEUE} cards the oldest waiting one yields. */
	public static void popup(StatusNetwork.SystemPopup payload) {
		if (payload == null) {
			return;
		}
		if (payload.ticks() <= 0) {
			POPUPS.clear();
			return;
		}
		// Example: with 4 cards held and the head on screen, the second card goes. If the head is
		// not yet drawn, the head itself goes.
		while (POPUPS.size() >= QUEUE) {
			// A waiting card (not yet drawn) is discarded before the visible one ever is.
			Popup head = POPUPS.peekFirst();
			if (head == null || head.shownAt < 0L || POPUPS.size() == 1) {
				POPUPS.pollFirst();
			} else {
				Iterator<Popup> it = POPUPS.iterator();
				// The deque iterator walks from the head, so this removes the oldest card still
				// waiting behind the visible one.
				it.next(); // shown
				it.next(); // first buffered
				it.remove();
			}
		}
		POPUPS.addLast(new Popup(payload));
	}

	/** The card to draw, with cards whose lifetime has run out dropped first. */
	public static @Nullable Popup current(long nowMillis) {
		Popup head = POPUPS.peekFirst();
		// A tick is 50 ms, so 60 ticks last 3000 ms. Expiry counts from the first draw, so an
		// undrawn head never expires here.
		while (head != null && head.shownAt >= 0L && nowMillis - head.shownAt > head.ticks * 50L) {
			POPUPS.pollFirst();
			head = POPUPS.peekFirst();
		}
		return head;
	}

	public static void penalty(StatusNetwork.PenaltyHud hud) {
		if (hud == null) {
			return;
		}
		penaltyActive = hud.active();
		// The deadline is anchored to the client's clock at arrival, not to any server time.
		penaltyEndsAt = System.currentTimeMillis() + hud.seconds() * 1000L;
		penaltyWave = hud.wave();
		penaltyWaves = hud.waves();
	}

	/** True while the penalty HUD should render. */
	public static boolean penaltyActive() {
		return penaltyActive;
	}

	/** Seconds left on the penalty countdown, computed live from the arrival-anchored deadline. */
	public static int penaltySecondsLeft(long nowMillis) {
		// Rounds up: 1500 ms left shows 2, and 0 appears only at or past the deadline. Negative
		// remainders are clamped to 0.
		return (int) Math.max(0L, (penaltyEndsAt - nowMillis + 999L) / 1000L);
	}

	public static int penaltyWave() {
		return penaltyWave;
	}

	public static int penaltyWaves() {
		return penaltyWaves;
	}

	/** Drop everything and bump {@link #revision()} so open screens notice; queued popup cards
	 *  go with the sheet. */
	public static void forget() {
		sheet = null;
		revision++;
		POPUPS.clear();
		// The penalty HUD belongs to the world being left too.
		penaltyActive = false;
	}
}
