package fr.jallanor.slrdungeons.dungeon.redgate;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Gives players near living storm_highway mobs a thunderstorm of their own and ends it a short while
 * after they leave. While it lasts, sparks and a shockwave sound strike near them at intervals.
 *
 * <p>The weather is client-side state: the server flips it for one player with game events, without
 * touching the level's own weather.
 */
public final class StormWeatherHandler {
    /**
     * Everything runs only on every 20th tick. STRIKE_INTERVAL and GRACE are therefore checked at
     * this granularity.
     */
    private static final int POLL = 20;
    /** Ticks between strikes near a soaked player. */
    private static final int STRIKE_INTERVAL = 160;
    private static final int STRIKE_RANGE = 14;
    /** Search radius for storm_highway mobs around the player. */
    private static final double INSIDE_RANGE = 96.0D;
    /** Ticks a soaked player may spend outside before the storm ends for him. */
    private static final int GRACE = 100;

    /**
     * Shared by all levels and keyed by player. Entries go on logout, on server stop, on leaving
     * via end(), or on a poll in a non-dungeon level.
     */
    private static final Set<UUID> SOAKED = new HashSet<>();
    private static final Map<UUID, Long> LAST_INSIDE = new HashMap<>();

    private StormWeatherHandler() {
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // The try/finally makes stop run on every early return as well.
        long slrTimer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (level.getGameTime() % POLL != 0L || SlrPlayers.none(level)) {
                return;
            }
            if (!SlrWorlds.inADungeon(level)) {
                // This only drops the tracking for players in this level; no weather packets are
                // sent here.
                if (!SOAKED.isEmpty()) {
                    SlrPlayers.each(level, player -> {
                        SOAKED.remove(player.getUUID());
                        LAST_INSIDE.remove(player.getUUID());
                    });
                }
                return;
            }

            long now = level.getGameTime();
            SlrPlayers.each(level, player -> {
            // The first poll inside only starts the storm; strikes begin from later polls.
            boolean inside = standingInTheStorm(player);
            boolean wet = SOAKED.contains(player.getUUID());
            if (inside) {
                LAST_INSIDE.put(player.getUUID(), now);
                if (wet) {
                    strike(player);
                } else {
                    begin(player);
                }
            } else if (wet && now - LAST_INSIDE.getOrDefault(player.getUUID(), 0L) > GRACE) {
                end(player);
            }
            });
        } finally {
            SlrProfiler.stop("storm", slrTimer);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        SOAKED.remove(event.getEntity().getUUID());
        LAST_INSIDE.remove(event.getEntity().getUUID());
    }

    /** Clears all per-player storm state. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        SOAKED.clear();
        LAST_INSIDE.clear();
    }

    private static boolean standingInTheStorm(ServerPlayer player) {
        // The first match is enough: the answer is yes or no, not how many.
        List<DungeonMobEntity> found = new ArrayList<>(1);
        // The limit of 1 stops the search at the first living storm_highway mob.
        player.serverLevel().getEntities(EntityTypeTest.forClass(DungeonMobEntity.class),
                player.getBoundingBox().inflate(INSIDE_RANGE),
                creature -> creature.isAlive() && "storm_highway".equals(creature.definition().dungeonId()),
                found, 1);
        return !found.isEmpty();
    }

    private static void begin(ServerPlayer player) {
        SOAKED.add(player.getUUID());
        // The level's own weather is not touched. Only this player's client is told to rain at
        // full rain and thunder strength.
        send(player, ClientboundGameEventPacket.START_RAINING, 0.0F);
        send(player, ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, 1.0F);
        send(player, ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, 1.0F);
        SlrLog.debug("storm highway: it closes in over {}", player.getGameProfile().getName());
    }

    private static void end(ServerPlayer player) {
        SOAKED.remove(player.getUUID());
        LAST_INSIDE.remove(player.getUUID());
        // This undoes begin for the client. Rain stops first, because the client puts its rain
        // level back to full on that event; the zero levels that follow then clear the sky.
        send(player, ClientboundGameEventPacket.STOP_RAINING, 0.0F);
        send(player, ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, 0.0F);
        send(player, ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, 0.0F);
        SlrLog.debug("storm highway: it breaks over {}", player.getGameProfile().getName());
    }

    private static void send(ServerPlayer player, ClientboundGameEventPacket.Type event, float value) {
        player.connection.send(new ClientboundGameEventPacket(event, value));
    }

    private static void strike(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // 160 is a multiple of POLL, so a strike falls on every 8th poll. An interval that is not
        // a multiple of 20 would strike only on common multiples.
        if (level.getGameTime() % STRIKE_INTERVAL != 0L) {
            return;
        }
        // nextInt(28) - 14 gives -14..13 on each horizontal axis. The height stays the player's
        // own.
        BlockPos near = player.blockPosition().offset(
                level.random.nextInt(STRIKE_RANGE * 2) - STRIKE_RANGE, 0,
                level.random.nextInt(STRIKE_RANGE * 2) - STRIKE_RANGE);
        // Sound and sparks of an impact at a random spot near the player.
        level.playSound(null, near, ModSounds.FX_SHOCKWAVE.get(), SoundSource.WEATHER,
                2.5F, 0.8F + level.random.nextFloat() * 0.4F);
        // 40 sparks, centred on the block and 3 blocks up, spread 1.5 by 2.5 by 1.5 at speed 0.05.
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, near.getX() + 0.5D, near.getY() + 3.0D,
                near.getZ() + 0.5D, 40, 1.5D, 2.5D, 1.5D, 0.05D);
    }

    /**
     * Reads the server's tracking, not the client's actual weather.
     */
    public static boolean storming(ServerPlayer player) {
        return SOAKED.contains(player.getUUID());
    }

    /** Key=value summary of the player's storm state and the dungeon mobs close by. */
    public static String stormDiagnosis(ServerPlayer player) {
        // These are full searches with no limit, unlike standingInTheStorm, so they cost more per
        // call.
        int near = player.serverLevel().getEntitiesOfClass(DungeonMobEntity.class,
                player.getBoundingBox().inflate(INSIDE_RANGE),
                creature -> creature.isAlive() && "storm_highway".equals(creature.definition().dungeonId())).size();
        int anyOurs = player.serverLevel().getEntitiesOfClass(DungeonMobEntity.class,
                player.getBoundingBox().inflate(INSIDE_RANGE), LivingEntity::isAlive).size();
        String sample = "none";
        // Samples whichever mob the search returns first.
        for (DungeonMobEntity creature : player.serverLevel().getEntitiesOfClass(DungeonMobEntity.class,
                player.getBoundingBox().inflate(INSIDE_RANGE), LivingEntity::isAlive)) {
            sample = creature.definition().id() + " of " + creature.definition().dungeonId();
            break;
        }
        boolean inside = standingInTheStorm(player);
        int inLevel = player.serverLevel().players().size();
        return String.format("near=%d ours=%d inside=%s soaked=%s inLevel=%d dim=%s first=%s",
                near, anyOurs, inside, SOAKED.contains(player.getUUID()), inLevel,
                player.serverLevel().dimension().location().getPath(), sample);
    }
}
