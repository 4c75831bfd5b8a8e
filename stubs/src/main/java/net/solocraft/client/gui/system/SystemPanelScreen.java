// Stand-in for SoloCraft's net.solocraft.client.gui.system.SystemPanelScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui.system;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** SoloCraft's main system panel. slrdungeons only matches it by class name to replace it with its own screen. */
public class SystemPanelScreen extends SystemScreen {
    public SystemPanelScreen() {
        super(Component.literal("System"));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.drawCenteredString(font, getTitle(), panelX + panelW / 2, panelY + panelH / 2, 0xFFFFFFFF);
    }
}
