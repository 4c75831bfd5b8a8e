// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;

/**
 * Draws the GUI into a picture ({@link #image()}): fills, gradients, outlines, text through {@link Font}'s plain
 * glyphs, GUI quads sent through {@link #bufferSource()}, and a blank placeholder box for every texture blit or item.
 * The pose stack's 2D part (translate, scale, rotation) and scissors apply; the shader colour multiplies colours.
 */
public class GuiGraphics {
    public static final int DEFAULT_SCALE = 2;
    private static final java.awt.Font GLYPH_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 8);
    private static final java.awt.Font GLYPH_FONT_BOLD = GLYPH_FONT.deriveFont(java.awt.Font.BOLD);
    private static volatile boolean awtTextFails;

    private final BufferedImage image;
    private final Graphics2D g;
    private final int guiWidth;
    private final int guiHeight;
    private final int scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    private final MultiBufferSource.BufferSource bufferSource;
    private final List<float[]> pendingQuad = new ArrayList<>();
    private float[] vertex;
    private List<FormattedCharSequence> deferredTooltip;
    private int deferredX;
    private int deferredY;

    /** A picture of guiWidth x guiHeight GUI pixels, each drawn as scale x scale image pixels. */
    public GuiGraphics(int guiWidth, int guiHeight, int scale) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
        this.scale = scale;
        this.image = new BufferedImage(guiWidth * scale, guiHeight * scale, BufferedImage.TYPE_INT_ARGB);
        this.g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        g.setComposite(AlphaComposite.SrcOver);
        this.bufferSource = new MultiBufferSource.BufferSource(this::bufferFor);
        bufferSource.onEndBatch(this::finishQuads);
    }

    public GuiGraphics(Minecraft minecraft, MultiBufferSource.BufferSource buffers) {
        // The given buffer source is ignored, and the picture gets its own one, built in the other
        // constructor. Its size is the window's GUI-scaled size at scale 2.
        this(minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(), DEFAULT_SCALE);
    }

    /** The picture drawn so far. */
    public BufferedImage image() {
        return image;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }

    public void flush() {
        bufferSource.endBatch();
    }

    public void drawManaged(Runnable drawing) {
        flush();
        drawing.run();
        flush();
    }

    public void setColor(float red, float green, float blue, float alpha) {
        flush();
        RenderSystem.setShaderColor(red, green, blue, alpha);
    }

    // ----- transform, colour, clipping ------------------------------------------------------------

    private AffineTransform poseTransform() {
        Matrix4f m = pose.last().pose();
        return new AffineTransform(m.m00(), m.m01(), m.m10(), m.m11(), m.m30(), m.m31());
    }

    /** Prepares the Graphics2D: clip in GUI space, then the pose on top when {@code withPose}. */
    private void prepare(boolean withPose) {
        AffineTransform base = AffineTransform.getScaleInstance(scale, scale);
        g.setTransform(base);
        Rectangle2D clip = scissors.peek();
        g.setClip(clip);
        if (withPose) {
            AffineTransform full = new AffineTransform(base);
            full.concatenate(poseTransform());
            g.setTransform(full);
        }
    }

    private static Color color(int argb) {
        float[] shader = RenderSystem.getShaderColor();
        int a = Math.round((argb >>> 24) * clamp01(shader[3]));
        int r = Math.round((argb >> 16 & 0xFF) * clamp01(shader[0]));
        int gr = Math.round((argb >> 8 & 0xFF) * clamp01(shader[1]));
        int b = Math.round((argb & 0xFF) * clamp01(shader[2]));
        return new Color(r, gr, b, a);
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        AffineTransform t = poseTransform();
        Point2D a = t.transform(new Point2D.Double(minX, minY), null);
        Point2D b = t.transform(new Point2D.Double(maxX, maxY), null);
        Rectangle2D rect = new Rectangle2D.Double(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                Math.abs(b.getX() - a.getX()), Math.abs(b.getY() - a.getY()));
        Rectangle2D top = scissors.peek();
        if (top != null) {
            Rectangle2D cut = rect.createIntersection(top);
            rect = cut.isEmpty() ? new Rectangle2D.Double(0, 0, 0, 0) : cut;
        }
        scissors.push(rect);
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.pop();
    }

    public boolean containsPointInScissor(int x, int y) {
        Rectangle2D top = scissors.peek();
        return top == null || top.contains(x, y);
    }

    // ----- fills ----------------------------------------------------------------------------------

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    /**
     * The z value is dropped. Later draws always cover earlier ones, whereas in the game a higher
     * z can stay on top of later draws with a lower z.
     */
    public void fill(int minX, int minY, int maxX, int maxY, int z, int color) {
        int x0 = Math.min(minX, maxX);
        int x1 = Math.max(minX, maxX);
        int y0 = Math.min(minY, maxY);
        int y1 = Math.max(minY, maxY);
        if (x0 == x1 || y0 == y1) {
            return;
        }
        prepare(true);
        g.setPaint(color(color));
        g.fill(new Rectangle2D.Float(x0, y0, x1 - x0, y1 - y0));
    }

    /**
     * The render type is ignored, so every type fills like the default GUI fill.
     */
    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int color) {
        fill(minX, minY, maxX, maxY, 0, color);
    }

    public void fill(RenderType type, int minX, int minY, int maxX, int maxY, int z, int color) {
        fill(minX, minY, maxX, maxY, z, color);
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
        fillGradient(minX, minY, maxX, maxY, 0, colorFrom, colorTo);
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int z, int colorFrom, int colorTo) {
        if (minX == maxX || minY == maxY) {
            return;
        }
        prepare(true);
        g.setPaint(new GradientPaint(0, minY, color(colorFrom), 0, maxY, color(colorTo)));
        g.fill(new Rectangle2D.Float(Math.min(minX, maxX), Math.min(minY, maxY), Math.abs(maxX - minX),
                Math.abs(maxY - minY)));
    }

    public void fillGradient(RenderType type, int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo,
            int z) {
        fillGradient(minX, minY, maxX, maxY, z, colorFrom, colorTo);
    }

    public void hLine(int minX, int maxX, int y, int color) {
        if (maxX < minX) {
            int swap = minX;
            minX = maxX;
            maxX = swap;
        }
        fill(minX, y, maxX + 1, y + 1, color);
    }

    public void vLine(int x, int minY, int maxY, int color) {
        if (maxY < minY) {
            int swap = minY;
            minY = maxY;
            maxY = swap;
        }
        fill(x, minY + 1, x + 1, maxY, color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // ----- textures and items: placeholder boxes -----------------------------------------------------

    /** Where the game would draw a texture: a blank box with a faint rim. */
    private void placeholder(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            return;
        }
        fill(x, y, x + width, y + height, 0x30FFFFFF);
        renderOutline(x, y, width, height, 0x70FFFFFF);
    }

    public void blit(ResourceLocation atlas, int x, int y, int uOffset, int vOffset, int width, int height) {
        placeholder(x, y, width, height);
    }

    public void blit(ResourceLocation atlas, int x, int y, float uOffset, float vOffset, int width, int height,
            int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void blit(ResourceLocation atlas, int x, int y, int blitOffset, float uOffset, float vOffset, int width,
            int height, int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void blit(ResourceLocation atlas, int x, int y, int width, int height, float uOffset, float vOffset,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        placeholder(x, y, width, height);
    }

    public void blitSprite(ResourceLocation sprite, int x, int y, int width, int height) {
        placeholder(x, y, width, height);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        if (stack != null && !stack.isEmpty()) {
            placeholder(x, y, 16, 16);
        }
    }

    public void renderFakeItem(ItemStack stack, int x, int y) {
        renderItem(stack, x, y);
    }

    /**
     * Only the stack count is drawn. The game also draws the durability bar and the cooldown
     * overlay, so neither appears in this picture.
     */
    public void renderItemDecorations(Font font, ItemStack stack, int x, int y) {
        if (stack != null && stack.getCount() > 1) {
            String count = String.valueOf(stack.getCount());
            drawString(font, count, x + 19 - 2 - font.width(count), y + 6 + 3, 0xFFFFFF, true);
        }
    }

    // ----- text -------------------------------------------------------------------------------------

    public int drawString(Font font, String text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text == null ? 0 : drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, String text, float x, float y, int color, boolean dropShadow) {
        return text == null ? 0 : drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, float x, float y, int color, boolean dropShadow) {
        return drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawGlyphs(Font.glyphs(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color) {
        drawString(font, text, x - font.width(text) / 2, y, color);
    }

    public void drawWordWrap(Font font, FormattedText text, int x, int y, int lineWidth, int color) {
        for (FormattedCharSequence line : font.split(text, lineWidth)) {
            drawString(font, line, x, y, color, false);
            y += font.lineHeight;
        }
    }

    /** Draws glyphs as the game does: colours without alpha are opaque; the shadow is a quarter as bright. */
    private int drawGlyphs(List<Font.Glyph> glyphs, float x, float y, int color, boolean dropShadow) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        if (dropShadow) {
            int shadow = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
            paintGlyphs(glyphs, x + 1, y + 1, color, true, shadow);
        }
        paintGlyphs(glyphs, x, y, color, false, 0);
        return (int) x + Font.width(glyphs) + (dropShadow ? 1 : 0);
    }

    private void paintGlyphs(List<Font.Glyph> glyphs, float x, float y, int color, boolean shadow, int shadowColor) {
        prepare(true);
        int alpha = color & 0xFF000000;
        float cx = x;
        for (Font.Glyph glyph : glyphs) {
            int advance = Font.glyphAdvance(glyph.codepoint());
            int rgb = glyph.color() == Font.Glyph.NO_COLOR ? color & 0xFFFFFF : glyph.color();
            int argb = shadow ? (glyph.color() == Font.Glyph.NO_COLOR ? shadowColor
                    : (rgb & 0xFCFCFC) >> 2 | alpha) : rgb | alpha;
            if (!Character.isWhitespace(glyph.codepoint())) {
                g.setPaint(color(argb));
                paintGlyph(glyph, cx, y, advance);
                if (glyph.bold()) {
                    paintGlyph(glyph, cx + 1, y, advance);
                }
            }
            cx += advance + (glyph.bold() ? 1 : 0);
        }
    }

    /**
     * A system monospaced AWT font stands in for the game's bitmap glyphs. The flag is static, so
     * after one AWT failure every later glyph in every picture becomes a filled bar of the glyph's
     * advance minus two.
     */
    private void paintGlyph(Font.Glyph glyph, float x, float y, int advance) {
        if (!awtTextFails) {
            try {
                g.setFont(glyph.bold() ? GLYPH_FONT_BOLD : GLYPH_FONT);
                String text = new String(Character.toChars(glyph.codepoint()));
                float glyphWidth = (float) g.getFontMetrics().getStringBounds(text, g).getWidth();
                // Centre the glyph in its cell (less the 1-pixel gap), baseline 7 below the top.
                float cell = Math.max(1, advance - 1);
                g.drawString(text, x + (cell - glyphWidth) / 2.0F, y + 7.0F);
                return;
            } catch (RuntimeException | Error noFonts) {
                awtTextFails = true;
            }
        }
        g.fill(new Rectangle2D.Float(x, y + 1, Math.max(1, advance - 2), 6));
    }

    // ----- tooltips ----------------------------------------------------------------------------------

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderTooltip(font, List.of(text.getVisualOrderText()), mouseX, mouseY);
    }

    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        List<FormattedCharSequence> sequences = new ArrayList<>();
        for (Component line : lines) {
            sequences.add(line.getVisualOrderText());
        }
        renderTooltip(font, sequences, mouseX, mouseY);
    }

    /**
     * The item stack is ignored. NeoForge uses it in its tooltip events, so no such event is
     * posted from here.
     */
    public void renderComponentTooltip(Font font, List<? extends FormattedText> lines, int mouseX, int mouseY,
            ItemStack stack) {
        List<FormattedCharSequence> sequences = new ArrayList<>();
        for (FormattedText line : lines) {
            sequences.add(net.minecraft.client.StringSplitter.toSequence(line));
        }
        renderTooltip(font, sequences, mouseX, mouseY);
    }

    /** The game's tooltip box: dark fill, violet rim, text 12 right and 12 up of the mouse, kept on screen. */
    public void renderTooltip(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            return;
        }
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        int height = lines.size() == 1 ? 8 : 8 + 2 + (lines.size() - 1) * 10;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width + 4 > guiWidth) {
            x = Math.max(4, mouseX - 16 - width);
        }
        if (y + height + 4 > guiHeight) {
            y = guiHeight - height - 4;
        }
        y = Math.max(4, y);
        pose.pushPose();
        pose.translate(0, 0, 400);
        fill(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        fill(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        fillGradient(x - 3, y - 3, x + width + 3, y + height + 3, 0x505000FF, 0x5028007F);
        fill(x - 2, y - 2, x + width + 2, y + height + 2, 0xF0100010);
        int lineY = y;
        for (int i = 0; i < lines.size(); i++) {
            drawString(font, lines.get(i), x, lineY, 0xFFFFFFFF, true);
            lineY += i == 0 ? 12 : 10;
        }
        pose.popPose();
    }

    /** Keeps a widget's tooltip to draw after the screen (the game draws it last). */
    public void deferTooltip(List<FormattedCharSequence> lines, int mouseX, int mouseY) {
        this.deferredTooltip = lines;
        this.deferredX = mouseX;
        this.deferredY = mouseY;
    }

    public void renderDeferredTooltip() {
        if (deferredTooltip != null) {
            renderTooltip(Minecraft.getInstance().font, deferredTooltip, deferredX, deferredY);
            deferredTooltip = null;
        }
    }

    // ----- GUI quads from the buffer source ------------------------------------------------------------

    private VertexConsumer bufferFor(RenderType type) {
        // Only the gui and gui_overlay render types reach the picture. Vertices sent to any other
        // type are discarded, while the game would draw them.
        if (type == RenderType.gui() || "gui_overlay".equals(type.name())) {
            return quads;
        }
        return VertexConsumer.DISCARD;
    }

    /** Takes GUI vertices (already through the pose) and paints each finished quad with its average colour. */
    private final VertexConsumer quads = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            endVertex();
            vertex = new float[] {x, y, 255, 255, 255, 255};
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            if (vertex != null) {
                vertex[2] = red;
                vertex[3] = green;
                vertex[4] = blue;
                vertex[5] = alpha;
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };

    private void endVertex() {
        if (vertex != null) {
            pendingQuad.add(vertex);
            vertex = null;
            if (pendingQuad.size() == 4) {
                paintQuad();
            }
        }
    }

    private void finishQuads() {
        endVertex();
        pendingQuad.clear();
    }

    /**
     * Each quad is filled in one flat colour, the rounded average of its four vertex colours. The
     * game blends vertex colours across the quad, so a quad with red and blue corners shows as one
     * purple here. Texture coordinates are not used.
     */
    private void paintQuad() {
        Polygon polygon = new Polygon();
        float r = 0;
        float gr = 0;
        float b = 0;
        float a = 0;
        AffineTransform toImage = AffineTransform.getScaleInstance(scale, scale);
        for (float[] v : pendingQuad) {
            Point2D p = toImage.transform(new Point2D.Float(v[0], v[1]), null);
            polygon.addPoint(Math.round((float) p.getX()), Math.round((float) p.getY()));
            r += v[2];
            gr += v[3];
            b += v[4];
            a += v[5];
        }
        pendingQuad.clear();
        int argb = Math.round(a / 4) << 24 | Math.round(r / 4) << 16 | Math.round(gr / 4) << 8 | Math.round(b / 4);
        g.setTransform(new AffineTransform());
        Rectangle2D clip = scissors.peek();
        g.setClip(clip == null ? null : toImage.createTransformedShape(clip));
        g.setPaint(color(argb));
        g.fillPolygon(polygon);
    }

    /** Clears the picture to transparent. */
    public void clear() {
        g.setTransform(new AffineTransform());
        g.setClip(null);
        g.setComposite(AlphaComposite.Clear);
        g.fill(new Rectangle(0, 0, image.getWidth(), image.getHeight()));
        g.setComposite(AlphaComposite.SrcOver);
    }
}
