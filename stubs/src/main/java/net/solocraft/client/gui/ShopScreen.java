// Stand-in for SoloCraft's net.solocraft.client.gui.ShopScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** SoloCraft's shop screen (slrdungeons only tests for it and adds a button). */
public class ShopScreen extends Screen {
    public ShopScreen() {
        super(Component.literal("Shop"));
    }
}
