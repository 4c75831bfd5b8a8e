package fr.jallanor.slrdungeons.client;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client half of the daily goals: forgetting the board and the one path that writes back.
 *
 * <p>Holds no board of its own; {@link ClientGoalsBoard} does.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class GoalsClient {

    private GoalsClient() {}

    /** Nothing of the board survives leaving a world. */
    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        // Fires when leaving a world or server, so the next one never shows the old board.
        ClientGoalsBoard.forget();
    }

    /**
     * Rerolls one goal, sent as the daily reroll chat command; the server decides whether the
     * reroll is allowed.
     */
    public static void reroll(int slot) {
        Minecraft minecraft = Minecraft.getInstance();
        // Sends nothing until a board has arrived. The slot is passed unchecked.
        if (minecraft.player != null && ClientGoalsBoard.known()) {
            minecraft.player.connection.sendCommand("slrdungeons daily reroll " + slot);
        }
    }

}
