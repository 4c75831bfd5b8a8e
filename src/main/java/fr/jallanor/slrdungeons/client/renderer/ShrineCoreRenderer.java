package fr.jallanor.slrdungeons.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import fr.jallanor.slrdungeons.world.shrine.ShrineCoreEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

/** Draws a shrine out of textured quads with no model: a spinning rune circle on the ground, a glowing orb held above it, two satellite crystals and, while awake, a pillar of light. */
public class ShrineCoreRenderer extends EntityRenderer<ShrineCoreEntity> {

    private static final ResourceLocation RUNES = texture("rune_circle");
    private static final ResourceLocation RUNES_GLOW = texture("rune_glow");
    private static final ResourceLocation GLOW = texture("glow");
    private static final ResourceLocation ORB = texture("orb");
    private static final ResourceLocation CRYSTAL = texture("crystal");
    private static final ResourceLocation BEAM = texture("beam");

    /** Offsets and sizes for the rune circle, the orb and the beam. */
    private static final float CIRCLE_Y = -1.83F;
    private static final float CIRCLE_RADIUS = 4.25F;
    private static final float ORB_Y = 0.5F;
    private static final float BEAM_HEIGHT = 48.0F;

    /** A unit sphere as triangles, computed once and shared by every shrine. */
    private static final List<float[]> SPHERE = sphere();

    public ShrineCoreRenderer(EntityRendererProvider.Context context) {
        super(context);
        // There is no ground shadow, since the shrine draws its own circle on the ground.
        this.shadowRadius = 0;
    }

    private static ResourceLocation texture(String name) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", "textures/shrine/" + name + ".png");
    }

    @Override
    public ResourceLocation getTextureLocation(ShrineCoreEntity shrine) {
        return ORB;
    }

    @Override
    public boolean shouldRender(ShrineCoreEntity shrine, Frustum frustum, double camX, double camY, double camZ) {
        // Widen the culling box to cover the rune circle, and the beam while awake.
        AABB bounds = shrine.getBoundingBox().inflate(CIRCLE_RADIUS + 1.0D, 3.0D, CIRCLE_RADIUS + 1.0D);
        // The beam starts at ORB_Y, so it reaches past the 48 blocks added here by half a block.
        if (shrine.look() == ShrineCoreEntity.Look.AWAKE) bounds = bounds.expandTowards(0.0D, BEAM_HEIGHT, 0.0D);
        return shrine.shouldRender(camX, camY, camZ) && frustum.isVisible(bounds);
    }

    @Override
    public void render(ShrineCoreEntity shrine, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        if (!shrine.kind().shrine()) {
            renderVestige(shrine, partialTick, poseStack, bufferSource);
            super.render(shrine, yaw, partialTick, poseStack, bufferSource, packedLight);
            return;
        }

        // Ticks are turned into seconds, so 40 ticks at a partial tick of 0.5 gives 2.025.
        float time = (shrine.tickCount + partialTick) / 20F;
        ShrineCoreEntity.Look look = shrine.look();
        int tint = shrine.kind().colour();
        // The tint is read as 0xRRGGBB. For example, 0xFF8000 gives 1.0, about 0.5 and 0.0.
        float cr = ((tint >> 16) & 0xFF) / 255F, cg = ((tint >> 8) & 0xFF) / 255F, cb = (tint & 0xFF) / 255F;
        boolean active = look == ShrineCoreEntity.Look.ACTIVE;
        boolean awake = look == ShrineCoreEntity.Look.AWAKE;
        boolean spent = look == ShrineCoreEntity.Look.SPENT;

        // This switch expression must cover every Look, so adding a constant to Look stops this
        // from compiling until it is given a brightness.
        float brightness = switch (look) {
            case DORMANT -> 0.7F;
            case ACTIVE, AWAKE -> 1.0F;
            case SPENT -> 0.22F;
        };

        // A slow pulse, quicker while active.
        float breath = active ? 0.78F + 0.22F * Mth.sin(time * 6F) : 0.82F + 0.18F * Mth.sin(time * 1.4F);

        VertexConsumer runes = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(RUNES));
        poseStack.pushPose();
        poseStack.translate(0, CIRCLE_Y, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(time * (active ? 32F : awake ? 14F : 6F)));
        // brightness × breath tops out at 1.0, and the clamp keeps the alpha within 0..1.
        flat(runes, poseStack, CIRCLE_RADIUS, cr, cg, cb, clamp(brightness * breath));
        poseStack.popPose();

        // A glowing twin of the rune circle, swelling with the pulse.
        float glow = spent ? 0F : (active || awake ? 0.75F : 0.4F) * breath;
        if (glow > 0F) {
            VertexConsumer runesGlow = bufferSource.getBuffer(RenderType.eyes(RUNES_GLOW));
            poseStack.pushPose();
            // Each stacked ring is lifted slightly above the one below so the coplanar quads do
            // not flicker against each other.
            poseStack.translate(0, CIRCLE_Y + 0.005F, 0);
            // This spin must match the rune circle's spin so the glow stays over its runes.
            poseStack.mulPose(Axis.YP.rotationDegrees(time * (active ? 32F : awake ? 14F : 6F)));
            // eyes blends additively, so the dimming is done through the colour while alpha stays
            // at 1.
            flat(runesGlow, poseStack, CIRCLE_RADIUS, cr * glow, cg * glow, cb * glow, 1F);
            poseStack.popPose();
        }

        // A larger, fainter ring of runes turning the other way while active or awake.
        if (active || awake) {
            VertexConsumer ward = bufferSource.getBuffer(RenderType.eyes(RUNES_GLOW));
            poseStack.pushPose();
            poseStack.translate(0, CIRCLE_Y + 0.01F, 0);
            poseStack.mulPose(Axis.YP.rotationDegrees(-time * 20F));
            flat(ward, poseStack, CIRCLE_RADIUS * 1.12F, cr * 0.35F, cg * 0.35F, cb * 0.35F, 1F);
            poseStack.popPose();
        }

        // The orb: smaller and dimmed once spent, swelling slightly while awake.
        float bob = spent ? 0F : Mth.sin(time * 1.7F) * 0.08F;
        float crown = awake ? 1F + 0.06F * Mth.sin(time * 4F) : 1F;
        float orbSize = (spent ? 0.30F : 0.36F) * crown;
        float orbBright = spent ? 0.35F : 1F;

        VertexConsumer orbEmissive = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(ORB));
        poseStack.pushPose();
        poseStack.translate(0, ORB_Y + bob, 0);
        poseStack.mulPose(Axis.YP.rotationDegrees(time * (active ? 150F : 45F)));
        poseStack.mulPose(Axis.XP.rotationDegrees(24F));
        sphere(orbEmissive, poseStack, orbSize,
                orbBright * (0.5F + 0.5F * cr), orbBright * (0.5F + 0.5F * cg), orbBright * (0.5F + 0.5F * cb), 0.96F);
        poseStack.popPose();

        // A soft halo around the orb, always facing the viewer.
        if (!spent) {
            VertexConsumer halo = bufferSource.getBuffer(RenderType.eyes(GLOW));
            poseStack.pushPose();
            poseStack.translate(0, ORB_Y + bob, 0);
            poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
            // For example, a dormant halo is 0.36 × 3.1 ≈ 1.12 across, swelling between about 1.03
            // and 1.2.
            float haloSize = orbSize * (awake ? 4.2F : 3.1F) * (0.92F + 0.08F * Mth.sin(time * 3F));
            billboard(halo, poseStack, haloSize, cr * brightness, cg * brightness, cb * brightness);
            poseStack.popPose();
        }

        // Two satellite crystals. A quiet shrine keeps them beside the orb; an active one
        // circles them around it; a spent one lets them lie tilted on the ground.
        for (int side = -1; side <= 1; side += 2) {
            // Side +1 starts at angle 0 and side -1 at π, so in the circling pose the two crystals
            // stay opposite each other.
            float phase = side > 0 ? 0F : Mth.PI;
            // spread is only read in the spent and quiet branches. Every branch assigns x, z and
            // lift before they are used.
            float spread, lift, x, z, tilt;
            tilt = 0F;
            if (spent) {
                // Fallen low and tilted outward.
                spread = 1.2F;
                // This brings the crystals down close to the rune circle at -1.83.
                lift = -1.71F;
                x = spread * side;
                z = 0.4F * side;
                tilt = 72F * side;
            } else if (active) {
                float angle = time * 1.6F + phase;
                x = Mth.cos(angle) * 1.5F;
                z = Mth.sin(angle) * 1.5F;
                lift = 0.3F + Mth.sin(time * 2.4F + phase) * 0.18F;
            } else {
                spread = 1.45F;
                x = spread * side;
                z = 0F;
                lift = 0.25F + Mth.sin(time * 1.3F + phase) * 0.16F;
            }

            poseStack.pushPose();
            poseStack.translate(x, lift, z);
            // tilt is only non-zero when spent (±72), so a fallen crystal is tipped and never
            // spins.
            if (tilt != 0F) {
                poseStack.mulPose(Axis.ZP.rotationDegrees(tilt));
            } else {
                poseStack.mulPose(Axis.YP.rotationDegrees(time * 55F * side));
            }
            VertexConsumer shard = bufferSource.getBuffer(RenderType.entityTranslucentEmissive(CRYSTAL));
            crystal(shard, poseStack, 0.15F, 0.46F, orbBright * (0.35F + 0.65F * cr),
                    orbBright * (0.35F + 0.65F * cg), orbBright * (0.35F + 0.65F * cb), 0.92F);
            poseStack.popPose();

            if (!spent) {
                VertexConsumer flare = bufferSource.getBuffer(RenderType.eyes(GLOW));
                poseStack.pushPose();
                poseStack.translate(x, lift, z);
                poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
                // A flare is drawn at each crystal, at 0.6 of the halo's tinted strength.
                billboard(flare, poseStack, 0.55F, cr * brightness * 0.6F, cg * brightness * 0.6F, cb * brightness * 0.6F);
                poseStack.popPose();
            }
        }

        // While awake, a tinted pillar of light with a thinner white core.
        if (awake) {
            VertexConsumer pillar = bufferSource.getBuffer(RenderType.eyes(BEAM));
            poseStack.pushPose();
            poseStack.translate(0, ORB_Y, 0);
            poseStack.mulPose(Axis.YP.rotationDegrees(time * 18F));
            beam(pillar, poseStack, 0.55F, BEAM_HEIGHT, cr, cg, cb);
            // The white core is thinner and shorter than the tinted shaft, so the tint shows
            // around it and above it.
            beam(pillar, poseStack, 0.22F, BEAM_HEIGHT * 0.9F, 1F, 1F, 1F);
            poseStack.popPose();
        }

        // The base renderer adds its own parts, such as a name tag, after the shrine is drawn.
        super.render(shrine, yaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Draws the kinds that are not shrines: a camp's fire glow, a breach's slit of light and a
     * stele's turning runes. Nothing is drawn for them once spent.
     */
    private void renderVestige(ShrineCoreEntity vestige, float partialTick, PoseStack poseStack,
                               MultiBufferSource bufferSource) {
        float time = (vestige.tickCount + partialTick) / 20F;
        ShrineCoreEntity.Look look = vestige.look();
        int tint = vestige.kind().colour();
        float cr = ((tint >> 16) & 0xFF) / 255F, cg = ((tint >> 8) & 0xFF) / 255F, cb = (tint & 0xFF) / 255F;
        boolean spent = look == ShrineCoreEntity.Look.SPENT;
        boolean awake = look == ShrineCoreEntity.Look.AWAKE;
        boolean active = look == ShrineCoreEntity.Look.ACTIVE;

        switch (vestige.kind()) {
            case CAMP -> {
                // A flickering fire glow, shown only while awake.
                if (!awake) return;
                float flicker = 0.8F + 0.12F * Mth.sin(time * 7F) + 0.08F * Mth.sin(time * 13F);
                VertexConsumer flame = bufferSource.getBuffer(RenderType.eyes(GLOW));
                poseStack.pushPose();
                poseStack.translate(0, 0.7F, 0);
                poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
                billboard(flame, poseStack, 3.2F * flicker, cr * 0.55F, cg * 0.4F, cb * 0.25F);
                poseStack.popPose();
            }
            case BREACH -> {
                // A slit of light that widens while active and narrows while awake.
                if (spent) return;
                // The width is 1.9 when active, 0.35 when awake and 1.15 when dormant, scaled by
                // the throb.
                float rip = active ? 1.9F : awake ? 0.35F : 1.15F;
                float height = awake ? 4.6F : 6.2F;
                float throb = active ? 0.8F + 0.2F * Mth.sin(time * 9F) : 0.88F + 0.12F * Mth.sin(time * 1.8F);
                // The slit is not turned to face the camera, so it keeps the entity's fixed
                // orientation.
                poseStack.pushPose();
                poseStack.translate(0, 0.5F, 0);
                VertexConsumer tear = bufferSource.getBuffer(RenderType.eyes(GLOW));
                slit(tear, poseStack, rip * throb, height, cr * 0.9F, cg * 0.9F, cb * 0.9F);
                // The inner slit is 35% as wide and 80% as tall, and almost white.
                slit(tear, poseStack, rip * 0.35F * throb, height * 0.8F, 0.85F, 0.85F, 1F);
                poseStack.popPose();
            }
            case STELE -> {
                // A glow with turning runes in front, and a beam behind while awake.
                if (spent) return;
                float bright = awake ? 1F : 0.7F;
                float steady = 0.85F + 0.15F * Mth.sin(time * 2.2F);
                VertexConsumer halo = bufferSource.getBuffer(RenderType.eyes(GLOW));
                poseStack.pushPose();
                poseStack.translate(0, 0.5F, 0);
                poseStack.mulPose(entityRenderDispatcher.cameraOrientation());
                billboard(halo, poseStack, 1.6F * steady, cr * bright * 0.7F, cg * bright * 0.7F, cb * bright * 0.7F);
                // This rotation comes after the halo is drawn, so only the runes spin within the
                // camera-facing plane.
                poseStack.mulPose(Axis.ZP.rotationDegrees(time * 25F));
                VertexConsumer word = bufferSource.getBuffer(RenderType.eyes(RUNES_GLOW));
                billboard(word, poseStack, 0.95F, cr * bright, cg * bright, cb * bright);
                poseStack.popPose();
                if (awake) {
                    VertexConsumer pillar = bufferSource.getBuffer(RenderType.eyes(BEAM));
                    poseStack.pushPose();
                    // The stele's beam stands 2 blocks behind it along z.
                    poseStack.translate(0, 0.5F, -2F);
                    poseStack.mulPose(Axis.YP.rotationDegrees(time * 18F));
                    beam(pillar, poseStack, 0.4F, BEAM_HEIGHT * 0.8F, cr, cg, cb);
                    poseStack.popPose();
                }
            }
            // Any other kind draws nothing here.
            default -> { }
        }
    }

    /** A double-sided vertical quad centred on the pose's origin: a rift of light. */
    private static void slit(VertexConsumer consumer, PoseStack poseStack, float width, float height,
                             float r, float g, float b) {
        PoseStack.Pose pose = poseStack.last();
        float x = width / 2F, y = height / 2F;
        vertex(consumer, pose, -x, -y, 0, 0, 1, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, x, -y, 0, 1, 1, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, x, y, 0, 1, 0, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, -x, y, 0, 0, 0, 0, 0, 1, r, g, b, 1);
        // This is the back face, with its corners in reverse order and the normal flipped, so the
        // slit shows from both sides.
        vertex(consumer, pose, -x, y, 0, 0, 0, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, x, y, 0, 1, 0, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, x, -y, 0, 1, 1, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, -x, -y, 0, 0, 1, 0, 0, -1, r, g, b, 1);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, float nx, float ny, float nz, float r, float g, float b, float a) {
        consumer.addVertex(pose, x, y, z)
                .setColor(r, g, b, a)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, nx, ny, nz);
    }

    /** A horizontal quad at the pose's origin, with its normal pointing up. */
    private static void flat(VertexConsumer consumer, PoseStack poseStack, float size,
                             float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();
        // This face is one-sided, and the v coordinate runs along z.
        vertex(consumer, pose, -size, 0, -size, 0, 0, 0, 1, 0, r, g, b, a);
        vertex(consumer, pose, -size, 0, size, 0, 1, 0, 1, 0, r, g, b, a);
        vertex(consumer, pose, size, 0, size, 1, 1, 0, 1, 0, r, g, b, a);
        vertex(consumer, pose, size, 0, -size, 1, 0, 0, 1, 0, r, g, b, a);
    }

    /** A double-sided quad of the given size at the pose's origin. */
    private static void billboard(VertexConsumer consumer, PoseStack poseStack, float size,
                                  float r, float g, float b) {
        PoseStack.Pose pose = poseStack.last();
        float h = size / 2F;
        vertex(consumer, pose, -h, -h, 0, 0, 1, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, h, -h, 0, 1, 1, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, h, h, 0, 1, 0, 0, 0, 1, r, g, b, 1);
        vertex(consumer, pose, -h, h, 0, 0, 0, 0, 0, 1, r, g, b, 1);
        // A second face, so the quad shows from behind as well.
        vertex(consumer, pose, -h, h, 0, 0, 0, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, h, h, 0, 1, 0, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, h, -h, 0, 1, 1, 0, 0, -1, r, g, b, 1);
        vertex(consumer, pose, -h, -h, 0, 0, 1, 0, 0, -1, r, g, b, 1);
    }

    /** Draws the shared unit sphere scaled to the radius, each triangle as a quad with its last corner repeated. */
    private static void sphere(VertexConsumer consumer, PoseStack poseStack, float radius,
                               float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();
        for (float[] triangle : SPHERE) {
            for (int vertex = 0; vertex < 4; vertex++) {
                // Corner indices 0, 1, 2, 2 map to float offsets 0, 3, 6, 6, so the third corner
                // is repeated to fill the quad.
                int p = Math.min(vertex, 2) * 3;
                float x = triangle[p], y = triangle[p + 1], z = triangle[p + 2];
                // The sphere is unit-sized, so the position doubles as the normal.
                float u = (float) (Math.atan2(z, x) / (Math.PI * 2D) + 0.5D);
                // Normalised coordinates can land a hair outside -1..1, and acos returns NaN
                // there, so y is clamped first.
                float v = (float) (Math.acos(Mth.clamp(y, -1F, 1F)) / Math.PI);
                vertex(consumer, pose, x * radius, y * radius, z * radius, u, v, x, y, z, r, g, b, a);
            }
        }
    }

    /** A double pyramid: apex at `height`, lower tip at 0.55 of it below, around a square waist `width` out. */
    private static void crystal(VertexConsumer consumer, PoseStack poseStack, float width, float height,
                                float r, float g, float b, float a) {
        PoseStack.Pose pose = poseStack.last();
        Vector3f top = new Vector3f(0, height, 0);
        Vector3f tip = new Vector3f(0, -height * 0.55F, 0);
        Vector3f[] waist = {
                new Vector3f(width, 0, 0), new Vector3f(0, 0, width),
                new Vector3f(-width, 0, 0), new Vector3f(0, 0, -width)};

        for (int i = 0; i < 4; i++) {
            Vector3f a1 = waist[i], a2 = waist[(i + 1) % 4];
            // The four sides share the texture across u from 0 to 1. The apex uses v = 0, the tip
            // v = 1 and the waist v = 0.5.
            float u1 = i / 4F, u2 = (i + 1) / 4F;
            face(consumer, pose, top, a1, a2, u1, u2, 0F, 0.5F, r, g, b, a);
            // The waist corners go in reverse order so the lower faces wind the same way as the
            // upper ones when seen from outside.
            face(consumer, pose, tip, a2, a1, u2, u1, 1F, 0.5F, r, g, b, a);
        }
    }

    /**
     * One triangular face, with its normal turned away from the shape's centre so the winding
     * cannot turn it inside out.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose, Vector3f apex,
                             Vector3f a1, Vector3f a2, float u1, float u2, float vApex, float vEdge,
                             float r, float g, float b, float a) {
        // The cross product comes out pointing inward for both the upper and lower faces with
        // these corner orders, so the check below flips it for every face.
        Vector3f normal = new Vector3f(a1).sub(apex).cross(new Vector3f(a2).sub(apex)).normalize();
        // The shape is centred on the origin, so the outward normal points along the face's corners.
        if (normal.dot(new Vector3f(a1).add(a2).add(apex)) < 0F) normal.negate();

        float u = (u1 + u2) / 2F;
        vertex(consumer, pose, apex.x, apex.y, apex.z, u, vApex, normal.x, normal.y, normal.z, r, g, b, a);
        vertex(consumer, pose, a1.x, a1.y, a1.z, u1, vEdge, normal.x, normal.y, normal.z, r, g, b, a);
        vertex(consumer, pose, a2.x, a2.y, a2.z, u2, vEdge, normal.x, normal.y, normal.z, r, g, b, a);
        // The buffer takes quads; the last corner is repeated for the missing fourth.
        vertex(consumer, pose, a2.x, a2.y, a2.z, u2, vEdge, normal.x, normal.y, normal.z, r, g, b, a);
    }

    /** A vertical shaft of two crossed double-sided planes, rising from the pose's origin. */
    private static void beam(VertexConsumer consumer, PoseStack poseStack, float width, float height,
                             float r, float g, float b) {
        PoseStack.Pose pose = poseStack.last();
        float half = width / 2F;
        for (int plane = 0; plane < 2; plane++) {
            // Two crossed planes make the shaft a cross in plan view rather than a ribbon.
            float dx = plane == 0 ? half : 0F;
            float dz = plane == 0 ? 0F : half;

            // v runs from 0 at the base to 1 at the top of the shaft.
            vertex(consumer, pose, -dx, 0, -dz, 0, 0, 0, 0, 1, r, g, b, 1);
            vertex(consumer, pose, dx, 0, dz, 1, 0, 0, 0, 1, r, g, b, 1);
            vertex(consumer, pose, dx, height, dz, 1, 1, 0, 0, 1, r, g, b, 1);
            vertex(consumer, pose, -dx, height, -dz, 0, 1, 0, 0, 1, r, g, b, 1);
            // This is the reverse face of the same plane, so the shaft shows from both sides.
            vertex(consumer, pose, -dx, height, -dz, 0, 1, 0, 0, -1, r, g, b, 1);
            vertex(consumer, pose, dx, height, dz, 1, 1, 0, 0, -1, r, g, b, 1);
            vertex(consumer, pose, dx, 0, dz, 1, 0, 0, 0, -1, r, g, b, 1);
            vertex(consumer, pose, -dx, 0, -dz, 0, 0, 0, 0, -1, r, g, b, 1);
        }
    }

    /** An octahedron with each face split into four, its new corners pushed onto the unit sphere. */
    private static List<float[]> sphere() {
        float[][] corners = {
                {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0},
                {0, 0, 1}, {0, 0, -1}};
        int[][] faces = {
                {2, 4, 0}, {2, 0, 5}, {2, 5, 1}, {2, 1, 4},
                {3, 0, 4}, {3, 5, 0}, {3, 1, 5}, {3, 4, 1}};

        List<float[]> out = new ArrayList<>();
        for (int[] face : faces) {
            Vector3f a = new Vector3f(corners[face[0]][0], corners[face[0]][1], corners[face[0]][2]);
            Vector3f b = new Vector3f(corners[face[1]][0], corners[face[1]][1], corners[face[1]][2]);
            Vector3f c = new Vector3f(corners[face[2]][0], corners[face[2]][1], corners[face[2]][2]);
            // Normalising the midpoint pushes it out onto the unit sphere, which the sphere
            // drawing relies on when it uses positions as normals.
            Vector3f ab = new Vector3f(a).add(b).normalize();
            Vector3f bc = new Vector3f(b).add(c).normalize();
            Vector3f ca = new Vector3f(c).add(a).normalize();
            // Each face becomes three corner triangles plus the middle one, listed in the parent's
            // corner order so the winding is kept. That makes 8 × 4 = 32 triangles, or 128
            // vertices per orb.
            for (Vector3f[] tri : new Vector3f[][]{{a, ab, ca}, {ab, b, bc}, {ca, bc, c}, {ab, bc, ca}}) {
                out.add(new float[]{tri[0].x, tri[0].y, tri[0].z, tri[1].x, tri[1].y, tri[1].z, tri[2].x, tri[2].y, tri[2].z});
            }
        }
        return out;
    }

    private static float clamp(float value) {
        return Mth.clamp(value, 0F, 1F);
    }
}
