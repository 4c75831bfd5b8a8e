package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;

/**
 * Keeps SoloCraft's dungeon instance store from filling up.
 *
 * <p>The sweep, gated by slrPruneInstances:
 * <ul>
 *   <li>drops instances that are completed and empty;</li>
 *   <li>drops instances older than slrInstanceLifetimeTicks that nobody is in or near,
 *       no participant is close to, and no hunter logged off inside.</li>
 * </ul>
 * When a gate opens with the store near full, the oldest unattended instances are
 * reclaimed as a last resort.
 */
public final class InstanceHousekeeping {

    /** Ticks between sweeps (five minutes). */
    private static final int SWEEP = 6000;
    /** Default instance lifetime in ticks (one hour). */
    private static final long ABANDONED = 72000L;
    /**
     * Reach within which any player, participant or not, keeps an instance alive.
     */
    private static final double NEARBY = 16.0;
    /** Reach within which a participant keeps their instance alive. */
    private static final double ENGAGED = 128.0;
    /** Store size the last-resort reclaim brings the store back down to. */
    private static final int SAFE_CEILING = 248;
    /** Store size from which a gate triggers an extra sweep. */
    private static final int HIGH_WATER = 192;

    private InstanceHousekeeping() {}

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel level)) return;
            if (level.dimension() != Level.OVERWORLD) return;
            // Only the overworld sweeps, once every 6000 game ticks, so the store is swept once
            // per server and not once per dimension.
            if (level.getGameTime() % SWEEP != 0L) return;
            if (SlrPlayers.none(level)) return;
            sweep(level);
        } finally {
            SlrProfiler.stop("instance-housekeeping", slrTimer);
        }
    }

    /**
     * Remembers the instance a hunter was bound to when logging off inside a dungeon,
     * read from the player's persistent data.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        if (hunter.getServer() == null || !SlrWorlds.inADungeon(hunter.level())) return;
        String bound = hunter.getPersistentData().getString("slr_dungeon_instance");
        if (bound.isBlank()) return;
        try {
            OfflineInstances.get(hunter.getServer()).record(hunter.getUUID(), UUID.fromString(bound));
        } catch (IllegalArgumentException malformed) {
            SlrLog.debug("{} logged off bound to an unreadable instance id {}",
                    hunter.getGameProfile().getName(), bound);
        }
    }

    /** Back online: the hunter's instance no longer needs protecting on their behalf. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter)) return;
        if (hunter.getServer() != null) {
            OfflineInstances.get(hunter.getServer()).forget(hunter.getUUID());
        }
    }

    /** Returns what was cleared, or {@code -1} when switched off or the store could not be read. */
    public static int sweep(ServerLevel level) {
        // -1 is kept apart from 0 so callers can tell "switched off" from "nothing to clear".
        if (!SlrGameRules.enabled(level, SlrGameRules.PRUNE_INSTANCES, true)) return -1;
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(level.getServer());
            int before = data.size();
            // Completed and empty instances, by SoloCraft's own rule.
            int gone = data.pruneCompletedEmptyInstances();
            gone += pruneAbandoned(level, data);
            if (gone > 0) {
                // Removals are only saved if the store is marked dirty.
                data.setDirty();
                // 256 is taken as the store's capacity here and in the other messages.
                SlrLog.debug("cleared {} instance(s); {} of {} still standing",
                        gone, before - gone, 256);
            }
            return gone;
        } catch (RuntimeException | LinkageError problem) {
            // A failed sweep is logged, never allowed to crash the server.
            SlrLog.warn("could not prune dungeon instances: {}", problem.toString());
            return -1;
        }
    }

    /** Removes instances past their lifetime that nobody is in or near, no participant is
     *  close to, and no offline hunter is bound to. */
    private static int pruneAbandoned(ServerLevel level, DungeonInstanceSavedData data) {
        long now = level.getGameTime();
        // Never below a minute, whatever the game rule says.
        long keepFor = Math.max(1_200L, SlrGameRules.count(level,
                SlrGameRules.INSTANCE_LIFETIME, (int) ABANDONED));
        // Instances hunters logged off inside are spared.
        Set<UUID> away = OfflineInstances.get(level.getServer()).protectedInstances();

        List<UUID> expired = new ArrayList<>();
        // The checks below never remove anything; ids are collected first and removed after the
        // loop, so the store is not changed while its list is being walked.
        for (DungeonInstanceSavedData.Instance instance : new ArrayList<>(data.listInstances())) {
            // Age is checked first because it is the cheapest test. Nothing younger than keepFor
            // is touched, whoever is near.
            if (now - instance.createdGameTime() < keepFor) continue;
            if (away.contains(instance.id())) continue;
            if (anybodyNear(level, instance, NEARBY, false)) continue;
            // A participant counts from 128 blocks away, any player from 16.
            if (anybodyNear(level, instance, ENGAGED, true)) continue;
            expired.add(instance.id());
        }

        for (UUID id : expired) {
            data.remove(id);
            SlrLog.debug("released abandoned instance {}", id);
        }
        return expired.size();
    }

    /**
     * Whether a player stands within {@code reach} of any of the instance's volumes.
     * {@code participantsOnly} counts only the instance's participants.
     */
    private static boolean anybodyNear(ServerLevel level, DungeonInstanceSavedData.Instance instance,
                                        double reach, boolean participantsOnly) {
        // One box per volume, so a far second volume does not widen the first.
        List<AABB> boxes = new ArrayList<>();
        for (DungeonInstanceSavedData.Bounds bounds : instance.occupiedVolumes()) {
            boxes.add(AABB.encapsulatingFullBlocks(bounds.min(), bounds.max()).inflate(reach));
        }
        // No recorded volume: nothing to measure against, so count it as occupied.
        if (boxes.isEmpty()) return true;

        // Only players in the instance's own dimension can be near it.
        for (ServerLevel other : level.getServer().getAllLevels()) {
            if (other.dimension() != instance.dimension()) continue;
            for (ServerPlayer player : SlrPlayers.in(other)) {
                // With participantsOnly, non-participants are ignored even when they stand inside
                // a box.
                if (participantsOnly && !instance.participants().contains(player.getUUID())) continue;
                for (AABB box : boxes) {
                    if (box.contains(player.getX(), player.getY(), player.getZ())) return true;
                }
            }
        }
        return false;
    }

    // -- the full-store safety valve -----------------------------------------

    /**
     * Called by a gate before it opens a dungeon. When the store is near its ceiling it
     * sweeps now, and if that is not enough, it reclaims the oldest unattended instances.
     *
     * @return how many instance records were cleared
     */
    public static int makeRoomFor(ServerLevel level) {
        int held = held(level);
        // Below 192 held, a gate costs nothing. An unreadable store counts as -1 and also lands
        // here, so a failed count never triggers removals.
        if (held < HIGH_WATER) return 0;

        int freed = Math.max(0, sweep(level));
        SlrLog.debug("instances: {} of {} held at a gate; released {}",
                held, 256, freed);

        // The store is counted again after the sweep; the reclaim only runs while more than 248
        // remain.
        if (held(level) > SAFE_CEILING) {
            freed += reclaimOldestEmpty(level);
        }
        return freed;
    }

    private static int held(ServerLevel level) {
        try {
            // An empty store returns 0, which the caller treats as below the high-water mark.
            return DungeonInstanceSavedData.get(level).listInstances().size();
        } catch (RuntimeException | LinkageError problem) {
            SlrLog.warn("could not count dungeon instances: {}", problem.toString());
            return -1;
        }
    }

    /** Last resort. Removes the oldest instances nobody is near until the store is back
     *  at the safe ceiling. */
    private static int reclaimOldestEmpty(ServerLevel level) {
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(level.getServer());
            Set<UUID> away = OfflineInstances.get(level.getServer()).protectedInstances();
            List<DungeonInstanceSavedData.Instance> candidates = new ArrayList<>();
            for (DungeonInstanceSavedData.Instance instance : data.listInstances()) {
                // Unlike the sweep, age does not matter here: any unattended instance may go,
                // however young.
                if (anybodyNear(level, instance, NEARBY, false)) continue;
                // A participant close by keeps their instance.
                if (anybodyNear(level, instance, ENGAGED, true)) continue;
                candidates.add(instance);
            }
            // Instances hunters logged off inside go last; age breaks ties.
            candidates.sort(Comparator
                    .comparing((DungeonInstanceSavedData.Instance i) -> away.contains(i.id()))
                    .thenComparingLong(DungeonInstanceSavedData.Instance::createdGameTime));
            // For example, 252 held gives 4 to remove. A result of zero or below removes nothing,
            // because the loop breaks at once.
            int want = data.listInstances().size() - SAFE_CEILING;
            int gone = 0;
            for (DungeonInstanceSavedData.Instance instance : candidates) {
                if (gone >= want) break;
                data.remove(instance.id());
                gone++;
            }
            if (gone > 0) {
                data.setDirty();
                SlrLog.info("instance store was full; reclaimed {} unattended instance(s)", gone);
            } else if (!candidates.isEmpty() || want > 0) {
                SlrLog.warn("instance store is full and every instance is occupied; "
                        + "gates will refuse until a party leaves one");
            }
            return gone;
        } catch (RuntimeException | LinkageError problem) {
            SlrLog.warn("could not reclaim dungeon instances: {}", problem.toString());
            // A failed reclaim reports 0 freed, so makeRoomFor still returns the sweep's count.
            return 0;
        }
    }

    /** How many instances the store holds, out of 256. */
    public static String census(ServerLevel level) {
        try {
            return DungeonInstanceSavedData.get(level.getServer()).size() + " of "
                    + 256;
        } catch (RuntimeException | LinkageError problem) {
            return "unreadable";
        }
    }

    /** What the sweep would and would not clear, one line per instance. */
    public static List<String> explain(ServerLevel level) {
        List<String> out = new ArrayList<>();
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(level.getServer());
            long now = level.getGameTime();
            long keepFor = Math.max(1_200L, SlrGameRules.count(level,
                    SlrGameRules.INSTANCE_LIFETIME, (int) ABANDONED));
            Set<UUID> away = OfflineInstances.get(level.getServer()).protectedInstances();
            for (DungeonInstanceSavedData.Instance instance : data.listInstances()) {
                long age = now - instance.createdGameTime();
                String why;
                // The checks run in the same order as pruneAbandoned, so each line shows the first
                // reason an instance survives.
                if (age < keepFor) {
                    why = "kept: " + age + " ticks old, needs " + keepFor;
                } else if (away.contains(instance.id())) {
                    why = "kept: a hunter logged off inside it";
                } else if (anybodyNear(level, instance, NEARBY, false)) {
                    why = "kept: somebody is standing in it";
                } else if (anybodyNear(level, instance, ENGAGED, true)) {
                    why = "kept: a participant is beside it";
                } else {
                    why = "would go";
                }
                // Only the first eight characters of the id are shown, which is the UUID's first
                // group.
                out.add(instance.id().toString().substring(0, 8)
                        + "  " + instance.dungeonId().getPath()
                        + (instance.completed() ? " [cleared]" : "")
                        + "  " + why);
            }
        } catch (RuntimeException | LinkageError problem) {
            out.add("could not read: " + problem);
        }
        return out;
    }
}
