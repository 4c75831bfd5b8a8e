// Stand-in for SoloCraft's net.solocraft.client.gui.ResponsiveGuiScale (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui;

import net.minecraft.client.gui.GuiGraphics;

/** Scales a system panel down to fit small windows, and maps panel coordinates to screen coordinates. */
public final class ResponsiveGuiScale {
    private ResponsiveGuiScale() {}

    /** A uniform scale about a pivot: screen = pivot + (panel - pivot) * scale. */
    public record Transform(float scale, float pivotX, float pivotY) {
        public static final Transform IDENTITY = new Transform(1.0F, 0.0F, 0.0F);

        public int toScreenX(int x) {
            return Math.round(pivotX + (x - pivotX) * scale);
        }

        public int toScreenY(int y) {
            return Math.round(pivotY + (y - pivotY) * scale);
        }
    }

    /** The transform that fits a {@code panelW} x {@code panelH} panel into a {@code width} x {@code height} screen. */
    public static Transform fit(int width, int height, int panelW, int panelH) {
        if (panelW <= 0 || panelH <= 0 || width <= 0 || height <= 0) return Transform.IDENTITY;
        float scale = Math.min(1.0F, Math.min(width / (float) panelW, height / (float) panelH));
        return new Transform(scale, width / 2.0F, height / 2.0F);
    }

    /** Clips drawing to the panel-space rectangle (x0, y0)-(x1, y1), mapped through {@code transform}. */
    public static void enableScissor(GuiGraphics graphics, Transform transform, int x0, int y0, int x1, int y1) {
        Transform t = transform == null ? Transform.IDENTITY : transform;
        graphics.enableScissor(t.toScreenX(x0), t.toScreenY(y0), t.toScreenX(x1), t.toScreenY(y1));
    }
}
