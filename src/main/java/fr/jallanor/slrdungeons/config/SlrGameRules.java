/*
 * Declares the mod's world settings as vanilla game rules and reads them back for a given level.
 * Every field is a key returned by GameRules.register, so all of them are registered when the
 * class initialises, and calling the empty touch() is enough to trigger that. Callers read boolean
 * keys through enabled(), percentage keys as factors through scale(), and raw numbers through
 * count(), each returning a caller-given fallback when the level is null. Inside enabled(), the
 * private AUTOMATIC set ties a group of boolean rules to the slrAutoEvents master switch, and
 * encounterPoints() applies the reward percentage to a point total.
 */
package fr.jallanor.slrdungeons.config;

import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

/**
 * World modes read live from the vanilla game rules.
 */
public final class SlrGameRules {
    /** Enables the mod's dungeons. */
    public static final GameRules.Key<GameRules.BooleanValue> DUNGEONS = GameRules.register("slrDungeonsEnabled", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Enables dungeon breaks. */
    public static final GameRules.Key<GameRules.BooleanValue> BREAKS = GameRules.register("slrDungeonBreak", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Allow the Jeju Island arc. */
    public static final GameRules.Key<GameRules.BooleanValue> JEJU = GameRules.register("slrJejuIsland", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Roll red-gate modifiers. */
    public static final GameRules.Key<GameRules.BooleanValue> RED_GATE_MODIFIERS = GameRules.register("slrRedGateModifiers", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /**
     * Boolean rule in the SPAWNING group, on by default. It is not in AUTOMATIC, so with a level
     * present enabled() returns its own stored value, and slrAutoEvents has no effect on it.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RED_GATE_EXCLUSIVE = GameRules.register("slrRedGateExclusive", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Chance that a gate is a red gate, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> RED_GATE_CHANCE = GameRules.register("slrRedGateChance", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(10));
    /** A boss may be hiding a Double Dungeon. */
    public static final GameRules.Key<GameRules.BooleanValue> DOUBLE_DUNGEONS = GameRules.register("slrDoubleDungeons", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Chance that a boss hides a Double Dungeon, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> DOUBLE_CHANCE = GameRules.register("slrDoubleDungeonChance", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(10));
    /** Dungeon quests. */
    public static final GameRules.Key<GameRules.BooleanValue> QUESTS = GameRules.register("slrDungeonQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Players are held back from dungeon gates above their rank. */
    public static final GameRules.Key<GameRules.BooleanValue> RANK_GATE = GameRules.register("slrRankGate", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Allowed ranks above the player's own. */
    public static final GameRules.Key<GameRules.IntegerValue> RANK_GATE_HEADROOM = GameRules.register("slrRankGateHeadroom", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1));
    /** Global mob health scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> MOB_HEALTH = GameRules.register("slrMobHealthPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Mob damage scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> MOB_DAMAGE = GameRules.register("slrMobDamagePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Boss health scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_HEALTH = GameRules.register("slrBossHealthPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Boss damage scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_DAMAGE = GameRules.register("slrBossDamagePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Bonus levels a boss gains. */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_LEVEL_BONUS = GameRules.register("slrBossLevelBonus", GameRules.Category.MOBS, GameRules.IntegerValue.create(10));
    /** Rank-mob health curve, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> RANK_HEALTH_CURVE = GameRules.register("slrRankHealthCurvePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Rank-mob damage curve, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> RANK_DAMAGE_CURVE = GameRules.register("slrRankDamageCurvePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Main-god damage, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_DAMAGE = GameRules.register("slrGodDamagePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(150));
    /** Main-god health, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_HEALTH = GameRules.register("slrGodHealthPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(400));
    /** SS-rank health, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> SS_HEALTH = GameRules.register("slrSsHealthPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(200));
    /** Health of the national hunters, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> NATIONAL_HEALTH = GameRules.register("slrNationalHealthPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(300));
    /** Chat notices about skills. */
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_NOTICES = GameRules.register("slrSkillNotices", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Main-god endurance, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_ENDURANCE = GameRules.register("slrGodEndurancePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /**
     * Boolean in the MOBS group, on by default. Like the documented main-god rules around it, it
     * is stored per world, so each world keeps its own setting. enabled() ignores slrAutoEvents
     * for it because it is outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> GOD_DOMINION = GameRules.register("slrGodDominion", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /** Main-god health floor, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_FLOOR_PERCENT = GameRules.register("slrGodFloorPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(45));
    /** Cap on a single player hit against the main god, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_HIT_CAP_PERCENT = GameRules.register("slrGodHitCapPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(2));
    /** Enforce level requirements at god doors. */
    public static final GameRules.Key<GameRules.BooleanValue> GOD_DOOR_LEVEL = GameRules.register("slrGodDoorLevelCheck", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default and outside AUTOMATIC. Whenever a level is given, its
     * stored value is what enabled() returns. With a null level, the caller's fallback decides
     * instead.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MONARCH_AURA = GameRules.register("slrMonarchAura", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** A main god cannot be killed outright. */
    public static final GameRules.Key<GameRules.BooleanValue> GOD_INVINCIBLE = GameRules.register("slrGodInvincible", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /** Altar hits needed against a main god. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_ALTAR_HITS = GameRules.register("slrGodAltarHits", GameRules.Category.MOBS, GameRules.IntegerValue.create(5));
    /** Seconds a main god stays vulnerable. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_VULNERABLE_SECONDS = GameRules.register("slrGodVulnerableSeconds", GameRules.Category.MOBS, GameRules.IntegerValue.create(20));
    /** Shadow strike damage against a main god, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_SHADOW_STRIKE_PERCENT = GameRules.register("slrGodShadowStrikePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(100));
    /** Strip vanilla spawning inside dungeons. */
    public static final GameRules.Key<GameRules.BooleanValue> DUNGEONS_ARE_OURS = GameRules.register("slrNoVanillaInDungeons", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Scale mobs with the number of players. */
    public static final GameRules.Key<GameRules.BooleanValue> PARTY_SCALING = GameRules.register("slrPartyScaling", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /** Chance a mob rolls as a champion, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> CHAMPION_CHANCE = GameRules.register("slrChampionPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(6));
    /** How many levels a mob may spread around its base level. */
    public static final GameRules.Key<GameRules.IntegerValue> LEVEL_SPREAD = GameRules.register("slrLevelSpread", GameRules.Category.MOBS, GameRules.IntegerValue.create(3));
    /** The System speaks and responds in-world. */
    public static final GameRules.Key<GameRules.BooleanValue> SYSTEM_AUTHORITY = GameRules.register("slrSystemAuthority", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * DROPS-group switch, on by default. A change made with /gamerule slrManaCrystals shows up on
     * the next enabled() call, since nothing in this class caches rule values; each accessor reads
     * the level's GameRules afresh.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MANA_CRYSTALS = GameRules.register("slrManaCrystals", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /**
     * Integer in percent units. scale() turns the default 12 into 0.12, while count() returns 12
     * as stored. Neither accessor clamps, so a negative value reaches the caller unchanged.
     */
    public static final GameRules.Key<GameRules.IntegerValue> CRYSTAL_RUNE_PERCENT = GameRules.register("slrCrystalRunePercent", GameRules.Category.DROPS, GameRules.IntegerValue.create(12));
    /**
     * DROPS-group switch, on by default. It is not part of AUTOMATIC, so turning slrAutoEvents off
     * leaves it as set.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MANA_TO_MONEY = GameRules.register("slrManaToMoney", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /** Shop price scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> SHOP_PRICE_PERCENT = GameRules.register("slrShopPricePercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    /**
     * MOBS-group switch, on by default. It is a separate key from CINEMATICS (slrCinematics,
     * PLAYER group), so turning one off leaves the other's stored value and its enabled() result
     * untouched.
     */
    public static final GameRules.Key<GameRules.BooleanValue> BOSS_CINEMATIC = GameRules.register("slrBossCinematic", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /**
     * SPAWNING-group switch, on by default. Its neighbour INSTANCE_LIFETIME is documented in
     * ticks, and count() returns that number raw. Its default of 72000 therefore stays 72000
     * ticks, which is 3600 seconds, or one hour, at the standard 20 ticks per second.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PRUNE_INSTANCES = GameRules.register("slrPruneInstances", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Lifetime of a dungeon instance, in ticks. */
    public static final GameRules.Key<GameRules.IntegerValue> INSTANCE_LIFETIME = GameRules.register("slrInstanceLifetime", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(72000));
    /**
     * PLAYER-group switch, true by default. enabled() reads its stored value directly, because the
     * rule is outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> TRADERS = GameRules.register("slrTraders", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * Defaults to false, like RANK_GATE_THEIRS and ESCAPEE_CAMP_RAIDS, so enabled() returns false
     * for it until a world sets slrMonarchPower to true. A null level still yields whatever
     * fallback the caller passes.
     */
    public static final GameRules.Key<GameRules.BooleanValue> MONARCH_POWER = GameRules.register("slrMonarchPower", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    /**
     * Integer whose default of 1 reads as a raw factor. count() returns 1, whereas scale() would
     * return 0.01. The accessor a caller picks therefore changes the result a hundredfold.
     */
    public static final GameRules.Key<GameRules.IntegerValue> MONARCH_MULTIPLIER = GameRules.register("slrMonarchMultiplier", GameRules.Category.PLAYER, GameRules.IntegerValue.create(1));
    /**
     * Percent-style integer, default 8, which scale() turns into 0.08. It is registered under
     * PLAYER, while the god hit cap slrGodHitCapPercent sits under MOBS. The category only decides
     * where a rule is listed in the game rule editing screen.
     */
    public static final GameRules.Key<GameRules.IntegerValue> GOD_MONARCH_CAP_PERCENT = GameRules.register("slrGodMonarchCapPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(8));
    /**
     * PLAYER-group switch, true by default and independent of slrAutoEvents.
     */
    public static final GameRules.Key<GameRules.BooleanValue> KEEP_MONARCH_JOB = GameRules.register("slrKeepMonarchJob", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Only one Jeju Island at a time. */
    public static final GameRules.Key<GameRules.BooleanValue> JEJU_ONE_AT_A_TIME = GameRules.register("slrJejuOneIsland", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /**
     * SPAWNING-group switch, on by default. The spawn-side rules collected in AUTOMATIC are forced
     * off when slrAutoEvents is turned off, but this one keeps its own value.
     */
    public static final GameRules.Key<GameRules.BooleanValue> FAMOUS_HUNTERS = GameRules.register("slrFamousHunters", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Guilds answering a gate break with their hunters. */
    public static final GameRules.Key<GameRules.BooleanValue> NPC_HUNTERS = GameRules.register("slrNpcHunters", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Guild halls raised in the overworld. */
    public static final GameRules.Key<GameRules.BooleanValue> GUILD_HALLS = GameRules.register("slrGuildHalls", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** How many guild halls stand at most. */
    public static final GameRules.Key<GameRules.IntegerValue> GUILD_HALL_COUNT = GameRules.register("slrGuildHallCount", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(5));
    /** Guilds claiming the gates nobody enters. */
    public static final GameRules.Key<GameRules.BooleanValue> GUILD_CLAIMS = GameRules.register("slrGuildClaims", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Minutes a gate stands untouched before a guild may claim it. */
    public static final GameRules.Key<GameRules.IntegerValue> GUILD_CLAIM_MINUTES = GameRules.register("slrGuildClaimMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(5));
    /** Chance that a guild claims an untouched gate, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GUILD_CLAIM_PERCENT = GameRules.register("slrGuildClaimPercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(35));
    /** Guild teams clearing the gates their guild claimed. */
    public static final GameRules.Key<GameRules.BooleanValue> GUILD_GATE_TEAMS = GameRules.register("slrGuildGateTeams", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** The association's directives, paid in guild standing. */
    public static final GameRules.Key<GameRules.BooleanValue> GUILD_DIRECTIVES = GameRules.register("slrGuildDirectives", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Apply {@link #RANK_GATE} to all gates. */
    public static final GameRules.Key<GameRules.BooleanValue> RANK_GATE_THEIRS = GameRules.register("slrRankGateAllGates", GameRules.Category.PLAYER, GameRules.BooleanValue.create(false));
    /**
     * Listed in AUTOMATIC. enabled() returns false for it whenever slrAutoEvents is off, even if
     * slrGateSeeding itself is true. Only with both switches true does it return true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> GATE_SEEDING = GameRules.register("slrGateSeeding", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /**
     * Integer with default 8, read as a raw number through count(). No unit conversion happens
     * anywhere in this class, so the caller applies any conversion.
     */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_INTERVAL = GameRules.register("slrGateMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(8));
    /**
     * Integer with default 256, returned unchanged by count(). No bounds are given at
     * registration, so /gamerule accepts any int here, zero and negatives included.
     */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_RANGE = GameRules.register("slrGateRange", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(256));
    /**
     * The field name GATE_CAP and the key slrGateNearby differ. /gamerule and saved worlds refer
     * to the key string, so renaming the field changes nothing for players, while changing the
     * string would leave existing worlds' stored values under the old name.
     */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_CAP = GameRules.register("slrGateNearby", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(3));
    /**
     * Integer with default 15, read raw through count().
     */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_LEVEL_MARGIN = GameRules.register("slrGateLevelMargin", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(15));
    /**
     * Integer with default 30, registered in the SPAWNING group beside slrGateReserveMinutes
     * (default 15). Both go through count() unchanged and are independent keys.
     */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_ENTERED_MINUTES = GameRules.register("slrGateEnteredMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(30));
    /** Minutes a called gate is held for its caller. */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_RESERVE_MINUTES = GameRules.register("slrGateReserveMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(15));
    /**
     * PLAYER-group switch, on by default and outside AUTOMATIC. The two integers below it are
     * separate keys, and turning this switch off leaves their stored values unchanged.
     */
    public static final GameRules.Key<GameRules.BooleanValue> BLACK_HEART = GameRules.register("slrBlackHeart", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * Integer with default 30, returned unchanged by count(). Nothing here converts it.
     */
    public static final GameRules.Key<GameRules.IntegerValue> BLACK_HEART_GUARD_SECONDS = GameRules.register("slrBlackHeartGuardSeconds", GameRules.Category.PLAYER, GameRules.IntegerValue.create(30));
    /**
     * Integer with default 120, four times the value above. The two are separate keys, so changing
     * one leaves the other as it was.
     */
    public static final GameRules.Key<GameRules.IntegerValue> BLACK_HEART_REFUSAL_SECONDS = GameRules.register("slrBlackHeartRefusalSeconds", GameRules.Category.PLAYER, GameRules.IntegerValue.create(120));
    /**
     * Integer with default 180 in the SPAWNING group, passed through by count(). It is independent
     * of slrJejuIsland, which callers test separately through enabled().
     */
    public static final GameRules.Key<GameRules.IntegerValue> JEJU_EVENT_MINUTES = GameRules.register("slrJejuEventMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(180));
    /**
     * SPAWNING-group switch, on by default. It is not tied to slrAutoEvents because it is missing
     * from AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> LANDMARKS = GameRules.register("slrLandmarks", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> CHAT_RANK = GameRules.register("slrChatRank", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default and outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> HUNTER_WARDS = GameRules.register("slrHunterWards", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> ATTRITION = GameRules.register("slrAttrition", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Hunter XP scaling, in percent (100 = unchanged). */
    public static final GameRules.Key<GameRules.IntegerValue> HUNTER_XP = GameRules.register("slrHunterXpPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    /**
     * PLAYER-group switch, on by default. SKILL_SOFT_CAP below is a separate integer. No rule here
     * depends on another except through AUTOMATIC, so that integer keeps its value when this
     * switch is off.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SKILL_POINTS = GameRules.register("slrSkillPoints", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * Integer with default 5, returned unchanged by count().
     */
    public static final GameRules.Key<GameRules.IntegerValue> SKILL_SOFT_CAP = GameRules.register("slrSkillSoftCap", GameRules.Category.PLAYER, GameRules.IntegerValue.create(5));
    /**
     * The only rule registered under the MISC category, so it is listed apart from all the others
     * in the game rule screen. It defaults to true.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PRIVATE_SCENES = GameRules.register("slrPrivateScenes", GameRules.Category.MISC, GameRules.BooleanValue.create(true));
    /** Keep the floor after its boss falls. */
    public static final GameRules.Key<GameRules.BooleanValue> KEEP_FLOOR = GameRules.register("slrKeepFloorAfterBoss", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /**
     * Integer with default 5. Unlike the Jeju switches in the SPAWNING group, it is registered
     * under MOBS.
     */
    public static final GameRules.Key<GameRules.IntegerValue> JEJU_WAKE_MINUTES = GameRules.register("slrJejuWakeMinutes", GameRules.Category.MOBS, GameRules.IntegerValue.create(5));
    /**
     * Integer with default 40 in the MOBS group, returned raw by count().
     */
    public static final GameRules.Key<GameRules.IntegerValue> JEJU_SWARM = GameRules.register("slrJejuSwarmSize", GameRules.Category.MOBS, GameRules.IntegerValue.create(40));
    /**
     * Integer with default 60 in the PLAYER group. count() returns it exactly as stored.
     */
    public static final GameRules.Key<GameRules.IntegerValue> STATUE_TRIAL_LEVEL = GameRules.register("slrStatueTrialLevel", GameRules.Category.PLAYER, GameRules.IntegerValue.create(60));
    /** Rune drops. */
    public static final GameRules.Key<GameRules.BooleanValue> RUNE_DROPS = GameRules.register("slrRuneDrops", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /** Percent scale on rune drops. */
    public static final GameRules.Key<GameRules.IntegerValue> RUNE_DROP_PERCENT = GameRules.register("slrRunePercent", GameRules.Category.DROPS, GameRules.IntegerValue.create(100));
    /** Artifact drops. */
    public static final GameRules.Key<GameRules.BooleanValue> ARTIFACT_DROPS = GameRules.register("slrArtifactDrops", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /** Percent scale on the artifact drop rate. */
    public static final GameRules.Key<GameRules.IntegerValue> ARTIFACT_PERCENT = GameRules.register("slrArtifactPercent", GameRules.Category.DROPS, GameRules.IntegerValue.create(100));
    /**
     * DROPS-group switch, on by default and outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> RANK_STARS = GameRules.register("slrRankStars", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /** Material drops. */
    public static final GameRules.Key<GameRules.BooleanValue> MATERIAL_DROPS = GameRules.register("slrMaterialDrops", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, on by default. SHADOW_EXTRACTION on the next line is registered under
     * DROPS instead, and the two are read independently.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_PROMOTION = GameRules.register("slrShadowPromotion", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * DROPS-group switch, on by default. Its value is unrelated to the PLAYER-group shadow
     * switches.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_EXTRACTION = GameRules.register("slrShadowExtraction", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /** Percent scale on divine shard drops. */
    public static final GameRules.Key<GameRules.IntegerValue> DIVINE_SHARD_PERCENT = GameRules.register("slrDivineShardPercent", GameRules.Category.DROPS, GameRules.IntegerValue.create(100));
    /**
     * PLAYER-group switch, true by default. It is separate from slrDungeonQuests and from the
     * periodic, daily and weekly quest switches, and enabled() combines none of them with it.
     */
    public static final GameRules.Key<GameRules.BooleanValue> WORLD_QUESTS = GameRules.register("slrWorldQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * DROPS-group switch, on by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> NEW_ITEM_DROPS = GameRules.register("slrNewItemDrops", GameRules.Category.DROPS, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SYSTEM_EVOLUTION = GameRules.register("slrSystemEvolution", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default and outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SYSTEM_AURA = GameRules.register("slrSystemAura", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Golden gates. */
    public static final GameRules.Key<GameRules.BooleanValue> GOLDEN_GATES = GameRules.register("slrGoldenGates", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Percent chance of a golden gate. */
    public static final GameRules.Key<GameRules.IntegerValue> GOLDEN_GATE_PERCENT = GameRules.register("slrGoldenGatePercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(3));
    /** Surprise red gates. */
    public static final GameRules.Key<GameRules.BooleanValue> SURPRISE_RED_GATES = GameRules.register("slrSurpriseRedGates", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Percent chance of a surprise red gate. */
    public static final GameRules.Key<GameRules.IntegerValue> SURPRISE_RED_GATE_PERCENT = GameRules.register("slrSurpriseRedGatePercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(3));
    /** Escapee camps. */
    public static final GameRules.Key<GameRules.BooleanValue> ESCAPEE_CAMPS = GameRules.register("slrEscapeeCamps", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /**
     * Member of AUTOMATIC, like the escapee camp switch above it. When slrAutoEvents is false,
     * enabled() reports this rule off regardless of its own value.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHRINES = GameRules.register("slrShrines", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Minutes between escapee camps. */
    public static final GameRules.Key<GameRules.IntegerValue> ESCAPEE_CAMP_MINUTES = GameRules.register("slrEscapeeCampMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(10));
    /** Maximum number of escapee camps. */
    public static final GameRules.Key<GameRules.IntegerValue> ESCAPEE_CAMP_CAP = GameRules.register("slrEscapeeCampCap", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(3));
    /** Escapee camps raid. */
    public static final GameRules.Key<GameRules.BooleanValue> ESCAPEE_CAMP_RAIDS = GameRules.register("slrEscapeeCampRaids", GameRules.Category.MOBS, GameRules.BooleanValue.create(false));
    /** Invasions. */
    public static final GameRules.Key<GameRules.BooleanValue> INVASIONS = GameRules.register("slrInvasions", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Minutes between invasion attempts. */
    public static final GameRules.Key<GameRules.IntegerValue> INVASION_MINUTES = GameRules.register("slrInvasionMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(150));
    /** Minutes of warning before an invasion. */
    public static final GameRules.Key<GameRules.IntegerValue> INVASION_WARNING_MINUTES = GameRules.register("slrInvasionWarningMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(10));
    /**
     * PLAYER-group switch, on by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_ORDERS = GameRules.register("slrShadowOrders", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, on by default. It is read independently of slrShadowOrders.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_GENERALS = GameRules.register("slrShadowGenerals", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, on by default.
     */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_VETERANS = GameRules.register("slrShadowVeterans", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Shadow expeditions. */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_EXPEDITIONS = GameRules.register("slrShadowExpeditions", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Maximum simultaneous expeditions. */
    public static final GameRules.Key<GameRules.IntegerValue> SHADOW_EXPEDITION_CAP = GameRules.register("slrShadowExpeditionCap", GameRules.Category.PLAYER, GameRules.IntegerValue.create(3));
    /** Hired hunters' expeditions. */
    public static final GameRules.Key<GameRules.BooleanValue> EXPEDITIONS = GameRules.register("slrExpeditions", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Raids. */
    public static final GameRules.Key<GameRules.BooleanValue> RAIDS = GameRules.register("slrRaids", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Minutes between raid attempts. */
    public static final GameRules.Key<GameRules.IntegerValue> RAID_MINUTES = GameRules.register("slrRaidMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(120));
    /** The bounty board. */
    public static final GameRules.Key<GameRules.BooleanValue> BOUNTIES = GameRules.register("slrBounties", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default and outside AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> LEADERBOARDS = GameRules.register("slrLeaderboards", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Titles shown. */
    public static final GameRules.Key<GameRules.BooleanValue> TITLES_SHOWN = GameRules.register("slrTitlesShown", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Enemy monarch encounters. */
    public static final GameRules.Key<GameRules.BooleanValue> ENEMY_MONARCHS = GameRules.register("slrEnemyMonarchs", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Minutes between enemy-monarch encounters. */
    public static final GameRules.Key<GameRules.IntegerValue> ENEMY_MONARCH_MINUTES = GameRules.register("slrEnemyMonarchMinutes", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(240));
    /** Enemy monarch strike damage, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> ENEMY_MONARCH_STRIKE_PERCENT = GameRules.register("slrEnemyMonarchStrikePercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(60));
    /** Enemy monarch health floor, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> ENEMY_MONARCH_FLOOR_PERCENT = GameRules.register("slrEnemyMonarchFloorPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(12));
    /** Points awarded for an enemy monarch. */
    public static final GameRules.Key<GameRules.IntegerValue> ENEMY_MONARCH_POINTS = GameRules.register("slrEnemyMonarchPoints", GameRules.Category.PLAYER, GameRules.IntegerValue.create(2500));
    /** The Endless Tower. */
    public static final GameRules.Key<GameRules.BooleanValue> ENDLESS_TOWER = GameRules.register("slrEndlessTower", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Points per tower floor. */
    public static final GameRules.Key<GameRules.IntegerValue> TOWER_POINTS_PER_FLOOR = GameRules.register("slrTowerPointsPerFloor", GameRules.Category.PLAYER, GameRules.IntegerValue.create(40));
    /**
     * PLAYER-group switch, on by default. PRESTIGE_TIER below is a separate integer key that keeps
     * its value whatever this switch holds.
     */
    public static final GameRules.Key<GameRules.BooleanValue> PRESTIGE = GameRules.register("slrPrestige", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * Integer with default 9, returned raw by count().
     */
    public static final GameRules.Key<GameRules.IntegerValue> PRESTIGE_TIER = GameRules.register("slrPrestigeTier", GameRules.Category.PLAYER, GameRules.IntegerValue.create(9));
    /** Periodic quests. */
    public static final GameRules.Key<GameRules.BooleanValue> PERIODIC_QUESTS = GameRules.register("slrPeriodicQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Daily quests. */
    public static final GameRules.Key<GameRules.BooleanValue> DAILY_QUESTS = GameRules.register("slrDailyQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Weekly quests. */
    public static final GameRules.Key<GameRules.BooleanValue> WEEKLY_QUESTS = GameRules.register("slrWeeklyQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Codex rewards. */
    public static final GameRules.Key<GameRules.BooleanValue> CODEX_REWARDS = GameRules.register("slrCodexRewards", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Gate modifiers. */
    public static final GameRules.Key<GameRules.BooleanValue> GATE_MODIFIERS = GameRules.register("slrGateModifiers", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Chance per gate that it rolls a modifier, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> GATE_MODIFIER_PERCENT = GameRules.register("slrGateModifierPercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(35));
    /** Secret rooms. */
    public static final GameRules.Key<GameRules.BooleanValue> SECRET_ROOMS = GameRules.register("slrSecretRooms", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Percent chance of a secret room. */
    public static final GameRules.Key<GameRules.IntegerValue> SECRET_ROOM_PERCENT = GameRules.register("slrSecretRoomPercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(30));
    /** Mimics. */
    public static final GameRules.Key<GameRules.BooleanValue> MIMICS = GameRules.register("slrMimics", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /** Percent chance of a mimic. */
    public static final GameRules.Key<GameRules.IntegerValue> MIMIC_PERCENT = GameRules.register("slrMimicPercent", GameRules.Category.MOBS, GameRules.IntegerValue.create(4));
    /** Item upgrades. */
    public static final GameRules.Key<GameRules.BooleanValue> ITEM_UPGRADES = GameRules.register("slrItemUpgrades", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Upgrades can fail. */
    public static final GameRules.Key<GameRules.BooleanValue> UPGRADE_FAILURE = GameRules.register("slrUpgradeFailure", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Rescue missions. */
    public static final GameRules.Key<GameRules.BooleanValue> RESCUES = GameRules.register("slrRescues", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Percent chance of a rescue mission. */
    public static final GameRules.Key<GameRules.IntegerValue> RESCUE_PERCENT = GameRules.register("slrRescuePercent", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(10));
    /** Dungeon ratings. */
    public static final GameRules.Key<GameRules.BooleanValue> DUNGEON_RATINGS = GameRules.register("slrDungeonRatings", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Cinematics. */
    public static final GameRules.Key<GameRules.BooleanValue> CINEMATICS = GameRules.register("slrCinematics", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Licence exams. */
    public static final GameRules.Key<GameRules.BooleanValue> LICENCE_EXAMS = GameRules.register("slrLicenceExams", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Minutes between licence exams. */
    public static final GameRules.Key<GameRules.IntegerValue> EXAM_COOLDOWN_MINUTES = GameRules.register("slrExamCooldownMinutes", GameRules.Category.PLAYER, GameRules.IntegerValue.create(30));
    /** Boss Rush. */
    public static final GameRules.Key<GameRules.BooleanValue> BOSS_RUSH = GameRules.register("slrBossRush", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Boss Rush points. */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_RUSH_POINTS = GameRules.register("slrBossRushPoints", GameRules.Category.PLAYER, GameRules.IntegerValue.create(60));
    /** Boss Rush minutes. */
    public static final GameRules.Key<GameRules.IntegerValue> BOSS_RUSH_MINUTES = GameRules.register("slrBossRushMinutes", GameRules.Category.PLAYER, GameRules.IntegerValue.create(60));
    /** Penalty zone. */
    public static final GameRules.Key<GameRules.BooleanValue> PENALTY_ZONE = GameRules.register("slrPenaltyZone", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Seconds spent in the penalty zone. */
    public static final GameRules.Key<GameRules.IntegerValue> PENALTY_ZONE_SECONDS = GameRules.register("slrPenaltyZoneSeconds", GameRules.Category.PLAYER, GameRules.IntegerValue.create(180));
    /** Shadow mounts. */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_MOUNTS = GameRules.register("slrShadowMounts", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Shadow powers. */
    public static final GameRules.Key<GameRules.BooleanValue> SHADOW_POWERS = GameRules.register("slrShadowPowers", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Dodge roll. */
    public static final GameRules.Key<GameRules.BooleanValue> DODGE_ROLL = GameRules.register("slrDodgeRoll", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Parrying. */
    public static final GameRules.Key<GameRules.BooleanValue> PARRY = GameRules.register("slrParry", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Posture. */
    public static final GameRules.Key<GameRules.BooleanValue> POSTURE = GameRules.register("slrPosture", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Floating damage numbers. */
    public static final GameRules.Key<GameRules.BooleanValue> DAMAGE_NUMBERS = GameRules.register("slrDamageNumbers", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /**
     * PLAYER-group switch, true by default. enabled() returns its own value because it is outside
     * AUTOMATIC.
     */
    public static final GameRules.Key<GameRules.BooleanValue> GATE_CHRONICLE = GameRules.register("slrGateChronicle", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Red moon nights. */
    public static final GameRules.Key<GameRules.BooleanValue> RED_MOON = GameRules.register("slrRedMoon", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Chance of a red moon. */
    public static final GameRules.Key<GameRules.IntegerValue> RED_MOON_CHANCE = GameRules.register("slrRedMoonChance", GameRules.Category.SPAWNING, GameRules.IntegerValue.create(8));
    /** Emergency quests. */
    public static final GameRules.Key<GameRules.BooleanValue> EMERGENCY_QUESTS = GameRules.register("slrEmergencyQuests", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Hwang Dongsoo. */
    public static final GameRules.Key<GameRules.BooleanValue> HWANG_DONGSOO = GameRules.register("slrHwangDongsoo", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** National hunters. */
    public static final GameRules.Key<GameRules.BooleanValue> NATIONAL_HUNTERS = GameRules.register("slrNationalHunters", GameRules.Category.MOBS, GameRules.BooleanValue.create(true));
    /** The Bellion chase. */
    public static final GameRules.Key<GameRules.BooleanValue> BELLION = GameRules.register("slrBellion", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Levels of Hwang Dongsoo. */
    public static final GameRules.Key<GameRules.IntegerValue> DONGSOO_LEVELS = GameRules.register("slrDongsooLevels", GameRules.Category.MOBS, GameRules.IntegerValue.create(10));
    /** Levels of Bellion. */
    public static final GameRules.Key<GameRules.IntegerValue> BELLION_LEVELS = GameRules.register("slrBellionLevels", GameRules.Category.MOBS, GameRules.IntegerValue.create(20));
    /** Percent scale on encounter rewards, applied by {@link #encounterPoints}. */
    public static final GameRules.Key<GameRules.IntegerValue> ENCOUNTER_REWARD_PERCENT = GameRules.register("slrEncounterRewardPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    /** Minutes of an emergency quest. */
    public static final GameRules.Key<GameRules.IntegerValue> EMERGENCY_QUEST_MINUTES = GameRules.register("slrEmergencyQuestMinutes", GameRules.Category.PLAYER, GameRules.IntegerValue.create(45));
    /** Player commands. */
    public static final GameRules.Key<GameRules.BooleanValue> PLAYER_COMMANDS = GameRules.register("slrPlayerCommands", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Master switch for the automatic events listed in {@link #AUTOMATIC}. */
    public static final GameRules.Key<GameRules.BooleanValue> AUTO_EVENTS = GameRules.register("slrAutoEvents", GameRules.Category.SPAWNING, GameRules.BooleanValue.create(true));
    /** Hunters may challenge each other. */
    public static final GameRules.Key<GameRules.BooleanValue> DUELS = GameRules.register("slrDuels", GameRules.Category.PLAYER, GameRules.BooleanValue.create(true));
    /** Cap on one duel hit, in percent. */
    public static final GameRules.Key<GameRules.IntegerValue> DUEL_HIT_CAP_PERCENT = GameRules.register("slrDuelHitCapPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(34));
    /** Percent scale on kill XP. */
    public static final GameRules.Key<GameRules.IntegerValue> KILL_XP = GameRules.register("slrKillXpPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    /** Percent scale on shadow XP. */
    public static final GameRules.Key<GameRules.IntegerValue> SHADOW_XP = GameRules.register("slrShadowXpPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));
    /** Percent scale on shadow slots. */
    public static final GameRules.Key<GameRules.IntegerValue> SHADOW_SLOTS_PERCENT = GameRules.register("slrShadowSlotsPercent", GameRules.Category.PLAYER, GameRules.IntegerValue.create(100));

    /**
     * Private and empty, so the class cannot be instantiated. Everything in it is static and is
     * set up by the class initialiser, which runs every register call above.
     */
    private SlrGameRules() {}

    /** Force class loading so the rules register on first access. */
    public static void touch() {
        // Initialisation statique intentionnelle.
    }

    /** Rules switched off together by {@link #AUTO_EVENTS}. */
    private static final java.util.Set<GameRules.Key<GameRules.BooleanValue>> AUTOMATIC = java.util.Set.of(
            GATE_SEEDING, INVASIONS, RAIDS, PERIODIC_QUESTS, PENALTY_ZONE,
            ESCAPEE_CAMPS, ENEMY_MONARCHS, RED_MOON, SHRINES, EMERGENCY_QUESTS,
            HWANG_DONGSOO, BELLION);

    /** Automatic rules yield to {@link #AUTO_EVENTS} even when their own switch is on. */
    public static boolean enabled(@Nullable Level level, GameRules.Key<GameRules.BooleanValue> rule, boolean fallback) {
        // A null level returns the caller's fallback untouched. With a level present, the fallback
        // is never consulted, and the world's stored value (or the default given at registration)
        // decides.
        if (level == null) return fallback;
        // AUTOMATIC is declared after all the keys, and static fields initialise in source order.
        // Declared earlier, it would see null keys, and Set.of would throw, as it also does when a
        // key is listed twice. Example: slrRaids true with slrAutoEvents false gives false here.
        // AUTO_EVENTS is not in the set, so asking about it skips this check.
        if (AUTOMATIC.contains(rule) && !level.getGameRules().getBoolean(AUTO_EVENTS)) return false;
        // Reached for non-automatic rules, and for automatic ones only while slrAutoEvents is
        // true. For an automatic rule, the overall result is therefore true only when both
        // switches are true.
        return level.getGameRules().getBoolean(rule);
    }

    /**
     * Turns a percentage rule into a factor: slrGodHealthPercent at its default 400 gives 4.0, and
     * slrMobHealthPercent at 100 gives 1.0. The fallback is returned without that division, so
     * callers must pass it already as a factor, such as 1.0 rather than 100.
     */
    public static double scale(@Nullable Level level, GameRules.Key<GameRules.IntegerValue> rule, double fallback) {
        if (level == null) return fallback;
        // Dividing by the double 100.0 rather than the int 100 keeps fractions: 35 gives 0.35
        // instead of 0. Zero, negative or very large stored values pass through as factors without
        // any clamp.
        return level.getGameRules().getInt(rule) / 100.0;
    }

    /**
     * Returns an integer rule unchanged, for counts, caps and durations where a raw number is
     * wanted. With a null level, the fallback is returned in the same units the rule uses.
     */
    public static int count(@Nullable Level level, GameRules.Key<GameRules.IntegerValue> rule, int fallback) {
        if (level == null) return fallback;
        // No bounds are applied, so a stored 0 or negative value reaches the caller exactly as
        // set.
        return level.getGameRules().getInt(rule);
    }

    /**
     * Scales a point total by slrEncounterRewardPercent and rounds it to the nearest whole point.
     * With a null level, count() supplies its fallback of 100, which leaves points unchanged.
     */
    public static int encounterPoints(@Nullable Level level, int points) {
        // A negative percent is raised to 0, so such a setting yields zero points rather than a
        // negative reward. There is no upper clamp, so 300 triples the total.
        int percent = Math.max(0, count(level, ENCOUNTER_REWARD_PERCENT, 100));
        // points * percent is multiplied as int before the division by 100.0, so that product has
        // to fit in an int. Math.round rounds halves upward: 7 points at 50 percent is 3.5 and
        // becomes 4, while -7 gives -3.5 and becomes -3. ENEMY_MONARCH_POINTS' default of 2500 at
        // 150 percent gives 3750.
        return (int) Math.round(points * percent / 100.0);
    }
}
