package fr.jallanor.slrdungeons.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallanor.slrdungeons.client.feel.FeelClient;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Afterimage: while a mob moves fast or leaps, it leaves a few fading pale-tinted ghosts of its model
 *  where it was.
 *
 *  Ghosts reuse {@link RenderType#entityTranslucent}; only alpha and tint change. Gated on
 *  {@link FeelClient#trailsOn()} — nothing is recorded or drawn while it is off. */
public final class AfterimageLayer<T extends DungeonMobEntity> extends GeoRenderLayer<T> {

    /** Ticks a ghost lives before it is dropped. */
    private static final int LIFE = 5;
    /** Per-mob ghost cap. */
    private static final int MOST_GHOSTS = 4;
    /** XZ motion (blocks/tick) that counts as "fast". */
    private static final double FAST = 0.42;
    /** Upward blocks/tick that counts as a leap. */
    private static final double LEAP = 0.45;
    /** Squared distance a ghost must lag behind the live model before it is worth drawing. */
    private static final double NOTCH = 0.09;
    /** Opacity of a fresh ghost (before LIFE fade). */
    private static final float OPACITY = 0.42f;

    /** A recorded position — only the origin is stored (model+texture resolve live). */
    private record Ghost(double x, double y, double z, int tick) {}

    /** Ghost list of one mob plus the last tick it was updated on. Reset when tickCount goes back,
     *  so stale ghosts of an earlier life are not drawn. */
    private static final class Track {
        /**
         * Capacity is one above the cap because a new ghost is added at the head before the tail
         * is trimmed back to MOST_GHOSTS.
         */
        final ArrayDeque<Ghost> ghosts = new ArrayDeque<>(MOST_GHOSTS + 1);
        /**
         * MIN_VALUE makes the first render count as a new tick, and it can never trigger the
         * tickCount reset.
         */
        int lastTick = Integer.MIN_VALUE;
    }

    /**
     * Weak keys let an entry disappear with its entity. The map is static, so every renderer
     * instance shares one track per mob.
     */
    private static final Map<Entity, Track> TRACKS = new WeakHashMap<>();

    public AfterimageLayer(GeoRenderer<T> renderer) { super(renderer); }

    @Override
    public void render(PoseStack poseStack, T mob, BakedGeoModel model, @Nullable RenderType renderType,
                       MultiBufferSource bufSource, @Nullable VertexConsumer buffer, float partialTick,
                       int packedLight, int packedOverlay) {
        // Dropping the track here means ghosts from before death, invisibility or a disabled
        // setting never reappear.
        if (!mob.isAlive() || mob.isInvisible() || !FeelClient.trailsOn()) { TRACKS.remove(mob); return; }

        int now = mob.tickCount;
        Track track = TRACKS.get(mob);

        // Motion over the last tick. A leap = a real upward rise; drops don't count.
        double dx = mob.getX() - mob.xo, dy = mob.getY() - mob.yo, dz = mob.getZ() - mob.zo;
        // Speed is compared squared, 0.42 blocks per tick against 0.1764. A falling mob has
        // negative dy and never counts as a leap.
        boolean fast = dx * dx + dz * dz > FAST * FAST || dy > LEAP;
        if (track == null) {
            if (!fast) return;                 // idle: nothing is tracked or drawn
            TRACKS.put(mob, track = new Track());
        }

        if (now < track.lastTick) track.ghosts.clear();   // tickCount went back: start over
        // Recording and expiry run once per tick even though render runs every frame. Newest
        // ghosts go to the head, so the oldest sit at the tail.
        if (track.lastTick != now) {
            track.lastTick = now;
            // Once per tick: a fast entity records where it was on the previous tick.
            if (fast) track.ghosts.addFirst(new Ghost(mob.xo, mob.yo, mob.zo, now));
            // Then expire: anything older than LIFE — or past the cap (oldest at the tail) — is gone.
            while (!track.ghosts.isEmpty() && (track.ghosts.size() > MOST_GHOSTS || now - track.ghosts.peekLast().tick() >= LIFE))
                track.ghosts.removeLast();
        }
        if (track.ghosts.isEmpty()) {
            if (!fast) TRACKS.remove(mob);
            return;
        }

        // Ghosts re-render inside the renderer's scaled pose, so divide the offset by its scale.
        float scaleW = 1f, scaleH = 1f;
        // Scales are clamped to 0.05 so the offset division never hits zero.
        if (getRenderer() instanceof DungeonMobRenderer<?> dmr) { scaleW = Math.max(0.05f, dmr.widthScale()); scaleH = Math.max(0.05f, dmr.heightScale()); }

        // Newest ghost first; each is drawn full-bright with a pale tint, fading with age.
        Vec3 cur = mob.getPosition(partialTick);
        RenderType rt = RenderType.entityTranslucent(getTextureResource(mob));     // existing type — no new RenderType declared
        int tint = pale(WeaponTrailLayer.colour(mob));
        for (Ghost g : track.ghosts) {
            // Age counts in ticks including the partial tick, so fade moves smoothly between ticks
            // and reaches zero at LIFE.
            double age = (now + partialTick) - g.tick();
            float fade = (float) (1d - age / LIFE);
            if (fade <= 0.02f) continue;               // aged out within this render frame
            double ox = g.x() - cur.x, oy = g.y() - cur.y, oz = g.z() - cur.z;
            // NOTCH 0.09 is 0.3 blocks, squared.
            if (ox * ox + oy * oy + oz * oz < NOTCH) continue;   // barely lags the model: a ghost there is just a halo
            // Alpha falls with the square of fade: age 2.5 ticks gives fade 0.5 and alpha 0.42 ×
            // 0.25 × 255 = 26.
            int alpha = (int) (OPACITY * fade * fade * 255f);

            poseStack.pushPose();
            poseStack.translate(ox / scaleW, oy / scaleH, oz / scaleW);
            // The colour packs alpha into the top byte over the pale RGB. Full-bright light keeps
            // ghosts unshaded by the world.
            getRenderer().reRender(model, poseStack, bufSource, mob, rt, bufSource.getBuffer(rt),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, (alpha << 24) | tint);
            poseStack.popPose();
        }
    }

    /** Lift a colour halfway toward white so the ghost reads pale. */
    private static int pale(int rgb) {
        // Each channel becomes (c + 255) >> 1, so 0x204060 becomes 0x8F9FAF.
        int r = (((rgb >> 16) & 0xFF) + 0xFF) >> 1, g = (((rgb >> 8) & 0xFF) + 0xFF) >> 1, b = ((rgb & 0xFF) + 0xFF) >> 1;
        return (r << 16) | (g << 8) | b;
    }
}
