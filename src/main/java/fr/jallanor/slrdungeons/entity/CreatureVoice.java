/*
 * Maps each procedural creature to one sound family and gives out that family's shared sound
 * profile. A call to of() resolves a creature definition once per id and caches the answer.
 * Resolution tries the hand-written override table first, then the token rules in table order,
 * then the dungeon-theme table, and finally the creature's own sound profile, which falls back to
 * BEAST. Each constant's profile() lazily wraps the ModSounds events for its family id, so
 * creatures of a family reuse a cached profile once it is built.
 */
package fr.jallanor.slrdungeons.entity;

import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Family voice for procedural creatures: a creature is described by the tokens of its id and its dungeon's
 * theme rather than enumerated by hand. Each family maps to a {@code creature_<family>} set of sound events;
 * only some families have a step sound.
 */
public enum CreatureVoice {

    /**
     * Declaration order sets each constant's ordinal, which CreatureVoiceThrottle packs above bit
     * 40 of its cell key, so reordering or inserting constants changes those keys.
     */
    GOBLIN("goblin", true),
    ORC("orc", true),
    GIANT("giant", true),
    HUMAN("human", true),
    DEMON("demon", true),
    DRAGON("dragon", true),
    HOLY("holy", false),
    UNDEAD("undead", false),
    SKELETON("skeleton", true),
    WRAITH("wraith", false),
    BEAST("beast", true),
    VERMIN("vermin", false),
    INSECT("insect", true),
    SPIDER("spider", true),
    SERPENT("serpent", false),
    WINGED("winged", false),
    AQUATIC("aquatic", false),
    FUNGAL("fungal", false),
    SLIME("slime", true),
    EMBER("ember", false),
    FROST("frost", true),
    VOID("void", false),
    CONSTRUCT("construct", true);

    /**
     * Suffix of the creature_<family> sound events, passed to ModSounds.creatureVoice when the
     * profile is first built.
     */
    private final String familyId;
    private final boolean hasStep;
    /** The family's shared profile, built on first use. */
    @Nullable private volatile CreatureDefinition.SoundProfile profile;

    CreatureVoice(final String familyId, final boolean hasStep) {
        this.familyId = familyId;
        this.hasStep = hasStep;
    }

    /** The {@code creature_<family>} sound-event family. */
    public String familyId() {
        return this.familyId;
    }

    /** Whether this family has its own footfall stem. */
    public boolean hasStep() {
        return this.hasStep;
    }

    /**
     * The family's shared voice — one set of events for the whole family.
     */
    public CreatureDefinition.SoundProfile profile() {
        // Reads the volatile field once into a local so the null check and the return see the same
        // value. Two threads that arrive before the first write may each build a profile, and each
        // write replaces the field; later reads see whichever one was stored.
        CreatureDefinition.SoundProfile cached = this.profile;
        if (cached == null) {
            ModSounds.CreatureVoiceEvents events = ModSounds.creatureVoice(this.familyId);
            cached = new CreatureDefinition.SoundProfile(events.ambient(), events.hurt(), events.death(), events.step());
            this.profile = cached;
        }
        return cached;
    }

    /** A family and the id fragments that share it — matched as a whole {@code _}-token or a token's edge. */
    private record Rule(CreatureVoice voice, String... keys) {}

    /**
     * Named creatures whose id tokens would otherwise resolve to the wrong family. Everything else is derived.
     */
    private static Map<String, CreatureVoice> overrides() {
        final Map<String, CreatureVoice> map = new LinkedHashMap<>();
        // Without this entry bone_colossus would resolve to GIANT, because the GIANT rule
        // (colossus) sits before the SKELETON rule (bone), and rule order, not token order,
        // decides.
        map.put("bone_colossus", SKELETON);
        map.put("stone_rat", VERMIN);
        map.put("cave_gnawer", VERMIN);
        map.put("grave_bat", WINGED);
        map.put("living_book", CONSTRUCT);
        map.put("temple_guardian", CONSTRUCT);
        map.put("gargoyle", CONSTRUCT);
        map.put("first_draft", SLIME);
        map.put("the_bloated_one", SLIME);
        map.put("unnamed_thing", VOID);
        map.put("the_last_experiment", VOID);
        map.put("the_four_that_were_kept", VOID);
        map.put("corpse_crawler", INSECT);
        map.put("wreck_scavenger", HUMAN);
        map.put("infested_miner", HUMAN);
        map.put("blood_moon_executioner", HUMAN);
        map.put("choir_of_ruin", HOLY);
        map.put("broken_herald", HOLY);
        map.put("ashkariel_last_of_the_rulers", HOLY);
        map.put("tomb_herald", SKELETON);
        map.put("soul_reaper", WRAITH);
        map.put("mirelord", FUNGAL);
        map.put("monarch_of_plagues", FUNGAL);
        map.put("monarch_of_beasts", BEAST);
        map.put("monarchs_beast", BEAST);
        map.put("shadow_beast", BEAST);
        map.put("thorn_beast", BEAST);
        map.put("bog_beast", BEAST);
        map.put("canyon_beast", BEAST);
        map.put("rock_brute", GIANT);
        map.put("abyssal_fish", AQUATIC);
        map.put("the_ember_pair", DRAGON);
        return map;
    }

    /**
     * The dungeon's own voice for the creatures no id rule names. An unlisted dungeon id defers to the
     * creature's own sound profile.
     */
    private static Map<String, CreatureVoice> dungeons() {
        final Map<String, CreatureVoice> map = new LinkedHashMap<>();
        // Keyed by the definition's dungeon id and read only after no id rule matched; a creature
        // id in OVERRIDES or matching a rule never reaches this table.
        map.put("abyssal_prison", VOID);
        map.put("blood_catacombs", UNDEAD);
        map.put("blood_moon_forest", BEAST);
        map.put("chaos_cathedral", DEMON);
        map.put("corrupted_celestial_citadel", HOLY);
        map.put("corrupted_sewers", SLIME);
        map.put("cursed_desert", UNDEAD);
        map.put("cursed_forest", BEAST);
        map.put("death_marsh", UNDEAD);
        map.put("demon_city", DEMON);
        map.put("demon_kingdom", DEMON);
        map.put("demon_kingdoms_deep", DEMON);
        map.put("dimensional_prison", VOID);
        map.put("dragon_realm", DRAGON);
        map.put("enemy_monarchs", VOID);
        map.put("eternal_ice_realm", FROST);
        map.put("fallen_god_temple", HOLY);
        map.put("forbidden_library", CONSTRUCT);
        map.put("forgotten_crypt", UNDEAD);
        map.put("frozen_valley", FROST);
        map.put("giant_bastion", GIANT);
        map.put("giant_canyon", GIANT);
        map.put("goblin_ruins", GOBLIN);
        map.put("grey_fang_cave", BEAST);
        map.put("guild", HUMAN);
        map.put("harpy_nest", WINGED);
        map.put("infernal_forge", EMBER);
        map.put("infernal_warzone", DEMON);
        map.put("infested_mine", INSECT);
        map.put("jeju", INSECT);
        map.put("kamishs_ember", EMBER);
        map.put("kobold_fortress", GOBLIN);
        map.put("legion_of_the_dead", SKELETON);
        map.put("lost_jungle", BEAST);
        map.put("orc_citadel", ORC);
        map.put("primordial_dragon_tomb", DRAGON);
        map.put("royal_necropolis", UNDEAD);
        map.put("serpent_temple", SERPENT);
        map.put("spider_realm", SPIDER);
        map.put("spore_forest", FUNGAL);
        map.put("storm_highway", BEAST);
        map.put("sunken_palace", AQUATIC);
        map.put("the_absolute_being", VOID);
        map.put("the_brilliant_fragment", HOLY);
        map.put("the_endless_muster", SKELETON);
        map.put("the_hour_of_the_blade", UNDEAD);
        map.put("the_iron_body", CONSTRUCT);
        map.put("the_rulers_vigil", HOLY);
        map.put("the_shifting_sanctum", HOLY);
        map.put("the_unending_front", DEMON);
        map.put("the_widening_rift", VOID);
        map.put("throne_of_the_fallen_monarch", UNDEAD);
        map.put("vampire_castle", UNDEAD);
        map.put("void_city", VOID);
        map.put("worlds_end", VOID);
        map.put("architect", CONSTRUCT);
        return map;
    }

    /**
     * Static fields are initialised after all enum constants exist, so these tables can name the
     * constants; the constructor must not read them, because they are still null while the
     * constants are built.
     */
    private static final Map<String, CreatureVoice> OVERRIDES = overrides();

    /** Id fragments and the voice they imply, checked in table order; the first matching rule wins. */
    private static final List<Rule> RULES = List.of(
            new Rule(GOBLIN, "goblin", "kobold"),
            new Rule(ORC, "orc"),
            new Rule(WINGED, "harpy", "bat", "screecher", "winged", "moth", "talon"),
            new Rule(SPIDER, "spider", "arachn", "web", "brood"),
            new Rule(VERMIN, "rat", "gnawer", "vermin"),
            new Rule(BEAST, "wolf", "hound", "fang", "stalker", "crocodile", "ape", "boar", "lion", "tiger", "wendigo", "reaver", "fenrir"),
            new Rule(DRAGON, "dragon", "drake", "wyvern", "wyrm"),
            new Rule(FROST, "ice", "frost", "frozen", "blizzard", "glacial", "snow", "skadi"),
            new Rule(EMBER, "magma", "lava", "flame", "ember", "cinder", "ash", "forge", "fire", "pyre", "molten"),
            new Rule(VOID, "void", "rift", "abyss", "null", "dimensional", "eldritch", "warp", "nyx", "oryx"),
            new Rule(HOLY, "seraph", "angel", "divine", "holy", "apostle", "paladin", "celestial", "choir", "herald", "radiant", "light", "sanct", "brilliant",
                    "bishop", "hierarch", "saint", "temple"),
            new Rule(DEMON, "demon", "hell", "infernal", "devil", "fiend", "chaos", "baal", "azra", "malthor"),
            new Rule(GIANT, "giant", "colossus", "brute", "ogre", "titan", "mountain", "gromm", "hrothgar"),
            new Rule(FUNGAL, "fungus", "fungal", "spore", "mushroom", "treant", "bloom", "mycel"),
            new Rule(INSECT, "ant", "scarab", "beetle", "crawler", "swarm", "insect", "locust"),
            new Rule(SERPENT, "snake", "serpent", "viper", "naga", "cobra", "sszarek"),
            new Rule(AQUATIC, "fish", "coral", "drowned", "tide", "kraken", "siren", "sunken", "nerath"),
            new Rule(SKELETON, "skeleton", "skeletal", "bone", "skull", "dread", "death", "grave"),
            new Rule(WRAITH, "lich", "wraith", "spirit", "ghost", "phantom", "soul", "specter", "spectre", "banshee", "shade", "revenant", "necro"),
            new Rule(UNDEAD, "ghoul", "zombie", "mummy", "corpse", "undead", "rot", "thrall", "vampire", "crypt", "tomb", "blood", "pharaoh", "malachar"),
            new Rule(SLIME, "slime", "ooze", "blob", "elemental", "spawn", "goo"),
            new Rule(CONSTRUCT, "golem", "construct", "statue", "gargoyle", "automaton", "sentinel", "guardian", "iron", "steel", "stone", "rock", "armor", "armour", "rune"),
            /* human trades go last — they are named for what they do, not what they are */
            new Rule(HUMAN, "guild", "hunter", "scholar", "cultist", "tribal", "miner", "scavenger", "assassin", "bandit", "priest",
                    "executioner", "marksman", "rookie", "vanguard", "national")
    );

    /**
     * Consulted only by resolve, after both OVERRIDES and RULES have failed to match.
     */
    private static final Map<String, CreatureVoice> DUNGEONS = dungeons();
    /** Resolved voices, cached by creature id. */
    private static final Map<String, CreatureVoice> RESOLVED = new ConcurrentHashMap<>();

    /**
     * Resolves a creature's family: the override first, then the id rules matched against its id tokens in
     * table order, then its dungeon's voice, and finally its sound profile.
     */
    public static CreatureVoice of(final CreatureDefinition definition) {
        // The cache is keyed by id alone. The first definition seen for an id fixes its voice, and
        // a later definition with the same id but a different dungeon or profile gets the cached
        // family. computeIfAbsent on the ConcurrentHashMap runs resolve atomically for an absent
        // id, and concurrent callers for that id wait for the stored result.
        return RESOLVED.computeIfAbsent(definition.id(), ignored -> resolve(definition));
    }

    private static CreatureVoice resolve(final CreatureDefinition definition) {
        final CreatureVoice named = OVERRIDES.get(definition.id());
        if (named != null) return named;
        // Splitting on underscore gives the tokens. An id with no underscore is a single token, as
        // with gargoyle.
        final String[] tokens = definition.id().split("_");
        // Rules form the outer loop, so the earliest rule with any matching key wins regardless of
        // which token matched. For example, frost_giant yields FROST because the FROST rule
        // precedes the GIANT rule.
        for (final Rule rule : RULES) {
            for (final String key : rule.keys()) {
                for (final String token : tokens) {
                    // A key also matches the start or end of a longer token, so a token such as
                    // ashen matches the key ash and resolves to EMBER. Short keys such as ant or
                    // rot therefore also catch words that merely begin or end with them.
                    if (token.equals(key) || token.startsWith(key) || token.endsWith(key)) return rule.voice();
                }
            }
        }
        // Reached only when no token matched any key. A dungeon id missing from the table gives
        // null and falls through to the profile.
        final CreatureVoice themed = DUNGEONS.get(definition.dungeonId());
        if (themed != null) return themed;
        return fromProfile(definition.sounds());
    }

    private static CreatureVoice fromProfile(@Nullable final CreatureDefinition.SoundProfile profile) {
        // Compares by reference against the SoundProfile constants. A null profile, or any profile
        // not named here, reaches the BEAST fallback.
        if (profile == CreatureDefinition.SoundProfile.SKELETAL) return SKELETON;
        if (profile == CreatureDefinition.SoundProfile.WINGED) return WINGED;
        if (profile == CreatureDefinition.SoundProfile.INSECT) return INSECT;
        if (profile == CreatureDefinition.SoundProfile.SPIDER) return SPIDER;
        if (profile == CreatureDefinition.SoundProfile.SLIME) return SLIME;
        if (profile == CreatureDefinition.SoundProfile.FUNGAL) return FUNGAL;
        if (profile == CreatureDefinition.SoundProfile.VERMIN) return VERMIN;
        if (profile == CreatureDefinition.SoundProfile.HUMANOID) return HUMAN;
        return BEAST; /* anything else falls back to animal phrasing */
    }
}
