package fr.jallanor.slrdungeons.client.feel;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallanor.slrdungeons.combat.feel.FeelDamageNumbers;
import fr.jallanor.slrdungeons.combat.feel.FeelFormat;
import fr.jallanor.slrdungeons.network.FeelNetwork;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solocraft.util.SystemClientConfig;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Everything the eyes can see: damage numbers, the dodge roll, the deathblow card and the camera shake. */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class FeelClient {

	// ---- timing ----
	private static final long WORLD_LIFE_MS = 900L;   // damage number floats up out of the world
	private static final long HUD_LIFE_MS = 1100L;    // received hits, heals, dodge word
	private static final long ROLL_MS = 400L;         // the dodge tumble
	private static final long SHAKE_MS = 320L;        // a received hit shakes the camera
	private static final double MAX_DISTANCE = 40.0;  // beyond this, nobody can read an amount

	// ---- caps: a melee fight already writes a wall of numbers ----
	private static final int MAX_WORLD = 96;
	private static final int MAX_HUD = 24;

	/**
	 * World position, pixel width measured once at creation, RGB colour and birth time in
	 * Util.getMillis() milliseconds.
	 */
	private record Floating(double x, double y, double z, String text, int width, int color, boolean heavy, long born) {}

	/**
	 * lane picks the place: below zero is left of the crosshair, above zero is right of it, and
	 * zero is centred above it.
	 */
	private record HudLine(String text, int width, int color, boolean heavy, long born, int lane) {}

	/**
	 * x and z are the dodge heading in world space as the packet gave it. The key in ROLLS is the
	 * entity id.
	 */
	private record Roll(long born, float x, float z) {}

	/**
	 * Both lists are only appended to and filtered, so they stay in birth order and index 0 is
	 * always the oldest entry, the first one dropped at the cap.
	 */
	private static final List<Floating> WORLD = new ArrayList<>();
	private static final List<HudLine> HUD = new ArrayList<>();
	private static final Map<Integer, Roll> ROLLS = new HashMap<>();
	/** One flag per started render, so the pops line up even if the roll too came to an end meanwhile */
	private static final Deque<Boolean> PUSHED = new ArrayDeque<>();
	private static final RandomSource RANDOM = RandomSource.create();

	// ---- colours (RGB only: the alpha byte is written at draw time) ----
	private static final int WHITE = 0xFFFFFF;
	private static final int GOLD = 0xFFD24A;
	private static final int SHADOW = 0xB98CFF;
	private static final int SHADOW_HEAVY = 0xE0C8FF;
	private static final int IMMUNE = 0xE8C35A;
	private static final int HURT = 0xFF5A5A;
	private static final int HURT_HEAVY = 0xFF2A2A;
	private static final int HEAL = 0x6CFF8E;
	private static final int DODGE = 0x7FE9FF;

	// ---- camera shake ----
	private static long shakeBorn = Long.MIN_VALUE;
	private static float shakeStrength;

	// ---- deathblow card ----
	private static final ResourceLocation DEATHBLOW_CARD = ResourceLocation.fromNamespaceAndPath("slrdungeons", "textures/gui/deathblow.png");
	private static final long CARD_MS = 1300L;
	private static long cardBorn = Long.MIN_VALUE;

	private FeelClient() {}

	public static boolean movesOn() {
		return FeelSettings.on(FeelSettings.Switch.MOVES);
	}

	public static boolean trailsOn() {
		return FeelSettings.on(FeelSettings.Switch.TRAILS);
	}

	// =====================================================================================
	// The packets that set everything off
	// =====================================================================================

	/** A dodge the server reports: starts the roll for that entity and puffs a small cloud. */
	public static void dodgeFx(FeelNetwork.DodgeFx fx) {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null) return;
		Entity e = mc.level.getEntity(fx.entityId());
		if (e == null) return;
		// A second dodge by the same entity replaces its running roll and starts it over.
		ROLLS.put(fx.entityId(), new Roll(Util.getMillis(), fx.x(), fx.z()));
		HunterMoves.rolled(e);

		// A small cloud underfoot: the dash reads as a dash
		for (int i = 0; i < 8; i++) {
			// The puffs drift against the dash heading, so the cloud trails behind the dash.
			mc.level.addParticle(ParticleTypes.CLOUD,
					e.getX() + (RANDOM.nextDouble() - 0.5) * 0.6,
					e.getY() + 0.1,
					e.getZ() + (RANDOM.nextDouble() - 0.5) * 0.6,
					-fx.x() * 0.06, 0.02, -fx.z() * 0.06);
		}
	}

	public static void numbers(FeelNetwork.FeelNumbers payload) {
		long now = Util.getMillis();
		// When SoloCraft draws its own damage numbers, the dealt numbers are left to it.
		// Everything else stays ours.
		for (FeelNetwork.Num n : payload.entries()) {
			// Bit 0 of flags marks a heavy hit. Bit 1 asks for a camera shake on a received hit.
			boolean heavy = (n.flags() & 1) != 0;
			switch (n.kind()) {
				case FeelDamageNumbers.KIND_DEALT -> {
					if (FeelSettings.on(FeelSettings.Switch.NUMBERS) && !soloCraftDrawsThem()) {
						world(n, FeelFormat.amount(n.amount()), heavy ? GOLD : WHITE, heavy, now);
					}
				}
				case FeelDamageNumbers.KIND_RECEIVED -> {
					if (FeelSettings.on(FeelSettings.Switch.RECEIVED)) {
						hud("-" + FeelFormat.amount(n.amount()), heavy ? HURT_HEAVY : HURT, heavy, now, -1);
					}
					if ((n.flags() & 2) != 0 && FeelSettings.on(FeelSettings.Switch.SHAKE)) {
						shake(n.amount());
					}
				}
				case FeelDamageNumbers.KIND_HEAL -> {
					if (FeelSettings.on(FeelSettings.Switch.HEALING)) {
						hud("+" + FeelFormat.amount(n.amount()), HEAL, false, now, 1);
					}
				}
				// The dodge and parry words have no switch, so they always show.
				case FeelDamageNumbers.KIND_DODGE -> hud(word("dodge"), DODGE, true, now, 0);
				case FeelDamageNumbers.KIND_PARRY -> hud(word("parry"), GOLD, true, now, 0);
				case FeelDamageNumbers.KIND_SHADOW -> {
					// Shadow-tinted numbers, under the same switch as the dealt ones
					if (FeelSettings.on(FeelSettings.Switch.NUMBERS) && !soloCraftDrawsThem()) {
						world(n, FeelFormat.amount(n.amount()), heavy ? SHADOW_HEAVY : SHADOW, heavy, now);
					}
				}
				case FeelDamageNumbers.KIND_IMMUNE -> {
					if (FeelSettings.on(FeelSettings.Switch.NUMBERS)) {
						world(n, word("immune"), IMMUNE, false, now);
					}
				}
				// Unknown kinds are ignored.
				default -> {}
			}
		}
	}

	/** True when SoloCraft is present and draws its own damage numbers: ours would only repeat theirs */
	private static boolean soloCraftDrawsThem() {
		// SoloCraft is optional. If its class is missing, the first call throws a LinkageError, so
		// errors are caught as well as exceptions.
		try {
			return SystemClientConfig.isDamageNumbersEnabled();
		} catch (RuntimeException | LinkageError notThere) {
			return false; // not installed, or too old to know: the numbers are ours to show
		}
	}

	private static String word(String id) {
		return Component.translatable("feel.slrdungeons.word." + id).getString();
	}

	// =====================================================================================
	// Placing the numbers
	// =====================================================================================

	private static void world(FeelNetwork.Num n, String text, int color, boolean heavy, long now) {
		// At the cap the oldest number goes before the new one is added, so the list never grows
		// past 96.
		if (WORLD.size() >= MAX_WORLD) WORLD.remove(0);
		// Nudged at random so close hits don't draw exactly on top of each other
		double x = n.x() + (RANDOM.nextDouble() - 0.5) * 0.6;
		double z = n.z() + (RANDOM.nextDouble() - 0.5) * 0.6;
		// The nudge only goes upward, 0 to 0.25 blocks, so a number never starts below the point
		// that was hit.
		double y = n.y() + RANDOM.nextDouble() * 0.25;
		WORLD.add(new Floating(x, y, z, text, measure(text), color, heavy, now));
	}

	private static void hud(String text, int color, boolean heavy, long now, int lane) {
		if (HUD.size() >= MAX_HUD) HUD.remove(0);
		HUD.add(new HudLine(text, measure(text), color, heavy, now, lane));
	}

	private static int measure(String text) {
		// Measured once here, so drawing never measures the text again each frame.
		return Minecraft.getInstance().font.width(text);
	}

	// =====================================================================================
	// The shake
	// =====================================================================================

	/** Shows the deathblow card, with a shake of its own when shaking is on. */
	public static void deathblowCard() {
		cardBorn = Util.getMillis();
		if (FeelSettings.on(FeelSettings.Switch.SHAKE)) {
			shakeStrength = 1.1F;
			shakeBorn = cardBorn;
		}
	}

	/** A fixed strong shake, when shaking is on. */
	public static void quake() {
		if (FeelSettings.on(FeelSettings.Switch.SHAKE)) {
			shakeStrength = 1.4F;
			shakeBorn = Util.getMillis();
		}
	}

	private static void shake(float amount) {
		// Relative to max health, so a scratch never shakes like a catastrophe
		LocalPlayer player = Minecraft.getInstance().player;
		// Worked: 5 damage at 20 max health is a share of 0.25, and times 2.5 that gives 0.625. A
		// 1-point hit (0.125) is raised to the 0.4 floor. With no player the strength is 0.75.
		float share = (player == null || player.getMaxHealth() <= 0.0F) ? 0.3F : amount / player.getMaxHealth();
		shakeStrength = Mth.clamp(share * 2.5F, 0.4F, 1.5F);
		shakeBorn = Util.getMillis();
	}

	// =====================================================================================
	// Keys and client ticks
	// =====================================================================================

	private static boolean serverListens(net.minecraft.network.protocol.common.custom.CustomPacketPayload.Type<?> type) {
		// There is no connection before joining, so nothing counts as listening then.
		ClientPacketListener c = Minecraft.getInstance().getConnection();
		return c != null && c.hasChannel(type);
	}

	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft mc = Minecraft.getInstance();
		LocalPlayer player = mc.player;
		if (player == null) return;

		// The dodge: only sent when the server has the channel and no screen is open;
		// presses are consumed either way.
		boolean dodgeOn = serverListens(FeelNetwork.DodgeRequest.TYPE);
		// Clicks are drained every tick even when nothing is sent, so presses made behind a screen
		// or without the channel never fire later.
		while (FeelKeys.DODGE.consumeClick()) {
			if (!dodgeOn || mc.screen != null) continue;
			sendDodge(player);
		}

		// The parry: likewise only sent when the server has the channel
		while (FeelKeys.PARRY.consumeClick()) {
			if (mc.screen != null) continue;
			if (!serverListens(FeelNetwork.ParryRequest.TYPE)) continue;
			PacketDistributor.sendToServer(new FeelNetwork.ParryRequest());
		}

		// Finished rolls leave the map
		if (!ROLLS.isEmpty()) {
			long now = Util.getMillis();
			// The render handlers also check the age, so a roll that is still in the map after its
			// time is already ignored.
			ROLLS.values().removeIf(r -> now - r.born() > ROLL_MS);
		}
	}

	/** The movement keys turned by the player's yaw into a world direction. */
	private static void sendDodge(LocalPlayer player) {
		float strafe = player.input.leftImpulse;
		float forward = player.input.forwardImpulse;
		float rad = player.getYRot() * Mth.DEG_TO_RAD;
		float s = Mth.sin(rad);
		float c = Mth.cos(rad);
		// Turns the key input by the yaw. At yaw 0, forward gives (0, 1) and a left strafe gives
		// (1, 0). At yaw 90, forward gives (-1, 0).
		float dx = strafe * c - forward * s;
		float dz = forward * c + strafe * s;
		PacketDistributor.sendToServer(new FeelNetwork.DodgeRequest(dx, dz));
	}

	// =====================================================================================
	// Sending the switches to the server (flags, on join)
	// =====================================================================================

	/** Sends the switches the server uses: numbers, received hits or shake, and healing. */
	static void sendPrefs() {
		if (!serverListens(FeelNetwork.FeelPrefs.TYPE)) return;
		// The second flag is on if either switch is on, because one received-hit entry drives both
		// the red line and the shake.
		PacketDistributor.sendToServer(new FeelNetwork.FeelPrefs(
				FeelSettings.on(FeelSettings.Switch.NUMBERS),
				FeelSettings.on(FeelSettings.Switch.RECEIVED) || FeelSettings.on(FeelSettings.Switch.SHAKE),
				FeelSettings.on(FeelSettings.Switch.HEALING)));
	}

	@SubscribeEvent
	public static void onLoggedIn(ClientPlayerNetworkEvent.LoggingIn event) {
		sendPrefs();
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// Clears everything tied to the old world, stale render flags included, so the next world
		// starts empty.
		WORLD.clear();
		HUD.clear();
		ROLLS.clear();
		PUSHED.clear();
		shakeBorn = Long.MIN_VALUE;
		cardBorn = Long.MIN_VALUE;
	}

	// =====================================================================================
	// Drawing: world-space numbers
	// =====================================================================================

	@SubscribeEvent
	public static void onRenderLevel(RenderLevelStageEvent event) {
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
		if (WORLD.isEmpty()) return;

		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		// Expiry runs before the hideGui check, so numbers still age out while the GUI is hidden.
		WORLD.removeIf(f -> now - f.born() >= WORLD_LIFE_MS);
		if (mc.options.hideGui || WORLD.isEmpty()) return;

		Camera camera = event.getCamera();
		Vec3 cam = camera.getPosition();
		PoseStack pose = event.getPoseStack();
		MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
		Font font = mc.font;

		for (Floating f : WORLD) {
			// The pose stack at this stage is relative to the camera, so positions are made
			// relative to it too.
			double relX = f.x() - cam.x;
			double relZ = f.z() - cam.z;
			float t = (now - f.born()) / (float) WORLD_LIFE_MS;
			// Rises with an ease-out over its life
			double relY = f.y() + easeOut(t) * 0.9 - cam.y;
			// Skip numbers beyond MAX_DISTANCE
			if (relX * relX + relY * relY + relZ * relZ > MAX_DISTANCE * MAX_DISTANCE) continue;

			// Small pop at the start, heavier for major numbers
			float pop = t < 0.125F ? 1.0F + (0.125F - t) * 4.0F : 1.0F;
			// Worked: a heavy number at birth scales 0.025 × 1.45 × 1.5 ≈ 0.054. The pop ends at t
			// = 0.125, about 112 ms in.
			float scale = 0.025F * (f.heavy() ? 1.45F : 1.0F) * pop;

			pose.pushPose();
			pose.translate(relX, relY, relZ);
			pose.mulPose(camera.rotation());
			// The negative y scale turns the text upright, because font y grows downward.
			pose.scale(scale, -scale, scale);
			Matrix4f matrix = pose.last().pose();
			float x = -f.width() / 2.0F;
			// SEE_THROUGH draws the text through walls. FULL_BRIGHT keeps the colour the same in
			// the dark.
			font.drawInBatch(f.text(), x, 0.0F, f.color() | alpha(t, 0.65F),
					true, matrix, buffers, Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
			pose.popPose();
		}
		// One flush for every number, after the loop.
		buffers.endBatch();
	}

	// =====================================================================================
	// Drawing: screen numbers (hits taken, heals, dodge, parry)
	// =====================================================================================

	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Post event) {
		// The card is drawn first and on its own, so it shows even when no HUD line is alive.
		drawCard(event.getGuiGraphics());
		if (HUD.isEmpty()) return;

		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		HUD.removeIf(h -> now - h.born() >= HUD_LIFE_MS);
		if (mc.options.hideGui || mc.player == null || HUD.isEmpty()) return;

		GuiGraphics g = event.getGuiGraphics();
		Font font = mc.font;
		int cx = g.guiWidth() / 2;
		int cy = g.guiHeight() / 2;

		for (HudLine h : HUD) {
			float t = (now - h.born()) / (float) HUD_LIFE_MS;
			float scale = h.heavy() ? 1.35F : 1.0F;
			// Worked: a heavy line at birth scales 1.35 × 1.3 ≈ 1.76, and is back to 1.35 after
			// 110 ms.
			if (t < 0.1F) scale *= 1.0F + (0.1F - t) * 3.0F;

			int w = h.width();
			float x;
			float y;
			if (h.lane() < 0) {
				// Hits taken: left of and under the crosshair
				x = cx - 14 - w * scale;
				y = cy + 8 + easeOut(t) * 16.0F;
			} else if (h.lane() > 0) {
				// Heals on the right side
				x = cx + 14;
				y = cy + 8 + easeOut(t) * 16.0F;
			} else {
				// Dodge and parry, the major words: centred above the crosshair
				x = cx - w * scale / 2.0F;
				y = cy - 30 - easeOut(t) * 12.0F;
			}
			g.pose().pushPose();
			g.pose().translate(x, y, 0.0F);
			g.pose().scale(scale, scale, 1.0F);
			g.drawString(font, h.text(), 0, 0, h.color() | alpha(t, 0.6F), true);
			g.pose().popPose();
		}
	}

	// =====================================================================================
	// Drawing: the deathblow card
	// =====================================================================================

	private static void drawCard(GuiGraphics g) {
		if (cardBorn == Long.MIN_VALUE) return;
		Minecraft mc = Minecraft.getInstance();
		long now = Util.getMillis();
		long age = now - cardBorn;
		// Putting the sentinel back makes later frames return at the first check.
		if (age >= CARD_MS) {
			cardBorn = Long.MIN_VALUE;
			return;
		}
		if (mc.options.hideGui) return;

		// A stamp: arrives large, lands, rests, fades out
		float t = age / (float) CARD_MS;
		// The stamp starts at 1.35 and lands at 1.0 by 8% of its life, about 104 ms. Alpha fades
		// in over the first 4% (52 ms) and fades out after 62% (806 ms).
		float stamp = t < 0.08F ? 1.0F + (0.08F - t) / 0.08F * 0.35F : 1.0F;
		float a = t < 0.04F ? t / 0.04F : (t > 0.62F ? 1.0F - (t - 0.62F) / 0.38F : 1.0F);

		// The texture is 512 × 256. At a GUI width of 480 the card is 220.8 wide, with scale
		// 0.43125 and height 110.4.
		float width = Math.min(g.guiWidth() * 0.46F, 300.0F) * stamp;
		float scale = width / 512.0F;
		float height = 256.0F * scale;
		float x = g.guiWidth() / 2.0F - width / 2.0F;
		// Centred a little above the middle of the screen
		float y = g.guiHeight() * 0.42F - height / 2.0F;

		g.pose().pushPose();
		g.pose().translate(x, y, 0.0F);
		g.pose().scale(scale, scale, 1.0F);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		// The fade uses the shader colour's alpha. It is put back to opaque right after, so later
		// GUI drawing is not left faded.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, Mth.clamp(a, 0.0F, 1.0F));
		g.blit(DEATHBLOW_CARD, 0, 0, 0.0F, 0.0F, 512, 256, 512, 256);
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.disableBlend();
		g.pose().popPose();
	}

	/** Holds full alpha until holdUntil, then fades out */
	private static int alpha(float t, float holdUntil) {
		// Worked: with holdUntil 0.65 and t = 0.825, a is 0.5, which gives alpha 127.
		float a = t <= holdUntil ? 1.0F : 1.0F - (t - holdUntil) / (1.0F - holdUntil);
		// Font treats the lowest alpha values as fully opaque. The floor of 8 keeps a fading line
		// from flashing back at full strength.
		int v = Mth.clamp((int) (a * 255.0F), 8, 255);
		return v << 24;
	}

	private static float easeOut(float t) {
		t = Mth.clamp(t, 0.0F, 1.0F);
		// Quadratic ease-out: t = 0.5 gives 0.75, so most of the rise happens early.
		return 1.0F - (1.0F - t) * (1.0F - t);
	}

	// =====================================================================================
	// The shake: camera angles, every frame
	// =====================================================================================

	@SubscribeEvent
	public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
		long now = Util.getMillis();
		// Long.MIN_VALUE means no shake. It is tested first because now minus it would overflow to
		// a negative age and pass the time check.
		if (shakeBorn != Long.MIN_VALUE && now - shakeBorn < SHAKE_MS) {
			float progress = (now - shakeBorn) / (float) SHAKE_MS;
			float falloff = (1.0F - progress) * (1.0F - progress); // starts hard, settles fast
			float amp = shakeStrength * falloff;
			// The phase comes from the clock, so the jolt keeps the same speed at any frame rate.
			float t = (now - shakeBorn) * 0.05F;
			// Out of phase axes: a felt jolt, never a seasick wobble
			event.setYaw(event.getYaw() + amp * Mth.sin(t * 1.7F) * 1.2F);
			event.setPitch(event.getPitch() + amp * Mth.sin(t * 2.3F + 1.0F) * 1.2F);
			event.setRoll(event.getRoll() + amp * Mth.sin(t * 3.1F + 2.0F) * 2.0F);
		}

		// The dodge roll in first person: a quick tilt that eases back.
		Minecraft mc = Minecraft.getInstance();
		// First person only. The other views show the body spin instead.
		if (ROLLS.isEmpty() || mc.player == null || !mc.options.getCameraType().isFirstPerson()) return;
		Roll roll = ROLLS.get(mc.player.getId());
		if (roll == null || now - roll.born() >= ROLL_MS) return;
		float t = (now - roll.born()) / (float) ROLL_MS;
		float curve = Mth.sin(t * Mth.PI); // up and back down
		// Project the heading onto the player's own front/right: forward nods, sideways rolls
		float yawRad = mc.player.getYRot() * Mth.DEG_TO_RAD;
		// This undoes the turn made in sendDodge. A heading built from forward 1 gives forward 1
		// and right 0 at any yaw, and one built from a left strafe gives right -1.
		float forward = -roll.x() * Mth.sin(yawRad) + roll.z() * Mth.cos(yawRad);
		float right = -roll.x() * Mth.cos(yawRad) - roll.z() * Mth.sin(yawRad);
		// Peaks at mid-roll: up to 7 degrees of pitch and 10 degrees of roll for a unit heading.
		event.setPitch(event.getPitch() + forward * curve * 7.0F);
		event.setRoll(event.getRoll() + right * curve * 10.0F);
	}

	// =====================================================================================
	// The spin: the body turns round its own middle, not round its feet
	// =====================================================================================
	//
	// A player model is rendered from its feet, so the spin moves the pivot up to half the
	// player's height, rotates there, and moves it back down.

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPlayerPre(RenderPlayerEvent.Pre event) {
		// Every Pre pushes exactly one flag, TRUE only when it pushed a pose. The matching Post
		// takes it, so the pose stack stays balanced even if the roll ends between the two.
		Roll roll = ROLLS.isEmpty() ? null : ROLLS.get(event.getEntity().getId());
		long now = Util.getMillis();
		if (roll == null || now - roll.born() >= ROLL_MS) {
			PUSHED.push(Boolean.FALSE);
			return;
		}
		float t = (now - roll.born()) / (float) ROLL_MS;
		// Smoothstep: t = 0.25 gives about 0.16 and t = 0.5 gives 0.5. Times 2π, the whole roll is
		// one full turn.
		float angle = t * t * (3.0F - 2.0F * t); // smoothstep: eases in and out
		// Half the player's height
		float pivot = event.getEntity().getBbHeight() * 0.5F;
		PoseStack pose = event.getPoseStack();
		pose.pushPose();
		pose.translate(0.0F, pivot, 0.0F);
		// The axis is the roll vector turned 90 degrees in yaw: (x, 0, z) becomes (z, 0, -x)
		pose.mulPose(new Quaternionf().fromAxisAngleRad(roll.z(), 0.0F, -roll.x(), angle * Mth.TWO_PI));
		pose.translate(0.0F, -pivot, 0.0F);
		PUSHED.push(Boolean.TRUE);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
		// ArrayDeque push and poll both work at the head, so each Post takes the flag of the
		// latest Pre. An empty deque gives null, and nothing is popped.
		Boolean pushed = PUSHED.poll();
		if (Boolean.TRUE.equals(pushed)) event.getPoseStack().popPose();
	}
}
