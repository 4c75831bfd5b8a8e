/*
 * Draws the full-screen cinematic overlay for one scene each frame. render reads the scene's age
 * at the partial tick and runs draw inside one SlrWidgets.batched call. draw paints, in order:
 * colour filters, letterbox bars, the title treatment chosen by scene kind, the flash wash and the
 * skip hint, so each later layer sits on top. Text layout shares static caches keyed by string
 * identity: split must run before letters, codePoints, advances or splitWidth are read, and the
 * kicker line and skip hint keep their own caches.
 */
package fr.jallanor.slrdungeons.client.cinematic;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.client.SlrWidgets;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * Paints one scene full-screen over whatever the camera shows: colour
 * filters, vignette, scanlines and glitch bands, the letterbox, the
 * per-kind title treatment, the flash overlay and the skip hint.
 * <p>
 * All drawing goes through {@link SlrWidgets#batched}.
 */
final class CinematicOverlay {

    /** Window body of the level alert: dark blue, never full black. */
    private static final int SYSTEM_PANEL = 0x0A1830;

    /** Per-codepoint cache of the last split text. */
    @Nullable private static String splitFrom;
    /**
     * Parallel arrays filled together by split: entry i holds the i-th code point as a string, its
     * int value and its font advance.
     */
    private static String[] letters = new String[0];
    private static int[] codePoints = new int[0];
    private static float[] advances = new float[0];
    /**
     * Width of the whole cached text as measured by the font, used to centre it.
     */
    private static int splitWidth;

    /** Cached spaced kicker line ("L E V E L   U P"). */
    @Nullable private static String kickerFrom;
    /**
     * kickerLine is the spaced copy of kickerFrom; kickerHalf is half its width, truncated to
     * whole pixels.
     */
    private static String kickerLine = "";
    private static int kickerHalf;

    /**
     * Language instance the skip text was translated in; a different instance triggers a fresh
     * translation.
     */
    @Nullable private static Language skipIn;
    private static String skipText = "";

    private CinematicOverlay() {}

    /**
     * Caches per-code-point pieces of text so headline drawing need not re-measure every frame; a
     * surrogate pair becomes one letter, not two.
     */
    private static void split(Font font, String text) {
        // Identity check, not equals: a different String instance with the same content is split
        // again, which is correct but costs a re-measure.
        if (text == splitFrom) return;
        // Arrays are sized to the code point count, so j ends exactly at n after the loop.
        int n = text.codePointCount(0, text.length());
        String[] strs = new String[n];
        int[] cps = new int[n];
        float[] adv = new float[n];
        int j = 0;
        // i advances by 1 or 2 chars depending on whether the code point needs a surrogate pair.
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            strs[j] = new String(Character.toChars(cp));
            cps[j] = cp;
            adv[j] = font.width(strs[j]);
            j++;
        }
        letters = strs;
        codePoints = cps;
        advances = adv;
        splitWidth = font.width(text);
        splitFrom = text;
    }

    /**
     * Translates the hint once per language and reuses it until Language.getInstance() returns
     * another object.
     */
    private static String skipHint() {
        Language lang = Language.getInstance();
        if (lang != skipIn) {
            skipText = Component.translatable("cinematic.slrdungeons.skip").getString();
            skipIn = lang;
        }
        return skipText;
    }

    /**
     * Age is taken at partial tick pt so animation stays smooth between game ticks.
     */
    static void render(GuiGraphics g, CinematicScene scene, float pt) {
        Minecraft mc = Minecraft.getInstance();
        Font font = mc.font;
        float age = scene.age(pt);
        SlrWidgets.batched(g, () -> draw(g, font, scene, age));
    }

    private static void draw(GuiGraphics g, Font font, CinematicScene scene, float age) {
        int sw = g.guiWidth();
        int sh = g.guiHeight();
        // Presence multiplies every layer's alpha and the letterbox height, fading the whole
        // overlay in and out.
        float presence = scene.presence(age, 8f, 10f);
        int col = scene.play.colour();
        // Shake amount scales two wobble channels into an offset of up to 2 px across and 1.5 px
        // down per unit of shake, applied to all text.
        float sh_ = scene.shake(age);
        float sx = CinematicScene.wobble(age, 0) * sh_ * 2f;
        float sy = CinematicScene.wobble(age, 1) * sh_ * 1.5f;

        // Filters go first and the letterbox second so every title and the flash draw over them.
        filters(g, scene, sw, sh, presence, col, age);
        int band = letterbox(g, scene, sw, sh, presence, col);

        switch (scene.kind) {
            case AWAKEN, TIER -> systemWindow(g, font, scene, sw, sh, age, presence, sx, sy);
            case ARISE -> ariseText(g, font, scene, sw, sh, age, presence, sx, sy);
            case BOSS -> bossText(g, font, scene, sw, sh, age, presence, sx, sy);
            case ASCENSION -> ascensionText(g, font, scene, sw, sh, age, presence, sx, sy);
            case CLEAR -> clearText(g, font, scene, sw, sh, age, presence, sx, sy);
            case GATE -> gateText(g, font, scene, sw, sh, age, presence, sx, sy);
            default -> { }
        }

        // flash overlay: strength and colour come from the scene
        float[] fl = scene.flash(age);
        // fl[0] is strength and fl[1] a colour carried as a float; the wash is 80% of strength
        // over the lightened colour.
        if (fl != null) {
            g.fill(0, 0, sw, sh, argb(fl[0] * 0.8f, lighten((int) fl[1])));
        }

        // Shown only when the bottom bar is at least 10 px tall; y centres 8 px text in it, e.g.
        // band 30 gives sh - 30 + 11, and x right-aligns 8 px from the edge.
        if (scene.cameraTaken && band >= 10) {
            String hint = skipHint();
            text(g, font, hint, sw - font.width(hint) - 8, sh - band + (band - 8) / 2f,
                    0x9098A8, presence * 0.8f);
        }
    }

    // ---- global filters: vignette, scanlines, glitch bands -------------

    private static void filters(GuiGraphics g, CinematicScene s, int sw, int sh,
                                float presence, int col, float age) {
        // darkening under everything, then a tint on top
        float tint = switch (s.kind) {
            // Tint and darkening strengths per kind; kinds not listed share the default.
            case BOSS -> 0.20f; case ARISE -> 0.26f;
            case GATE -> 0.16f;  default -> 0.12f;
        };
        float dim = switch (s.kind) {
            case BOSS -> 0.30f; case ARISE -> 0.42f; case GATE -> 0.34f;
            default -> 0.18f;
        };
        // Darken first, then tint; ARISE uses a fixed purple instead of the play colour.
        g.fill(0, 0, sw, sh, argb(dim * presence, 0x000000));
        g.fill(0, 0, sw, sh, argb(tint * presence,
                s.kind == Cinematics.Kind.ARISE ? 0x4A1480 : col));

        // vignette: transparent centre, dark rim (eight rings)
        int rings = 8;
        // Vignette depth is a quarter of the smaller screen side, split into eight bands; e.g.
        // 427x240 gives 60 px, so ring i spans rows i*60/8 to (i+1)*60/8.
        int indentMax = Math.min(sw, sh) / 4;
        for (int i = 0; i < rings; ++i) {
            float t = 1f - (float) i / rings;
            // Alpha falls with t squared: 0.11 at the outer ring down to 0.11/64 at the inner one,
            // and rings overlap so the rim is darkest.
            int a = argb(0.11f * t * t * presence, 0x000000);
            int top = i * indentMax / rings;
            int bot = (i + 1) * indentMax / rings;
            g.fill(0, top, sw, bot, a);
            g.fill(0, sh - bot, sw, sh - top, a);
            g.fill(top, bot, bot, sh - bot, a);
            g.fill(sw - bot, bot, sw - top, sh - bot, a);
        }

        // scanlines: faint darker every 3rd row
        int scan = argb(0.07f * presence, 0x000000);
        // One-pixel line on rows 0, 3, 6 and so on.
        for (int y = 0; y < sh; y += 3) g.fill(0, y, sw, y + 1, scan);

        // glitch bands: torn slivers during flashes and while the
        // awaken/tier window opens
        boolean glitch = s.flash(age) != null
                || (s.kind == Cinematics.Kind.AWAKEN || s.kind == Cinematics.Kind.TIER)
                        && age >= 6f && age <= 15f;
        if (glitch) {
            // tick changes three times per age unit, so the band layout holds still between steps
            // instead of flickering every frame.
            int tick = (int) (age * 3f);
            for (int b = 0; b < 5; ++b) {
                // Different bit ranges of one hash pick row, height 1–4, start x and width;
                // Math.max(1, …) keeps floorMod from dividing by zero on a tiny window.
                int h = hash(tick * 31 + b);
                int y = Math.floorMod(h, Math.max(1, sh));
                int bh = 1 + Math.floorMod(h >> 8, 4);
                int x0 = Math.floorMod(h >> 12, Math.max(1, sw / 2));
                int bw = sw / 6 + Math.floorMod(h >> 16, Math.max(1, sw / 2));
                // Bands are clipped at the right edge and alternate between the play colour and
                // red.
                g.fill(x0, y, Math.min(sw, x0 + bw), y + bh,
                        argb(0.35f * presence, b % 2 == 0 ? col : 0xFF3050));
            }
        }
    }

    // ---- cinematic matte box -------------------------------------------

    /** Returns the visible band height (0 once collapsed). */
    private static int letterbox(GuiGraphics g, CinematicScene s, int sw, int sh,
                                 float presence, int col) {
        // Bars take 12% of height per side when the camera is taken, else 7%, times presence; e.g.
        // sh 240 at full presence gives round(28.8) = 29.
        float frac = s.cameraTaken ? 0.12f : 0.07f;
        int band = Math.round(sh * frac * presence);
        // A zero return also hides the skip hint in draw.
        if (band <= 0) return 0;
        g.fill(0, 0, sw, band, 0xFF000000);
        g.fill(0, sh - band, sw, sh, 0xFF000000);
        // One-pixel coloured edge just inside each bar's inner border.
        int edge = argb(0.55f * presence, col);
        g.fill(0, band, sw, band + 1, edge);
        g.fill(0, sh - band - 1, sw, sh - band, edge);
        return band;
    }

    // ---- boss: kicker, title, subtitle ---------------------------------

    private static void bossText(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                 float age, float presence, float sx, float sy) {
        // Boss title sits lower, at 62% of height, shifted by the shake offset.
        float cy = sh * 0.62f + sy;
        float cx = sw / 2f + sx;
        float scale = hugeScale(font, s.titleText, sw * 0.86f, 4.6f);
        // Treats the title as 8 units tall at scale 1, matching huge's baseline of -4, so halfH is
        // its half height on screen.
        float halfH = 8f * scale / 2f;
        // Kicker fades in over 6 units from age 10, title letters start at 16 spaced 1.1 apart,
        // subtitle fades in from 30.
        kicker(g, font, s.kickerText, cx, cy - halfH - 16f, s.play.colour(),
                presence * fadeFrom(age, 10f, 6f));
        huge(g, font, s.titleText, cx, cy, scale, s.play.colour(),
                age, 16f, 1.1f, presence, s.flash(age) != null);
        float af = presence * fadeFrom(age, 30f, 8f);
        centred(g, font, s.subtitleText, cx, cy + halfH + 8f, 1.5f, 0xE8D9A8, af);
    }

    // ---- arise: echoed title -------------------------------------------

    private static void ariseText(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                  float age, float presence, float sx, float sy) {
        float cx = sw / 2f + sx;
        float cy = sh * 0.45f + sy;
        float scale = hugeScale(font, s.titleText, sw * 0.7f, 6.0f);
        // rise gates the echoes; nothing echoes before age 8.
        float rise = presence * fadeFrom(age, 8f, 4f);

        // echoes growing behind the word, fading as they go
        if (rise > 0f) {
            for (int k = 1; k <= 3; ++k) {
                // Each echo cycles its climb from 0 to 1 every 12 age units, offset by 4 per echo
                // so the three are a third apart; e.g. age 0, k=1 gives climb 1/3.
                float climb = ((age + k * 4f) % 12f) / 12f;
                float es = scale * (1f + 0.10f * k + 0.12f * climb);
                // Base alpha drops 0.25, 0.16, 0.07 for k = 1..3 and fades to zero as climb nears
                // 1.
                float ea = rise * (0.34f - 0.09f * k) * (1f - climb);
                // Echoes draw before huge so they sit behind the headline.
                plain(g, font, s.titleText, cx, cy, es, 0x9B5CFF, ea);
            }
        }

        huge(g, font, s.titleText, cx, cy, scale, 0xC9A6FF, age, 8f, 0.9f, presence,
                s.flash(age) != null);
        kicker(g, font, s.kickerText, cx, cy - 8f * scale / 2f - 14f, 0x9B5CFF,
                presence * fadeFrom(age, 4f, 6f));
        centred(g, font, s.subtitleText, cx, cy + 8f * scale / 2f + 10f, 1.3f, 0xB9A2D8,
                presence * fadeFrom(age, 20f, 8f));
    }

    // ---- clear ----------------------------------------------------------

    private static void clearText(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                  float age, float presence, float sx, float sy) {
        float cx = sw / 2f + sx;
        float cy = sh * 0.46f + sy;
        int col = s.play.colour();
        // A 20% width budget with a 9x cap: short titles grow very large, long ones bottom out at
        // the 1.5 minimum from hugeScale.
        float scale = hugeScale(font, s.titleText, sw * 0.20f, 9.0f);
        float halfH = 8f * scale / 2f;
        kicker(g, font, s.kickerText, cx, cy - halfH - 18f, col,
                presence * fadeFrom(age, 4f, 6f));
        huge(g, font, s.titleText, cx, cy, scale, col, age, 14f, 1.0f, presence,
                s.flash(age) != null);
        centred(g, font, s.subtitleText, cx, cy + halfH + 12f, 1.3f, s.subtitleColour,
                presence * fadeFrom(age, 24f, 8f));
    }

    // ---- gate -----------------------------------------------------------

    private static void gateText(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                 float age, float presence, float sx, float sy) {
        float cx = sw / 2f + sx;
        float cy = sh * 0.44f + sy;
        int col = s.play.colour();
        float scale = hugeScale(font, s.titleText, sw * 0.74f, 3.6f);
        float halfH = 8f * scale / 2f;
        kicker(g, font, s.kickerText, cx, cy - halfH - 16f, col,
                presence * fadeFrom(age, 4f, 6f));
        huge(g, font, s.titleText, cx, cy, scale, col, age, 12f, 0.9f, presence,
                s.flash(age) != null);
        centred(g, font, s.subtitleText, cx, cy + halfH + 10f, 1.4f, s.subtitleColour,
                presence * fadeFrom(age, 26f, 8f));
    }

    // ---- ascension: the line of light ----------------------------------

    private static void ascensionText(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                      float age, float presence, float sx, float sy) {
        float cx = sw / 2f + sx;
        float cy = sh * 0.42f + sy;
        int col = s.play.colour();
        float scale = hugeScale(font, s.titleText, sw * 0.70f, 4.2f);
        float halfH = 8f * scale / 2f;
        kicker(g, font, s.kickerText, cx, cy - halfH - 18f, col,
                presence * fadeFrom(age, 4f, 6f));
        huge(g, font, s.titleText, cx, cy, scale, col, age, 12f, 1.0f, presence,
                s.flash(age) != null);
        // a thin line of light under the title, growing out of the centre
        float lineY = cy + halfH + 7f;
        // Line grows from age 22 over 14 units, eased, and shrinks with presence.
        float lineA = CinematicScene.ease(Mth.clamp((age - 22f) / 14f, 0f, 1f)) * presence;
        // Half-length up to 30% of screen width; e.g. sw 400 at lineA 0.5 gives 60 px each side.
        int half = Math.round(sw * 0.30f * lineA);
        if (half > 1) {
            int lx = (int) cx;
            g.fill(lx - half, (int) lineY, lx + half, (int) lineY + 1,
                    argb(0.8f * presence, lighten(col)));
        }
        centred(g, font, s.subtitleText, cx, lineY + 9f, 1.3f, s.subtitleColour,
                presence * fadeFrom(age, 32f, 8f));
    }

    // ---- awaken / tier: the system window ------------------------------
    // Light stream, then the window panel opens vertically.

    private static void systemWindow(GuiGraphics g, Font font, CinematicScene s, int sw, int sh,
                                     float age, float presence, float sx, float sy) {
        int blue = s.play.colour();
        float cx = sw / 2f + sx;
        float cy = sh * 0.40f + sy;

        // light stream: a wide gradient column fading to transparent at the
        // top, plus a crisp core line
        int colW = Math.max(12, sw / 14);
        // fillGradient goes from transparent at the top to colA at the bottom.
        int colA = argb(0.22f * presence, blue);
        g.fillGradient((int) cx - colW, 0, (int) cx + colW, sh, argb(0f, blue), colA);
        int coreW = 1;
        g.fill((int) cx - coreW, 0, (int) cx + coreW, sh, argb(0.35f * presence, lighten(blue)));

        // Panel opens over ages 6 to 12 with easing; below 1% open only the light stream is drawn.
        float open = CinematicScene.ease(Mth.clamp((age - 6f) / 6f, 0f, 1f)) * presence;
        if (open <= 0.01f) return;

        // Panel is 62% of width capped at 320 px; height grows to 92 px with open but never below
        // 2.
        int pw = (int) Math.min(sw * 0.62f, 320f);
        int ph0 = 92;
        int ph = Math.max(2, Math.round(ph0 * open));
        int px = Math.round(cx - pw / 2f);
        int py = Math.round(cy - ph / 2f);

        // panel body in horizontal slices that tear sideways while glitching
        boolean glitching = age >= 6f && age <= 15f;
        int slices = 6;
        for (int i = 0; i < slices; ++i) {
            int y0 = py + i * ph / slices;
            int y1 = py + (i + 1) * ph / slices;
            // Tear offset is -6..6 px per slice, reseeded four times per age unit; outside the
            // glitch window slices line up.
            int tear = glitching ? Math.floorMod(hash((int) (age * 4f) * 7 + i), 13) - 6 : 0;
            g.fill(px + tear, y0, px + pw + tear, y1, argb(0.86f * open, SYSTEM_PANEL));
        }
        // hairline frame + corner brackets
        int edge = argb(open, blue);
        g.fill(px, py, px + pw, py + 1, edge);
        g.fill(px, py + ph - 1, px + pw, py + ph, edge);
        g.fill(px, py, px + 1, py + ph, edge);
        g.fill(px + pw - 1, py, px + pw, py + ph, edge);
        int br = 14;
        int ab = argb(open, lighten(blue));
        // Two L-shaped brackets, one at the top-left corner and one at the bottom-right, 3 px
        // outside the frame.
        g.fill(px - 3, py - 3, px + br, py - 1, ab);
        g.fill(px - 3, py - 3, px - 1, py + br, ab);
        g.fill(px + pw - br, py + ph + 1, px + pw + 3, py + ph + 3, ab);
        g.fill(px + pw + 1, py + ph - br, px + pw + 3, py + ph + 3, ab);

        // window header: "!" mark + kicker + hairline, once fully open
        if (open < 0.95f) return;
        int hy = py + 8;
        // 12x12 badge in the play colour with a dark "!" on it.
        g.fill(px + 10, hy - 2, px + 10 + 12, hy + 10, argb(presence, blue));
        text(g, font, "!", px + 14, hy, 0x06101E, presence);
        text(g, font, s.kickerText, px + 28, hy, lighten(blue), presence);
        g.fill(px + 10, hy + 14, px + pw - 10, hy + 15, argb(0.5f * presence, blue));
        // title
        float scale = hugeScale(font, s.titleText, pw - 28f, 2.4f);
        float ty = py + 48f;
        // Passing glitching keeps the RGB split on landed letters throughout the 6–15 window.
        huge(g, font, s.titleText, cx, ty, scale, blue, age, 14f, 0.8f, presence, glitching);
        centred(g, font, s.subtitleText, cx, py + ph - 14f, 1.0f, s.subtitleColour,
                presence * fadeFrom(age, 28f, 8f));
    }

    // ---- shared text helpers --------------------------------------------

    private static float hugeScale(Font font, String title, float maxWidth, float cap) {
        // Splitting here makes splitWidth belong to title; the later huge call on the same
        // instance reuses the cache.
        split(font, title);
        // Scale fits the title to maxWidth, clamped to 1.5..cap; e.g. width 50 into 367 px gives
        // 7.34, clamped to 4.6. Math.max avoids dividing by zero for empty text.
        return Mth.clamp(maxWidth / Math.max(1, splitWidth), 1.5f, cap);
    }

    /**
     * Headline glyphs at a translated, centre-anchored origin: each letter
     * drops into place in turn with an RGB split while landing (or while
     * glitching), over a soft glow and a drop shadow.
     */
    private static void huge(GuiGraphics g, Font font, String str, float cx, float cy, float scale,
                             int rgb, float age, float startAge, float stagger,
                             float presence, boolean glitching) {
        // Nothing draws before startAge, for empty text or at zero presence.
        if (str.isEmpty() || age < startAge || presence <= 0f) return;
        split(font, str);
        String[] parts = letters;
        int[] cps = codePoints;
        float[] advs = advances;
        float total = splitWidth;

        var pose = g.pose();
        pose.pushPose();
        // Translate then scale puts the origin at the title centre in unscaled font units; pen
        // starts at -total/2 and baseY -4 centres an 8-unit line.
        pose.translate(cx, cy, 0f);
        pose.scale(scale, scale, 1f);
        float pen = -total / 2f;
        float baseY = -4f;
        for (int i = 0; i < parts.length; ++i) {
            int cp = cps[i];
            String part = parts[i];
            // each letter starts landing `stagger` ticks after the previous one
            float land = Mth.clamp((age - startAge - i * stagger) / 3f, 0f, 1f);
            float adv = advs[i];
            // Spaces and unlanded letters are not drawn but still advance the pen.
            if (land > 0f && cp != ' ') {
                float a = presence * land;
                // Letters fall from 6 units above to the baseline, slowing as they land.
                float drop = (1f - CinematicScene.cubicOut(land)) * -6f; // fly down from above
                // RGB split in flight, plus tick-noise jitter
                boolean torn = glitching || land < 1f;
                // Jitter is -2..2 steps of 0.35 units, reseeded five times per age unit.
                float jx = torn ? (Math.floorMod(hash(i * 13 + (int) (age * 5f)), 5) - 2) * 0.35f : 0f;
                float x = pen + jx;
                float ly = baseY + drop;
                // glow
                int glow = argb(0.16f * a, rgb);
                // Eight-neighbour glow, skipped once its alpha is too faint to see.
                if (a * 0.16f > 0.02f) {
                    for (int ox = -1; ox <= 1; ++ox) {
                        for (int oy = -1; oy <= 1; ++oy) {
                            if (ox == 0 && oy == 0) continue;
                            g.drawString(font, part, x + ox, ly + oy, glow, false);
                        }
                    }
                }
                // Red copy 0.8 units left and cyan copy 0.8 units right give the colour split.
                if (torn && a > 0.05f) {
                    g.drawString(font, part, x - 0.8f, ly, argb(0.5f * a, 0xFF3050), false);
                    g.drawString(font, part, x + 0.8f, ly, argb(0.5f * a, 0x30E0FF), false);
                }
                if (a > 0.02f) {
                    // Drop shadow 0.6 units down, then the lightened letter on top.
                    g.drawString(font, part, x, ly + 0.6f, argb(0.6f * a, 0x000000), false);
                    g.drawString(font, part, x, ly, argb(a, lighten(rgb)), false);
                }
            }
            // Advancing for every code point keeps letter positions fixed while others are still
            // landing.
            pen += adv;
        }
        pose.popPose();
    }

    /** The whole text as one plain run, no glow or split, for layers
     *  stacked behind the headline. */
    private static void plain(GuiGraphics g, Font font, String str, float cx, float cy, float scale,
                              int rgb, float alpha) {
        // Centres on splitWidth, so split runs first to make the cache match str.
        if (alpha <= 0.02f || str.isEmpty()) return;
        split(font, str);
        var pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 0f);
        pose.scale(scale, scale, 1f);
        g.drawString(font, str, -splitWidth / 2f, -4f, argb(alpha, rgb), false);
        pose.popPose();
    }

    private static void centred(GuiGraphics g, Font font, String str, float cx, float y, float scale,
                                int rgb, float alpha) {
        // y is the top of the text; only horizontal centring uses the width, measured fresh each
        // call.
        if (alpha <= 0.02f || str.isEmpty()) return;
        var pose = g.pose();
        pose.pushPose();
        pose.translate(cx, y, 0f);
        pose.scale(scale, scale, 1f);
        g.drawString(font, str, -font.width(str) / 2f, 0f, argb(alpha, rgb), true);
        pose.popPose();
    }

    /** A spaced, flanked eyebrow line ("L E V E L   U P"). */
    private static void kicker(GuiGraphics g, Font font, String str, float cx, float y, int rgb,
                               float alpha) {
        if (alpha <= 0.02f || str.isEmpty()) return;
        // Rebuilt only when a different String instance arrives; a space goes between every char,
        // so "LEVEL UP" becomes "L E V E L   U P".
        if (str != kickerFrom) {
            var sb = new StringBuilder(str.length() * 2);
            for (int i = 0; i < str.length(); ++i) {
                if (i > 0) sb.append(' ');
                sb.append(str.charAt(i));
            }
            kickerLine = sb.toString();
            kickerHalf = font.width(kickerLine) / 2;
            kickerFrom = str;
        }
        String spaced = kickerLine;
        int half = kickerHalf;
        int line = argb(0.7f * alpha, rgb);
        int lx = (int) cx;
        int ly = (int) y;
        // Flanking rules are 28 px long, 6 px clear of the text, one pixel thick 3 px below its
        // top.
        g.fill(lx - half - 34, ly + 3, lx - half - 6, ly + 4, line);
        g.fill(lx + half + 6, ly + 3, lx + half + 34, ly + 4, line);
        text(g, font, spaced, cx - half, y, lighten(rgb), alpha);
    }

    private static void text(GuiGraphics g, Font font, String str, float x, float y, int rgb,
                             float alpha) {
        // Shared cutoff: alpha at or below 0.02 draws nothing.
        if (alpha <= 0.02f || str.isEmpty()) return;
        g.drawString(font, str, x, y, argb(alpha, rgb), true);
    }

    // ---- colour + timing math ---------------------------------------------

    private static float fadeFrom(float age, float start, float over) {
        // Linear 0..1 ramp; e.g. age 13, start 10, over 6 gives 0.5.
        return Mth.clamp((age - start) / over, 0f, 1f);
    }

    /** 0–1 alpha + a 0xRRGGBB colour, as the ARGB int the gui wants. */
    static int argb(float alpha, int rgb) {
        // E.g. alpha 0.5 rounds 127.5 to 128; rgb is masked to 24 bits, so any alpha byte passed
        // in is dropped.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0xFFFFFF);
    }

    /** Halfway to white. */
    static int lighten(int rgb) {
        // Each channel averages with 255; e.g. 0x0A1830 becomes red 132, green 139, blue 151.
        int r = (rgb >> 16) & 0xFF, gr = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        return ((r + 255) / 2) << 16 | ((gr + 255) / 2) << 8 | (b + 255) / 2;
    }

    /** Cheap deterministic integer hash for jitter and glitch noise. */
    private static int hash(int x) {
        // Multiply-and-xorshift mixing with unsigned shifts; the result can be negative, so
        // callers reduce it with Math.floorMod.
        x *= 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        return x;
    }
}
