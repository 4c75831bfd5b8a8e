// Stand-in for Minecraft's net.minecraft.server.level.ServerLevel (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * A level on the server: it owns the entities in it, ticks them each server tick, keeps its
 * SavedData and tells nearby players about sounds and particles.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final PrimaryLevelData serverLevelData;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final StructureManager structureManager = new StructureManager();
    private final PoiManager poiManager = new PoiManager();
    private final long seed;
    private boolean noSave;
    private boolean tickingEntities;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, PrimaryLevelData levelData, Path dataFolder, long seed) {
        super(levelData, dimension, server.registryAccess(), false);
        this.server = server;
        this.serverLevelData = levelData;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this, generator(), seed);
        this.dataStorage = new DimensionDataStorage(dataFolder, server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public StructureManager structureManager() {
        return structureManager;
    }

    public PoiManager getPoiManager() {
        return poiManager;
    }

    /** A block that is (or was) a point of interest adds (or removes) it. */
    @Override
    public void onBlockStateChange(BlockPos pos, BlockState oldState, BlockState newState) {
        Optional<Holder<PoiType>> before = PoiTypes.forState(oldState);
        Optional<Holder<PoiType>> after = PoiTypes.forState(newState);
        if (before.equals(after)) {
            return;
        }
        before.ifPresent(type -> poiManager.remove(pos));
        after.ifPresent(type -> poiManager.add(pos, type));
    }

    /**
     * Always false in this stub, while Minecraft's ServerLevel measures how many sections away the
     * nearest village point of interest is.
     */
    public boolean isCloseToVillage(BlockPos pos, int sections) {
        return false;
    }

    /**
     * Always false here, while Minecraft's ServerLevel treats a position within one section of a
     * village as a village.
     */
    public boolean isVillage(BlockPos pos) {
        return false;
    }

    @Override
    public GameRules getGameRules() {
        return server.getGameRules();
    }

    public void setDayTime(long time) {
        serverLevelData.setDayTime(time);
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        serverLevelData.setSpawn(pos, angle);
    }

    /**
     * Only the rain and thunder flags are stored, and clearTime and weatherTime are ignored, while
     * Minecraft's ServerLevel also stores them as the clear, rain and thunder durations.
     */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        serverLevelData.setRaining(raining);
        serverLevelData.setThundering(thundering);
    }

    public boolean isPositionEntityTicking(BlockPos pos) {
        return isLoaded(pos);
    }

    /**
     * Always true in this stub, while Minecraft's ServerLevel asks its entity manager whether that
     * chunk's entities are loaded.
     */
    public boolean areEntitiesLoaded(long chunkPos) {
        return true;
    }

    public boolean isNaturalSpawningAllowed(BlockPos pos) {
        return true;
    }

    public boolean getNoSave() {
        return noSave;
    }

    public void setNoSave(boolean noSave) {
        this.noSave = noSave;
    }

    // --- entities ---

    @Override
    @SuppressWarnings("unchecked")
    public List<ServerPlayer> players() {
        return (List<ServerPlayer>) super.players();
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        return getPlayers(filter, Integer.MAX_VALUE);
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter, int limit) {
        List<ServerPlayer> found = new ArrayList<>();
        for (ServerPlayer player : players()) {
            if (found.size() >= limit) {
                break;
            }
            if (filter.test(player)) {
                found.add(player);
            }
        }
        return found;
    }

    @Nullable
    public ServerPlayer getRandomPlayer() {
        // Here any player may be picked, alive or dead, while Minecraft's ServerLevel chooses only
        // among alive players.
        List<ServerPlayer> players = players();
        return players.isEmpty() ? null : players.get(random.nextInt(players.size()));
    }

    @Nullable
    public Entity getEntity(UUID id) {
        Entity entity = entitiesByUuid.get(id);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    public <T extends Entity> List<? extends T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        getEntities(test, filter, found);
        return found;
    }

    public <T extends Entity> void getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter, List<? super T> output) {
        for (Entity entity : getAllEntities()) {
            T cast = test.tryCast(entity);
            if (cast != null && filter.test(cast)) {
                output.add(cast);
            }
        }
    }

    /**
     * Adds an entity as the game does for a new one: EntityJoinLevelEvent is posted first, and a
     * cancelled event or an entity whose UUID is already here is refused.
     */
    @Override
    public boolean addFreshEntity(Entity entity) {
        return addEntity(entity, false);
    }

    /**
     * Adds only the entity itself. Minecraft's ServerLevel refuses the entity when any of its
     * passengers' UUIDs is already loaded, and otherwise adds the passengers too.
     */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        return addFreshEntity(entity);
    }

    public void addNewPlayer(ServerPlayer player) {
        addEntity(player, false);
    }

    public void addDuringTeleport(Entity entity) {
        addEntity(entity, false);
    }

    public void addWithUUID(Entity entity) {
        addEntity(entity, false);
    }

    private boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity.isRemoved()) {
            return false;
        }
        Entity existing = entitiesByUuid.get(entity.getUUID());
        if (existing != null && existing != entity && !existing.isRemoved()) {
            return false;
        }
        if (existing == entity) {
            return false;
        }
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk)).isCanceled()) {
            return false;
        }
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
        entity.onAddedToLevel();
        return true;
    }

    /** Takes an entity out of this level (it keeps its removal reason, if any) and posts EntityLeaveLevelEvent. */
    public void removeEntityFromLevel(Entity entity) {
        if (entitiesById.remove(entity.getId()) != null) {
            entitiesByUuid.remove(entity.getUUID(), entity);
            entity.onRemovedFromLevel();
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
        removeEntityFromLevel(player);
    }

    // --- ticking ---

    /**
     * One tick of this level: the overworld advances the clocks, then every entity is ticked
     * (EntityTickEvent.Pre/Post around it; a cancelled Pre skips the tick), then entities that
     * were removed during the tick leave the level.
     */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only the clocks and entities are ticked here, while Minecraft's tick also runs weather,
        // block and fluid ticks, chunks, raids and the world border.
        if (dimension() == Level.OVERWORLD) {
            serverLevelData.setGameTime(serverLevelData.getGameTime() + 1L);
            if (getGameRules().getBoolean(GameRules.RULE_DAYLIGHT)) {
                serverLevelData.setDayTime(serverLevelData.getDayTime() + 1L);
            }
        }
        tickingEntities = true;
        try {
            for (Entity entity : new ArrayList<>(entitiesById.values())) {
                if (entity.isRemoved() || entity.isPassenger()) {
                    continue;
                }
                tickNonPassenger(entity);
            }
        } finally {
            tickingEntities = false;
        }
        sweepRemoved();
    }

    /**
     * Passengers are never ticked in this stub, while Minecraft's tickNonPassenger goes on to tick
     * each passenger through tickPassenger.
     */
    public void tickNonPassenger(Entity entity) {
        entity.setOldPosAndRot();
        entity.tickCount++;
        if (!NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(entity)).isCanceled()) {
            entity.tick();
        }
        NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(entity));
    }

    public boolean isHandlingTick() {
        return tickingEntities;
    }

    /** Drops every entity marked removed from the level, posting EntityLeaveLevelEvent for each. */
    public void sweepRemoved() {
        for (Entity entity : new ArrayList<>(entitiesById.values())) {
            if (entity.isRemoved()) {
                removeEntityFromLevel(entity);
            }
        }
    }

    // --- what nearby players hear and see ---

    /** Sends a packet to every player in this level within {@code radius} of a point, except one. */
    public void broadcastNear(@Nullable Player except, double x, double y, double z, double radius, Packet<?> packet) {
        for (ServerPlayer player : players()) {
            if (player == except || player.connection == null) {
                continue;
            }
            if (player.distanceToSqr(x, y, z) < radius * radius) {
                player.connection.send(packet);
            }
        }
    }

    @Override
    public void playSeededSound(@Nullable Player except, double x, double y, double z, Holder<SoundEvent> sound,
            SoundSource source, float volume, float pitch, long seed) {
        broadcastNear(except, x, y, z, sound.value().getRange(volume),
                new ClientboundSoundPacket(sound, source, x, y, z, volume, pitch, seed));
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double xDist,
            double yDist, double zDist, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particle, false, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (sendParticles(player, false, x, y, z, packet)) {
                sent++;
            }
        }
        return sent;
    }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean longDistance, double x,
            double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        ClientboundLevelParticlesPacket packet = new ClientboundLevelParticlesPacket(particle, longDistance, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count);
        return sendParticles(player, longDistance, x, y, z, packet);
    }

    private boolean sendParticles(ServerPlayer player, boolean longDistance, double x, double y, double z, Packet<?> packet) {
        if (player.level() != this || player.connection == null) {
            return false;
        }
        double range = longDistance ? 512.0 : 32.0;
        if (player.distanceToSqr(x, y, z) < range * range) {
            player.connection.send(packet);
            return true;
        }
        return false;
    }

    /** Writes this level's SavedData to the run folder. */
    public void save(boolean flush) {
        // Only the SavedData is written here, while Minecraft's ServerLevel also saves its chunks
        // and entities.
        if (!noSave) {
            dataStorage.save();
        }
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
