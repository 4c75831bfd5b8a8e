// Stand-in for SoloCraft's net.solocraft.client.gui.ShadowSummonGUIScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.solocraft.client.gui.system.SystemPanelScreen;
import net.solocraft.client.gui.system.SystemScreen;
import net.solocraft.network.SololevelingModVariables;

/** SoloCraft's shadow summon panel: the player's shadow storage, and a button back to the System panel. */
public class ShadowSummonGUIScreen extends SystemScreen {
    public ShadowSummonGUIScreen() {
        super(Component.literal("Shadow Summon"));
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new SystemButton(panelX + panelW - 46, panelY + panelH - 26, 40, 20,
                Component.literal("Back"), button -> minecraft.setScreen(new SystemPanelScreen())));
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (minecraft != null && minecraft.player != null) {
            SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(minecraft.player);
            graphics.drawString(font, "Shadows stored: " + (int) vars.shadowstorageusage + " / "
                    + (int) vars.shadowstorage, panelX + 10, panelY + 30, 0xFFD0BEFF);
        }
    }
}
