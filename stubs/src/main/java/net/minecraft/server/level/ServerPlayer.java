// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

/**
 * A player on the server. What it is sent ({@link #sendSystemMessage}, {@link #displayClientMessage})
 * goes out as a ClientboundSystemChatPacket on its connection (when it has one), is kept in a short
 * list ({@link #receivedMessages()}), and is handed to {@link #messageListener} so a host can print it.
 */
public class ServerPlayer extends Player {

    /** Hears every message a server player is sent. */
    @FunctionalInterface
    public interface MessageListener {
        void onMessage(ServerPlayer player, Component message, boolean overlay);
    }

    /** Stand-in hook: set by a host to print (or record) what players are sent. */
    @Nullable
    public static volatile MessageListener messageListener;

    private static final int KEPT_MESSAGES = 256;

    /** A message as this player received it. */
    public record ReceivedMessage(Component message, boolean overlay) {
    }

    public ServerGamePacketListenerImpl connection;
    public final MinecraftServer server;
    private ServerLevel serverLevel;
    private ClientInformation clientInformation;
    private GameType gameType = GameType.SURVIVAL;
    @Nullable
    private GameType previousGameType;
    private final Deque<ReceivedMessage> received = new ArrayDeque<>();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    @Nullable
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private long lastActionTime = System.currentTimeMillis();
    private Entity camera;
    public boolean wonGame;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile,
            ClientInformation clientInformation) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
        this.serverLevel = level;
        this.clientInformation = clientInformation;
        this.camera = this;
    }

    // ---------------------------------------------------------------- level and server

    public ServerLevel serverLevel() {
        return serverLevel;
    }

    public void setServerLevel(ServerLevel level) {
        this.serverLevel = level;
        setLevel(level);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public void updateOptions(ClientInformation information) {
        this.clientInformation = information;
        setMainArm(information.mainHand());
    }

    public ChatVisiblity getChatVisibility() {
        return clientInformation.chatVisibility();
    }

    public String getLanguage() {
        return clientInformation.language();
    }

    public boolean isTextFilteringEnabled() {
        return clientInformation.textFilteringEnabled();
    }

    /**
     * Opped players count as level 4 and all other players as 0 here, while Minecraft uses the
     * permission level stored in each ops list entry, which can be anywhere from 1 to 4.
     */
    public boolean hasPermissions(int level) {
        int granted = server.getPlayerList().isOp(getGameProfile()) ? 4 : 0;
        return granted >= level;
    }

    /** The source of the commands this player types: replies come back as system messages (added by E-commands). */
    public net.minecraft.commands.CommandSourceStack createCommandSourceStack() {
        int permission = server.getPlayerList().isOp(getGameProfile()) ? 4 : 0;
        return new net.minecraft.commands.CommandSourceStack(
                net.minecraft.commands.CommandSource.of(this::sendSystemMessage, true), position(), serverLevel(),
                permission, getName().getString(), getDisplayName(), server, this);
    }

    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements(this);

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** The player's address as text; "local" for a connection without a remote address. */
    public String getIpAddress() {
        if (connection != null && connection.getConnection() != null
                && connection.getConnection().getRemoteAddress() instanceof java.net.InetSocketAddress address) {
            return address.getHostString();
        }
        return "local";
    }

    public boolean hasDisconnected() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public long getLastActionTime() {
        return lastActionTime;
    }

    public void resetLastActionTime() {
        lastActionTime = System.currentTimeMillis();
    }

    public Entity getCamera() {
        return camera == null ? this : camera;
    }

    public void setCamera(@Nullable Entity entity) {
        this.camera = entity == null ? this : entity;
    }

    // ---------------------------------------------------------------- messages

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        synchronized (received) {
            received.addLast(new ReceivedMessage(message, overlay));
            while (received.size() > KEPT_MESSAGES) {
                received.removeFirst();
            }
        }
        MessageListener listener = messageListener;
        if (listener != null) {
            listener.onMessage(this, message, overlay);
        }
        if (connection != null) {
            connection.send(new ClientboundSystemChatPacket(message, overlay));
        }
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        sendSystemMessage(message, overlay);
    }

    /** The last messages this player was sent, oldest first (stand-in only). */
    public List<ReceivedMessage> receivedMessages() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Forgets the kept messages (stand-in only). */
    public void clearReceivedMessages() {
        synchronized (received) {
            received.clear();
        }
    }

    /** Plays a sound only this player hears (no audio here: nothing to do besides the sound being valid). */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playSound(this, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
    }

    // ---------------------------------------------------------------- game mode

    public boolean setGameMode(GameType gameMode) {
        // No NeoForge game mode change event is posted and nothing is sent to the client here,
        // unlike NeoForge's ServerPlayer.
        if (gameMode == gameType) {
            return false;
        }
        previousGameType = gameType;
        gameType = gameMode;
        gameType.updatePlayerAbilities(getAbilities());
        onUpdateAbilities();
        return true;
    }

    public GameType gameModeForPlayer() {
        return gameType;
    }

    @Nullable
    public GameType previousGameModeForPlayer() {
        return previousGameType;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    // ---------------------------------------------------------------- movement

    /** Teleports within this level, or into another one (which fires the dimension-change event). */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // A move within the same level sends nothing to the client in this stub, while Minecraft's
        // ServerPlayer also sends the new position over its connection.
        if (level == serverLevel()) {
            moveTo(x, y, z, yRot, xRot);
            setYHeadRot(yRot);
        } else {
            stopRiding();
            server.getPlayerList().changeDimension(this, level, x, y, z, yRot, xRot);
        }
    }

    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        teleportTo(level, nx, ny, nz, nyRot, nxRot);
        return true;
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    @Nullable
    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public float getRespawnAngle() {
        return respawnAngle;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, @Nullable BlockPos pos, float angle, boolean forced,
            boolean sendMessage) {
        if (pos == null) {
            respawnPosition = null;
            respawnDimension = Level.OVERWORLD;
            respawnAngle = 0.0F;
            respawnForced = false;
        } else {
            if (sendMessage && !pos.equals(respawnPosition)) {
                sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
            }
            respawnPosition = pos;
            respawnDimension = dimension;
            respawnAngle = angle;
            respawnForced = forced;
        }
    }

    // ---------------------------------------------------------------- combat and death

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        Entity attacker = source.getEntity();
        if (attacker instanceof Player other && !canHarmPlayer(other)) {
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public boolean canHarmPlayer(Player other) {
        return server.isPvpAllowed() && super.canHarmPlayer(other);
    }

    /** Dies; the death message goes to every player when the showDeathMessages rule is on. */
    @Override
    public void die(DamageSource source) {
        boolean wasAlive = !isRemoved() && !dead;
        super.die(source);
        if (wasAlive && dead && level().getGameRules().getBoolean(GameRules.RULE_SHOWDEATHMESSAGES)) {
            Component message = source.getLocalizedDeathMessage(this);
            server.getPlayerList().broadcastSystemMessage(message, false);
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++;
    }

    /**
     * Copies what a player keeps when it respawns: the persisted part of the persistent data always,
     * everything (inventory, experience, health) when {@code keepEverything}; then posts NeoForge's PlayerEvent.Clone.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        this.gameType = that.gameType;
        this.previousGameType = that.previousGameType;
        this.clientInformation = that.clientInformation;
        gameType.updatePlayerAbilities(getAbilities());
        if (keepEverything) {
            getInventory().replaceWith(that.getInventory());
            setHealth(that.getHealth());
            foodData = that.foodData;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setScore(that.getScore());
        } else if (level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) || that.isSpectator()) {
            getInventory().replaceWith(that.getInventory());
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setScore(that.getScore());
        }
        enchantmentSeed = that.enchantmentSeed;
        respawnDimension = that.respawnDimension;
        respawnPosition = that.respawnPosition;
        respawnAngle = that.respawnAngle;
        respawnForced = that.respawnForced;
        synchronized (that.received) {
            received.addAll(that.received);
        }
        CompoundTag old = that.getPersistentData();
        if (keepEverything) {
            for (String key : old.getAllKeys()) {
                getPersistentData().put(key, old.get(key).copy());
            }
        } else if (old.contains(PERSISTED_NBT_TAG)) {
            getPersistentData().put(PERSISTED_NBT_TAG, old.get(PERSISTED_NBT_TAG).copy());
        }
        for (String tag : that.getTags()) {
            addTag(tag);
        }
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(this, that, !keepEverything));
    }

    // ---------------------------------------------------------------- experience

    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        float max = (needed - 1.0F) / needed;
        experienceProgress = Math.max(0.0F, Math.min(max, points / needed));
    }

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    // ---------------------------------------------------------------- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("playerGameType", gameType.getId());
        if (respawnPosition != null) {
            tag.putInt("SpawnX", respawnPosition.getX());
            tag.putInt("SpawnY", respawnPosition.getY());
            tag.putInt("SpawnZ", respawnPosition.getZ());
            tag.putBoolean("SpawnForced", respawnForced);
            tag.putFloat("SpawnAngle", respawnAngle);
            tag.putString("SpawnDimension", respawnDimension.location().toString());
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("playerGameType", 99)) {
            setGameMode(GameType.byId(tag.getInt("playerGameType")));
        }
        // SpawnDimension is never read back, so respawnDimension keeps its current value after a
        // load, while Minecraft's ServerPlayer parses it from the tag.
        if (tag.contains("SpawnX", 99)) {
            respawnPosition = new BlockPos(tag.getInt("SpawnX"), tag.getInt("SpawnY"), tag.getInt("SpawnZ"));
            respawnForced = tag.getBoolean("SpawnForced");
            respawnAngle = tag.getFloat("SpawnAngle");
        }
    }
}
