package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.network.ClientSystemState;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Replaces the other mod's System panel (matched by its exact class name)
 * with our own System screen at ScreenEvent.Opening, before it is shown,
 * when the player holds the System and the config asks for it. Every other
 * screen is left untouched.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class SystemTakeover {

    /**
     * Matched by name, so this mod never links against the other one. If that class is renamed,
     * the takeover silently stops.
     */
    private static final String THEIR_PANEL = "net.solocraft.client.gui.system.SystemPanelScreen";

    private SystemTakeover() {
    }

    @SubscribeEvent
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Screen opening = event.getNewScreen();
        // Nothing to replace when no screen is being opened.
        if (opening == null) return;
        if (!ClientSystemState.held() || !SlrConfig.replaceTheirSystem()) return;
        // Subclasses of their panel have other names and are left alone.
        if (!THEIR_PANEL.equals(opening.getClass().getName())) return;

        event.setNewScreen(new SystemScreen());
    }
}
