package fr.jallanor.slrdungeons.client.notice;

import fr.jallanor.slrdungeons.client.SlrWidgets;
import fr.jallanor.slrdungeons.network.NoticeNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws the "SYSTEM" banner: a card with a spinning circle of rune blades, its axis tilted into
 * perspective and slowly rotating, and a large greeting whose letters light up and settle one by
 * one. Gold for an acquisition, a paler gold for an activation. The card centres itself on the
 * screen width. Shown in-world and layered over open screens.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "slrdungeons")
public final class NoticeOverlay {

    /** Where the banner sits: a fraction of the viewport height. */
    private static final float ANCHOR = 0.26f;

    /** How long after the sigil the line begins to catch fire. */
    private static final int RISE_MS = 140;
    /** Window over which the greeting's letters roll on one after another. */
    private static final int REVEAL_MS = 620;
    /** Time each letter takes from unlit to lit. */
    private static final int LAND_MS = 110;
    /** Fade at the tail of the life. */
    private static final int FALL_MS = 240;
    /** Scale the line opens at, settling to 1.0 as the fire takes hold. */
    private static final float OVERSCAN = 1.08f;

    /** Fraction of the viewport the line may occupy. */
    private static final float ROOM = 0.88f;
    /**
     * Bounds on the fitted scale. At the minimum, a very long line can still exceed ROOM.
     */
    private static final float MIN_SCALE = 0.80f;
    private static final float MAX_SCALE = 2.40f;

    /** The seal rises out of the centre towards its natural place over this window, eased. */
    private static final int GROW_MS = 420;

    /** Unscaled sigil radius as a fraction of the viewport's short side. */
    private static final float SIGIL_SIZE = 0.20f;
    /** Where the sigil sits below the line's centre, as a fraction of its radius. */
    private static final float SIGIL_DROP = 0.38f;

    /**
     * Plain RGB; argb supplies the alpha byte when drawing.
     */
    private static final int ACQUIRED_COLOUR = 0xE8C46A;
    private static final int ACTIVATED_COLOUR = 0xF4D98C;

    private NoticeOverlay() {}

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        var mc = Minecraft.getInstance();
        // With a screen open, onScreen draws the banner instead.
        if (mc.screen != null) return;
        render(event.getGuiGraphics(), mc);
    }

    /** Also draw over open screens so the banner shows in the inventory too. */
    @SubscribeEvent
    public static void onScreen(ScreenEvent.Render.Post event) {
        // Cheap exit while idle. Expired notices are only retired inside render.
        if (ClientNotices.none()) return;
        GuiGraphics g = event.getGuiGraphics();
        g.pose().pushPose();
        // Pushed forward in z so the banner draws above the screen's own widgets. The pose is
        // restored afterwards.
        g.pose().translate(0f, 0f, 400f);
        render(g, Minecraft.getInstance());
        g.pose().popPose();
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without this, notices queued in one world would play on entering the next.
        ClientNotices.forget();
    }

    private static void render(GuiGraphics g, Minecraft mc) {
        // While the GUI is hidden nothing is stamped, so a queued banner waits. One already
        // showing keeps ageing and may expire unseen.
        if (mc.player == null || mc.options.hideGui) return;
        long now = Util.getMillis();
        ClientNotices.Notice notice = ClientNotices.current(now);
        if (notice == null) return;
        Font font = mc.font;
        // Stamp the clock only when the banner actually reaches the screen, so queued notices run
        // back-to-back instead of having expired while they waited their turn.
        if (notice.shownAt < 0L) {
            begin(mc, font, notice);
            notice.shownAt = now;
        }
        // Clamped so a backwards clock cannot give a negative elapsed time.
        float gone = Math.max(0f, now - notice.shownAt);
        SlrWidgets.batched(g, () -> draw(g, font, notice, gone));
    }

    // ---------- Build (once, when the banner first appears) ----------

    private static void begin(Minecraft mc, Font font, ClientNotices.Notice notice) {
        // Kind 1 is an activation and anything else an acquisition. The skill name fills the
        // translation's argument.
        Component line = Component.translatable(notice.kind == NoticeNetwork.NOTICE_ACTIVATED
                ? "notice.slrdungeons.activated" : "notice.slrdungeons.acquired", notice.subject);
        // Locale.ROOT keeps upper-casing independent of the system locale.
        String text = line.getString().toUpperCase(Locale.ROOT);
        notice.line = text;

        // Split by code point, not char, so a surrogate pair stays one letter. Each offset is the
        // running width of the glyphs before it, measured one at a time.
        int n = text.codePointCount(0, text.length());
        String[] letters = new String[n];
        float[] offsets = new float[n];
        float x = 0f;
        int i = 0;
        for (int cp : text.codePoints().toArray()) {
            String glyph = new String(Character.toChars(cp));
            letters[i] = glyph;
            offsets[i] = x;
            x += font.width(glyph);
            i++;
        }
        notice.letters = letters;
        notice.offsets = offsets;
        // Floored at 1 so scale never divides by zero on an empty line.
        notice.natural = Math.max(1f, x);
        // Forces scale to refit for the new width.
        notice.scaledFor = -1;

        // A short chime, pitched higher for an activation.
        mc.getSoundManager().play(SimpleSoundInstance.forUI(ModSounds.FX_CHIME.get(),
                notice.kind == NoticeNetwork.NOTICE_ACTIVATED ? 1.27f : 1.11f, 0.55f));
        // The computer voice, a beat later, in the player's own language. Only two banks exist, so
        // everything other than French speaks English.
        boolean french = mc.getLanguageManager().getSelected().startsWith("fr");
        boolean activated = notice.kind == NoticeNetwork.NOTICE_ACTIVATED;
        SoundEvent voice = activated
                ? (french ? ModSounds.SYSTEM_ACTIVATED_FR.get() : ModSounds.SYSTEM_ACTIVATED_EN.get())
                : (french ? ModSounds.SYSTEM_ACQUIRED_FR.get() : ModSounds.SYSTEM_ACQUIRED_EN.get());
        // The delay is in ticks, so the voice lands just after the chime.
        mc.getSoundManager().playDelayed(SimpleSoundInstance.forUI(voice, 1.0f, 1.0f), 4);
    }

    // ---------- Draw ----------

    private static void draw(GuiGraphics g, Font font, ClientNotices.Notice notice, float gone) {
        int vw = g.guiWidth();
        int vh = g.guiHeight();
        // line is null until begin has run. Tiny viewports draw nothing.
        if (vw < 32 || vh < 32 || notice.line == null) return;

        float alpha = presence(gone);
        if (alpha <= 0.01f) return;

        // The sigil, the slash and the forming blades all take the banner's own colour so the two
        // read as one object.
        int color = notice.kind == NoticeNetwork.NOTICE_ACTIVATED ? ACTIVATED_COLOUR : ACQUIRED_COLOUR;
        float scale = scale(notice, vw);
        // E.g. a viewport 270 high places the line at y 70.
        int baseY = Math.round(vh * ANCHOR);

        // The sigil appears first and on its own, expanding out of the centre. Only then does the
        // line begin to catch fire, so the two beats never crowd each other.
        float spawn = SlrWidgets.cubicOut(Mth.clamp(gone / (float) GROW_MS, 0f, 1f));
        // E.g. a 480×270 viewport gives a sigil radius of 54.
        float sigilRadius = Math.min(vw, vh) * SIGIL_SIZE;
        SkillSigil.draw(g, vw / 2f, baseY + sigilRadius * SIGIL_DROP, gone, sigilRadius, spawn, alpha,
                color);

        // Before RISE_MS only the sigil is drawn.
        if (gone < RISE_MS) return;

        // The greeting itself, on a dark plate.
        float halfLine = notice.natural * scale * 0.5f;
        // The plate reaches 26 units past each end of the scaled line, and its height grows with
        // scale.
        SkillSigil.plate(g, vw / 2f, baseY - 1f, halfLine + 26f, 4.5f * scale + 5f, alpha);
        // The letter clock starts at zero when the line first appears.
        line(g, font, notice, vw / 2f, baseY, scale, color, gone - RISE_MS, alpha);
    }

    /** Draw the greeting with its letters caught by fire as they arrive. */
    private static void line(GuiGraphics g, Font font, ClientNotices.Notice notice, float cx, float cy, float scale,
                             int color, float since, float presence) {
        int n = notice.letters.length;
        if (n == 0) return;
        // Pace the fire so the last letter has fully lit by the end of the reveal window.
        float step = n <= 1 ? 0f : Math.max(1f, (REVEAL_MS - LAND_MS) / (float) (n - 1));
        // Each letter starts step ms after the previous one. E.g. 12 letters give (620 - 110) / 11
        // ≈ 46 ms, so the last starts at 510 and is lit by 620. The 1 ms floor means lines over
        // 511 letters run past REVEAL_MS. settle eases the scale from OVERSCAN down to 1 over the
        // same window.
        float settle = SlrWidgets.cubicOut(Mth.clamp(since / REVEAL_MS, 0f, 1f));
        float s = Mth.lerp(settle, OVERSCAN, 1.0f) * scale;
        int hot = lighten(color);

        g.pose().pushPose();
        g.pose().translate(cx, cy, 0f);
        g.pose().scale(s, s, 1f);

        // Offsets run from the left edge, so shifting by half the natural width centres the line
        // on cx, in unscaled units.
        float start = -notice.natural / 2f;
        for (int i = 0; i < n; i++) {
            // Spaces are skipped.
            String glyph = notice.letters[i];
            // A skipped space still keeps its offset, so the gap remains.
            if (" ".equals(glyph)) continue;

            float birth = since - i * step;
            // Letters whose turn has not come yet stay undrawn.
            if (birth <= 0f) continue;
            float catching = Mth.clamp(birth / LAND_MS, 0f, 1f);
            float present = presence * catching;
            // Nearly invisible letters are not drawn.
            if (present <= 0.035f) continue;

            float lx = start + notice.offsets[i];
            // Each letter drops into place as it lights.
            float rise = (1f - SlrWidgets.cubicOut(catching)) * -6f;
            // rise eases from -6 to 0 as the letter catches, so each glyph falls six units into
            // its resting row at -4.
            float ly = -4f + rise;

            // The eight-neighbour glow is drawn only once present exceeds 0.125.
            if (present * 0.16f > 0.02f) {
                int aura = argb(0.16f * present, color);
                for (int dx = -1; dx <= 1; dx++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        if (dx == 0 && dy == 0) continue;
                        g.drawString(font, glyph, lx + dx, ly + dy, aura, false);
                    }
                }
            }
            // While it is still catching, a ghosted copy either side of the true edge makes it flicker.
            if (catching < 1f) {
                g.drawString(font, glyph, lx - 0.8f, ly, argb(0.50f * present, 0xFF3050), false);
                g.drawString(font, glyph, lx + 0.8f, ly, argb(0.50f * present, 0x30E0FF), false);
            }
            // A dark copy 0.6 below acts as a drop shadow; the lightened colour goes on top.
            g.drawString(font, glyph, lx, ly + 0.6f, argb(0.60f * present, 0x000000), false);
            g.drawString(font, glyph, lx, ly, argb(present, hot), false);
        }
        g.pose().popPose();
    }

    // ---------- Timing ----------

    /** Overall presence: eases in at the start, eases out over the tail. */
    private static float presence(float gone) {
        // E.g. fades in over 0–140 ms, holds, then fades out over 1460–1700 ms.
        float in = SlrWidgets.ease(Mth.clamp(gone / RISE_MS, 0f, 1f));
        float out = 1f - SlrWidgets.ease(Mth.clamp((gone - (ClientNotices.LIFE_MS - FALL_MS)) / (float) FALL_MS, 0f, 1f));
        return Math.min(in, out);
    }

    /** Scale so the line fits in a fixed fraction of the viewport, clamped. Recomputed on resize. */
    private static float scale(ClientNotices.Notice notice, int vw) {
        if (notice.scaledFor != vw) {
            // Cached per viewport width. E.g. width 480 and natural 200 give 480 × 0.88 / 200 ≈
            // 2.11, inside the clamp.
            notice.scale = Mth.clamp(vw * ROOM / notice.natural, MIN_SCALE, MAX_SCALE);
            notice.scaledFor = vw;
        }
        return notice.scale;
    }

    // ---------- Colour helpers ----------

    private static int argb(float alpha, int rgb) {
        // Clamped before shifting so the alpha never spills past the top byte.
        int a = Mth.clamp(Math.round(alpha * 255f), 0, 255);
        return (a << 24) | (rgb & 0x00FFFFFF);
    }

    /** Lift a colour towards white for the hot heart of a letter. */
    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int gg = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        // Each channel moves halfway to 255 with integer division, e.g. 0xE8 (232) becomes 243.
        return ((r + (255 - r) / 2) << 16) | ((gg + (255 - gg) / 2) << 8) | (b + (255 - b) / 2);
    }
}
