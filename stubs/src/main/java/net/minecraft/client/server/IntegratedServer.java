// Stand-in for Minecraft's net.minecraft.client.server.IntegratedServer (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.server;

import com.mojang.authlib.GameProfile;
import io.netty.channel.embedded.EmbeddedChannel;
import java.nio.file.Path;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The singleplayer server inside the client process: started with NeoForge's lifecycle events and the command
 * tree (RegisterCommandsEvent, integrated selection), it takes the local player in over an in-memory connection
 * whose outgoing packets the client reads ({@link #channelOf}).
 */
public class IntegratedServer extends MinecraftServer {
    private final Commands commands = new Commands(Commands.CommandSelection.INTEGRATED);

    public IntegratedServer(Path runFolder, long seed) {
        super(runFolder, seed);
    }

    /** About-to-start, commands, starting, started: the game's start order. */
    public void start() {
        ServerLifecycleHooks.handleServerAboutToStart(this);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.INTEGRATED,
                CommandBuildContext.EMPTY));
        ServerLifecycleHooks.handleServerStarting(this);
        ServerLifecycleHooks.handleServerStarted(this);
    }

    public Commands getCommands() {
        return commands;
    }

    /** Runs a command (without the slash) as the player, as a chat command packet would. */
    public void runPlayerCommand(ServerPlayer player, String command) {
        commands.performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /** Logs the local player in over a new in-memory connection (operator, as the singleplayer host is). */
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

    /** Stops the server with NeoForge's stopping / stopped events. */
    public void shutdown() {
        ServerLifecycleHooks.handleServerStopping(this);
        stopServer();
        ServerLifecycleHooks.handleServerStopped(this);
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
