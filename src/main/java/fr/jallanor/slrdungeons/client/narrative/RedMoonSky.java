package fr.jallanor.slrdungeons.client.narrative;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix4f;

/**
 * Paints the overworld sky red while {@link #set(boolean)} says so, fading in and draining back to
 * normal over four seconds.
 *
 * <p>Three parts:
 * <ul>
 *   <li><b>Fog</b> - the fog colour is pulled toward a deep red.</li>
 *   <li><b>A veil</b> laid over the upper part of the screen, strongest at the top and gone before
 *       the middle, scaled by how much sky light reaches the player.</li>
 *   <li><b>The moon</b>, tinted red by drawing vanilla's moon texture over it with a blend that takes
 *       green and blue out of the sky behind it.</li>
 * </ul>
 *
 * <p>Overworld only. Client-side only.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class RedMoonSky {

	/** How long the colour takes to come in or drain. */
	private static final long FADE_MS = 4000;

	/** The colour the fog is pulled toward. */
	private static final float FOG_RED = 0.42F;
	/**
	 * Fog components on the 0 to 1 scale the fog event uses.
	 */
	private static final float FOG_GREEN = 0.03F;
	private static final float FOG_BLUE = 0.04F;

	/** How far the fog colour is pulled toward red at full strength. */
	private static final float FOG_LEAN = 0.55F;

	/** The veil: a lighter red than the fog, and its opacity at full strength. */
	private static final int WASH_RGB = 0x8a0a0a;
	/**
	 * At full strength 0x46 of 255, about 27%, scaled down by strength and sky light.
	 */
	private static final int WASH_ALPHA = 0x46;

	/** Vanilla's moon phase texture, drawn again over the moon. */
	private static final ResourceLocation MOON = ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

	/**
	 * How much green and blue the moon takes out of the sky behind it; red is left alone, so the
	 * moon turns red.
	 */
	private static final float MOON_GREEN_OUT = 0.78F;
	private static final float MOON_BLUE_OUT = 0.82F;

	private static boolean red;
	/** When the colour last changed; the fade runs from this. */
	private static long changedAt;
	/**
	 * The strength at the moment of the change, so that a change partway through a fade continues
	 * from where it is instead of jumping.
	 */
	private static float from;

	/** How much sky light reaches the player, eased so the veil does not switch on and off. */
	private static float open = 1.0F;

	private RedMoonSky() {
	}

	/** Paint the sky, or start letting it go. Safe to call every tick. */
	public static void set(boolean on) {
		// A repeated call does not restart the fade.
		if (on == red)
			return;
		long now = Util.getMillis();
		// Sampled before red flips, so it is the strength under the old target.
		from = strength(now);
		red = on;
		changedAt = now;
	}

	/** Whether the colour is meant to be showing, however faintly it still is. */
	public static boolean red() {
		return red;
	}

	/** How strong the colour is right now: 1.0 while painted, draining to zero over the fade. */
	private static float strength(long now) {
		float target = red ? 1.0F : 0.0F;
		// Zero means no change since start or logout: the target holds, with no fade.
		if (changedAt == 0)
			return target;
		// Draining from 0.5, 1000 ms in: t = 0.25, so the strength is 0.375.
		float t = Mth.clamp((now - changedAt) / (float) FADE_MS, 0.0F, 1.0F);
		return Mth.lerp(t, from, target);
	}

	/** The strength seen from here: nothing at all outside the overworld. */
	private static float visible() {
		Minecraft client = Minecraft.getInstance();
		if (client.level == null || client.level.dimension() != Level.OVERWORLD)
			return 0.0F;
		return strength(Util.getMillis());
	}

	/** How much sky light reaches the player, eased once a tick. */
	@SubscribeEvent
	public static void onClientTick(ClientTickEvent.Post event) {
		Minecraft client = Minecraft.getInstance();
		// While nothing shows, open keeps its last value.
		if (client.level == null || client.player == null || (!red && visible() <= 0.0F))
			return;
		float sky = client.level.getBrightness(LightLayer.SKY, client.player.blockPosition()) / 15.0F;
		// Closes 12% of the gap each tick: going dark from 1, open is 0.88 after one tick and
		// about 0.28 after ten.
		open += (sky - open) * 0.12F;
	}

	/** The fog, pulled toward red for as long as the colour shows. */
	@SubscribeEvent
	public static void onFogColour(ViewportEvent.ComputeFogColor event) {
		float strength = visible();
		if (strength <= 0.0F)
			return;
		// Fog inside water, lava or powder snow is left alone.
		if (event.getCamera().getFluidInCamera() != FogType.NONE)
			return;
		float lean = strength * FOG_LEAN;
		// At full strength lean is 0.55, so fog red becomes 0.45 of its own value plus 0.55 of
		// 0.42.
		event.setRed(Mth.lerp(lean, event.getRed(), FOG_RED));
		event.setGreen(Mth.lerp(lean, event.getGreen(), FOG_GREEN));
		event.setBlue(Mth.lerp(lean, event.getBlue(), FOG_BLUE));
	}

	@SubscribeEvent
	public static void onRenderStage(RenderLevelStageEvent event) {
		// Drawn after the sky, moon included, so the blend acts on the moon already there.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY)
			return;
		float strength = visible();
		Minecraft client = Minecraft.getInstance();
		ClientLevel level = client.level;
		if (strength <= 0.01F || level == null || client.player == null)
			return;
		/* The moon is drawn by the vanilla sky, which only normal skies use. */
		if (level.effects().skyType() != DimensionSpecialEffects.SkyType.NORMAL)
			return;
		if (event.getCamera().getFluidInCamera() != FogType.NONE)
			return;
		/* Not under blindness or darkness. */
		if (client.player.hasEffect(MobEffects.BLINDNESS) || client.player.hasEffect(MobEffects.DARKNESS))
			return;

		float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
		// Rain takes the effect away with it; under full rain nothing is drawn.
		float take = strength * (1.0F - level.getRainLevel(partialTick));
		if (take <= 0.01F)
			return;

		PoseStack pose = new PoseStack();
		pose.mulPose(event.getModelViewMatrix());
		/* The same rotations as the vanilla sky, so the quad sits over the moon. */
		pose.mulPose(Axis.YP.rotationDegrees(-90.0F));
		pose.mulPose(Axis.XP.rotationDegrees(level.getTimeOfDay(partialTick) * 360.0F));
		Matrix4f matrix = pose.last().pose();

		int phase = level.getMoonPhase();
		// The moon texture is a 4 by 2 grid of phases: phase 5 is column 1, row 1, so u runs 0.25
		// to 0.5 and v 0.5 to 1.
		float u0 = (float) (phase % 4) / 4.0F;
		float v0 = (float) (phase / 4 % 2) / 2.0F;
		float u1 = (float) (phase % 4 + 1) / 4.0F;
		float v1 = (float) (phase / 4 % 2 + 1) / 2.0F;
		/* The size and distance of the vanilla moon quad. */
		float size = 20.0F;

		/*
		 * The sky behind the moon is multiplied by one minus the tinted texture: where the moon is
		 * bright, green and blue are taken out and red is left. Depth writes are off while drawing.
		 */
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		// Result = sky × (1 − source): the texture adds nothing and only removes colour.
		RenderSystem.blendFunc(GlStateManager.SourceFactor.ZERO, GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR);
		RenderSystem.setShader(GameRenderer::getPositionTexShader);
		RenderSystem.setShaderTexture(0, MOON);
		// Source red is zero, so red is never taken out; a white texel at full take leaves 22%
		// green and 18% blue.
		RenderSystem.setShaderColor(0.0F, MOON_GREEN_OUT * take, MOON_BLUE_OUT * take, 1.0F);

		BufferBuilder buffer = Tesselator.getInstance()
				.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		buffer.addVertex(matrix, -size, -100.0F, size).setUv(u1, v1);
		buffer.addVertex(matrix, size, -100.0F, size).setUv(u0, v1);
		buffer.addVertex(matrix, size, -100.0F, -size).setUv(u0, v0);
		buffer.addVertex(matrix, -size, -100.0F, -size).setUv(u1, v0);
		BufferUploader.drawWithShader(buffer.buildOrThrow());

		// Restored so whatever is drawn afterwards is not tinted or blended this way.
		RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableBlend();
		RenderSystem.depthMask(true);
	}

	/** The veil, laid over the upper part of the screen before the rest of the interface. */
	@SubscribeEvent
	public static void onRenderGui(RenderGuiEvent.Pre event) {
		Minecraft client = Minecraft.getInstance();
		float strength = visible() * open;
		if (strength <= 0.01F || client.options.hideGui)
			return;
		GuiGraphics g = event.getGuiGraphics();
		int alpha = Mth.clamp((int) (WASH_ALPHA * strength), 0, 255);
		// Runs from the veil's alpha at the top to none at three fifths of the screen height; the
		// end colour has no alpha byte.
		g.fillGradient(0, 0, g.guiWidth(), g.guiHeight() * 3 / 5, alpha << 24 | WASH_RGB, WASH_RGB);
	}

	@SubscribeEvent
	public static void onLoggedOut(ClientPlayerNetworkEvent.LoggingOut event) {
		// changedAt goes back to zero so the next world starts without colour and with no fade
		// running.
		red = false;
		from = 0.0F;
		changedAt = 0L;
		open = 1.0F;
	}
}
