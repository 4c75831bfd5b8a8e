package fr.jallanor.slrdungeons.api;

import net.minecraft.ChatFormatting;

/**
 * Public mob tier: a stable tier id decoupled from any Minecraft type, the SoloCraft role it maps to,
 * and an accent colour. MINI_BOSS takes the elite role.
 */
public enum MobTier {

    /** A regular, unmarked mob. */
    NORMAL("normal", "normal", ChatFormatting.WHITE),

    /** An elite mob. */
    ELITE("elite", "elite", ChatFormatting.YELLOW),

    /** A mini-boss, between elite and a real boss. */
    MINI_BOSS("mini_boss", "elite", ChatFormatting.GOLD),

    /** A boss. */
    BOSS("boss", "boss", ChatFormatting.DARK_RED);

    private final String id;
    private final String soloCraftRoleId;
    private final ChatFormatting accent;

    MobTier(String id, String soloCraftRoleId, ChatFormatting accent) {
        this.id = id;
        this.soloCraftRoleId = soloCraftRoleId;
        this.accent = accent;
    }

    /** Stable, no-Minecraft-type tier id (e.g. {@code "mini_boss"}). */
    public String id() {
        return id;
    }

    /**
     * SoloCraft role id this tier maps to ({@code normal}, {@code elite} or {@code boss}).
     */
    public String soloCraftRoleId() {
        return soloCraftRoleId;
    }

    /** Accent colour for the nameplate tint / boss bar. */
    public ChatFormatting accent() {
        return accent;
    }

    /** True for a boss or mini-boss. */
    public boolean isBossLike() {
        return this == BOSS || this == MINI_BOSS;
    }

    /**
     * True for tiers that show a boss bar: bosses and mini-bosses. Elite mobs do not.
     */
    public boolean showsBossBar() {
        // This currently matches isBossLike() exactly, but is kept as its own rule.
        return this == BOSS || this == MINI_BOSS;
    }

    /** Lenient lookup by public id ("mini_boss" / "MINI_BOSS" / "Mini-Boss"); unknown -> {@link #NORMAL}. */
    public static MobTier fromId(String value) {
        if (value != null) {
            // Hyphens become underscores, so "Mini-Boss" normalises to "mini_boss".
            String norm = value.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_');
            for (MobTier t : values()) {
                if (t.id.equals(norm) || t.name().toLowerCase(java.util.Locale.ROOT).equals(norm)) {
                    return t;
                }
            }
        }
        // Never returns null: a null or unknown value both give NORMAL.
        return NORMAL;
    }
}
