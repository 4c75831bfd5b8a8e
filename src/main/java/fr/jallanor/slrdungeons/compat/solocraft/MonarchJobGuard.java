package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.JobSkillManager;
import net.solocraft.util.VesselManager;

/**
 * Remembers players seen as the Shadow Monarch and gives the job back when they
 * lose it while still holding the Ashborn roster under the same reset generation.
 * Controlled by the {@code KEEP_MONARCH_JOB} game rule.
 */
public final class MonarchJobGuard {

    /** Stored in the player's persisted data: set once the player was seen as the Shadow Monarch. */
    private static final String TAG_SEEN = "slrdungeons_monarch_vessel_seen";

    /** The reset generation the witness was recorded under. */
    private static final String TAG_GENERATION = "slrdungeons_monarch_vessel_generation";

    /** SoloCraft's shadow roster compound on the player. */
    private static final String ROSTER_ROOT = "sololeveling_shadow_monarch";

    /** SoloCraft's shadow reset counter on the player. */
    private static final String RESET_GENERATION = "sl_shadow_reset_generation";

    /** The Ashborn's job id. */
    private static final int SHADOW_MONARCH_JOB = 1;
    /**
     * Job id for a player with no job. guard() only restores when vars.JOB reads this value.
     */
    private static final int NO_JOB = 0;

    /** Ticks between checks. */
    private static final int POLL = 20 * 5;

    /** Ticks after login or respawn before the guard acts. */
    private static final int SETTLE_TICKS = 20 * 10;

    /** Server tick at which each player arrived, removed at logout. */
    private static final Map<UUID, Integer> ARRIVED = new HashMap<>();

    /** Players whose job we failed to give back and will only be offered again at their next login. */
    private static final Set<UUID> WAITING_FOR_LOGIN = new HashSet<>();

    private MonarchJobGuard() {}

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Cheap checks run before reading SoloCraft's variables; a player parked in
        // WAITING_FOR_LOGIN is skipped on every poll until they log in again.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!SlrPoll.due(player, POLL)) return;
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.KEEP_MONARCH_JOB, true)) return;
        if (!player.isAlive()) return;
        if (!settled(player)) return;
        if (WAITING_FOR_LOGIN.contains(player.getUUID())) return;

        SololevelingModVariables.PlayerVariables vars = variables(player);
        if (vars == null) return;
        guard(player, vars);
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Arrival is stamped here so settled() counts the settle delay from the login itself
        // rather than from the first poll.
        ARRIVED.put(player.getUUID(), player.server.getTickCount());
        // A fresh login is a fresh chance to restore someone who was locked out.
        WAITING_FOR_LOGIN.remove(player.getUUID());
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // Re-settle after a respawn before touching the job again.
        if (event.getEntity() instanceof ServerPlayer player) {
            ARRIVED.put(player.getUUID(), player.server.getTickCount());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both entries are dropped at logout so the static maps only hold online players.
        ARRIVED.remove(event.getEntity().getUUID());
        WAITING_FOR_LOGIN.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ARRIVED.clear();
        WAITING_FOR_LOGIN.clear();
    }

    /**
     * Forget the witness. Returns whether there was anything to forget.
     */
    public static boolean forget(ServerPlayer player) {
        // A null player has nothing stored, so this reports false without touching any data.
        if (player == null) return false;
        CompoundTag persisted = persisted(player);
        boolean had = persisted.getBoolean(TAG_SEEN);
        persisted.remove(TAG_SEEN);
        persisted.remove(TAG_GENERATION);
        if (had) SlrLog.debug("monarch job: forgot {} on request", player.getGameProfile().getName());
        return had;
    }

    /** Does this player still hold the witness? */
    public static boolean remembers(Player player) {
        return player != null && persisted(player).getBoolean(TAG_SEEN);
    }

    /**
     * A current Shadow Monarch refreshes the witness. Anyone else is looked at only while the
     * witness is still held.
     */
    private static void guard(ServerPlayer player, SololevelingModVariables.PlayerVariables vars) {
        CompoundTag persisted = persisted(player);
        CompoundTag data = player.getPersistentData();
        long generation = data.getLong(RESET_GENERATION);
        int job = (int) vars.JOB;

        if (MonarchIdentity.shadowMonarch(player)) {
            remember(player, persisted, generation);
            // A Shadow Monarch who still has a job needs nothing more; only a job of NO_JOB
            // continues.
            if (job != NO_JOB) return;
            // A Shadow Monarch with no job: fall through and check whether it can be given back.
        } else {
            if (!persisted.getBoolean(TAG_SEEN)) return;
        }

        String name = player.getGameProfile().getName();

        // The witness ends when the player takes another job or vessel, loses the
        // roster, or has their shadow progress reset.
        VesselManager.VesselDefinition current;
        // If the vessel cannot be read, this poll is skipped with the witness kept, and the next
        // poll tries again.
        try {
            current = VesselManager.currentDefinition(player);
        } catch (RuntimeException | LinkageError nope) {
            SlrLog.debug("monarch job: could not read {}'s vessel: {}", name, nope.toString());
            return;
        }
        String reason = null;
        // The first reason that matches ends the witness. A generation that was never stored reads
        // as 0 and is compared like any other.
        if (job != NO_JOB && job != SHADOW_MONARCH_JOB) {
            reason = "took job " + job;
        } else if (current != null && current.jobId() != SHADOW_MONARCH_JOB) {
            reason = "took the " + current.name() + " vessel";
        } else if (!data.contains(ROSTER_ROOT, net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            reason = "has no shadow roster any more";
        } else if (persisted.getLong(TAG_GENERATION) != generation) {
            reason = "had their shadow progress reset";
        }
        if (reason != null) {
            persisted.remove(TAG_SEEN);
            persisted.remove(TAG_GENERATION);
            SlrLog.debug("monarch job: forgot {}, who {}", name, reason);
            return;
        }

        // Holding SHADOW_MONARCH_JOB already means there is nothing to restore.
        if (job != NO_JOB) return;
        // A vessel type SoloCraft has no definition for is left alone.
        if (current == null && vars.vesselType != null && !vars.vesselType.isBlank()) return;
        restore(player);
    }

    /**
     * Records the player as the Shadow Monarch under the given reset generation.
     */
    private static void remember(ServerPlayer player, CompoundTag persisted, long generation) {
        // The tags are written and logged only when the seen flag or the generation changes, so a
        // steady Monarch logs once per reset generation.
        if (persisted.getBoolean(TAG_SEEN) && persisted.getLong(TAG_GENERATION) == generation) return;
        persisted.putBoolean(TAG_SEEN, true);
        persisted.putLong(TAG_GENERATION, generation);
        SlrLog.debug("monarch job: remembering {} as the Shadow Monarch (reset generation {})",
                player.getGameProfile().getName(), generation);
    }

    /**
     * Every outcome except SUCCESS adds the player to WAITING_FOR_LOGIN, so a failed restore is
     * not retried every five seconds.
     */
    private static void restore(ServerPlayer player) {
        String name = player.getGameProfile().getName();
        VesselManager.AssignmentResult result;
        int limit;
        try {
            VesselManager.VesselDefinition ashborn = VesselManager.definitionForJob(SHADOW_MONARCH_JOB);
            if (ashborn == null) {
                WAITING_FOR_LOGIN.add(player.getUUID());
                SlrLog.warn("monarch job: SoloCraft has no vessel for job {}; cannot restore {}",
                        SHADOW_MONARCH_JOB, name);
                return;
            }
            result = VesselManager.assignPlayer(player, ashborn, true);
            // The limit is read inside the try block so a SoloCraft failure here takes the same
            // path as a failed assignment.
            limit = VesselManager.vesselLimit(player);
            // Skills are synced only after a successful assignment.
            if (result == VesselManager.AssignmentResult.SUCCESS) JobSkillManager.syncJobSkills(player);
        } catch (RuntimeException | LinkageError failed) {
            WAITING_FOR_LOGIN.add(player.getUUID());
            SlrLog.warn("monarch job: SoloCraft refused to restore {}: {}", name, failed.toString());
            return;
        }

        if (result == VesselManager.AssignmentResult.SUCCESS) {
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.monarch.job_restored"),
                    ChatFormatting.DARK_PURPLE));
            SlrLog.info("monarch job: restored the Shadow Monarch to {} (slrKeepMonarchJob)", name);
        } else if (result == VesselManager.AssignmentResult.LOCKED) {
            WAITING_FOR_LOGIN.add(player.getUUID());
            player.sendSystemMessage(SystemAuthority.say(player,
                    Component.translatable("message.slrdungeons.monarch.job_locked", limit),
                    ChatFormatting.GRAY));
            SlrLog.info("monarch job: could not restore {}: the Shadow Monarch's claim limit ({}) is reached",
                    name, limit);
        } else {
            WAITING_FOR_LOGIN.add(player.getUUID());
            SlrLog.warn("monarch job: SoloCraft answered {} restoring {}", result, name);
        }
    }

    // === Plumbing ===

    /** Has the login settled enough for a job we write not to be undone by another one? */
    private static boolean settled(ServerPlayer player) {
        int now = player.server.getTickCount();
        // The first sighting counts as the arrival.
        Integer arrived = ARRIVED.putIfAbsent(player.getUUID(), now);
        // The first sighting stores the arrival and returns false. A player is settled only when
        // more than SETTLE_TICKS have passed: arriving at tick 1000, they are settled from tick
        // 1201.
        return arrived != null && now - arrived > SETTLE_TICKS;
    }

    /** Null when SoloCraft's player variables are not available. */
    @Nullable
    private static SololevelingModVariables.PlayerVariables variables(ServerPlayer player) {
        // The raw cast adapts the capability lookup. Both a null result and an empty Optional come
        // back as null.
        Optional<SololevelingModVariables.PlayerVariables> found = (Optional) player.getCapability(
                SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        return found == null ? null : found.orElse(null);
    }

    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // The sub-compound is created on first use so the witness tags always have somewhere to
        // live.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }
}
