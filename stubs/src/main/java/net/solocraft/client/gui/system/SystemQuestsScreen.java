// Stand-in for SoloCraft's net.solocraft.client.gui.system.SystemQuestsScreen (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.client.gui.system;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** SoloCraft's quest list screen (slrdungeons only tests for it and adds buttons). */
public class SystemQuestsScreen extends Screen {
    public SystemQuestsScreen() {
        super(Component.literal("Quests"));
    }
}
