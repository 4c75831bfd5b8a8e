// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** The play-phase listener for one player: handles what the player sends, sends what the game says. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    /** An attack click on an entity goes to the player's attack; other interactions are ignored. */
    @Override
    public void handleInteract(ServerboundInteractPacket packet) {
        Entity target = packet.getTarget(player.serverLevel());
        if (target != null && packet.isAttack() && target != player) {
            player.attack(target);
        }
    }

    /** A right click in the air: unless the player is dead or the hand empty, RightClickItem, then the item's use. */
    @Override
    public void handleUseItem(ServerboundUseItemPacket packet) {
        ItemStack stack = player.getItemInHand(packet.hand());
        if (player.isDeadOrDying() || stack.isEmpty()
                || NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, packet.hand())).isCanceled()) {
            return;
        }
        ItemStack after = stack.use(player.level(), player, packet.hand()).getObject();
        if (after != stack || after.isEmpty()) {
            player.setItemInHand(packet.hand(), after);
        }
    }

    /**
     * A chat line: ServerChatEvent is posted with the message; unless it is cancelled, the (possibly replaced)
     * message goes to every player in the chat type's form, {@code <display name> message}.
     */
    @Override
    public void handleChat(ServerboundChatPacket packet) {
        String text = packet.message().trim();
        if (text.isEmpty()) {
            return;
        }
        ServerChatEvent event = new ServerChatEvent(player, text, Component.literal(text));
        if (!NeoForge.EVENT_BUS.post(event).isCanceled()) {
            server.getPlayerList().broadcastSystemMessage(Component.translatableWithFallback("chat.type.text",
                    "<%s> %s", player.getDisplayName(), event.getMessage()), false);
        }
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
    }

    @Override
    protected void onDisconnect(Component reason) {
        server.getPlayerList().remove(player);
    }

    public boolean isAcceptingMessages() {
        return !isDisconnected();
    }
}
