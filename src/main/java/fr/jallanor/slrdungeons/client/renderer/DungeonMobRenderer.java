/*
 * Draws a dungeon mob through its GeckoLib model, attaches the weapon-trail and afterimage layers,
 * and after the model pass adds a camera-facing posture bar plus, once posture is broken, a
 * pulsing mark. Each frame, preRender writes a uniform scale into scaleWidth and scaleHeight,
 * which AfterimageLayer reads through widthScale and heightScale to undo scaling on its ghost
 * offsets. Only on non-re-render passes does preRender give the entity its partial tick and call
 * WeaponTrailLayer.prepare. Name-tag components are cached per entity in a weak map.
 */
package fr.jallanor.slrdungeons.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallanor.slrdungeons.client.model.DungeonGeoModel;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * Base renderer for the custom dungeon mobs: GeckoLib model, shadow radius, scale, fight layers
 * and the posture bar.
 */
public class DungeonMobRenderer<T extends DungeonMobEntity> extends GeoEntityRenderer<T> {

    /**
     * Fixed per renderer; preRender multiplies it by the entity's dungeon scale every frame.
     */
    private final float baseScale;

    public DungeonMobRenderer(EntityRendererProvider.Context ctx,
                              String mobId, float shadowRadius) {
        // Delegates with scale 1 and a null asset prefix, so the mob gets the plain model and may
        // get the glowing layer.
        this(ctx, mobId, shadowRadius, 1f);
    }

    /** Variant with a texture override for the model. */
    public DungeonMobRenderer(EntityRendererProvider.Context ctx,
                              String mobId, float shadowRadius, float baseScale, String assetPrefix) {
        // A null prefix selects the single-argument model; otherwise the prefix is passed to the
        // model.
        super(ctx, assetPrefix == null ? new DungeonGeoModel<>(mobId) : new DungeonGeoModel<>(mobId, assetPrefix));
        this.shadowRadius = shadowRadius;
        this.baseScale = baseScale;
        addFightLayers();
        // The glowing layer is added only for these three ids, and only when no asset prefix is
        // given.
        if (assetPrefix == null && (mobId.equals("that_which_made_them")
                || mobId.equals("the_light_that_remembers")
                || mobId.equals("ashkariel_last_of_the_rulers"))) {
            addRenderLayer(new software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer<>(this));
        }
    }

    public DungeonMobRenderer(EntityRendererProvider.Context ctx,
                              String mobId, float shadowRadius, float baseScale) {
        this(ctx, mobId, shadowRadius, baseScale, null);
    }

    /**
     * Takes a ready-built model and adds the fight layers, but never the glowing layer.
     */
    public DungeonMobRenderer(EntityRendererProvider.Context ctx,
                              DungeonGeoModel<T> model,
                              float shadowRadius, float baseScale) {
        super(ctx, model);
        this.shadowRadius = shadowRadius;
        this.baseScale = baseScale;
        addFightLayers();
    }

    /** Weapon-trail + afterimage layers. */
    private void addFightLayers() {
        addRenderLayer(new WeaponTrailLayer<>(this));
        addRenderLayer(new AfterimageLayer<>(this));
    }

    /**
     * The bar is drawn with this texture and coloured entirely through per-vertex colour.
     */
    private static final net.minecraft.resources.ResourceLocation WHITE =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("slrdungeons", "textures/feel/white.png");
    private static final net.minecraft.resources.ResourceLocation MARK =
            net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("slrdungeons", "textures/feel/deathblow_mark.png");
    /** Beyond this distance from the camera the posture bar + mark are skipped. */
    private static final double POSTURE_SEEN = 32.0;

    /**
     * Draws the posture bar above the mob after GeckoLib's own pass; a glowing mark is added
     * once the posture is broken.
     */
    @Override
    public void render(T animatable, float entityYaw, float partialTick, PoseStack poseStack,
                       net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
        // The model and its layers are drawn first, then the posture bar on every frame.
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
        drawPosture(animatable, partialTick, poseStack, bufferSource);
    }

    private void drawPosture(T e, float pt, PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers) {
        float share = e.postureShare();
        boolean broken = e.postureShownBroken();
        // Below 0.5% share with no break there is nothing worth showing.
        if (share <= 0.005f && !broken) return;                    // no posture damage: nothing to draw
        // Compares squared distance to 32 × 32 = 1024, so no square root is needed.
        if (!e.isAlive() || e.isInvisible()
                || net.minecraft.client.Minecraft.getInstance().options.hideGui
                || entityRenderDispatcher.distanceToSqr(e) > POSTURE_SEEN * POSTURE_SEEN) return;
        float ticks = e.tickCount + pt;
        // Half-width in bar pixels: a boss bar spans 2 × 30 + 2 = 62 units, which is 1.55 blocks
        // at the 0.025 scale.
        float half = switch (e.tier()) { case BOSS -> 30f; case MINI_BOSS -> 24f; default -> 18f; };
        float ht = 2.2f;
        pose.pushPose();
        pose.translate(0f, e.getBbHeight() + 0.34f, 0f);
        pose.mulPose(entityRenderDispatcher.cameraOrientation());
        // Y is negated so positive Y points down the bar, as in screen space.
        pose.scale(0.025f, -0.025f, 0.025f);                       // pixel units, facing the camera
        com.mojang.blaze3d.vertex.VertexConsumer vc =
                buffers.getBuffer(RenderType.entityTranslucentEmissive(WHITE));
        com.mojang.blaze3d.vertex.PoseStack.Pose pp = pose.last();
        // The fill grows outward from the centre; with half 18 and share 0.5, clean is 9 and the
        // fill spans -9 to 9. A broken posture fills the whole bar.
        float clean = broken ? half : half * net.minecraft.util.Mth.clamp(share, 0f, 1f);
        // When broken, red pulses with a sine wave whose multiplier stays between 0.5 and 1.
        // Otherwise the colour goes from the first to the second colour over share 0 to 0.6 (share
        // 0.3 gives t = 0.5), then to the third colour over 0.6 to 1.
        int fill = broken
                ? rgb(1.0f, 0.16f * (0.75f + 0.25f * net.minecraft.util.Mth.sin(ticks * 0.9f)),
                      0.12f * (0.75f + 0.25f * net.minecraft.util.Mth.sin(ticks * 0.9f)))
                : share < 0.6f ? lerpColour(0xF2C14E, 0xF28B2C, share / 0.6f)
                               : lerpColour(0xF28B2C, 0xE8412C, (share - 0.6f) / 0.4f);
        int dark = 0x0B0B10;
        rect(vc, pp, -half - 1f, -ht - 1f, half + 1f, -ht, dark, 0.7f);   // frame above …
        rect(vc, pp, -half - 1f,  ht,      half + 1f,  ht + 1f, dark, 0.7f); // … and below
        // The empty tracks run from each frame edge in to ±clean. At full share the left track is
        // only the 1-unit frame strip, and rect drops any strip of zero width.
        rect(vc, pp, -half - 1f, -ht, -clean, ht, dark, 0.55f);            // empty (dark) track
        rect(vc, pp,  clean, -ht,  half + 1f, ht, dark, 0.55f);
        // Skips a sliver fill that would be nearly invisible.
        if (clean > 0.05f) rect(vc, pp, -clean, -ht, clean, ht, fill, 0.95f); // filled part of the bar
        pose.popPose();

        if (broken) {
            // Locator at a readable gap from the mob, pushed toward the camera, so it reads as an overlay.
            net.minecraft.world.phys.Vec3 base = e.getPosition(pt).add(0, e.getBbHeight() * 0.6, 0);
            net.minecraft.world.phys.Vec3 cam = entityRenderDispatcher.camera.getPosition();
            net.minecraft.world.phys.Vec3 toward = cam.subtract(base);
            // Pushes the mark half the distance to the camera, capped at 0.6 × width + 0.15, so it
            // cannot reach the camera. With width 1 the cap is 0.75, and a camera 1 block away
            // gives 0.5.
            double push = Math.min(toward.length() * 0.5, e.getBbWidth() * 0.6 + 0.15);
            // Avoids normalising a near-zero vector when the camera sits on the anchor point.
            net.minecraft.world.phys.Vec3 off = toward.lengthSqr() < 1.0e-4 ? net.minecraft.world.phys.Vec3.ZERO
                    : toward.normalize().scale(push);
            // The size is at least 0.55 blocks and pulses by ±14%.
            float sz = Math.max(0.55f, e.getBbWidth() * 0.5f) * (1f + 0.14f * net.minecraft.util.Mth.sin(ticks * 0.8f));
            pose.pushPose();
            // The pose is at the entity origin, so the 0.6-height lift is added here as well as
            // the camera push.
            pose.translate(off.x, e.getBbHeight() * 0.6 + off.y, off.z);
            pose.mulPose(entityRenderDispatcher.cameraOrientation());
            com.mojang.blaze3d.vertex.VertexConsumer mvc =
                    buffers.getBuffer(RenderType.eyes(MARK));
            com.mojang.blaze3d.vertex.PoseStack.Pose mp = pose.last();
            float m = sz / 2f;
            // The bottom vertices take v = 1 so the texture appears upright after the camera
            // rotation.
            vertex(mvc, mp, -m, -m, 0f, 1f, 0xFFFFFF, 1f);
            vertex(mvc, mp,  m, -m, 1f, 1f, 0xFFFFFF, 1f);
            vertex(mvc, mp,  m,  m, 1f, 0f, 0xFFFFFF, 1f);
            vertex(mvc, mp, -m,  m, 0f, 0f, 0xFFFFFF, 1f);
            pose.popPose();
        }
    }

    private static void rect(com.mojang.blaze3d.vertex.VertexConsumer buf,
                             com.mojang.blaze3d.vertex.PoseStack.Pose p,
                             float x0, float y0, float x1, float y1, int rgb, float a) {
        // Empty or inverted rectangles emit no vertices, which keeps the quad count at four per
        // call.
        if (x1 <= x0 || y1 <= y0) return;
        vertex(buf, p, x0, y0, 0f, 0f, rgb, a);
        vertex(buf, p, x0, y1, 0f, 1f, rgb, a);
        vertex(buf, p, x1, y1, 1f, 1f, rgb, a);
        vertex(buf, p, x1, y0, 1f, 0f, rgb, a);
    }

    private static void vertex(com.mojang.blaze3d.vertex.VertexConsumer buf,
                               com.mojang.blaze3d.vertex.PoseStack.Pose p,
                               float x, float y, float u, float v, int rgb, float a) {
        // Every vertex is full-bright with no overlay and a +Z normal in pose space, so lighting
        // does not vary across the bar.
        buf.addVertex(p, x, y, 0f)
                .setColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, a)
                .setUv(u, v)
                .setOverlay(net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY)
                .setLight(net.minecraft.client.renderer.LightTexture.FULL_BRIGHT)
                .setNormal(p, 0f, 0f, 1f);
    }

    private static int rgb(float r, float g, float b) {
        // Each channel is clamped to 0–1 and truncated to 0–255 before packing.
        return ((int) (net.minecraft.util.Mth.clamp(r, 0f, 1f) * 255) << 16)
                | ((int) (net.minecraft.util.Mth.clamp(g, 0f, 1f) * 255) << 8)
                | (int) (net.minecraft.util.Mth.clamp(b, 0f, 1f) * 255);
    }

    private static int lerpColour(int a, int b, float t) {
        // Clamping t keeps out-of-range share fractions on the end colours.
        float k = net.minecraft.util.Mth.clamp(t, 0f, 1f);
        return rgb(net.minecraft.util.Mth.lerp(k, ((a >> 16) & 0xFF) / 255f, ((b >> 16) & 0xFF) / 255f),
                net.minecraft.util.Mth.lerp(k, ((a >> 8) & 0xFF) / 255f, ((b >> 8) & 0xFF) / 255f),
                net.minecraft.util.Mth.lerp(k, (a & 0xFF) / 255f, (b & 0xFF) / 255f));
    }

    /**
     * These hold the value from the latest preRender call, so they are only meaningful during this
     * frame's render.
     */
    public float widthScale()  { return scaleWidth; }
    public float heightScale() { return scaleHeight; }

    /** Disable the renderer's default death tilt. */
    @Override
    protected float getDeathMaxRotation(T animatable) {
        // Zero rotation removes the tilt GeckoLib applies while dying.
        return 0f;
    }

    /** Per-frame hook: apply scale and hand the partial tick to the entity. */
    @Override
    public void preRender(com.mojang.blaze3d.vertex.PoseStack poseStack,
                          T animatable,
                          software.bernie.geckolib.cache.object.BakedGeoModel model,
                          net.minecraft.client.renderer.MultiBufferSource bufferSource,
                          com.mojang.blaze3d.vertex.VertexConsumer buffer,
                          boolean isReRender,
                          float partialTick,
                          int packedLight,
                          int packedOverlay,
                          int colour) {
        // dungeonScale multiplies on top of baseScale → uniform on X/Y/Z so the proportions
        // are not squashed. Width + height scale together.
        float finalScale = baseScale * animatable.getDungeonScale();
        // Both axes get the same value, so the model is never stretched.
        this.scaleWidth  = finalScale;
        this.scaleHeight = finalScale;
        if (!isReRender) {
            // Real pass only: afterimage re-renders must not touch the per-frame state.
            animatable.framePartial(partialTick);
            // Publish the weapon-trail state for this frame.
            WeaponTrailLayer.prepare(animatable, model);
        }
        // The scale fields are set before this call so the parent pass uses this frame's scale.
        super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    /** Last name tag per entity, reused while it stays equal to the new one. */
    private static final java.util.Map<net.minecraft.world.entity.Entity, net.minecraft.network.chat.Component> NAME_PLATES =
            new java.util.WeakHashMap<>();

    @Override
    protected void renderNameTag(T entity, net.minecraft.network.chat.Component displayName,
                                 PoseStack poseStack, net.minecraft.client.renderer.MultiBufferSource buffer,
                                 int packedLight, float partialTick) {
        // If the cached component is missing or differs, the new one replaces it. Either way, the
        // one passed on equals displayName.
        net.minecraft.network.chat.Component prev = NAME_PLATES.get(entity);
        if (prev == null || !prev.equals(displayName)) {
            NAME_PLATES.put(entity, displayName);              // weak keys: dropped with the entity
            prev = displayName;
        }
        super.renderNameTag(entity, prev, poseStack, buffer, packedLight, partialTick);
    }
}
