/*
 * Draws the System UI's tier-dependent decoration. accent picks a tier's colour, and alpha
 * re-weights any ARGB colour. panel layers outlines, gradients and corner marks over the plain
 * SlrWidgets panel, adding more of them as the tier's enum ordinal rises. lock paints a small
 * padlock glyph from flat rectangles.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.progress.system.SystemTier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/** Shared tier accents and small pixel painters for the System UI. */
public final class SystemEvolutionStyle {

    private SystemEvolutionStyle() {
    }

    /**
     * Shadow Monarch on the monarch path gets a fixed violet. Every other case falls back to the
     * tier's own accent, including Shadow Monarch off that path.
     */
    public static int accent(SystemTier tier, boolean monarchPath) {
        if (tier == SystemTier.SHADOW_MONARCH && monarchPath) return 0xFF9B5CFF;
        return tier.accent();
    }

    /**
     * Keeps the RGB bits and replaces the top byte after clamping alpha to 0..255, so
     * alpha(0xFF9B5CFF, 85) gives 0x559B5CFF and an alpha of 300 acts as 255.
     */
    public static int alpha(int argb, int alpha) {
        return (Mth.clamp(alpha, 0, 255) << 24) | (argb & 0xFFFFFF);
    }

    public static void panel(GuiGraphics g, int x, int y, int w, int h,
                             SystemTier tier, boolean monarchPath) {
        SlrWidgets.panel(g, x, y, w, h);
        // Below 12 pixels on either side, only the base panel is drawn.
        if (w < 12 || h < 12) return;

        int accent = accent(tier, monarchPath);
        // Every threshold below compares enum ordinals, so reordering SystemTier changes which
        // decorations each tier gets. Alphas grow with rank, and alpha() caps any that pass 255.
        int rank = tier.ordinal();
        if (rank >= SystemTier.MONARCH.ordinal()) {
            g.renderOutline(x - 3, y - 3, w + 6, h + 6, alpha(accent, 85));
        }
        if (rank == SystemTier.SHADOW_MONARCH.ordinal() && monarchPath) {
            g.fillGradient(x + 1, y + h / 2, x + w - 1, y + h - 1, 0x00140824, 0x70240A40);
        }

        g.fillGradient(x + 1, y + 1, x + w - 1, y + Math.min(36, h - 1),
                alpha(accent, 16 + rank * 4), alpha(accent, 0));
        g.renderOutline(x, y, w, h, alpha(accent, 112 + rank * 12));
        if (rank >= SystemTier.SECOND_AWAKENING.ordinal()) {
            g.renderOutline(x + 3, y + 3, w - 6, h - 6, alpha(accent, 48 + rank * 4));
        }

        // Corner mark length grows with rank but never passes a third of the shorter side: rank 2
        // on a 300x40 panel gives min(14, 13) = 13.
        int corner = Math.min(12 + rank, Math.min(w, h) / 3);
        g.fill(x, y, x + corner, y + 2, accent);
        g.fill(x, y, x + 2, y + corner, accent);
        if (rank >= SystemTier.SOVEREIGN.ordinal()) {
            g.fill(x + w - corner, y, x + w, y + 2, accent);
            g.fill(x + w - 2, y, x + w, y + corner, accent);
            g.fill(x, y + h - 2, x + corner, y + h, accent);
            g.fill(x, y + h - corner, x + 2, y + h, accent);
        }
        g.fill(x + w - corner, y + h - 2, x + w, y + h, alpha(accent, 192));
        g.fill(x + w - 2, y + h - corner, x + w, y + h, alpha(accent, 192));

        // Studs appear at Shadow Monarch on either path, unlike the violet accent and the lower
        // gradient.
        if (rank == SystemTier.SHADOW_MONARCH.ordinal()) {
            stud(g, x - 1, y - 1);
            stud(g, x + w - 3, y - 1);
            stud(g, x - 1, y + h - 3);
            stud(g, x + w - 3, y + h - 3);
        }
    }

    private static void stud(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 4, y + 4, 0xFFEAD29C);
    }

    /**
     * Paints a 7x8 padlock at (x, y): the shackle fills rows 0 to 2 and the body rows 3 to 7. The
     * keyhole is a fixed dark pixel column that ignores color.
     */
    public static void lock(GuiGraphics g, int x, int y, int color) {
        g.fill(x + 1, y, x + 6, y + 1, color);
        g.fill(x + 1, y, x + 2, y + 3, color);
        g.fill(x + 5, y, x + 6, y + 3, color);
        g.fill(x, y + 3, x + 7, y + 8, color);
        g.fill(x + 3, y + 5, x + 4, y + 7, 0xFF0C1020);
    }
}
