package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ArmyNetwork;
import fr.jallanor.slrdungeons.network.ClientArmyCache;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client side of the army: the order key, and the check whether the server can receive orders.
 *
 * <p>{@link SlrKeybinds#ARMY_ORDER} only forwards when the server has the {@link ArmyNetwork}
 * order channel.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class ArmyClientHooks {
    private ArmyClientHooks() {
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Every queued press is drained each tick, even when it is ignored. Presses made while a
        // screen is open or before a player exists are dropped, not replayed later.
        while (SlrKeybinds.ARMY_ORDER.consumeClick()) {
            if (minecraft.player != null && minecraft.screen == null) {
                giveOrder("next");
            }
        }
    }

    /** Clears the cached army when leaving the server. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientArmyCache.forget();
    }

    /**
     * Whether the connected server accepts army orders, asked of the connection.
     */
    public static boolean serverListens() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Asked per call rather than cached, since the answer belongs to the current connection.
        // It is false while there is no connection.
        return connection != null && connection.hasChannel(ArmyNetwork.GiveOrder.TYPE);
    }

    /** Sends {@code order} to the server, if the server listens. */
    public static void giveOrder(String order) {
        if (serverListens()) {
            PacketDistributor.sendToServer(new ArmyNetwork.GiveOrder(order));
        }
    }
}
