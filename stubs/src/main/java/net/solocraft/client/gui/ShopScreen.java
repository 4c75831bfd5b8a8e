// Stand-in for SoloCraft's net.solocraft.client.gui.ShopScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.solocraft.client.gui.system.SystemPanelScreen;
import net.solocraft.client.gui.system.SystemScreen;
import net.solocraft.network.SololevelingModVariables;

/** SoloCraft's shop, one of its System panels: the player's gold, and a small button back to the System panel. */
public class ShopScreen extends SystemScreen {
    public ShopScreen() {
        super(Component.literal("Shop"));
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new SystemButton(panelX + panelW - 46, panelY + 4, 40, 12, Component.literal("Back"),
                button -> minecraft.setScreen(new SystemPanelScreen())));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (minecraft != null && minecraft.player != null) {
            graphics.drawString(font, "Gold: " + (long) SololevelingModVariables.of(minecraft.player).golds,
                    panelX + 10, panelY + 30, 0xFFFFD700);
        }
    }
}
