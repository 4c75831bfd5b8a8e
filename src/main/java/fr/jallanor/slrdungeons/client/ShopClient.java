package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientShopState;
import fr.jallanor.slrdungeons.network.ModNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;

/**
 * The shop's client plumbing: requests go out only when the server listens on the shop
 * channel, and {@link ClientShopState} is dropped on logout.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class ShopClient {
    private ShopClient() {
    }

    @SubscribeEvent
    public static void onLeaveWorld(ClientPlayerNetworkEvent.LoggingOut event) {
        // Cleared on logout so the next server never shows the previous one's shop.
        ClientShopState.forget();
    }

    /** True when the connected server accepts the shop requests. */
    public static boolean serverListens() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // With no connection, or a server that never registered the shop payload, this is false.
        // Every request below then does nothing instead of sending.
        return connection != null && connection.hasChannel(ModNetwork.RequestShop.TYPE);
    }

    public static void request() {
        if (serverListens()) {
            ModNetwork.requestShop();
        }
    }

    public static void buy(String itemId) {
        if (serverListens()) {
            ModNetwork.shopBuy(itemId);
        }
    }

    public static void toggle() {
        if (serverListens()) {
            ModNetwork.shopToggle();
        }
    }
}
