// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.file.Path;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

/**
 * The singleplayer server inside the client process. The client start starts and stops it as the dedicated start
 * does ({@link net.minecraft.server.Main#startServer(java.util.List, MinecraftServer, java.io.PrintStream)}: host
 * commands, RegisterCommandsEvent with the integrated selection, lifecycle events); it takes the local player in
 * over an in-memory connection whose outgoing packets the client reads ({@link #channelOf}).
 */
public class IntegratedServer extends MinecraftServer {
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);

    public IntegratedServer(Path runFolder, long seed) {
        super(runFolder, seed);
    }

    @Override
    public Commands getCommands() {
        return commands;
    }

    /** Runs a command (without the slash) as the player, as a chat command packet would. */
    public void runPlayerCommand(ServerPlayer player, String command) {
        commands.performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Logs the local player in over a new in-memory connection (operator, as the singleplayer host with cheats is). */
    public ServerPlayer placeLocalPlayer(GameProfile profile) {
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        ServerPlayer player = new ServerPlayer(this, overworld(), profile, ClientInformation.createDefault());
        getPlayerList().op(profile);
        getPlayerList().placeNewPlayer(connection, player, CommonListenerCookie.createInitial(profile, false));
        return player;
    }

    /** The in-memory channel of a player's connection: what the server sent waits in its outbound queue. */
    public static EmbeddedChannel channelOf(ServerPlayer player) {
        return (EmbeddedChannel) player.connection.getConnection().channel();
    }

    @Override
    public boolean isSingleplayer() {
        return true;
    }

    @Override
    public boolean isDedicatedServer() {
        return false;
    }
}
