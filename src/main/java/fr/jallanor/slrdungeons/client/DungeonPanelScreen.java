package fr.jallanor.slrdungeons.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Base for the add-on's panels inside SoloCraft's system screen: draws the frame and title,
 * the subclasses draw their own content.
 */
public abstract class DungeonPanelScreen extends net.solocraft.client.gui.system.SystemScreen {

    protected DungeonPanelScreen(Component title) {
        super(title);
    }

    /** The panel, a divider under the title, and the centred title. */
    @Override
    protected void renderFrame(GuiGraphics graphics) {
        // panelX, panelY, panelW and panelH belong to the base screen. Subclasses size the panel
        // in their constructors.
        SlrWidgets.panel(graphics, panelX, panelY, panelW, panelH);
        graphics.fill(panelX + 10, panelY + 18, panelX + panelW - 10, panelY + 19,
                0xFF414D70);
        // Fitted to panelW - 100, which keeps clear of the corners, where ExchangeScreen puts its
        // back button.
        graphics.drawCenteredString(font, SlrWidgets.fit(font, getTitle().getString(), panelW - 100),
                panelX + panelW / 2, panelY + 6, 0xFFF2F4FC);
    }
}
