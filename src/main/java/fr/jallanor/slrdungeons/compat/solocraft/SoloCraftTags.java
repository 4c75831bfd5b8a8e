package fr.jallanor.slrdungeons.compat.solocraft;

/**
 * Persistent-data tag names shared between the addon and SoloCraft.
 */
public final class SoloCraftTags {

    // --- Level/identity.
    /** The mob's dungeon level. */
    public static final String DUNGEON_LEVEL = "slr_dungeon_level";
    /** Legacy level tag. */
    public static final String LEGACY_LEVEL = "Level";
    /** Persistent dungeon-instance binding. */
    public static final String INSTANCE = "slr_dungeon_instance";
    /** Persistent dungeon-encounter binding. */
    public static final String ENCOUNTER = "slr_dungeon_encounter";
    /**
     * This is a persistent-data key. Changing its string stops existing saved entities from being
     * read under it.
     */
    public static final String MARKER = "slr_dungeon_marker";
    /** The mob's role id, read through {@code MobTier.fromId}. */
    public static final String ROLE = "slr_dungeon_role";
    /** The mob's base XP. */
    public static final String BASE_XP = "slr_dungeon_base_xp";
    /** Runtime dungeon-spawn flag. */
    public static final String RUNTIME_SPAWN = "slr_dungeon_spawned";
    /** Marks that the level name line was applied. */
    public static final String LEVEL_NAME_APPLIED = "slr_dungeon_level_name_applied";
    /** Legacy dungeon flag. */
    public static final String LEGACY_DUNGEON = "dungeon_tag";

    // --- Procedural gates.
    /** Per-mob rank stamped on procedurally spawned mobs. */
    public static final String PROCEDURAL_MOB_RANK = "slr_procedural_mob_rank";
    /** Relative body scale of variant mobs. */
    public static final String VARIANT_SCALE = "slr_dungeon_variant_scale";
    /** The Arise owner stamp. */
    public static final String ARISE_OWNER = "slr_arise_owner";
    /** The Arise target level. */
    public static final String ARISE_TARGET_LEVEL = "slr_arise_target_level";
    /** The Arise failure count. */
    public static final String ARISE_FAILURES = "slr_arise_failures";

    // --- Addon-owned markers.
    /** SoloCraft's soul type tag. */
    public static final String SOUL_TYPE = "soultype";
    /**
     * These keys use the slrdungeons_ prefix, not the slr_ prefix of the shared dungeon tags. Keep
     * new addon-only keys under this prefix so they stay apart from the shared ones.
     */
    public static final String ADDON_SHADOW_SOURCE = "slrdungeons_shadow_source";
    public static final String ADDON_TIER = "slrdungeons_tier";
    public static final String ADDON_DUNGEON = "slrdungeons_dungeon";
    public static final String ADDON_RED_GATE = "slrdungeons_red_gate";

    /**
     * Constant holder only; never instantiated.
     */
    private SoloCraftTags() {}
}
