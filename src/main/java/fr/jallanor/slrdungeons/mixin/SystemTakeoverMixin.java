package fr.jallanor.slrdungeons.mixin;

import fr.jallanor.slrdungeons.client.SystemScreen;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.network.ClientSystemState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * When the System is held and the config allows it, replaces SoloCraft's system panel screen
 * with our {@link SystemScreen}. Their panel is matched by class name only.
 */
@Mixin(Minecraft.class)
public abstract class SystemTakeoverMixin {
    /**
     * If this class is renamed, nothing matches and their panel opens unchanged.
     */
    private static final String THEIR_PANEL = "net.solocraft.client.gui.system.SystemPanelScreen";

    // Set while opening our own screen so the nested setScreen call is not intercepted again.
    private static boolean slrdungeons$swapping;

    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void slrdungeons$takeOverTheSystem(Screen screen, CallbackInfo callback) {
        // A null screen closes the current one, so there is nothing to replace.
        if (screen == null || slrdungeons$swapping || !ClientSystemState.held() || !SlrConfig.replaceTheirSystem()) return;

        String name = screen.getClass().getName();
        if (!THEIR_PANEL.equals(name)) return;

        // Cancelling at HEAD means their panel is never installed; only our nested call changes
        // the screen.
        callback.cancel();
        slrdungeons$swapping = true;
        try {
            Minecraft.getInstance().setScreen(new SystemScreen());
        } finally {
            // Reset in finally so a throw from SystemScreen cannot leave the flag stuck, which
            // would silently disable every later takeover.
            slrdungeons$swapping = false;
        }
    }
}
