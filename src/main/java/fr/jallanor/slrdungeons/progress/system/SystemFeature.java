package fr.jallanor.slrdungeons.progress.system;

import java.util.Locale;

/**
 * The mod's System capabilities, each unlocked at a tier.
 */
public enum SystemFeature {
    /**
     * Each feature is tied to the tier at which it first unlocks; SystemMoments names it when that
     * tier is crossed.
     */
    STATUS_WINDOW(SystemTier.AWAKENED),
    DAILY_TASK(SystemTier.PLAYER),
    BOSS_WARNING(SystemTier.SECOND_AWAKENING),
    ITEM_MAGNET(SystemTier.NECROMANCER),
    LEGION_DISCOUNT(SystemTier.COMMANDER),
    SWIFT_ARISE(SystemTier.SOVEREIGN),
    MANA_CURRENT(SystemTier.VESSEL),
    PRESENCE(SystemTier.MONARCH),
    DAILY_TRIBUTE(SystemTier.SHADOW_MONARCH);

    private final SystemTier tier;

    SystemFeature(SystemTier tier) {
        this.tier = tier;
    }

    public SystemTier tier() {
        return tier;
    }

    /**
     * Lower-cased constant name, e.g. ITEM_MAGNET gives item_magnet and the key
     * system.slrdungeons.feature.item_magnet.
     */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Lang key for the capability's name. */
    public String nameKey() {
        return "system.slrdungeons.feature." + id();
    }

    /** Lang key for the capability's one-line description. */
    public String lineKey() {
        return nameKey() + ".line";
    }
}
