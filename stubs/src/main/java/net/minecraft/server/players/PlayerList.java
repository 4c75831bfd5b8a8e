// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.players;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * The players on the server. Placing a player reads its saved data ({@code world/playerdata/<uuid>.dat}), wires its
 * connection, adds it to its level and posts PlayerLoggedInEvent; removing one posts PlayerLoggedOutEvent, saves its
 * data and takes it out of the level.
 */
public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger(PlayerList.class);
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> playersByUUID = new HashMap<>();
    private final Set<UUID> ops = new HashSet<>();
    /**
     * Always 20 here, since nothing sets it; the game's list takes its limit from the server
     * settings.
     */
    private int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * No login packets or join message are sent here, unlike the game's list.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        Path saved = playerFile(player);
        if (Files.exists(saved)) {
            try {
                player.load(NbtIo.readCompressed(saved, NbtAccounter.unlimitedHeap()));
            } catch (IOException e) {
                LOGGER.warn("Failed to load player data for {}", player.getGameProfile().getName(), e);
            }
        }
        ServerLevel level = player.serverLevel();
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        player.connection = listener;
        players.add(player);
        playersByUUID.put(player.getUUID(), player);
        level.addNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    public void remove(ServerPlayer player) {
        if (!playersByUUID.containsKey(player.getUUID())) {
            return;
        }
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        // Other players get no player-info removal packet here, as they do from the game's list.
        player.serverLevel().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
        if (playersByUUID.get(player.getUUID()) == player) {
            playersByUUID.remove(player.getUUID());
        }
    }

    private Path playerFile(ServerPlayer player) {
        return server.getWorldFolder().resolve("playerdata").resolve(player.getUUID() + ".dat");
    }

    /** Writes the player's data (everything it saves, as NBT) to its file. */
    protected void save(ServerPlayer player) {
        try {
            // Only the entity NBT is written; the game's list also saves the player's stats and
            // advancements.
            Files.createDirectories(playerFile(player).getParent());
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), playerFile(player));
        } catch (IOException e) {
            LOGGER.warn("Failed to save player data for {}", player.getGameProfile().getName(), e);
        }
    }

    public void saveAll() {
        players.forEach(this::save);
    }

    public void removeAll() {
        // Players are removed without being disconnected; the game's list disconnects each one
        // with a shutdown message.
        for (ServerPlayer player : new ArrayList<>(players)) {
            remove(player);
        }
    }

    /**
     * Brings a dead (or End-leaving) player back as a new player object at the world spawn:
     * the new player takes over the old one's data through restoreFrom, replaces it in the list
     * and its level, and PlayerRespawnEvent is posted.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepInventory, Entity.RemovalReason reason) {
        players.remove(player);
        player.serverLevel().removePlayerImmediately(player, reason);
        // Always the overworld spawn here; the game's list uses the player's own respawn point, in
        // its dimension, when that point is still valid.
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile(), player.clientInformation());
        fresh.connection = player.connection;
        if (fresh.connection != null) {
            fresh.connection.player = fresh;
        }
        fresh.restoreFrom(player, keepInventory);
        fresh.setId(player.getId());
        BlockPos spawn = level.getSharedSpawnPos();
        fresh.moveTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, level.getSharedSpawnAngle(), 0.0F);
        players.add(fresh);
        playersByUUID.put(fresh.getUUID(), fresh);
        level.addNewPlayer(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, reason == Entity.RemovalReason.CHANGED_DIMENSION));
        return fresh;
    }

    /**
     * Moves a player to another level and posts PlayerChangedDimensionEvent. EntityTravelToDimensionEvent is posted
     * first; when it is cancelled the player stays where they are.
     */
    public void changeDimension(ServerPlayer player, ServerLevel destination, double x, double y, double z, float yRot, float xRot) {
        ServerLevel origin = player.serverLevel();
        if (origin == destination) {
            player.moveTo(x, y, z, yRot, xRot);
            return;
        }
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(player, destination.dimension())).isCanceled()) {
            return;
        }
        ResourceKey<Level> from = origin.dimension();
        origin.removeEntityFromLevel(player);
        player.setServerLevel(destination);
        player.moveTo(x, y, z, yRot, xRot);
        destination.addDuringTeleport(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(player, from, destination.dimension()));
    }

    /**
     * Does nothing here; the game's list periodically sends latency updates to every player.
     */
    public void tick() {
    }

    @Nullable
    public ServerPlayer getPlayer(UUID id) {
        return playersByUUID.get(id);
    }

    @Nullable
    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) {
            if (player.getGameProfile().getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public String[] getPlayerNamesArray() {
        return players.stream().map(player -> player.getGameProfile().getName()).toArray(String[]::new);
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer player : players) {
            player.sendSystemMessage(message, overlay);
        }
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer player : players) {
            if (player.connection != null) {
                player.connection.send(packet);
            }
        }
    }

    public void broadcastAll(Packet<?> packet, ResourceKey<Level> dimension) {
        for (ServerPlayer player : players) {
            if (player.level().dimension() == dimension && player.connection != null) {
                player.connection.send(packet);
            }
        }
    }

    // --- operators ---

    public void op(GameProfile profile) {
        // Operators live only in memory here, with no permission level and no ops file, unlike the
        // game's list.
        ops.add(profile.getId());
    }

    public void deop(GameProfile profile) {
        ops.remove(profile.getId());
    }

    public boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }
}
