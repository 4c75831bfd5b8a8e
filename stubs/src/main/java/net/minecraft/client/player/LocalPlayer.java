// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The player at the keyboard: reads its movement input each tick and talks to the server through its connection. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public Input input;
    protected final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** The client tick of the player: movement input (and NeoForge's MovementInputUpdateEvent). */
    public void clientTick() {
        input.tick(isShiftKeyDown(), 0.3F);
        NeoForge.EVENT_BUS.post(new MovementInputUpdateEvent(this, input));
    }

    public void sendSystemMessage(net.minecraft.network.chat.Component message) {
        minecraft.gui.addChatMessage(message);
    }

    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean actionBar) {
        if (actionBar) {
            minecraft.gui.setOverlayMessage(message, false);
        } else {
            minecraft.gui.addChatMessage(message);
        }
    }
}
