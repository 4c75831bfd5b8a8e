package fr.jallanor.slrdungeons.client;

import com.mojang.brigadier.tree.CommandNode;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.SharedSuggestionProvider;

/**
 * Opens the Bounty Board on servers that provide it.
 */
public final class BountyHook {
    private BountyHook() {
    }

    /**
     * Whether this server carries the board, judged from the command tree it sent when we joined.
     */
    public static boolean serverHasBoard() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            return false;
        }

        // The board is detected by a "bounty" node under the "slrdungeons" command. A server
        // without either node reports no board.
        CommandNode<SharedSuggestionProvider> root = connection.getCommands().getRoot().getChild("slrdungeons");
        return root != null && root.getChild("bounty") != null;
    }

    /** Opens the board: closes the current screen and sends the list command. */
    public static void open() {
        Minecraft minecraft = Minecraft.getInstance();
        ClientPacketListener connection = minecraft.getConnection();
        // Does nothing unless connected and the server has the board.
        if (connection == null || !serverHasBoard()) {
            return;
        }
        minecraft.setScreen(null);
        connection.sendCommand("slrdungeons bounty list");
    }
}
