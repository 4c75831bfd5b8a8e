// Stand-in for SoloCraft's net.solocraft.client.gui.system.SystemScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui.system;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.solocraft.client.gui.ResponsiveGuiScale;
import net.solocraft.network.SololevelingModVariables;

/**
 * Base of SoloCraft's system panels: a centred panel ({@link #panelX}, {@link #panelY}, {@link #panelW},
 * {@link #panelH}) drawn by {@link #renderFrame}, content drawn by the subclass, an opening that takes
 * {@link #OPEN_TICKS} ticks, and a hover tooltip; the game is not paused behind it. Players without the System cannot keep one open unless the
 * screen {@link #allowsNonSystemAccess() allows it}.
 */
public abstract class SystemScreen extends Screen {

    /** Ticks the panel takes to open. */
    public static final int OPEN_TICKS = 5;

    protected int panelX;
    protected int panelY;
    protected int panelW = 300;
    protected int panelH = 220;
    private int openTicks;

    protected SystemScreen(Component title) {
        super(title);
    }

    @Override
    protected void init() {
        super.init();
        openTicks = 0;
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        if (!allowsNonSystemAccess() && minecraft != null && minecraft.player != null
                && !SololevelingModVariables.of(minecraft.player).Player) {
            minecraft.setScreen(null);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (openTicks < OPEN_TICKS) openTicks++;
    }

    /** Whether a player without the System may use this screen. */
    protected boolean allowsNonSystemAccess() {
        return false;
    }

    /** True once the opening has finished. */
    protected boolean isFullyOpen() {
        return openTicks >= OPEN_TICKS;
    }

    /** The scale that fits the panel into the window. */
    protected ResponsiveGuiScale.Transform responsiveTransform() {
        return ResponsiveGuiScale.fit(width, height, panelW, panelH);
    }

    /** The game goes on behind a System panel. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /** The background, the panel, its content, then the widgets over them. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        renderBackground(graphics, mouseX, mouseY, partialTicks);
        renderFrame(graphics);
        renderContent(graphics, mouseX, mouseY, partialTicks);
        for (Renderable renderable : renderables) {
            renderable.render(graphics, mouseX, mouseY, partialTicks);
        }
        List<Component> tooltip = getHoverTooltip(mouseX, mouseY);
        if (tooltip != null && !tooltip.isEmpty()) {
            graphics.renderComponentTooltip(font, tooltip, mouseX, mouseY);
        }
    }

    /** The panel background and title. */
    protected void renderFrame(GuiGraphics graphics) {
        graphics.fill(panelX, panelY, panelX + panelW, panelY + panelH, 0xE0101522);
        graphics.drawCenteredString(font, getTitle(), panelX + panelW / 2, panelY + 6, 0xFFFFFFFF);
    }

    protected abstract void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks);

    /** Tooltip lines for what is under the mouse; null or empty for none. */
    protected List<Component> getHoverTooltip(int mouseX, int mouseY) {
        return List.of();
    }

    /** A button in the system style. */
    public static class SystemButton extends Button {
        public SystemButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress);
        }
    }
}
