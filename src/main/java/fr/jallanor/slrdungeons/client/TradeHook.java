package fr.jallanor.slrdungeons.client;

import net.minecraft.client.Minecraft;

/** Opens the trade screen. Nothing to ask the server, so nothing to wait for. */
public final class TradeHook {

    private TradeHook() {
    }

    public static void open() {
        // Replaces whatever screen is open.
        Minecraft.getInstance().setScreen(new TradeScreen());
    }
}
