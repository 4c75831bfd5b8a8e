package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.solocraft.dungeon.runtime.DungeonMobLevelAdapter;
import net.solocraft.party.PartyService;

/**
 * Applies the balance multipliers to the dungeon creatures (shadows excluded).
 *
 * <p>The configured health and damage multipliers multiply the attribute base. The rank curve
 * ({@link DungeonBalance}) then carries the rank's health and damage on top, and the level
 * passes spread common creatures within their rank's band and raise bosses above it.
 *
 * <p>Non-God creatures are additionally scaled by the size of the nearest hunter's party; a God
 * only has its party scale recorded on the entity.
 */
public final class DungeonScalingHandler {

    /**
     * Each pass owns its own modifier ID: applyMultiplier skips a modifier whose ID is already
     * present, so two passes sharing an ID would drop the second, and the persisted modifiers keep
     * a reloaded creature from being scaled twice.
     */
    private static final ResourceLocation HEALTH_ID = id("global_health");
    private static final ResourceLocation DAMAGE_ID = id("global_damage");
    private static final ResourceLocation PARTY_ID = id("party_scaling");
    private static final ResourceLocation GOD_DAMAGE_ID = id("god_damage");
    private static final ResourceLocation GOD_HEALTH_ID = id("god_health");
    private static final ResourceLocation SS_HEALTH_ID = id("ss_health");
    private static final ResourceLocation NATIONAL_HEALTH_ID = id("national_health");
    /** The rank's health, carried from {@link #rankHealthFactor} — its own ID, so it stays readable. */
    public static final ResourceLocation RANK_HEALTH_ID = id("rank_health");
    /** The rank's damage, carried from {@link #rankDamageFactor}. */
    public static final ResourceLocation RANK_DAMAGE_ID = id("rank_damage");

    /**
     * The God creature's party scaling, stored on the entity instead of being applied as a health
     * modifier.
     */
    public static final String TAG_GOD_PARTY_SCALE = "slrdungeons_god_party_scale";

    /** Search radius for the nearest player. */
    private static final double PARTY_SEARCH_RANGE = 96.0D;

    /** Divides the per-rank figures of {@link #perClear}. */
    private static final double CLEARS_PER_LEVEL_WAS = 4.0;

    /** Marks the creature's base XP as already scaled. */
    private static final String TAG_XP_SET = "slrdungeons_xp_scaled";

    /**
     * Persistent flags for the two level passes. Once both are set, the tick retry stops.
     */
    private static final String TAG_SPREAD = "slrdungeons_level_spread";
    private static final String TAG_RAISED = "slrdungeons_boss_level_raised";

    private DungeonScalingHandler() {
    }

    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("slrdungeons", path);
    }

    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !SlrConfig.customDungeonsEnabled()) {
            return;
        }
        if (!(event.getEntity() instanceof DungeonMobEntity entity) || entity instanceof DungeonShadowEntity) {
            return; // our creatures only; the shadows are not dungeon guards
        }
        boolean boss = entity.tier() == MobTier.BOSS;
        var level = entity.level();
        // The level passes run before the multipliers, so the multipliers stack on the statistics
        // those passes leave.
        payLess(entity, level);
        spreadWithinBand(entity, level);
        raiseAboveTheRoom(entity, level);
        // The health, damage and party multipliers use ADD_MULTIPLIED_BASE, so they add to each
        // other: health x1.5 and party x1.5 give base x(1 + 0.5 + 0.5) = x2, not x2.25.
        applyMultiplier(entity, Attributes.MAX_HEALTH, HEALTH_ID,
                boss
                        ? SlrGameRules.scale(level, SlrGameRules.BOSS_HEALTH, SlrConfig.bossHealthMultiplier())
                        : SlrGameRules.scale(level, SlrGameRules.MOB_HEALTH, SlrConfig.globalMobHealthMultiplier()));
        applyMultiplier(entity, Attributes.ATTACK_DAMAGE, DAMAGE_ID,
                boss
                        ? SlrGameRules.scale(level, SlrGameRules.BOSS_DAMAGE, SlrConfig.bossDamageMultiplier())
                        : SlrGameRules.scale(level, SlrGameRules.MOB_DAMAGE, SlrConfig.globalMobDamageMultiplier()));
        // The God, SS, National and rank passes use ADD_MULTIPLIED_TOTAL, so they multiply
        // everything before them: base x1.5, then rank x2, gives x3.
        raiseGodDamage(entity, level);
        raiseGodHealth(entity, level);
        raiseHighRankHealth(entity, level);
        applyRankCurve(entity, level);
        if (SlrGameRules.enabled(level, SlrGameRules.PARTY_SCALING, SlrConfig.partyScalingEnabled())) {
            applyPartyScaling(entity);
        }
    }

    /** Retries the level passes during a creature's first 200 ticks, until both are done. */
    @SubscribeEvent
    public static void onCreatureTick(EntityTickEvent.Post event) {
        // The retry covers creatures whose level read as 0 at join, which leaves a flag unset.
        // After 200 ticks the passes are given up.
        if (!(event.getEntity() instanceof DungeonMobEntity entity) || entity instanceof DungeonShadowEntity
                || entity.level().isClientSide() || entity.tickCount > 200) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        if (data.getBoolean(TAG_SPREAD) && data.getBoolean(TAG_RAISED)) {
            return;
        }
        Level level = entity.level();
        spreadWithinBand(entity, level);
        raiseAboveTheRoom(entity, level);
    }

    /** Scales the creature's base XP once, by the hunter XP rule and its rank. */
    private static void payLess(DungeonMobEntity entity, Level level) {
        CompoundTag data = entity.getPersistentData();
        // Only creatures carrying a base XP figure are paid. The flag is written before the value,
        // so a later join never divides it again.
        if (data.getBoolean(TAG_XP_SET) || !data.contains("slr_dungeon_base_xp")) {
            return;
        }
        data.putBoolean(TAG_XP_SET, true);
        // Example: a C creature under an XP rule of 1 has perClear = 14 / 4 = 3.5, so a base of 70
        // becomes round(70 / 3.5) = 20.
        double factor = SlrGameRules.scale(level, SlrGameRules.HUNTER_XP, 1.0D) / perClear(entity.dungeonRank());
        int worth = data.getInt("slr_dungeon_base_xp");
        data.putInt("slr_dungeon_base_xp", Math.max(0, (int) Math.round(worth * factor)));
    }

    /** The divisor applied to the XP a creature of this rank pays. */
    private static double perClear(DungeonRank rank) {
        // An exhaustive switch over the ranks: a new rank will not compile until it gets a divisor
        // here.
        double clears = switch (rank) {
            case E -> 9.0D;
            case D -> 10.0D;
            case C -> 14.0D;
            case B -> 20.0D;
            case A -> 33.0D;
            case S, SS, NATIONAL, GOD -> 44.0D;
        };
        return clears / CLEARS_PER_LEVEL_WAS;
    }

    /**
     * Spreads the level of an elite or a common creature around the level it spawned at, capped
     * on its rank's band.
     *
     * <p>Boss and mini-boss are held out, an elite's offset is never negative, and the result is
     * clamped to the rank's minimum and maximum level.
     *
     * <p>The draw is seeded by the entity's own UUID.
     */
    private static void spreadWithinBand(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        var tier = entity.tier();
        if (tier == MobTier.BOSS || tier == MobTier.MINI_BOSS) {
            entity.getPersistentData().putBoolean(TAG_SPREAD, true);
            return;
        }
        if (entity.getPersistentData().getBoolean(TAG_SPREAD)) {
            return;
        }
        // The default width is 3. A width of 0 or less returns without setting the flag.
        int width = SlrGameRules.count(level, SlrGameRules.LEVEL_SPREAD, 3);
        if (width <= 0) {
            return; // spreading disabled
        }
        double current = SoloCraftCompat.getEntityLevel(entity);
        if (current <= 0.0D) {
            return;
        }
        // Seeded by the UUID, so the same creature always draws the same offset. With width 3,
        // span is 7 and floorMod gives 0..6 even for a negative seed, so the offset falls in
        // -3..+3.
        long seed = entity.getUUID().getLeastSignificantBits();
        int span = width * 2 + 1;
        int offset = Math.floorMod(seed, span) - width;
        if (tier == MobTier.ELITE && offset < 0) {
            offset = -offset; // elites only spread upwards
        }
        var rank = entity.dungeonRank();
        int wanted = (int) Math.round(current) + offset;
        // The floor is at least level 1. If the band's maximum sits below its minimum, the ceiling
        // becomes the floor.
        int floor = Math.max(1, rank.minLevel());
        int ceiling = Math.max(floor, rank.maxLevel());
        int settled = Math.max(floor, Math.min(ceiling, wanted));
        // Set before the unchanged check, so a creature whose level does not move is not retried.
        entity.getPersistentData().putBoolean(TAG_SPREAD, true);
        if (settled == (int) Math.round(current)) {
            return; // level unchanged: the scaling already ran
        }
        SoloCraftCompat.setEntityLevel(entity, settled);
        // The health share is read before the rescale and restored after it, so the creature keeps
        // the same fraction of its health.
        float share = healthShare(entity);
        DungeonMobLevelAdapter.applyGenericScaling(entity, settled,
                tier == MobTier.ELITE ? DungeonMobLevelAdapter.MobRole.ELITE : DungeonMobLevelAdapter.MobRole.NORMAL);
        restoreHealthShare(entity, share);
    }

    /**
     * Raises the boss (and, by half the bonus, the mini-boss) above the level they spawned at,
     * and rescales their statistics for the new level. Applied once.
     */
    private static void raiseAboveTheRoom(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        var tier = entity.tier();
        if (tier != MobTier.BOSS && tier != MobTier.MINI_BOSS) {
            entity.getPersistentData().putBoolean(TAG_RAISED, true); // nothing to raise
            return;
        }
        if (entity.getPersistentData().getBoolean(TAG_RAISED)) {
            return;
        }
        int bonus = SlrGameRules.count(level, SlrGameRules.BOSS_LEVEL_BONUS, 10);
        // A bonus of 0 or less, or an unread level, leaves TAG_RAISED unset, so the tick handler
        // tries again until tick 200.
        if (bonus <= 0) {
            return;
        }
        if (tier == MobTier.MINI_BOSS) {
            // Example: the default bonus of 10 gives a mini-boss 5. A bonus of 1 gives 1 / 2 = 0,
            // which is held at 1.
            bonus = Math.max(1, bonus / 2);
        }
        double current = SoloCraftCompat.getEntityLevel(entity);
        if (current <= 0.0D) {
            return;
        }
        int raised = (int) Math.round(current) + bonus;
        SoloCraftCompat.setEntityLevel(entity, raised);
        float share = healthShare(entity);
        DungeonMobLevelAdapter.applyGenericScaling(entity, raised,
                tier == MobTier.BOSS ? DungeonMobLevelAdapter.MobRole.BOSS : DungeonMobLevelAdapter.MobRole.ELITE);
        restoreHealthShare(entity, share);
        // Set only after a raise that happened.
        entity.getPersistentData().putBoolean(TAG_RAISED, true);
        SlrLog.debug("{} raised from level {} to {}", entity.definition().id(), (int) current, raised);
    }

    /** Multiplies a God creature's total damage by the God damage rule. */
    private static void raiseGodDamage(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        if (entity.dungeonRank() != DungeonRank.GOD) {
            return;
        }
        // A negative rule counts as 0. A rule of exactly 1 adds no modifier.
        double multiplier = Math.max(0.0D, SlrGameRules.scale(level, SlrGameRules.GOD_DAMAGE, 1.0D));
        applyMultiplier(entity, Attributes.ATTACK_DAMAGE, GOD_DAMAGE_ID, multiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Multiplies a God creature's total health by the God health rule. */
    private static void raiseGodHealth(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        if (entity.dungeonRank() != DungeonRank.GOD) {
            return;
        }
        double multiplier = Math.max(0.0D, SlrGameRules.scale(level, SlrGameRules.GOD_HEALTH, 1.0D));
        applyMultiplier(entity, Attributes.MAX_HEALTH, GOD_HEALTH_ID, multiplier,
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /**
     * Multiplies the total health of SS and National creatures by their own rule, like
     * {@link #raiseGodHealth}; a rule at 1 leaves them untouched.
     */
    private static void raiseHighRankHealth(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        var rank = entity.dungeonRank();
        ResourceLocation id;
        double multiplier;
        if (rank == DungeonRank.SS) {
            id = SS_HEALTH_ID;
            multiplier = SlrGameRules.scale(level, SlrGameRules.SS_HEALTH, 1.0D);
        } else if (rank == DungeonRank.NATIONAL) {
            id = NATIONAL_HEALTH_ID;
            multiplier = SlrGameRules.scale(level, SlrGameRules.NATIONAL_HEALTH, 1.0D);
        } else {
            return;
        }
        applyMultiplier(entity, Attributes.MAX_HEALTH, id, Math.max(0.0D, multiplier),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** Applies the rank curve's health and damage factors to the creature. */
    private static void applyRankCurve(DungeonMobEntity entity, net.minecraft.world.level.Level level) {
        // Max health is read as a share: the current health must come out at the same share of
        // the new maximum.
        float share = healthShare(entity);
        applyMultiplier(entity, Attributes.MAX_HEALTH, RANK_HEALTH_ID,
                rankHealthFactor(level, entity.dungeonRank(), entity.tier()),
                AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        restoreHealthShare(entity, share);
        applyMultiplier(entity, Attributes.ATTACK_DAMAGE, RANK_DAMAGE_ID,
                rankDamageFactor(level, entity.dungeonRank()), AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    }

    /** The factor a rank's maximum health is multiplied by, from the rank health curve rule. */
    public static double rankHealthFactor(@Nullable net.minecraft.world.level.Level level, DungeonRank rank,
            MobTier tier) {
        return DungeonBalance.rankHealthFactor(rank, tier,
                SlrGameRules.count(level, SlrGameRules.RANK_HEALTH_CURVE, 100));
    }

    /** The factor a rank's damage is multiplied by. Same contract as {@link #rankHealthFactor}. */
    public static double rankDamageFactor(@Nullable net.minecraft.world.level.Level level, DungeonRank rank) {
        return DungeonBalance.rankDamageFactor(rank,
                SlrGameRules.count(level, SlrGameRules.RANK_DAMAGE_CURVE, 100));
    }

    /**
     * Scales the health of the creature by the size of the online party of the nearest player.
     *
     * <p>A God's health is never touched here: its scale is only recorded under
     * {@link #TAG_GOD_PARTY_SCALE}.
     */
    private static void applyPartyScaling(DungeonMobEntity entity) {
        if (!(entity.level() instanceof ServerLevel level)) {
            return;
        }
        ServerPlayer nearest = SlrPlayers.nearest(level, entity.blockPosition(), PARTY_SEARCH_RANGE);
        if (nearest == null) {
            return;
        }
        // A player without a party, or an empty member list, counts as a party of one. A scale of
        // 1 or less changes nothing.
        int players = Math.max(1, PartyService.onlineMembers(nearest).size());
        double scale = DungeonBalance.partyScaling(players);
        if (scale <= 1.0D) {
            return;
        }
        if (entity.dungeonRank() == DungeonRank.GOD) {
            CompoundTag data = entity.getPersistentData();
            if (!data.contains(TAG_GOD_PARTY_SCALE)) { // the first recorded scale is kept
                data.putDouble(TAG_GOD_PARTY_SCALE, scale);
                SlrLog.debug("{} (God) keeps a share divided by {} for a party of {}", entity.definition().id(),
                        scale, players);
            }
            return;
        }
        applyMultiplier(entity, Attributes.MAX_HEALTH, PARTY_ID, scale);
        SlrLog.debug("{} scaled x{} for a party of {}", entity.definition().id(), scale, players);
    }

    private static void applyMultiplier(DungeonMobEntity entity, Holder<Attribute> attribute,
            ResourceLocation modifierId, double multiplier) {
        applyMultiplier(entity, attribute, modifierId, multiplier, AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
    }

    private static void applyMultiplier(DungeonMobEntity entity, Holder<Attribute> attribute,
            ResourceLocation modifierId, double multiplier, AttributeModifier.Operation operation) {
        // The modifier amount is multiplier - 1: 1.5 gives +0.5, and 1 adds nothing.
        if (multiplier == 1.0D) {
            return;
        }
        AttributeInstance instance = entity.getAttribute(attribute);
        if (instance == null || instance.getModifier(modifierId) != null) {
            return; // already scaled: the modifier is persisted with the entity.
        }
        // Keep the current health at the same share of the maximum once the modifier moves it.
        float share = healthShare(entity);
        instance.addPermanentModifier(new AttributeModifier(modifierId, multiplier - 1.0D, operation));
        // Only a max health change needs the current health carried along. Damage has no current
        // value to keep.
        if (attribute == Attributes.MAX_HEALTH) {
            entity.setHealth(entity.getMaxHealth() * share);
        }
    }

    /** The current health as a share of the maximum: taken before a modifier moves the latter. */
    private static float healthShare(DungeonMobEntity entity) {
        float max = entity.getMaxHealth();
        // The share is capped at 1. A maximum of 0 counts as full health.
        return max > 0 ? Math.min(1.0F, entity.getHealth() / max) : 1.0F;
    }

    /** Puts the health back to its share of the current maximum, for a living entity. */
    private static void restoreHealthShare(DungeonMobEntity entity, float share) {
        // A share of 0, or a dead creature, is left as it is.
        if (share > 0 && entity.isAlive()) {
            entity.setHealth(entity.getMaxHealth() * share);
        }
    }
}
