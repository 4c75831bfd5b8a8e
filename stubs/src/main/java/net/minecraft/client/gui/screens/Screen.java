// Stand-in for Minecraft's net.minecraft.client.gui.screens.Screen (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.lwjgl.glfw.GLFW;

/**
 * A full-window GUI: its widgets (renderables and input children), focus, and the input routing the game does
 * (click goes to the first child that takes it, keys and typed characters to the focused child, Escape closes).
 */
public abstract class Screen implements Renderable, GuiEventListener {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    protected final List<Renderable> renderables = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<NarratableEntry> narratables = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private boolean initialized;

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    public Component getNarrationMessage() {
        return title;
    }

    /** Lays the screen out for a window size: clears the widgets and runs init, with NeoForge's Init events. */
    public void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        if (!initialized) {
            initialized = true;
        }
        List<GuiEventListener> before = new ArrayList<>(children);
        ScreenEvent.Init.Pre pre = new ScreenEvent.Init.Pre(this, before, this::addEventWidget, this::removeWidget);
        if (!NeoForge.EVENT_BUS.post(pre).isCanceled()) {
            clearWidgets();
            setFocused((GuiEventListener) null);
            init();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, new ArrayList<>(children), this::addEventWidget,
                    this::removeWidget));
        }
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.add(renderable);
        }
        if (listener instanceof NarratableEntry narratable) {
            narratables.add(narratable);
        }
        children.add(listener);
    }

    public void resize(Minecraft minecraft, int width, int height) {
        init(minecraft, width, height);
    }

    protected void rebuildWidgets() {
        clearWidgets();
        setFocused((GuiEventListener) null);
        init();
    }

    protected void init() {
    }

    public void added() {
    }

    public void removed() {
    }

    public void tick() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }

    public boolean shouldCloseOnEsc() {
        return true;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    /** What the frame loop calls: the screen, then the tooltip a widget deferred. */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        render(graphics, mouseX, mouseY, partialTick);
        graphics.renderDeferredTooltip();
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (minecraft != null && minecraft.level != null) {
            renderTransparentBackground(graphics);
        } else {
            graphics.fill(0, 0, width, height, 0xFF1E1E28);
        }
    }

    public void renderTransparentBackground(GuiGraphics graphics) {
        graphics.fillGradient(0, 0, width, height, 0xC0101010, 0xD0101010);
    }

    // ----- widgets -----------------------------------------------------------------------------------

    protected <T extends GuiEventListener & Renderable & NarratableEntry> T addRenderableWidget(T widget) {
        renderables.add(widget);
        return addWidget(widget);
    }

    protected <T extends Renderable> T addRenderableOnly(T renderable) {
        renderables.add(renderable);
        return renderable;
    }

    protected <T extends GuiEventListener & NarratableEntry> T addWidget(T widget) {
        children.add(widget);
        narratables.add(widget);
        return widget;
    }

    protected void removeWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) {
            renderables.remove(renderable);
        }
        if (listener instanceof NarratableEntry narratable) {
            narratables.remove(narratable);
        }
        children.remove(listener);
        if (focused == listener) {
            focused = null;
        }
    }

    protected void clearWidgets() {
        renderables.clear();
        children.clear();
        narratables.clear();
    }

    public List<? extends GuiEventListener> children() {
        return children;
    }

    public List<Renderable> renderablesView() {
        return renderables;
    }

    // ----- focus and input ----------------------------------------------------------------------------

    public GuiEventListener getFocused() {
        return focused;
    }

    public void setFocused(GuiEventListener listener) {
        if (focused == listener) {
            return;
        }
        if (focused != null) {
            focused.setFocused(false);
        }
        if (listener != null) {
            listener.setFocused(true);
        }
        focused = listener;
    }

    @Override
    public void setFocused(boolean focused) {
    }

    @Override
    public boolean isFocused() {
        return true;
    }

    protected void setInitialFocus(GuiEventListener listener) {
        setFocused(listener);
    }

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) {
                    setDragging(true);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // This stub always ends the drag and hands the release to the focused child; the game's
        // screen does so only when a left-button drag ends, and otherwise sends the release to the
        // child under the pointer.
        setDragging(false);
        GuiEventListener child = getFocused();
        return child != null && child.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener child = getFocused();
        return child != null && isDragging() && button == 0 && child.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Each child under the pointer is tried in turn until one takes the scroll; the game's
        // screen offers it only to the first child under the pointer.
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        // Apart from Escape, keys go only to the focused child here; when that child declines, the
        // game's screen also moves focus on Tab and the arrow keys.
        GuiEventListener child = getFocused();
        return child != null && child.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        GuiEventListener child = getFocused();
        return child != null && child.keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        GuiEventListener child = getFocused();
        return child != null && child.charTyped(codePoint, modifiers);
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return true;
    }

    public static boolean hasShiftDown() {
        return Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_LEFT_SHIFT)
                || Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_RIGHT_SHIFT);
    }

    public static boolean hasControlDown() {
        return Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_LEFT_CONTROL)
                || Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_RIGHT_CONTROL);
    }

    public static boolean hasAltDown() {
        return Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_LEFT_ALT)
                || Minecraft.getInstance().isKeyHeld(GLFW.GLFW_KEY_RIGHT_ALT);
    }
}
