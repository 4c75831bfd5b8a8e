package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.EnumSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.solocraft.init.SololevelingModGameRules;
import net.solocraft.procedures.XPGainProcedure;
import net.solocraft.util.LevelCapRules;

/**
 * Pays base XP to the player credited with killing a dungeon creature, scaled by the creature's level
 * and tier and by the kill and hunter XP gamerules.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class HunterKillXp {
    /** Marks a creature whose spawn cause pays no XP. */
    public static final String TAG_UNEARNED = "slrdungeons_unearned_kill";

    /** Spawn causes that pay no XP. */
    private static final Set<MobSpawnType> UNEARNED = EnumSet.of(
            MobSpawnType.COMMAND, MobSpawnType.SPAWN_EGG, MobSpawnType.SPAWNER,
            MobSpawnType.TRIAL_SPAWNER, MobSpawnType.DISPENSER);

    /** A normal kill pays 1/LEVEL_SHARE of the XP required for the creature's level. */
    public static final double LEVEL_SHARE = 200.0;

    /** Landmark creatures that pay no XP. */
    private static final String TAG_INSTRUCTOR = "slrdungeons_landmark_instructor";
    /**
     * Tags checked by worthless(); the instructor and the quartermaster landmarks pay nothing.
     */
    private static final String TAG_QUARTERMASTER = "slrdungeons_landmark_quartermaster";

    private HunterKillXp() {}

    /**
     * Tags non-shadow dungeon creatures spawned by an unearned cause.
     *
     * @param event normal NeoForge entity spawn hook
     */
    @SubscribeEvent
    public static void onFinalizeSpawn(FinalizeSpawnEvent event) {
        // The tag goes into persistent data at spawn, so it stays with the creature even after the
        // spawn cause is gone. Shadows are never tagged.
        if (event.getEntity() instanceof DungeonMobEntity mob && !(mob instanceof DungeonShadowEntity)
                && UNEARNED.contains(event.getSpawnType())) {
            mob.getPersistentData().putBoolean(TAG_UNEARNED, true);
        }
    }

    /**
     * Awards base XP to the credited player when an earning creature dies.
     *
     * @param event normal NeoForge death hook
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDeath(LivingDeathEvent event) {
        // Shadows, client levels and creatures that do not earn are skipped before any credit
        // lookup.
        if (!(event.getEntity() instanceof DungeonMobEntity mob) || mob instanceof DungeonShadowEntity
                || !(mob.level() instanceof ServerLevel level) || !earns(mob)) {
            return;
        }
        // A death with no credited player pays nothing.
        ServerPlayer hunter = SlrKills.credit(event);
        if (hunter == null) {
            return;
        }
        int xp = payout(level, mob);
        // payout can drop to 0 once the one-point reduction is applied, and then nothing is
        // awarded.
        if (xp <= 0) {
            return;
        }
        XPGainProcedure.awardBaseXp(level, hunter, xp);
        if (SlrLog.isDebugEnabled()) {
            SlrLog.debug("kill xp: {} (L{} {}) paid base {} to {}", mob.definition().id(),
                    (int) Math.round(SoloCraftCompat.getEntityLevel(mob)), mob.tier().id(), xp,
                    hunter.getGameProfile().getName());
        }
    }

    /**
     * Whether a creature pays kill XP: not dungeon-spawned, not worthless, and at least level 1.
     *
     * @param mob creature being evaluated
     * @return true when the kill pays XP
     */
    public static boolean earns(DungeonMobEntity mob) {
        // The level threshold is tested on the unrounded value, so a level of 0.6 does not earn
        // even though it would round to 1.
        return !SoloCraftCompat.isDungeonSpawned(mob)
                && !worthless(mob)
                && SoloCraftCompat.getEntityLevel(mob) >= 1.0;
    }

    /**
     * True when the entity carries a tag that makes its kill worth nothing: ability adds, unearned
     * spawns, rescues and the landmark instructor and quartermaster.
     */
    public static boolean worthless(@Nullable Entity entity) {
        if (entity == null) {
            return false;
        }
        CompoundTag data = entity.getPersistentData();
        return data.getBoolean("slrdungeons_ability_add")
                || data.getBoolean(TAG_UNEARNED)
                || data.getBoolean("slrdungeons_rescue")
                || data.getBoolean(TAG_INSTRUCTOR)
                || data.getBoolean(TAG_QUARTERMASTER);
    }

    /**
     * The base XP a kill pays, scaled by the gamerules and reduced by one when dungeon-only
     * progression is off.
     *
     * @param level the creature's level
     * @param mob creature whose level and tier set base XP
     * @return final base XP, never negative
     */
    public static int payout(Level level, DungeonMobEntity mob) {
        double scale = SlrGameRules.scale(level, SlrGameRules.KILL_XP, 1.0)
                * SlrGameRules.scale(level, SlrGameRules.HUNTER_XP, 1.0);
        // The level is rounded half up, so 2.5 counts as level 3.
        int worth = worth((int) Math.round(SoloCraftCompat.getEntityLevel(mob)), mob.tier(), scale);
        // With dungeon-only progression off, each kill pays one less. A kill worth 1 then pays
        // nothing.
        if (worth > 0 && !level.getGameRules().getBoolean(SololevelingModGameRules.SOLO_DUNGEON_PROGRESSION_ONLY)) {
            worth -= 1;
        }
        return Math.max(0, worth);
    }

    /**
     * The rounded base-XP worth of one kill.
     *
     * @param mobLevel creature level
     * @param tier creature tier
     * @param scale combined kill and hunter multiplier
     * @return credit in {@code 1..Integer.MAX_VALUE}, or {@code 0} for a level below 1 or a non-positive or non-finite scale
     */
    public static int worth(int mobLevel, MobTier tier, double scale) {
        // !(scale > 0) rejects zero, negative values and NaN; isFinite rejects infinity.
        if (mobLevel < 1 || !(scale > 0) || !Double.isFinite(scale)) {
            return 0;
        }
        // Example: for a level that needs 1000 XP, an elite kill at scale 1 gives 1000 / 200 * 2.5
        // = 12.5, which rounds to 13.
        double raw = LevelCapRules.requiredXpFor(mobLevel) / LEVEL_SHARE * tierFactor(tier) * scale;
        // Every earning kill is worth at least 1. The long from Math.round is clamped before the
        // int cast so large values cannot wrap.
        return (int) Math.max(1, Math.min(Integer.MAX_VALUE, Math.round(raw)));
    }

    /**
     * The worth multiplier of a tier.
     *
     * @param tier creature difficulty band
     * @return worth multiplier for the tier
     */
    public static double tierFactor(MobTier tier) {
        // The switch has no default, so adding a tier without a factor fails to compile.
        return switch (tier) {
            case NORMAL -> 1.0;
            case ELITE -> 2.5;
            case MINI_BOSS -> 6.0;
            case BOSS -> 12.0;
        };
    }

}
