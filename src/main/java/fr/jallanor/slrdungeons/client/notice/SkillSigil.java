package fr.jallanor.slrdungeons.client.notice;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;

/**
 * The seal behind the system banner: a ring of blades pointing at the hub, held at an angle and
 * turning slowly, so it reads as a device hanging in space rather than a flat badge pasted to the
 * screen. A white star burns at the hub, its points softly flickering. Everything is emitted flat
 * in screen space.
 */
final class SkillSigil {

    /** Blades in the ring. */
    private static final int SHARDS = 8;
    /** Rate the ring keeps turning, radians per millisecond. */
    private static final float SPIN = 0.00045f;
    /** Tilt of the circle's axis away from the viewer. */
    private static final float TILT = 1.08f;
    /** Camera distance for the perspective projection; smaller means stronger foreshortening. */
    private static final float FOCAL = 3.2f;

    private SkillSigil() {}

    /**
     * @param cx, cy     centre in guiScale pixels
     * @param time       ms since the banner appeared, used to turn the ring
     * @param radius     unscaled ring radius in guiScale pixels
     * @param expand     eased 0→1 as the ring gathers towards its resting circle
     * @param alpha      overall 0→1 presence
     * @param themeColor the banner's own colour
     */
    static void draw(GuiGraphics g, float cx, float cy, float time, float radius, float expand,
                     float alpha, int themeColor) {
        // Nothing is drawn when nearly transparent or under 2 units in radius.
        if (alpha <= 0.01f || radius < 2f) return;

        // Every shape below is emitted as flat quads at z 0 into the gui buffer.
        VertexConsumer buf = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();

        // Centre slash and rune ring are drawn first; the four-pointed star then burns over both at
        // the heart.
        slash(buf, pose, cx, cy, time, radius, expand, alpha, themeColor);
        crown(buf, pose, cx, cy, time, radius, expand, alpha, themeColor);
        // The star's arms reach 0.26 of the ring radius, shrunk further by its flicker.
        star(buf, pose, cx, cy, time, radius * 0.26f, alpha);
    }

    /**
     * The rune ring: {@link #SHARDS} blades pointing at the hub, placed by tilt, turn and
     * perspective, then depth-sorted (painter's algorithm) so the blade nearest the viewer paints
     * over the ones behind it.
     */
    private static void crown(VertexConsumer buf, Matrix4f pose, float cx, float cy, float time,
                              float radius, float expand, float alpha, int themeColor) {
        float spin = time * SPIN;
        // TILT is in radians, about 62 degrees.
        float cosA = (float) Math.cos(TILT);
        float sinA = (float) Math.sin(TILT);

        // The ring starts wide and pulls in towards its resting circle as it opens.
        float orbit = radius * (2.3f - 1.3f * expand);

        // Project each point; only its position and on-screen scale change as the ring turns.
        final int n = SHARDS;
        // orbit shrinks from 2.3 radii at expand 0 to one radius at expand 1.
        float[] x = new float[n];
        float[] y = new float[n];
        float[] z = new float[n];
        float[] persp = new float[n];
        // Boxed so Arrays.sort can take a comparator over the z values.
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            // Planar angle around the ring; the slow turn is added here.
            float center = spin + i * (TWO_PI / n);
            float cc = (float) Math.cos(center);
            float ss = (float) Math.sin(center);
            // Rotate about the horizontal axis to tilt the circle away from the viewer.
            float ty = -ss * sinA;
            // tz stays within ±cos(TILT), about ±0.47. With FOCAL at 3.2, the perspective factor
            // runs from about 0.87 (far) to 1.17 (near), and its denominator never nears zero.
            float tz = ss * cosA;
            // Perspective scale; a nearer point (smaller tz) projects bigger.
            float p = FOCAL / (FOCAL + tz);
            x[i] = cx + cc * orbit * p;
            y[i] = cy + ty * orbit * p;
            z[i] = tz;
            persp[i] = p;
            order[i] = i;
        }
        // Far → near (descending tz) so later, nearer fragments draw over earlier, farther ones.
        Arrays.sort(order, (a, b) -> Float.compare(z[b], z[a]));

        for (int i : order) {
            // Fade the far side (most-positive z) to hint at depth, but keep the ring clearly visible.
            float near = 1f - 0.66f * Math.max(0f, Math.min(1f, (z[i] + 1f) * 0.5f));
            // near maps that z range to about 0.83 for the nearest blade and 0.51 for the
            // farthest. Blade length follows the perspective factor.
            blade(buf, pose, x[i], y[i], cx, cy, radius * persp[i], alpha * near, themeColor);
        }
    }

    /**
     * One spear-style shard: a slender point toward the hub, a short rear hilt, with lit edges and a
     * white axis line through the middle that fades towards the hilt.
     */
    private static void blade(VertexConsumer buf, Matrix4f pose, float x, float y, float cx, float cy,
                              float length, float alpha, int themeColor) {
        float dx = cx - x;
        float dy = cy - y;
        float d = (float) Math.sqrt(dx * dx + dy * dy);
        // A blade centred on the hub has no direction, so it is skipped.
        if (d < 0.001f || alpha <= 0.01f) return;
        float ux = dx / d, uy = dy / d; // axis: point (+u) ↔ hilt (−u)
        float vx = -uy, vy = ux;        // perpendicular (half-width axis v)

        // Proportions of the blade length: the point reaches 0.54 ahead, the hilt 0.22 behind, and
        // the half-width is 0.095.
        float tip = length * 0.54f;
        float hilt = length * 0.22f;
        float w = length * 0.095f;
        float ax = x + ux * tip, ay = y + uy * tip;   // tip
        float bx = x - ux * hilt, by = y - uy * hilt; // hilt
        float px = x + vx * w, py = y + vy * w;       // +v edge
        float qx = x - vx * w, qy = y - vy * w;       // −v edge

        int blade = argb(0.42f * alpha, 0x6A1BB5);            // muted violet
        int edge = argb(0.85f * alpha, lighten(themeColor));  // sharp lit rim
        int axis = argb(0.95f * alpha, 0xFFFFFF);

        // Body.
        quad(buf, pose, ax, ay, blade, px, py, blade, bx, by, blade, qx, qy, blade);

        // Lit edges: tip↔both waist corners, and waist corners to the hilt.
        line(buf, pose, ax, ay, px, py, 0.5f, edge, edge);
        // The four rims outline the same tip, +v waist, hilt, −v waist diamond as the body.
        line(buf, pose, px, py, bx, by, 0.5f, edge, edge);
        line(buf, pose, bx, by, qx, qy, 0.5f, edge, edge);
        line(buf, pose, qx, qy, ax, ay, 0.5f, edge, edge);

        // White axis fading from a transparent hilt to a bright tip.
        line(buf, pose, bx, by, ax, ay, 0.35f, argb(0f, 0xFFFFFF), axis);
    }

    /**
     * The centre slash: a soft horizontal streak cutting straight through the hub, hot white-tinted
     * in the middle and transparent at its ends, with a fainter, shorter streak just below. It
     * lengthens as the ring opens.
     */
    private static void slash(VertexConsumer buf, Matrix4f pose, float cx, float cy, float time,
                              float radius, float expand, float alpha, int themeColor) {
        // The streak's half-length grows from 0.6 to 3.0 radii as expand goes from 0 to 1.
        float reach = radius * (0.60f + 2.4f * expand);

        final int mid = argb(0.85f * alpha, mix(0xFFFFFF, themeColor, 0.25f));
        // Transparent ends keep the theme RGB, so the colour interpolation fades only alpha
        // instead of darkening towards black.
        final int tip = argb(0f, themeColor);

        taper(buf, pose, cx, cy, reach, 1.10f, mid, tip);
        // The second streak sits 2.2 units lower, at 72% of the length and under half the
        // thickness.
        taper(buf, pose, cx, cy + 2.2f, reach * 0.72f, 0.45f, argb(0.45f * alpha, themeColor), tip);
    }

    /**
     * Static final, so it is set at class initialisation before any method above reads it.
     */
    private static final float TWO_PI = (float) (Math.PI * 2);

    /**
     * A four-pointed star at the hub: two long vertical points and two much shorter horizontal
     * ones, all meeting at the centre. Each arm fades to zero at its tip. The star slowly pulses
     * in size and width.
     */
    private static void star(VertexConsumer buf, Matrix4f pose, float cx, float cy, float time,
                             float radius, float alpha) {
        // flicker swings between 0.68 and 1.0 with a period of about 698 ms (2π / 0.009).
        float flicker = 0.84f + 0.16f * (float) Math.sin(time * 0.009f);
        float vert = radius * flicker;   // long vertical spikes
        float horiz = vert * 0.42f;      // horizontal spikes are much shorter
        float w = 1.3f * flicker;        // slim centre, sharp pointed tips
        int hot = argb(0.95f * alpha, 0xFFFFFF);
        int tip = argb(0f, 0xFFFFFF);
        // Up, down, left, right.
        spike(buf, pose, cx, cy, 0f, -vert, w, hot, tip);
        spike(buf, pose, cx, cy, 0f, vert, w, hot, tip);
        spike(buf, pose, cx, cy, -horiz, 0f, w, hot, tip);
        spike(buf, pose, cx, cy, horiz, 0f, w, hot, tip);
    }

    /** A single tapered ray from the hub to (cx+dx, cy+dy): bright at the centre, transparent at the tip. */
    private static void spike(VertexConsumer buf, Matrix4f pose, float cx, float cy,
                              float dx, float dy, float w, int hot, int tip) {
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length ray has no perpendicular.
        if (length < 0.001f) return;
        // Perpendicular half-width for the waist; the two waist corners sit close to the hub.
        float px = -dy / length * w;
        float py = dx / length * w;
        float nx = dx * 0.18f, ny = dy * 0.18f; // waist point, just off-centre along the ray
        // Hub, waist, tip, waist form a kite whose colour fades from hub to tip.
        quad(buf, pose, cx, cy, hot,
                cx + nx + px, cy + ny + py, hot,   // waist +v
                cx + dx, cy + dy, tip,             // sharp tip
                cx + nx - px, cy + ny - py, hot);  // waist −v
    }

    /** Render a swept streak: {@code middle} across the axis, easing to {@code ends} along it. */
    private static void taper(VertexConsumer buf, Matrix4f pose, float cx, float cy,
                              float reach, float height, int middle, int ends) {
        // A diamond: transparent points at left and right, middle colour at the top and bottom
        // corners.
        quad(buf, pose, cx - reach, cy, ends,
                cx, cy - height, middle,
                cx + reach, cy, ends,
                cx, cy + height, middle);
    }

    /** A thick segment between two points with the given half-thickness, shaded from {@code from} to {@code to}. */
    private static void line(VertexConsumer buf, Matrix4f pose,
                             float x0, float y0, float x1, float y1, float h, int from, int to) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return;
        // Both ends are offset by h along the normal, so the segment is 2h thick.
        float px = -dy / len * h, py = dx / len * h;
        quad(buf, pose, x0 + px, y0 + py, from, x1 + px, y1 + py, to,
                x1 - px, y1 - py, to, x0 - px, y0 - py, from);
    }

    /**
     * Emit a quad, reversing the vertex order when its signed area is positive so every quad
     * reaches the buffer with the same winding, whichever way its points were given.
     */
    private static void quad(VertexConsumer buf, Matrix4f pose,
                             float ax, float ay, int ca, float bx, float by, int cb,
                             float cx, float cy, int cc, float dx, float dy, int cd) {
        // Twice the signed area, by the shoelace formula. Reversing keeps a first and walks the
        // other three backwards. A degenerate quad (area 0) keeps the given order.
        float sa = ax * by - bx * ay + bx * cy - cx * by + cx * dy - dx * cy + dx * ay - ax * dy;
        if (sa > 0) {
            buf.addVertex(pose, ax, ay, 0f).setColor(ca);
            buf.addVertex(pose, dx, dy, 0f).setColor(cd);
            buf.addVertex(pose, cx, cy, 0f).setColor(cc);
            buf.addVertex(pose, bx, by, 0f).setColor(cb);
        } else {
            buf.addVertex(pose, ax, ay, 0f).setColor(ca);
            buf.addVertex(pose, bx, by, 0f).setColor(cb);
            buf.addVertex(pose, cx, cy, 0f).setColor(cc);
            buf.addVertex(pose, dx, dy, 0f).setColor(cd);
        }
    }

    /**
     * A dark horizontal gradient behind the line: transparent at the left and right rims,
     * deepening towards the text.
     */
    static void plate(GuiGraphics g, float cx, float cy, float halfW, float halfH, float alpha) {
        if (alpha <= 0.01f) return;

        VertexConsumer buf = g.bufferSource().getBuffer(RenderType.gui());
        Matrix4f pose = g.pose().last().pose();
        int dark = argb(0.55f * alpha, 0x05060C);
        int clear = argb(0f, 0x05060C);

        // Three columns along x: a solid centre, and outer columns fading to transparent at the
        // far left and right edges.
        float inner = halfW * 0.62f;
        // The inner column spans 62% of the half-width on each side and is fully dark.
        float y0 = cy - halfH, y1 = cy + halfH;
        // Outer columns fade from dark at ±inner to clear at ±halfW.
        quad(buf, pose, cx - halfW, y0, clear, cx - halfW, y1, clear, cx - inner, y1, dark, cx - inner, y0, dark);
        quad(buf, pose, cx - inner, y0, dark, cx - inner, y1, dark, cx + inner, y1, dark, cx + inner, y0, dark);
        quad(buf, pose, cx + inner, y0, dark, cx + inner, y1, dark, cx + halfW, y1, clear, cx + halfW, y0, clear);
    }

    // ---------- Colour helpers ----------

    private static int argb(float alpha, int rgb) {
        // Alpha is clamped to 0..1 before scaling, so the result always fits the top byte.
        int a = Math.round(Math.max(0f, Math.min(1f, alpha)) * 255f);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Lift a theme colour towards white for a brighter edge. */
    private static int lighten(int rgb) {
        // Moves 35% of the way to white, e.g. 0xE8 (232) becomes 240.
        return mix(rgb, 0xFFFFFF, 0.35f);
    }

    /** Linear blend between two RGB colours ({@code t=0} → {@code from}). */
    private static int mix(int from, int to, float t) {
        // t is clamped, so the result never leaves the range between the two colours.
        t = Math.max(0f, Math.min(1f, t));
        int r = Math.round(((from >> 16) & 0xFF) * (1f - t) + ((to >> 16) & 0xFF) * t);
        int g = Math.round(((from >> 8) & 0xFF) * (1f - t) + ((to >> 8) & 0xFF) * t);
        int b = Math.round((from & 0xFF) * (1f - t) + (to & 0xFF) * t);
        return (r << 16) | (g << 8) | b;
    }
}
