// Stand-in for Minecraft's net.minecraft.client.gui.screens.PauseScreen (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** The Escape menu: "Back to Game" only. */
public class PauseScreen extends Screen {
    private final boolean showPauseMenu;

    public PauseScreen(boolean showPauseMenu) {
        super(showPauseMenu ? Component.translatable("menu.game") : Component.translatable("menu.paused"));
        this.showPauseMenu = showPauseMenu;
    }

    @Override
    protected void init() {
        if (showPauseMenu) {
            addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), button -> onClose())
                    .bounds(width / 2 - 102, height / 4 + 24 - 16, 204, 20).build());
        }
    }

    public boolean showsPauseMenu() {
        return showPauseMenu;
    }
}
