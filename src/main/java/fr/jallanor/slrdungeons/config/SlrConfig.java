/*
 * Declares the addon's NeoForge configuration as a single ModConfigSpec, built once in the static
 * initializer into five sections: dungeons, balance, shadows, stars and redgates. Each option
 * lives in a private handle and is read only through a static getter. Every getter tests
 * SPEC.isLoaded() first and returns a literal fallback until a config file has been read into the
 * spec. The two event handlers respond to the load and reload events by calling refresh, which
 * copies the debug flag into SlrLog and logs a short summary. SPEC is the only public field;
 * everything else is reached through the getters.
 */
package fr.jallanor.slrdungeons.config;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Configuration of the addon.
 */
public final class SlrConfig {

    /**
     * The finished spec. It is assigned last in the static block, after every option has been
     * defined on the builder, because build() fixes the set of options it contains.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles returned by define and defineInRange. They carry no file value until the spec is
     * loaded, which is why each getter guards its get() with SPEC.isLoaded().
     */
    private static final ModConfigSpec.BooleanValue ENABLE_CUSTOM_DUNGEONS;
    private static final ModConfigSpec.BooleanValue DEBUG_MODE;

    private static final ModConfigSpec.BooleanValue FIX_GATE_TEXTURE;

    private static final ModConfigSpec.BooleanValue REPLACE_THEIR_SYSTEM;

    private static final ModConfigSpec.BooleanValue IGNORE_DUNGEON_HAZARDS;


    /**
     * Global balance multipliers, each with default 1.0 and an allowed range of 0.1 to 20.0.
     */
    private static final ModConfigSpec.DoubleValue GLOBAL_MOB_HEALTH;
    private static final ModConfigSpec.DoubleValue GLOBAL_MOB_DAMAGE;
    private static final ModConfigSpec.DoubleValue BOSS_HEALTH;
    private static final ModConfigSpec.DoubleValue BOSS_DAMAGE;

    /**
     * Read through partyScalingEnabled, which reports true before load, the same as its define
     * default.
     */
    private static final ModConfigSpec.BooleanValue ENABLE_PARTY_SCALING;

    private static final ModConfigSpec.BooleanValue ALLOW_DUNGEON_MOB_EXTRACTION;
    private static final ModConfigSpec.BooleanValue ALLOW_BOSS_EXTRACTION;

    /**
     * An int base cost (0 to 100,000, default 25) paired with a per-rank fraction of that base (0
     * to 20, default 0.60) in the next field.
     */
    private static final ModConfigSpec.IntValue LEGION_SUMMON_MANA;
    private static final ModConfigSpec.DoubleValue LEGION_SUMMON_MANA_PER_RANK;
    /**
     * The default and the lower bound are both 0; the option's own text gives 0 the meaning "use
     * the archetype's base health".
     */
    private static final ModConfigSpec.DoubleValue SHADOW_HEALTH_FLOOR;


    private static final ModConfigSpec.BooleanValue ENABLE_RANK_STARS;
    private static final ModConfigSpec.BooleanValue ENABLE_MATERIAL_DROPS;

    /**
     * Holds one range-checked value per rank, filled in the static block. It is declared above the
     * static block, so it already exists when those puts run, since static initializers execute in
     * textual order.
     */
    private static final Map<DungeonRank, ModConfigSpec.DoubleValue> NORMAL_STAR_CHANCE = new EnumMap<>(DungeonRank.class);
    private static final ModConfigSpec.DoubleValue ELITE_DROP_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue CHAMPION_CHANCE;
    private static final ModConfigSpec.DoubleValue DOUBLE_DUNGEON_CHANCE;
    private static final ModConfigSpec.BooleanValue DUNGEON_BREAK;
    private static final ModConfigSpec.DoubleValue DUNGEON_BREAK_SCALE;
    private static final ModConfigSpec.BooleanValue JEJU_ENABLED;
    private static final ModConfigSpec.DoubleValue MINI_BOSS_SECOND_CRYSTAL;
    private static final ModConfigSpec.BooleanValue BOSS_GUARANTEED_STARS;

    private static final ModConfigSpec.BooleanValue ENABLE_STAR_CONVERSION;
    private static final ModConfigSpec.DoubleValue STAR_CONVERSION_TAX;

    private static final ModConfigSpec.BooleanValue ENABLE_RED_GATE_MODIFIERS;
    /**
     * Minimum and maximum are separate keys, each accepting 0 to 8, with defaults 1 and 3.
     */
    private static final ModConfigSpec.IntValue RED_GATE_MIN_MODIFIERS;
    private static final ModConfigSpec.IntValue RED_GATE_MAX_MODIFIERS;
    private static final ModConfigSpec.DoubleValue RED_GATE_MOB_HEALTH;
    private static final ModConfigSpec.DoubleValue RED_GATE_MOB_DAMAGE;
    private static final ModConfigSpec.DoubleValue RED_GATE_BOSS_HEALTH;
    private static final ModConfigSpec.DoubleValue RED_GATE_BOSS_DAMAGE;
    private static final ModConfigSpec.DoubleValue RED_GATE_STAR_MULTIPLIER;

    static {
        // A single builder collects all five sections. Every push below is closed by a pop before
        // the next section opens, which keeps key paths such as dungeons.debugMode and
        // balance.championChance distinct.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        builder.comment("Dungeon Expansion content switches")
                .push("dungeons");
        // The comment strings passed here each become a separate comment line above the key in the
        // written file.
        ENABLE_CUSTOM_DUNGEONS = builder
                .comment(
                        "Master switch. When false our creatures stop spawning and our gates stop binding.",
                        "The data pack files stay loaded, so SoloCraft's own content is untouched either way.")
                .define("enableCustomDungeons", true);
        DEBUG_MODE = builder
                .comment(
                        "Verbose logging: dungeon selection, generation, spawns, boss phases, star rolls,",
                        "and shadow extraction attempts.")
                .define("debugMode", false);
        REPLACE_THEIR_SYSTEM = builder
                .comment(
                        "Once a hunter has taken the System - which happens when the Architect falls",
                        "at the end of the Double Dungeon - opening SoloCraft's status panel opens",
                        "this addon's violet one instead. Turn this off to keep their panel; the",
                        "addon's own screen is still reachable, it simply stops taking their place.",
                        "Client-side only, and it does nothing before the Architect is dead.")
                .define("replaceTheirSystem", true);
        // Defaults to true; fixGateTexture also reports true before load, so the texture change is
        // on unless the file turns it off.
        FIX_GATE_TEXTURE = builder
                .comment(
                        "Datapack gates render as loose purple panels because SoloCraft dresses them in",
                        "gate_zero_purple, a texture drawn for a different model. Setting the synced",
                        "texture field to its own portalgate2 restores the vortex; our four Red Gate",
                        "dungeons get portalgatered instead. Turn this off to leave every gate exactly",
                        "as SoloCraft spawns it.")
                .define("fixDatapackGateTexture", true);
        IGNORE_DUNGEON_HAZARDS = builder
                .comment(
                        "Our creatures ignore damage that has no attacker behind it - lava, fire,",
                        "freezing, drowning, suffocation, falls. Rooms are built out of their theme,",
                        "so without this a Flame Wyrm burns to death in its own forge and a player",
                        "walks into a room that cleared itself. /kill and falling out of the world",
                        "still work, and any hit from a player, shadow, summon or other mob lands",
                        "normally.")
                .define("creaturesIgnoreDungeonHazards", true);
        // Closes "dungeons". Without this pop, every balance key would be nested one level deeper,
        // under dungeons.
        builder.pop();

        builder.comment("Global balance multipliers, applied on top of the calibrated tables")
                .push("balance");
        // No comment is attached, so only the key, its default of 1.0 and the spec's range note
        // appear in the file.
        GLOBAL_MOB_HEALTH = builder.defineInRange("globalMobHealthMultiplier", 1.0D, 0.1D, 20.0D);
        GLOBAL_MOB_DAMAGE = builder.defineInRange("globalMobDamageMultiplier", 1.0D, 0.1D, 20.0D);
        // Shares its key name with the redgates entry, but the paths differ
        // (balance.bossHealthMultiplier and redgates.bossHealthMultiplier), so they are two
        // independent options.
        BOSS_HEALTH = builder.defineInRange("bossHealthMultiplier", 1.0D, 0.1D, 20.0D);
        BOSS_DAMAGE = builder.defineInRange("bossDamageMultiplier", 1.0D, 0.1D, 20.0D);
        DUNGEON_BREAK = builder
                .comment(
                        "A gate to one of this addon's dungeons that nobody clears in twenty",
                        "minutes tears, and that dungeon's creatures spill into the world at its",
                        "own level. SoloCraft already does this for its own portals and excludes",
                        "datapack gates by name, so without this ours expire in silence.",
                        "The vanilla-side `soloDungeonBreak` gamerule turns this off as well.")
                .define("dungeonBreakEnabled", true);
        // Range is 0 to 4, so 0 is accepted. If the count is multiplied as the text says, the
        // default 1.0 keeps 4 at E and 16 at S, and 0.5 would give 2 and 8.
        DUNGEON_BREAK_SCALE = builder
                .comment(
                        "Multiplies how many creatures escape: 4 at E rank rising to 16 at S.",
                        "Lower it on a server that cannot afford the entity count.")
                .defineInRange("dungeonBreakScale", 1.0D, 0.0D, 4.0D);
        JEJU_ENABLED = builder
                .comment(
                        "Jeju: a colony of ants takes an island on a clock - the",
                        "`slrJejuEventMinutes` gamerule, three hours by default - and holds it:",
                        "one island per world, its coordinates broadcast, ants replenishing for",
                        "as long as the Ant King holds the mountain. The island is raised far out",
                        "at sea, 3,000 to 7,000 blocks from 0,0, never on existing land. A broken",
                        "Beru gate no longer raises it. `/slrdungeons jeju` tells any player where",
                        "it is. The `slrJejuIsland` gamerule decides this wherever there is a",
                        "world to read it from.")
                .define("jejuEnabled", true);
        // A probability from 0 to 1. The default 0.06 is about six promotions per hundred eligible
        // spawns.
        CHAMPION_CHANCE = builder
                .comment(
                        "Chance an ordinary dungeon creature spawns as a Champion: two Red Gate",
                        "modifiers, half again its health, a quarter more damage, a gold name and",
                        "a glow, and it drops twice. Bosses, mini-bosses and anything inside a Red",
                        "Gate are never promoted. Set to 0 to turn Champions off entirely.")
                .defineInRange("championChance", 0.06D, 0.0D, 1.0D);
        // A probability from 0 to 1 with default 0.10. The same literal is the fallback in
        // doubleDungeonChance.
        DOUBLE_DUNGEON_CHANCE = builder
                .comment(
                        "Chance a dungeon's boss turns out to have been hiding a Double Dungeon: it",
                        "drops a gate sigil bound to a dungeon two ranks higher. The same dungeon in",
                        "the same instance always splits or not. The `slrDoubleDungeonChance`",
                        "gamerule decides this wherever there is a world to read it from.")
                .defineInRange("doubleDungeonChance", 0.10D, 0.0D, 1.0D);
        // The listed percentages grow by a shrinking step for each added player: +50, +40, +35 and
        // +30, so five players reach 2.55 times one player rather than 5 times.
        ENABLE_PARTY_SCALING = builder
                .comment(
                        "Soft scaling for multiplayer: 100/150/190/225/255 % for 1-5 players.",
                        "Never a flat multiply by head count.")
                .define("enablePartyScaling", true);
        // Closes "balance" before the shadows keys are defined.
        builder.pop();

        builder.comment("Shadow extraction (Arise) integration")
                .push("shadows");
        ALLOW_DUNGEON_MOB_EXTRACTION = builder
                .comment(
                        "Let Shadow Monarchs extract our creatures. All of SoloCraft's own rules still",
                        "apply: success chance, mana cost, the 75-level gap ceiling and the failure counter",
                        "come from net.solocraft.util.AriseExtractionRules, never from this addon.")
                .define("allowDungeonMobExtraction", true);
        ALLOW_BOSS_EXTRACTION = builder
                .comment(
                        "Allow extraction of our bosses. Individual creatures can still opt out in their",
                        "definition - see the shadowArchetype field.")
                .define("allowBossExtraction", true);
        // Two comment calls precede this defineInRange. The second carries the base-cost note, and
        // the first describes the whole cost.
        LEGION_SUMMON_MANA = builder
                .comment(
                        "Mana the Legion page charges to call one raised creature back into",
                        "the world. SoloCraft computes its own summon cost privately, so this",
                        "cannot mirror it exactly - it comes out of the same MP pool, at a flat",
                        "rate you can tune.")
                .comment("Base cost, paid for a Normal-rank shadow.")
                .defineInRange("legionSummonManaCost", 25, 0, 100_000);
        // At the defaults, one rank step is 0.60 × 25 = 15 MP. The quoted Grand Marshal figure of
        // 115 is 25 + 6 × 15, six steps above Normal.
        LEGION_SUMMON_MANA_PER_RANK = builder
                .comment(
                        "Extra cost per rank, as a fraction of the base. At the defaults a",
                        "Normal costs 25 MP and a Grand Marshal 115 - rank rises with a shadow's",
                        "level and starts higher for bosses, so one dial covers both.")
                .defineInRange("legionSummonManaPerRank", 0.60D, 0.0D, 20.0D);
        SHADOW_HEALTH_FLOOR = builder
                .comment(
                        "Least health a risen creature may have. 0 means: use the base health of",
                        "SoloCraft's own shadow of the same archetype - 30 for a soldier, 40 for a",
                        "wolf, 60 for an orc. A creature tougher than that keeps its own health.",
                        "Set a positive number to override with one flat floor for all of them.")
                .defineInRange("shadowHealthFloor", 0.0D, 0.0D, 10_000.0D);
        builder.pop();

        // A four-string section comment. Each string is written as its own line above the stars
        // section.
        builder.comment(
                        "Mana crystal drops. The rank currency is SoloCraft's own",
                        "mana_crystal_e .. mana_crystal_s, so these numbers are calibrated",
                        "against SoloCraft's DungeonMobLootDropProcedure: its ordinary mobs",
                        "roll for a single crystal at 20-60 %, and its bosses drop 1-3.")
                .push("stars");
        // No comment is attached. The key defaults to true, and rankStarsEnabled reports true
        // before load.
        ENABLE_RANK_STARS = builder.define("enableRankStars", true);
        ENABLE_MATERIAL_DROPS = builder
                .comment(
                        "Crafting materials keyed to the creature family - fangs, chitin, marrow,",
                        "horns, spores - plus Void Shards from S-rank kills and the Monarch's Sigil",
                        "from bosses. Rolled separately from the crystals.")
                .define("enableMaterialDrops", true);

        // One key per rank. Defaults fall from 0.55 at E through 0.50, 0.42, 0.34, 0.28, 0.22,
        // 0.18 and 0.15 to 0.12 at GOD, and each key name carries its rank so the file lists them
        // side by side.
        NORMAL_STAR_CHANCE.put(DungeonRank.E, builder.defineInRange("normalMobDropChanceE", 0.55D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.D, builder.defineInRange("normalMobDropChanceD", 0.50D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.C, builder.defineInRange("normalMobDropChanceC", 0.42D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.B, builder.defineInRange("normalMobDropChanceB", 0.34D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.A, builder.defineInRange("normalMobDropChanceA", 0.28D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.S, builder.defineInRange("normalMobDropChanceS", 0.22D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.SS, builder.defineInRange("normalMobDropChanceSS", 0.18D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.NATIONAL, builder.defineInRange("normalMobDropChanceNational", 0.15D, 0.0D, 1.0D));
        NORMAL_STAR_CHANCE.put(DungeonRank.GOD, builder.defineInRange("normalMobDropChanceGod", 0.12D, 0.0D, 1.0D));

        // The lower bound is 1.0, so elites never roll below the ordinary chance. For example, E
        // gives 0.55 × 1.5 = 0.825, while a multiplier of 2.0 would give 1.10, which is where the
        // 100 % cap named in the text applies.
        ELITE_DROP_MULTIPLIER = builder
                .comment("Elites roll at this multiple of the ordinary chance, capped at 100 %.")
                .defineInRange("eliteDropMultiplier", 1.5D, 1.0D, 20.0D);
        // A probability from 0 to 1 with default 0.40, read by miniBossSecondCrystalChance.
        MINI_BOSS_SECOND_CRYSTAL = builder
                .comment("Chance a mini-boss drops a second crystal on top of its guaranteed one.")
                .defineInRange("miniBossSecondCrystalChance", 0.40D, 0.0D, 1.0D);
        BOSS_GUARANTEED_STARS = builder
                .comment("Bosses always drop crystals of their own rank.")
                .define("bossGuaranteedStars", true);
        ENABLE_STAR_CONVERSION = builder.define("enableStarConversion", true);
        // The ladder in the text matches each gold ratio times 1.25, rounded up. For example,
        // 20/10 = 2 becomes 2.5 and rounds to 3, and 320/180 ≈ 1.78 becomes 2.22 and rounds to 3.
        // Multiplying 3 × 4 × 4 × 3 × 3 gives the quoted 432.
        STAR_CONVERSION_TAX = builder
                .comment(
                        "Surcharge over the raw gold ratio when trading crystals upward.",
                        "Crystals are worth 10 / 20 / 60 / 180 / 320 / 640 gold, so at the",
                        "default 0.25 the ladder costs 3 / 4 / 4 / 3 / 3 and one S crystal is",
                        "432 E crystals - far more gold than simply cashing them in. Conversion",
                        "is a way to spend a surplus of a rank you have outgrown, never a",
                        "shortcut past one.")
                .defineInRange("starConversionTax", 0.25D, 0.0D, 10.0D);
        // Closes "stars" before the redgates section opens.
        builder.pop();

        // Section comment and push in one chain. The pop on the last Red Gate key closes the
        // section.
        builder.comment("Red Gate variants of our dungeons").push("redgates");
        ENABLE_RED_GATE_MODIFIERS = builder.define("enableRedGateModifiers", true);
        RED_GATE_MIN_MODIFIERS = builder.defineInRange("minModifiers", 1, 0, 8);
        RED_GATE_MAX_MODIFIERS = builder.defineInRange("maxModifiers", 3, 0, 8);
        // Every Red Gate multiplier has a floor of 1.0, so none of these values can scale a stat
        // below its plain-dungeon level.
        RED_GATE_MOB_HEALTH = builder.defineInRange("mobHealthMultiplier", 1.75D, 1.0D, 10.0D);
        RED_GATE_MOB_DAMAGE = builder.defineInRange("mobDamageMultiplier", 1.40D, 1.0D, 10.0D);
        RED_GATE_BOSS_HEALTH = builder.defineInRange("bossHealthMultiplier", 1.90D, 1.0D, 10.0D);
        RED_GATE_BOSS_DAMAGE = builder.defineInRange("bossDamageMultiplier", 1.35D, 1.0D, 10.0D);
        RED_GATE_STAR_MULTIPLIER = builder.defineInRange("starMultiplier", 1.5D, 1.0D, 10.0D);
        builder.pop();

        // build() fixes the option set. SPEC.isLoaded() stays false until a file has been read
        // into the spec.
        SPEC = builder.build();
    }

    /**
     * Private and empty, because the class holds only static state and static accessors.
     */
    private SlrConfig() {
    }

    /**
     * Runs refresh on the initial config load event.
     */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent.Loading event) {
        refresh();
    }

    /**
     * Runs refresh on the reload event, so a reloaded file also updates SlrLog's debug flag.
     */
    @SubscribeEvent
    public static void onReload(ModConfigEvent.Reloading event) {
        refresh();
    }

    private static void refresh() {
        // Values cannot be read from a ModConfigSpec before it is loaded, so refresh does nothing
        // until the spec holds data.
        if (!SPEC.isLoaded()) {
            return;
        }
        // The debug flag is set before the summary is logged, so that message is governed by the
        // setting just read.
        SlrLog.setDebugEnabled(DEBUG_MODE.get());
        SlrLog.debug("Configuration refreshed (customDungeons={}, rankStars={}, redGateModifiers={})",
                ENABLE_CUSTOM_DUNGEONS.get(), ENABLE_RANK_STARS.get(), ENABLE_RED_GATE_MODIFIERS.get());
    }

    /**
     * Boolean switches that default to true use "not loaded or value". Before load they report
     * true, matching their define default.
     */
    public static boolean customDungeonsEnabled() {
        return !SPEC.isLoaded() || ENABLE_CUSTOM_DUNGEONS.get();
    }

    /**
     * Defaults to false, so the guard uses && and the getter reports false before load.
     */
    public static boolean debugMode() {
        return SPEC.isLoaded() && DEBUG_MODE.get();
    }

    /**
     * Numeric getters return, when unloaded, the same literal given as the spec default. Behaviour
     * before load therefore matches a default file, and changing a default means editing both
     * places.
     */
    public static double globalMobHealthMultiplier() {
        return SPEC.isLoaded() ? GLOBAL_MOB_HEALTH.get() : 1.0D;
    }

    public static double globalMobDamageMultiplier() {
        return SPEC.isLoaded() ? GLOBAL_MOB_DAMAGE.get() : 1.0D;
    }

    public static double bossHealthMultiplier() {
        return SPEC.isLoaded() ? BOSS_HEALTH.get() : 1.0D;
    }

    public static double bossDamageMultiplier() {
        return SPEC.isLoaded() ? BOSS_DAMAGE.get() : 1.0D;
    }

    /**
     * Reports true when unloaded, the same as the enablePartyScaling default.
     */
    public static boolean partyScalingEnabled() {
        return !SPEC.isLoaded() || ENABLE_PARTY_SCALING.get();
    }

    /**
     * Reports true before load and otherwise follows allowDungeonMobExtraction.
     */
    public static boolean allowDungeonMobExtraction() {
        return !SPEC.isLoaded() || ALLOW_DUNGEON_MOB_EXTRACTION.get();
    }

    /**
     * Reports true before load and otherwise follows allowBossExtraction.
     */
    public static boolean allowBossExtraction() {
        return !SPEC.isLoaded() || ALLOW_BOSS_EXTRACTION.get();
    }

    /**
     * Returns 0 when unloaded, which by the option's description selects the archetype's own base
     * health.
     */
    public static double shadowHealthFloor() {
        return SPEC.isLoaded() ? SHADOW_HEALTH_FLOOR.get() : 0;
    }

    /**
     * The fallback 0.60 matches the defineInRange default.
     */
    public static double legionSummonManaPerRank() {
        return SPEC.isLoaded() ? LEGION_SUMMON_MANA_PER_RANK.get() : 0.60;
    }

    /**
     * The fallback 25 matches the defineInRange default.
     */
    public static int legionSummonManaCost() {
        return SPEC.isLoaded() ? LEGION_SUMMON_MANA.get() : 25;
    }

    /**
     * Reports true before load, matching creaturesIgnoreDungeonHazards' default.
     */
    public static boolean creaturesIgnoreDungeonHazards() {
        return !SPEC.isLoaded() || IGNORE_DUNGEON_HAZARDS.get();
    }

    /**
     * Reports true before load, matching fixDatapackGateTexture's default.
     */
    public static boolean fixGateTexture() {
        return !SPEC.isLoaded() || FIX_GATE_TEXTURE.get();
    }

    /**
     * Reports true before load and otherwise follows replaceTheirSystem.
     */
    public static boolean replaceTheirSystem() {
        return !SPEC.isLoaded() || REPLACE_THEIR_SYSTEM.get();
    }

    public static boolean materialDropsEnabled() {
        return !SPEC.isLoaded() || ENABLE_MATERIAL_DROPS.get();
    }

    public static boolean rankStarsEnabled() {
        return !SPEC.isLoaded() || ENABLE_RANK_STARS.get();
    }

    /**
     * Returns 0.0 before load, unlike the other numeric getters, which fall back to their spec
     * defaults. It also returns 0.0 for a rank with no entry, and EnumMap.get returns null for a
     * null key, so a null rank also yields 0.0 rather than throwing.
     */
    public static double normalStarChance(DungeonRank rank) {
        if (!SPEC.isLoaded()) {
            return 0.0D;
        }
        ModConfigSpec.DoubleValue value = NORMAL_STAR_CHANCE.get(rank);
        return value == null ? 0.0D : value.get();
    }

    /**
     * Reports true before load and otherwise follows jejuEnabled.
     */
    public static boolean jejuEnabled() {
        return !SPEC.isLoaded() || JEJU_ENABLED.get();
    }

    /**
     * Reports true before load and otherwise follows dungeonBreakEnabled.
     */
    public static boolean dungeonBreakEnabled() {
        return !SPEC.isLoaded() || DUNGEON_BREAK.get();
    }

    /**
     * The fallback 1.0 matches the dungeonBreakScale default.
     */
    public static double dungeonBreakScale() {
        return SPEC.isLoaded() ? DUNGEON_BREAK_SCALE.get() : 1.0;
    }

    /**
     * The fallback 0.06 matches the championChance default.
     */
    public static double championChance() {
        return SPEC.isLoaded() ? CHAMPION_CHANCE.get() : 0.06;
    }

    public static double doubleDungeonChance() {
        return SPEC.isLoaded() ? DOUBLE_DUNGEON_CHANCE.get() : 0.10D;
    }

    /**
     * Reads the eliteDropMultiplier key. The fallback 1.5 matches its default.
     */
    public static double eliteStarMultiplier() {
        return SPEC.isLoaded() ? ELITE_DROP_MULTIPLIER.get() : 1.5D;
    }

    /**
     * The fallback 0.4 matches the miniBossSecondCrystalChance default.
     */
    public static double miniBossSecondCrystalChance() {
        return SPEC.isLoaded() ? MINI_BOSS_SECOND_CRYSTAL.get() : 0.4D;
    }

    /**
     * Reports true before load and otherwise follows bossGuaranteedStars.
     */
    public static boolean bossGuaranteedStars() {
        return !SPEC.isLoaded() || BOSS_GUARANTEED_STARS.get();
    }

    /**
     * Reports true before load and otherwise follows enableStarConversion.
     */
    public static boolean starConversionEnabled() {
        return !SPEC.isLoaded() || ENABLE_STAR_CONVERSION.get();
    }

    /**
     * The fallback 0.25 matches the starConversionTax default.
     */
    public static double starConversionTax() {
        return SPEC.isLoaded() ? STAR_CONVERSION_TAX.get() : 0.25D;
    }

    /**
     * Reports true before load and otherwise follows enableRedGateModifiers.
     */
    public static boolean redGateModifiersEnabled() {
        return !SPEC.isLoaded() || ENABLE_RED_GATE_MODIFIERS.get();
    }

    /**
     * Each bound is range-checked on its own; this getter does not compare the result with
     * redGateMaxModifiers.
     */
    public static int redGateMinModifiers() {
        return SPEC.isLoaded() ? RED_GATE_MIN_MODIFIERS.get() : 1;
    }

    /**
     * The fallback 3 matches the maxModifiers default.
     */
    public static int redGateMaxModifiers() {
        return SPEC.isLoaded() ? RED_GATE_MAX_MODIFIERS.get() : 3;
    }

    /**
     * The fallback 1.75 matches the redgates mobHealthMultiplier default.
     */
    public static double redGateMobHealth() {
        return SPEC.isLoaded() ? RED_GATE_MOB_HEALTH.get() : 1.75D;
    }

    /**
     * The fallback 1.40 matches the redgates mobDamageMultiplier default.
     */
    public static double redGateMobDamage() {
        return SPEC.isLoaded() ? RED_GATE_MOB_DAMAGE.get() : 1.40D;
    }

    /**
     * Reads redgates.bossHealthMultiplier, not the balance key of the same name. The fallback is
     * 1.90.
     */
    public static double redGateBossHealth() {
        return SPEC.isLoaded() ? RED_GATE_BOSS_HEALTH.get() : 1.90D;
    }

    /**
     * Reads redgates.bossDamageMultiplier with a fallback of 1.35, separate from
     * bossDamageMultiplier in balance.
     */
    public static double redGateBossDamage() {
        return SPEC.isLoaded() ? RED_GATE_BOSS_DAMAGE.get() : 1.35D;
    }

    /**
     * The fallback 1.5 matches the starMultiplier default, whose floor is 1.0.
     */
    public static double redGateStarMultiplier() {
        return SPEC.isLoaded() ? RED_GATE_STAR_MULTIPLIER.get() : 1.5D;
    }
}
