// Stand-in for SoloCraft's net.solocraft.client.gui.system.SystemQuestsScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui.system;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** SoloCraft's quest list, one of its System panels; its full-width (150 px) row leads back to the System panel. */
public class SystemQuestsScreen extends SystemScreen {
    public SystemQuestsScreen() {
        super(Component.literal("Quests"));
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new SystemButton(panelX + (panelW - 150) / 2, panelY + 30, 150, 20,
                Component.literal("System"), button -> minecraft.setScreen(new SystemPanelScreen())));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
    }
}
