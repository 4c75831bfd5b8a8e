package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.quest.world.ClientWorldQuestLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * Client entry points for the world quest board. Packets are only sent when
 * the connected server runs the world-quest channel.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class WorldQuestHook {

    private WorldQuestHook() {
    }

    /** Whether the connected server listens for the world-quest channel. */
    public static boolean serverListens() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // There is no connection while not in a world. The channel check keeps packets from going
        // to a server without this mod.
        return connection != null && connection.hasChannel(ModNetwork.RequestWorldQuests.TYPE);
    }

    /** Asks the server for the current board, when it listens at all. */
    public static void request() {
        if (serverListens()) ModNetwork.requestWorldQuests();
    }

    /** Sends an action on a quest to the server, when it listens at all. */
    public static void act(String quest, int action, String choice) {
        // When the server does not listen, the action is dropped with no feedback to the caller.
        if (serverListens()) ModNetwork.worldQuestAct(quest, action, choice);
    }

    /** Opens the board for the given quest giver. */
    public static void open(String giver) {
        // Replaces whatever screen is open. The server is not asked first.
        Minecraft.getInstance().setScreen(new WorldQuestScreen(giver));
    }

    /**
     * Opens the route choice for a quest, but only when no screen is open or a
     * quest screen is, so it never replaces any other screen.
     */
    public static void openChoice(String quest) {
        Minecraft minecraft = Minecraft.getInstance();
        // In any other state the request is dropped, not queued for later.
        if (minecraft.screen == null
                || minecraft.screen instanceof WorldQuestScreen
                || minecraft.screen instanceof QuestScreen) {
            minecraft.setScreen(new WorldChoiceScreen(quest));
        }
    }

    /** Forgets the client's world quest log on disconnect. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing on logout means the next server starts from an empty log.
        ClientWorldQuestLog.forget();
    }
}
