package fr.jallanor.slrdungeons.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/**
 * The System visual language: the shared panel, buttons, dividers and motion that give every System
 * page the same shape.
 *
 * <p>The {@link Reveal} motion lets a page rise into place when it opens; {@link SlrButton} follows
 * the same rise through {@link #openingRise()}, so its hit area stays where it is drawn.
 */
public final class SlrWidgets {

    /** Translucent panel body. */
    public static final int PANEL = 0xFA0C1020;

    /** Panel edge, the spine of the style. */
    public static final int EDGE = 0xFF414D70;

    /** Violet accent: hierarchy, current page. */
    public static final int VIOLET = 0xFFD0BEFF;

    /** Deeper violet: dividers and the lower panel corners. */
    public static final int DEEP = 0xFF8575AC;

    /** Muted ink for captions. */
    public static final int FAINT = 0xFFB4BFD5;

    /** Gold accent. */
    public static final int GOLD = 0xFFEAD29C;

    /** Raised surface for controls. */
    public static final int SURFACE = 0xFF182239;

    /** Primary text colour. */
    public static final int TEXT = 0xFFF2F4FC;

    /** Pixels a page sits below its resting line at the start of its opening. */
    private static final float RISE = 6.0F;

    private SlrWidgets() {
    }

    /**
     * Paints the shared panel: drop shadow, translucent body, a frame whose corners carry the accent,
     * and a faint header wash. {@code w}/{@code h} are the panel extents, its origin is at its top-left.
     */
    public static void panel(GuiGraphics graphics, int x, int y, int w, int h) {
        // Panels under 4px on either side draw nothing at all, not even the shadow.
        if (w < 4 || h < 4) {
            return;
        }
        // The shadow reaches 4px past each side and 6px below the bottom, and starts 4px below the
        // top.
        graphics.fill(x - 4, y + 4, x + w + 4, y + h + 6, 0x42000000);
        graphics.fillGradient(x, y, x + w, y + h, 0xFC171C32, PANEL);
        graphics.renderOutline(x, y, w, h, EDGE);
        // The header wash is at most 36px tall. It is cut to h - 1 on short panels so it stays
        // inside the frame.
        graphics.fillGradient(x + 1, y + 1, x + w - 1, y + Math.min(36, h - 1), 0x244E4481, 0x004E4481);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 2, 0x3CD0BEFF);

        // Corner accent length is a third of the shorter side, capped at 12. A 30x200 panel gives
        // 10; 100x100 gives 12.
        int a = Math.min(12, Math.min(w, h) / 3);
        graphics.fill(x, y, x + a, y + 2, VIOLET);
        graphics.fill(x, y, x + 2, y + a, VIOLET);
        graphics.fill(x + w - a, y + h - 2, x + w, y + h, DEEP);
        graphics.fill(x + w - 2, y + h - a, x + w, y + h, DEEP);
    }

    /** The System-window backdrop: a single dimming gradient over the whole screen. */
    public static void backdrop(GuiGraphics graphics, int width, int height) {
        graphics.fillGradient(0, 0, width, height, 0xBE070B18, 0xE0080A14);
    }

    /** A raised control surface: a gradient with a lighter top edge and a darker bottom edge. */
    public static void surface(GuiGraphics graphics, int x, int y, int w, int h) {
        if (w < 2 || h < 2) {
            return;
        }
        graphics.fillGradient(x, y, x + w, y + h, SURFACE, 0xFF121A2B);
        graphics.fill(x, y, x + w, y + 1, 0xFF303D58);
        graphics.fill(x, y + h - 1, x + w, y + h, 0xFF080E1C);
    }

    /**
     * A hairline divider; spans of at least 120px get a violet midpoint. {@code color} sets the line
     * colour.
     */
    public static void rule(GuiGraphics graphics, int x0, int x1, int y) {
        rule(graphics, x0, x1, y, DEEP);
    }

    public static void rule(GuiGraphics graphics, int x0, int x1, int y, int color) {
        // Spans under 8px are skipped. The violet midpoint is 40px wide and centred on the span.
        if (x1 - x0 < 8) {
            return;
        }
        graphics.fill(x0, y, x1, y + 1, color);
        if (x1 - x0 >= 120) {
            int mid = (x0 + x1) / 2;
            graphics.fill(mid - 20, y, mid + 20, y + 1, VIOLET);
        }
    }

    /** Smoothstep easing of a 0 to 1 progress. */
    public static float ease(float t) {
        // Maps 0, 0.5 and 1 to themselves and 0.25 to 0.15625. t is not clamped, so callers pass 0
        // to 1.
        return t * t * (3f - 2f * t);
    }

    /** Cubic ease-out: fast at first, settling at the end. */
    public static float cubicOut(float t) {
        // 0.5 gives 0.875: most of the motion happens in the first half.
        float u = 1f - t;
        return 1f - u * u * u;
    }

    /** Blends two ARGB colours channel by channel; {@code t} is clamped to 0 to 1. */
    public static int mix(int c0, int c1, float t) {
        // Exact endpoints are returned unchanged, which skips per-channel rounding.
        t = Mth.clamp(t, 0f, 1f);
        if (t <= 0f) {
            return c0;
        }
        if (t >= 1f) {
            return c1;
        }
        // Unsigned shifts keep an alpha above 0x7F from sign-extending into the other channels.
        int a = channel(c0, c1, t, 24);
        int r = channel(c0, c1, t, 16);
        int g = channel(c0, c1, t, 8);
        int b = channel(c0, c1, t, 0);
        return a | r | g | b;
    }

    private static int channel(int c0, int c1, float t, int shift) {
        int v0 = (c0 >>> shift) & 0xFF;
        int v1 = (c1 >>> shift) & 0xFF;
        // With t strictly between 0 and 1, each result stays within 0 to 255, so the shifted
        // channels never overlap when ORed. A blue blend from 0x00 to 0xFF at 0.5 rounds 127.5 up
        // to 0x80.
        return (v0 + Math.round((v1 - v0) * t)) << shift;
    }

    /**
     * A 0 to 1 progress that eases toward whatever the own state asks for, for highlights that ramp
     * rather than snap.
     *
     * <p>Reversal eases from the current level instead of jumping to the other end.
     */
    public static final class Ramp {
        /** Default ramp duration. */
        public static final long HOVER_MS = 90L;

        private final long overMs;

        private boolean wanted;
        private long changedAt;
        private float from;

        public Ramp() {
            this(HOVER_MS);
        }

        /** A ramp that settles over {@code overMs} (at least 1ms). */
        public Ramp(long overMs) {
            // Floors at 1ms so the elapsed/overMs division never divides by zero.
            this.overMs = Math.max(1L, overMs);
        }

        /**
         * Steers toward {@code target}, re-aiming whenever it changes, and returns the eased progress;
         * the one call a caller makes each frame.
         */
        public float toward(boolean target) {
            long now = Util.getMillis();
            // Progress is read before re-aiming, so a reversal starts from the current level.
            // Half-way up a 90ms ramp, switching back eases from 0.5 to 0.
            float progress = at(now);
            if (target != wanted) {
                from = progress;
                wanted = target;
                changedAt = now;
            }
            return progress;
        }

        private float at(long now) {
            float end = wanted ? 1f : 0f;
            long elapsed = now - changedAt;
            // A clock that ran backwards, or a finished ramp, snaps to the end. A fresh ramp
            // therefore reads 0.
            if (elapsed < 0L || elapsed >= overMs) {
                return end;
            }
            return from + (end - from) * ease((float) elapsed / overMs);
        }
    }

    /**
     * The opening motion shared by pages: once started, it runs from 0 to 1 over a short time.
     *
     * <p>Paired with {@link #batched(GuiGraphics, float, Runnable)}, which draws a layer lowered by
     * the remaining rise.
     */
    public static final class Reveal {
        private static final int OPEN_MS = 200;

        private long startedAt;

        /** The most recently started reveal, read by {@link #openingRise()}. */
        private static Reveal latest;
        private Object owner;

        /** Begins once, remembering the current screen; later calls are no-ops. */
        public void beginOnce() {
            // startedAt == 0 means unstarted, which is why the start time is floored at 1.
            if (startedAt == 0L) {
                // 0 marks an unstarted reveal, so a start time is never 0.
                startedAt = Math.max(1L, Util.getMillis());
                // Must run while its screen is displayed. Called earlier, owner is another screen
                // or null, and openingRise reports 0.
                owner = Minecraft.getInstance().screen;
                // Only the latest reveal steers button hit-testing; starting another takes that
                // role away.
                latest = this;
            }
        }

        /** 0 to 1 after {@link #beginOnce()}, eased out; 1 when not started or finished. */
        public float amount() {
            if (startedAt == 0L) {
                return 1f;
            }
            long dt = Util.getMillis() - startedAt;
            // At 100ms of 200, cubicOut(0.5) is 0.875, leaving 0.125 x 6 = 0.75px of rise.
            if (dt < 0L || dt >= OPEN_MS) {
                return 1f;
            }
            return cubicOut(Mth.clamp(dt / (float) OPEN_MS, 0f, 1f));
        }
    }

    /**
     * How far, in screen pixels, the current screen's opening reveal still draws below its resting
     * line. 0 when the latest reveal does not belong to the screen on display.
     */
    static float openingRise() {
        // Uses the same RISE as batched. Hit areas match the drawing only when the page passes its
        // reveal's amount() to batched.
        Reveal reveal = Reveal.latest;
        if (reveal == null || reveal.owner == null
                || reveal.owner != Minecraft.getInstance().screen) {
            return 0f;
        }
        return (1f - reveal.amount()) * RISE;
    }

    /** Draws {@code layer} batched, lowered by the rise left for the given reveal {@code amount}. */
    public static void batched(GuiGraphics graphics, float amount, Runnable layer) {
        // A finished reveal skips the pose push and translate.
        if (amount >= 1f) {
            batched(graphics, layer);
            return;
        }
        float rise = (1f - amount) * RISE;
        batched(graphics, () -> {
            PoseStack pose = graphics.pose();
            // The push/pop pair keeps the offset from leaking into later drawing.
            pose.pushPose();
            pose.translate(0f, rise, 0f);
            layer.run();
            pose.popPose();
        });
    }

    /** Draws a dark scrim over an area that fades out as the reveal {@code amount} reaches 1. */
    public static void veil(GuiGraphics graphics, float amount, int x, int y, int w, int h) {
        if (amount >= 1f || w < 2 || h < 2) {
            return;
        }
        // Alpha starts at 216 and falls with the reveal: amount 0.875 gives 27. Values of 2 or
        // less are not drawn.
        int alpha = Math.round(216f * Mth.clamp(1f - amount, 0f, 1f));
        if (alpha <= 2) {
            return;
        }
        // The scrim reaches 8px past the sides and top and 10px below the area.
        graphics.fill(x - 8, y - 8, x + w + 8, y + h + 10, (alpha << 24) | 0x070B18);
    }

    /**
     * A determinate bar: {@code fraction} in 0 to 1 of the span, filled in {@code toneColor} over a
     * dark track with a hairline frame and a light leading edge.
     */
    public static void progress(GuiGraphics graphics, int x, int y, int w, int h, float fraction, int toneColor) {
        if (w < 3 || h < 3) {
            return;
        }
        graphics.fill(x, y, x + w, y + h, 0xFF080D19);
        graphics.renderOutline(x, y, w, h, EDGE);
        // The track is inside the 1px frame, hence w - 2. With w = 52 and fraction 0.5, 25px are
        // filled.
        int filled = Math.round((w - 2) * Mth.clamp(fraction, 0f, 1f));
        if (filled > 0) {
            graphics.fill(x + 1, y + 1, x + 1 + filled, y + h - 1, toneColor);
            // The light edge overwrites the last filled column, at x + filled.
            graphics.fill(x + filled, y + 1, x + filled + 1, y + h - 1, TEXT);
        }
    }

    /** A small crown drawn from rectangles: three teeth, the middle tall, on two bars. */
    public static void crown(GuiGraphics graphics, int x, int y, int toneColor) {
        // The crown spans 17x18px from x, y.
        graphics.fill(x, y + 4, x + 3, y + 13, toneColor);
        graphics.fill(x + 7, y, x + 10, y + 13, toneColor);
        graphics.fill(x + 14, y + 4, x + 17, y + 13, toneColor);
        graphics.fill(x + 2, y + 10, x + 15, y + 14, toneColor);
        graphics.fill(x + 2, y + 16, x + 15, y + 18, toneColor);
    }

    /** Draws {@code layer} through {@link GuiGraphics#drawManaged}. */
    public static void batched(GuiGraphics graphics, Runnable layer) {
        graphics.drawManaged(layer);
    }

    /**
     * Fits {@code text} into {@code maxWidth} by cropping the end and appending "..." when it does
     * not fit.
     */
    public static String fit(Font font, String text, int maxWidth) {
        // A zero or negative width yields an empty string.
        if (maxWidth <= 0) {
            return "";
        }
        if (maxWidth < font.width("...")) {
            // Not even room for the mark: a bare prefix.
            return font.plainSubstrByWidth(text, maxWidth);
        }
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // The cropped prefix plus "..." never exceeds maxWidth.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("..."))) + "...";
    }

    /**
     * A flat button with a gradient face and a rim that warms toward violet while hovered or focused.
     * Pressing drops the caption a pixel for a short moment.
     */
    public static final class SlrButton extends AbstractButton {
        private static final int FACE = 0xFF202A3C;
        private static final int FACE_HOVER = 0xFF34344E;
        private static final int FACE_OFF = 0xFF171D29;
        private static final int FACE_DOWN = 0xFF141A28;
        private static final int RIM = 0xFF3D4B64;
        private static final int RIM_HOVER = VIOLET;

        /** How long the pressed look is held after a press. */
        private static final long PRESS_MS = 110L;

        private final Runnable onPress;
        /** The hover highlight eases in and out rather than switching. */
        private final Ramp hover = new Ramp();

        /** The pressed look, held until {@link #pressedUntil}. */
        private boolean pressing;
        private long pressedUntil;

        /** When set, replaces the button's message each frame. */
        private Supplier<Component> liveLabel;
        /** When set, re-derives {@link #active} each frame. */
        private BooleanSupplier liveActive;

        /** The caption last fitted to the button's width, cached by width and message. */
        private int fittedWidth = -1;
        private String fitted = "";

        public SlrButton(int x, int y, int w, int h, Component message, Runnable onPress) {
            super(x, y, w, h, message);
            this.onPress = onPress;
        }

        /** Binds the label and the active state to suppliers that are re-read each render. */
        public SlrButton live(Supplier<Component> label, BooleanSupplier activeNow) {
            this.liveLabel = label;
            this.liveActive = activeNow;
            return this;
        }

        @Override
        public void onPress() {
            // Inactive buttons ignore presses and show no pressed look.
            if (active) {
                pressing = true;
                pressedUntil = Util.getMillis() + PRESS_MS;
                onPress.run();
            }
        }

        /** Hit-tests against where the button is drawn during an opening rise. */
        @Override
        protected boolean clicked(double mouseX, double mouseY) {
            // The button is drawn lower by the rise, so the mouse is moved up by the same amount
            // to test against the resting bounds.
            return super.clicked(mouseX, mouseY - SlrWidgets.openingRise());
        }

        /** Hover with the same offset as {@link #clicked}. */
        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            return super.isMouseOver(mouseX, mouseY - SlrWidgets.openingRise());
        }

        @Override
        protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            float rise = SlrWidgets.openingRise();
            if (rise > 0f) {
                // Recomputed because the base render sets isHovered from the unshifted bounds
                // before calling this.
                isHovered = mouseX >= getX() && mouseX < getX() + width
                        && mouseY - rise >= getY() && mouseY - rise < getY() + height;
            }
            if (liveActive != null) {
                // Active state and label are refreshed before drawing, so a change shows on the
                // same frame.
                active = liveActive.getAsBoolean();
            }
            if (liveLabel != null) {
                setMessage(liveLabel.get());
            }
            long now = Util.getMillis();
            // Fed every frame, including while inactive, so the highlight eases out rather than
            // sticking.
            float lit = hover.toward(active && isHoveredOrFocused());
            boolean down = active && pressed(now);

            int x = getX();
            int y = getY();
            int r = x + width;
            int b = y + height;
            int faceUp = !active ? FACE_OFF : down ? FACE_DOWN : SlrWidgets.mix(FACE, FACE_HOVER, lit);
            int faceDown = !active ? FACE_OFF : down ? 0xFF10141F : 0xFF151C30;
            graphics.fillGradient(x, y, r, b, faceUp, faceDown);

            int rim = !active ? FACE : down ? VIOLET : SlrWidgets.mix(RIM, RIM_HOVER, lit);
            graphics.fill(x, y, r, y + 1, rim);
            graphics.fill(x, b - 1, r, b, rim);
            graphics.fill(x, y, x + 1, b, rim);
            graphics.fill(r - 1, y, r, b, rim);

            // Two inner side notches whose opacity follows the hover ramp.
            if (lit > 0.01f) {
                // Notch alpha follows the ramp: lit 0.5 gives 0x80.
                int hi = Math.round(lit * 0xFF) << 24 | 0xD0BEFF;
                graphics.fill(x + 1, y + 3, x + 3, b - 3, hi);
                graphics.fill(r - 3, y + 3, r - 1, b - 3, hi);
            }

            int fg = !active ? FAINT : SlrWidgets.mix(VIOLET, 0xFFFFFFFF, lit);
            Font font = Minecraft.getInstance().font;
            graphics.drawCenteredString(
                    font,
                    fittedLabel(font),
                    x + width / 2,
                    y + (height - 8) / 2 + (down ? 1 : 0),
                    fg);
        }

        /** Clears the press when its hold lapses; true while the press is held. */
        private boolean pressed(long now) {
            // The press ends lazily, here during render, once its hold has passed.
            if (pressing && now >= pressedUntil) {
                pressing = false;
            }
            return pressing;
        }

        /**
         * The caption cut to its width inside a 5px inset, cached by width and message. The message is
         * compared by reference first, with equality as the fallback.
         */
        private String fittedLabel(Font font) {
            Component caption = getMessage();
            // Refits when the width or the message changes. The cheap identity check runs first.
            // width - 10 leaves a 5px inset on each side.
            if (width != fittedWidth || (caption != fittedFrom && !caption.equals(fittedFrom))) {
                fitted = SlrWidgets.fit(font, caption.getString(), width - 10);
                fittedFrom = caption;
                fittedWidth = width;
            }
            return fitted;
        }

        /**
         * Starts null; the -1 width already forces a fit on the first frame.
         */
        private Component fittedFrom;

        @Override
        protected void updateWidgetNarration(NarrationElementOutput narration) {
            defaultButtonNarrationText(narration);
        }
    }
}
