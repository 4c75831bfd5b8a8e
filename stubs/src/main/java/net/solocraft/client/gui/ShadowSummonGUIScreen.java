// Stand-in for SoloCraft's net.solocraft.client.gui.ShadowSummonGUIScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** SoloCraft's shadow summon screen (slrdungeons only tests for it and adds a button). */
public class ShadowSummonGUIScreen extends Screen {
    public ShadowSummonGUIScreen() {
        super(Component.literal("Shadow Summon"));
    }
}
