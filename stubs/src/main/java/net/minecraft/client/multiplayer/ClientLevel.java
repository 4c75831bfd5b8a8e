// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.util.RandomSource;

/**
 * The client's view of a level: its clock and settings come from the level data it was given (in singleplayer the
 * server level's, as the server would sync them), it holds the entities the client knows, makes particles through
 * the particle engine and plays sounds aimed at the local player.
 */
public class ClientLevel extends Level {
    private final ClientPacketListener connection;
    private final DimensionSpecialEffects effects;

    public ClientLevel(ClientPacketListener connection, LevelData levelData, ResourceKey<Level> dimension,
            RegistryAccess registryAccess) {
        super(levelData, dimension, registryAccess, true);
        this.connection = connection;
        String path = dimension.location().getPath();
        this.effects = DimensionSpecialEffects.forDimension(path);
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public DimensionSpecialEffects effects() {
        return effects;
    }

    /** Adds an entity the client now knows about (the local player, entities the server told about). */
    public void addEntity(Entity entity) {
        entitiesById.put(entity.getId(), entity);
        entitiesByUuid.put(entity.getUUID(), entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = entitiesById.remove(id);
        if (entity != null) {
            entitiesByUuid.remove(entity.getUUID());
        }
    }

    public Iterable<Entity> entitiesForRendering() {
        return new ArrayList<>(entitiesById.values());
    }

    public int getEntityCount() {
        return entitiesById.size();
    }

    @Override
    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entitiesById.values()) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
            float volume, float pitch) {
        Minecraft minecraft = Minecraft.getInstance();
        if (except == minecraft.player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.getSoundManager().register(sound.getLocation(), 1);
        minecraft.getSoundManager().play(new SimpleSoundInstance(sound, source, volume, pitch, RandomSource.create(),
                x, y, z));
    }
}
