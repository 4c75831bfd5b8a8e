package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.api.HunterMana;
import net.solocraft.api.HunterProgress;
import net.solocraft.api.HunterStats;
import net.solocraft.dungeon.DungeonScalableEntity;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.dungeon.runtime.DungeonEncounterRuntime;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonLevelHelper;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.dungeon.runtime.SnowRedGateArenaManager;
import net.solocraft.item.HunterIDItem;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.HunterEvaluationRules;
import net.solocraft.util.PlayerEntryGenerationGuard;
import net.solocraft.util.ShadowMonarchManager;
import net.solocraft.util.SystemAuthorityManager;
import net.solocraft.util.TrueMonarchRules;
import net.solocraft.util.VesselProgressionManager;

/**
 * Static bridge to SoloCraft's hunter, mana, shadow and dungeon state. Most reads return
 * neutral defaults when the entity or its SoloCraft data is missing.
 *
 * <p>{@link #verifyLinkage()} touches the SoloCraft dungeon classes the addon links against
 * and logs and rethrows any linkage failure.
 */
public final class SoloCraftCompat {

    /** SoloCraft's mod id. */
    public static final String SOLOCRAFT_MOD_ID = "sololeveling";

    /** {@code PlayerVariables.JOB} value for the Shadow Monarch job. */
    private static final double JOB_SHADOW_MONARCH = 1.0;

    /**
     * Static-only holder; never instantiated.
     */
    private SoloCraftCompat() {}

    /** The player's SoloCraft hunter level ({@code 0} for a null entity). */
    public static double getHunterLevel(@Nullable Entity entity) {
        return entity == null ? 0 : HunterStats.level(entity);
    }

    /** The player's SoloCraft progress level ({@code 0} for a null entity). */
    public static int getProgressLevel(@Nullable Entity entity) {
        return entity == null ? 0 : HunterProgress.level(entity);
    }

    /** The player's SoloCraft rank text, or an empty string when it is unset or unreadable. */
    public static String getHunterRankName(@Nullable Entity entity) {
        if (entity == null) return "";
        String rank = HunterProgress.rank(entity);
        return rank == null ? "" : rank;
    }

    /**
     * The player's SoloCraft rank as an ordinal clamped to E..S, {@code 0} when the rank text
     * is missing or cannot be parsed.
     */
    public static int getHunterRankNumber(@Nullable Entity entity) {
        // A parsed rank above S reads as S and one below E reads as E. Rank text that is missing
        // or unparseable gives 0, which callers can tell apart from E.
        return getHunterRank(entity)
            .map(rank -> Math.max(DungeonRank.E.numeric(), Math.min(DungeonRank.S.numeric(), rank.numeric())))
            .orElse(0);
    }

    /** The player's SoloCraft rank as a {@link DungeonRank}, or empty when unset/unreadable. */
    public static Optional<DungeonRank> getHunterRank(@Nullable Entity entity) {
        return DungeonRank.tryParse(getHunterRankName(entity));
    }

    /**
     * The player's stored SoloCraft hunter rank ordinal, clamped to {@code 0..S}
     * ({@code 0} for a null entity).
     */
    public static int getEarnedHunterRank(@Nullable Entity entity) {
        // Unlike getHunterRankNumber, this reads the stored ordinal rather than the rank text, so
        // 0 here is a real lower bound and not a "could not read" marker.
        return entity == null ? 0 : Math.max(0, Math.min(DungeonRank.S.numeric(), HunterProgress.hunterRank(entity)));
    }

    /** The player's current mana ({@code 0} for a null entity). */
    public static double getCurrentMana(@Nullable Entity entity) {
        return entity == null ? 0 : HunterMana.current(entity);
    }

    /** The player's current maximum mana pool ({@code 0} for a null entity). */
    public static double getMaximumMana(@Nullable Entity entity) {
        return entity == null ? 0 : HunterMana.maximum(entity);
    }

    /** True when SoloCraft reports the player's mana as free. */
    public static boolean hasFreeMana(@Nullable Entity entity) {
        return entity != null && HunterMana.isFree(entity);
    }

    /** True when the player's job is SoloCraft's Shadow Monarch. */
    public static boolean isShadowMonarch(@Nullable Entity entity) {
        // This is an exact double match. Any other JOB value, or a player without variables, reads
        // false.
        return playerVariables(entity).map(vars -> vars.JOB == JOB_SHADOW_MONARCH).orElse(false);
    }

    /**
     * True when SoloCraft's vessel progression reports the player as the Shadow Monarch.
     * Non-players, players without SoloCraft variables and failed checks read false.
     */
    public static boolean isShadowMonarchVessel(@Nullable Entity entity) {
        // Only players with SoloCraft variables reach the vessel manager. A failure there is
        // logged at debug level and reads as not a vessel.
        if (!(entity instanceof Player) || playerVariables(entity).isEmpty()) return false;
        try {
            return VesselProgressionManager.isShadowMonarch(entity);
        } catch (RuntimeException | LinkageError unreadable) {
            SlrLog.debug("vessel check failed for {}: {}", entity.getName().getString(), unreadable.toString());
            return false;
        }
    }

    /** True when the True Monarch Black Heart trait is active. */
    public static boolean hasTrueMonarchBlackHeart(@Nullable Entity entity) {
        return playerVariables(entity).map(vars -> TrueMonarchRules.hasBlackHeart(vars.trueMonarchHeart)).orElse(false);
    }

    /**
     * The owner UUID of a shadow entity, or null for any non-shadow entity. Any failure of the
     * SoloCraft lookup also yields null.
     */
    @Nullable
    public static java.util.UUID shadowOwnerOf(@Nullable Entity entity) {
        if (entity == null) return null;
        try {
            // Either shadow test is enough. A non-shadow returns null before the owner lookup
            // runs, and a LinkageError also degrades to null.
            if (!ShadowMonarchManager.isShadowEntity(entity) && !ShadowMonarchManager.isTrackedShadowEntity(entity)) return null;
            return ShadowMonarchManager.getShadowOwnerUUID(entity);
        } catch (RuntimeException | LinkageError unreadable) {
            return null;
        }
    }

    /**
     * Deducts {@code cost} mana from the player and syncs the capability. A non-positive cost
     * always succeeds; otherwise returns {@code false} when the player lacks the mana or has no
     * SoloCraft variables.
     */
    public static boolean spendMana(Player player, int cost) {
        // A cost of zero or less succeeds without touching variables, even for a player who has no
        // SoloCraft data.
        if (cost <= 0) return true;
        return playerVariables(player).map(vars -> {
            // The full cost must be covered, so a partial payment is never taken.
            if (vars.MP < cost) return false;
            vars.MP = Math.max(0.0D, vars.MP - cost);
            vars.syncPlayerVariables(player);
            return true;
        }).orElse(false);
    }

    /**
     * Adds mana to the player, capped at the current maximum, and syncs the capability.
     * Returns the amount actually added (0 at the cap or without SoloCraft variables).
     */
    public static double restoreMana(Player player, double amount) {
        if (amount <= 0.0D) return 0.0D;
        // The cap comes from HunterMana, read before the lambda, not from the variables. For
        // example, with MP 90, a maximum of 100 and an amount of 25, MP becomes 100 and 10 is
        // returned.
        double maximum = getMaximumMana(player);
        return playerVariables(player).map(vars -> {
            // If MP is already at or above the cap, it is left as is and not pulled down.
            if (vars.MP >= maximum) return 0.0D;
            double before = vars.MP;
            vars.MP = Math.min(maximum, vars.MP + amount);
            vars.syncPlayerVariables(player);
            return vars.MP - before;
        }).orElse(0D);
    }

    /** The player's shadow storage capacity in shadow places ({@code 0} without SoloCraft variables). */
    public static double shadowStorageCapacity(@Nullable Entity entity) {
        return playerVariables(entity).map(vars -> vars.shadowstorage).orElse(0D);
    }

    /** The player's current shadow storage usage in shadow places. */
    public static double shadowStorageUsed(@Nullable Entity entity) {
        return playerVariables(entity).map(vars -> vars.shadowstorageusage).orElse(0D);
    }

    /** The number of free shadow storage places, as computed by SoloCraft's True Monarch rules. */
    public static int freeShadowStorage(@Nullable Entity entity) {
        return playerVariables(entity)
            .map(vars -> TrueMonarchRules.freeShadowStorage(vars.trueMonarchHeart, vars.shadowstorage, vars.shadowstorageusage))
            .orElse(0);
    }

    /** True when at least one shadow storage place is free. */
    public static boolean hasShadowStorageRoom(@Nullable Entity entity) {
        return freeShadowStorage(entity) > 0;
    }

    /** True when the True Monarch rules grant unlimited shadow storage. */
    public static boolean hasUnlimitedShadowStorage(@Nullable Entity entity) {
        return playerVariables(entity).map(vars -> TrueMonarchRules.hasUnlimitedShadowStorage(vars.trueMonarchHeart)).orElse(false);
    }

    /**
     * Sets the player's raw shadow storage capacity and syncs the capability. Returns false
     * when the value is already set or the player has no SoloCraft variables.
     */
    public static boolean setShadowStorageCapacity(@Nullable Player player, double places) {
        if (player == null) return false;
        return playerVariables(player).map(vars -> {
            // Double.compare treats NaN as equal to NaN and tells 0.0 from -0.0. An unchanged
            // value skips the sync.
            if (Double.compare(vars.shadowstorage, places) == 0) return false;
            vars.shadowstorage = places;
            vars.syncPlayerVariables(player);
            return true;
        }).orElse(false);
    }

    /**
     * True when the player is bound to a dungeon run: either the instance tag is set or the
     * SoloCraft {@code dungeoning} flag is on.
     */
    public static boolean isDungeonBound(ServerPlayer player) {
        if (player == null) return false;
        // getString yields an empty string for an absent key. A non-blank instance tag counts as
        // bound even when the SoloCraft flag is off.
        if (!player.getPersistentData().getString(SoloCraftTags.INSTANCE).isBlank()) return true;
        return playerVariables(player).map(vars -> vars.dungeoning).orElse(false);
    }

    /**
     * Clears both the addon's dungeon tags and SoloCraft's {@code dungeoning} flag, removing the
     * player from the bound instance first. Returns whether the player was bound beforehand.
     */
    public static boolean unbindFromDungeon(ServerPlayer player) {
        if (player == null) return false;
        // This is captured before any tag is removed, because afterwards isDungeonBound would read
        // false.
        boolean was = isDungeonBound(player);
        CompoundTag data = player.getPersistentData();
        // The instance id is read before the INSTANCE tag is removed below, so the player still
        // leaves that instance.
        leaveBoundInstance(player, data.getString(SoloCraftTags.INSTANCE));
        // This runs on every unbind, whether or not the player was bound.
        PlayerEntryGenerationGuard.invalidate(player);
        data.remove(SoloCraftTags.INSTANCE);
        data.remove(SoloCraftTags.LEGACY_DUNGEON);
        data.remove("slr_red_gate_territory");
        data.remove("slr_red_gate_wave_notice");
        // These flags are written as false rather than removed, so the keys stay present after an
        // unbind.
        data.putBoolean("slr_procedural_dungeon", false);
        data.putBoolean("slr_procedural_red_gate", false);
        playerVariables(player).ifPresent(vars -> {
            vars.dungeoning = false;
            vars.syncPlayerVariables(player);
        });
        return was;
    }

    /**
     * True when the dungeon instance named by {@code raw} is a Red Gate arena instance, whose
     * own handling owns the player's death. Missing, malformed or unreadable ids read false.
     */
    public static boolean deathIsTheirsToHandle(ServerPlayer player, String raw) {
        // A null or blank id reads false before any UUID parsing.
        if (player == null || raw == null || raw.isBlank()) return false;
        try {
            // A malformed id makes fromString throw, which lands in the catch. A valid id with no
            // stored instance reads false.
            return DungeonInstanceSavedData.get(player.serverLevel()).getInstance(java.util.UUID.fromString(raw))
                .map(SnowRedGateArenaManager::isArenaInstance)
                .orElse(false);
        } catch (RuntimeException | LinkageError unreadable) {
            return false;
        }
    }

    /**
     * Removes the player from the dungeon instance named by {@code raw}, if it exists, and
     * prunes completed empty instances. Malformed ids are ignored.
     */
    private static void leaveBoundInstance(ServerPlayer player, String raw) {
        if (raw == null || raw.isBlank()) return;
        java.util.UUID id;
        // A malformed id returns silently. Only failures in the lookup and exit below are logged.
        try { id = java.util.UUID.fromString(raw); } catch (IllegalArgumentException malformed) { return; }
        try {
            DungeonInstanceSavedData data = DungeonInstanceSavedData.get(player.serverLevel());
            data.getInstance(id).ifPresent(instance -> {
                // The participant is removed before the arena manager is notified and completed
                // empty instances are pruned, so this player no longer counts toward the instance
                // when they look at it.
                DungeonEncounterRuntime.clearHighlightsFor(player, instance);
                instance.removeParticipant(player.getUUID());
                SnowRedGateArenaManager.onParticipantExited(player.getServer(), instance);
                data.pruneCompletedEmptyInstances();
            });
        } catch (RuntimeException | LinkageError problem) {
            SlrLog.warn("could not take {} out of dungeon instance {}: {}",
                player.getGameProfile().getName(), raw, problem.toString());
        }
    }

    /** SoloCraft's global hunter level cap for the given level. */
    public static int levelCap(@Nullable LevelAccessor level) {
        return SystemAuthorityManager.levelCap(level);
    }

    /** True when SoloCraft reports the finale as available to the entity. */
    public static boolean isFinaleAvailable(@Nullable Entity entity) {
        return entity != null && SystemAuthorityManager.isFinaleAvailable(entity);
    }

    /** True when the player's {@code berumax} variable is positive, i.e. the player owns Beru. */
    public static boolean ownsBeruShadow(@Nullable Entity entity) {
        return playerVariables(entity).map(vars -> vars.berumax > 0).orElse(false);
    }

    /**
     * Empty for a null entity. The capability result is cast to the typed Optional, and a null
     * result is treated as empty.
     */
    private static Optional<SololevelingModVariables.PlayerVariables> playerVariables(@Nullable Entity entity) {
        if (entity == null) return Optional.empty();
        @SuppressWarnings("unchecked")
        Optional<SololevelingModVariables.PlayerVariables> variables =
            (Optional<SololevelingModVariables.PlayerVariables>) (Optional<?>) entity.getCapability(
                SololevelingModVariables.PLAYER_VARIABLES_CAPABILITY, null);
        return variables == null ? Optional.empty() : variables;
    }

    /** @return the entity's SoloCraft dungeon level as reported by {@link DungeonLevelHelper#levelOf}. */
    public static double getEntityLevel(@Nullable Entity entity) {
        // A null entity goes straight to the helper; no local 0 default is applied here.
        return DungeonLevelHelper.levelOf(entity);
    }

    /** Writes the mob's dungeon level through SoloCraft's level helper. */
    public static void setEntityLevel(LivingEntity entity, int level) {
        DungeonLevelHelper.setEntityLevel(entity, level);
    }

    /** Clamps a requested dungeon mob level through SoloCraft's level helper. */
    public static int clampLevel(double requested, int minimum, int maximum) {
        return DungeonLevelHelper.clampLevel(requested, minimum, maximum);
    }

    /** True when the entity carries the runtime dungeon-spawn flag. */
    public static boolean isDungeonSpawned(@Nullable Entity entity) {
        // getBoolean reads false when the tag is absent.
        return entity != null && entity.getPersistentData().getBoolean(SoloCraftTags.RUNTIME_SPAWN);
    }

    /** The entity's persistent dungeon-instance tag, or an empty string. */
    public static String getDungeonInstanceId(@Nullable Entity entity) {
        return entity == null ? "" : entity.getPersistentData().getString(SoloCraftTags.INSTANCE);
    }

    /**
     * Empty for a null entity or when the encounter tag is absent.
     */
    public static String getDungeonEncounterId(@Nullable Entity entity) {
        return entity == null ? "" : entity.getPersistentData().getString(SoloCraftTags.ENCOUNTER);
    }

    /**
     * A null entity is NORMAL. Otherwise the tag text, which is empty when absent, goes to
     * MobTier.fromId.
     */
    public static fr.jallanor.slrdungeons.api.MobTier getDungeonRole(@Nullable Entity entity) {
        if (entity == null) return fr.jallanor.slrdungeons.api.MobTier.NORMAL;
        return fr.jallanor.slrdungeons.api.MobTier.fromId(
            entity.getPersistentData().getString(SoloCraftTags.ROLE));
    }

    /** The mob's stored base XP ({@code -1} when the tag is absent). */
    public static int getDungeonBaseXp(@Nullable Entity entity) {
        if (entity == null) return -1;
        CompoundTag tags = entity.getPersistentData();
        // The contains check is needed because getInt reads 0 for a missing key, which could not
        // be told apart from a stored base XP of 0.
        return tags.contains(SoloCraftTags.BASE_XP) ? tags.getInt(SoloCraftTags.BASE_XP) : -1;
    }

    // ---------------------------------------------------------------------------------------
    // Procedural-gate rank bridge.
    // fr.jallanor.slrdungeons.api.DungeonRank is the addon's rank model; net.solocraft.dungeon.
    // ProceduralDungeonRank is SoloCraft's.
    // ---------------------------------------------------------------------------------------

    /** The per-mob rank stamped on a procedurally spawned mob, or empty when absent/unparseable. */
    public static Optional<DungeonRank> getSpawnedRank(@Nullable Entity entity) {
        if (entity == null) return Optional.empty();
        String raw = entity.getPersistentData().getString(SoloCraftTags.PROCEDURAL_MOB_RANK);
        return DungeonRank.tryParse(raw);
    }

    /**
     * Maps a gate rank onto SoloCraft's procedural rank. Ranks above {@link DungeonRank#S}
     * clamp to {@link ProceduralDungeonRank#S}.
     */
    public static ProceduralDungeonRank toSoloCraftRank(DungeonRank rank) {
        // This is an exhaustive enum switch expression: a new DungeonRank constant without a case
        // here stops compilation.
        return switch (rank) {
            case E -> ProceduralDungeonRank.E;
            case D -> ProceduralDungeonRank.D;
            case C -> ProceduralDungeonRank.C;
            case B -> ProceduralDungeonRank.B;
            case A -> ProceduralDungeonRank.A;
            case S, SS, NATIONAL, GOD -> ProceduralDungeonRank.S;
        };
    }

    /** Maps a SoloCraft rank back onto the addon's rank model ({@code E} for null). */
    public static DungeonRank fromSoloCraftRank(ProceduralDungeonRank rank) {
        // The round trip goes through numericRank, and a null rank reads as E.
        return rank == null ? DungeonRank.E : DungeonRank.fromNumeric(rank.numericRank);
    }

    /**
     * The SoloCraft licence a gate of {@code gate} rank demands. SoloCraft's rank system stops at
     * {@link DungeonRank#S}, so gates beyond it demand S; every other gate demands its own rank.
     */
    public static DungeonRank licenceRank(DungeonRank gate) {
        // For example, a GOD gate demands an S licence and a C gate demands C.
        return gate.beyondSoloCraft() ? DungeonRank.S : gate;
    }

    // ---------------------------------------------------------------------------------------
    // Licence raising: the only write into the SoloCraft rank track. It only ever raises the
    // stored rank ordinals, writing max(current, required).
    // ---------------------------------------------------------------------------------------

    /**
     * Raises the player's SoloCraft rank to at least the licence rank of {@code requiredRank},
     * also updating the rank name and refreshing the player's Hunter ID items.
     *
     * @return true when the rank was written (false when already high enough or unreadable)
     */
    public static boolean raiseLicence(@Nullable ServerPlayer player, @Nullable DungeonRank requiredRank) {
        if (player == null || requiredRank == null) return false;
        // Gates beyond S collapse to S's ordinal here, so the raise never writes past S.
        int required = licenceRank(requiredRank).numeric();
        // This early exit compares against the parsed rank text, not the stored HunterRank
        // ordinal. Unreadable text reads as 0, so a write is then attempted.
        if (getHunterRankNumber(player) >= required) return false;
        boolean written = playerVariables(player).map(variables -> {
            // The max keeps the write raise-only. A NaN stored rank reads as 0, so the required
            // ordinal wins.
            variables.HunterRank = Math.max(boundedRank(variables.HunterRank), required);
            variables.prevRank = Math.max(boundedRank(variables.prevRank), required);
            variables.prevLevel = variables.Level;
            // The name always comes from required, even when the max above kept a higher stored
            // ordinal.
            variables.ranking = HunterEvaluationRules.rankName(required);
            variables.syncPlayerVariables(player);
            return true;
        }).orElse(false);
        // The Hunter ID items are refreshed only after a write. A refresh failure is logged at
        // debug level and still returns true, since the rank is already synced.
        if (written) {
            try {
                HunterIDItem.refreshAll(player);
            } catch (RuntimeException | LinkageError unreadable) {
                SlrLog.debug("could not refresh {}'s Hunter ID: {}", player.getGameProfile().getName(),
                    unreadable.toString());
            }
        }
        return written;
    }

    /** A stored rank value as an integer ordinal clamped to {@code 0..S} ({@code 0} for NaN). */
    private static int boundedRank(double rank) {
        // NaN reads as 0. Other values are floored and then clamped to 0..S, so 3.9 becomes 3
        // before the clamp and -2 becomes 0.
        if (Double.isNaN(rank)) return 0;
        return (int) Math.max(0.0D, Math.min(DungeonRank.S.numeric(), Math.floor(rank)));
    }

    /** The SoloCraft dungeon dimension path a gate of {@code rank} uses; E and D share one. */
    public static String dungeonDimensionPath(DungeonRank rank) {
        return switch (rank) {
            // E and D gates share the D dimension path.
            case E, D -> "dungeon_dimension_d";
            case C -> "dungeon_dimension_c";
            case B -> "dungeon_dimension_b";
            case A -> "dungeon_dimension_a";
            case S, SS, NATIONAL, GOD -> "dungeon_dimension_s";
        };
    }

    /** True for the E and D ranks. */
    public static boolean isLowRankBalanced(DungeonRank rank) {
        return rank == DungeonRank.E || rank == DungeonRank.D;
    }

    /**
     * SoloCraft's relative dungeon body scale. Non-scalable entities are normal-sized.
     */
    public static float getDungeonScale(@Nullable Entity entity) {
        // A null entity fails the instanceof test and also reads 1.0.
        return entity instanceof DungeonScalableEntity scalable ? scalable.getDungeonScale() : 1.0F;
    }

    /** Loads the SoloCraft dungeon classes the addon links against; logs and rethrows on failure. */
    public static void verifyLinkage() {
        try {
            // Each class literal makes the JVM resolve the class, so a missing one throws
            // NoClassDefFoundError here rather than at first use.
            Class<?> levels = DungeonLevelHelper.class;
            Class<?> adapter = DungeonMobLevelAdapter.class;
            Class<?> scalable = DungeonScalableEntity.class;
            Class<?> ranks = ProceduralDungeonRank.class;
            SlrLog.info("Linked against SoloCraft: {}, {}, {}, {}",
                levels.getSimpleName(), adapter.getSimpleName(),
                scalable.getSimpleName(), ranks.getSimpleName());
        } catch (Throwable linkage) {
            SlrLog.error("SoloCraft API linkage check failed. The installed SoloCraft build is missing classes "
                + "this addon needs - check that it is 1.3.1 or newer.", linkage);
            // The error is rethrown after logging so the caller sees the linkage failure.
            throw linkage;
        }
    }

    /** True when the entity is a player on the server side. */
    public static boolean isRealPlayer(@Nullable Entity entity) {
        // Client-side players and all non-players read false.
        return entity instanceof Player player && !player.level().isClientSide();
    }
}
