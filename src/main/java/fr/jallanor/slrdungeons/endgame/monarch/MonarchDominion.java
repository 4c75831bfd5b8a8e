package fr.jallanor.slrdungeons.endgame.monarch;

import fr.jallanor.slrdungeons.api.GodDominionRules;
import fr.jallanor.slrdungeons.progress.GodDominion;

import javax.annotation.Nullable;

/**
 * The damage bands of an Enemy Monarch fight: the god bands of {@link GodDominionRules}, scaled by
 * the rule {@code slrEnemyMonarchStrikePercent} for blows on a Monarch and floored by
 * {@code slrEnemyMonarchFloorPercent} for a Monarch's blows on the hunter.
 *
 * <p>{@link GodDominion} applies the same maths to the gods of the dungeons; the callers pass the
 * rule values in, so the maths stays free of the level.</p>
 */
public final class MonarchDominion {

    /** The highest floor a Monarch's blow can have, in percent of the hunter's max health. */
    private static final int FLOOR_CEILING_PERCENT = 35;

    private MonarchDominion() {
    }

    /**
     * A blow on an Enemy Monarch, as kept by its bar.
     *
     * @param amount        the blow after armour
     * @param bar           the Monarch's max health
     * @param key           how the Monarch treats the blow, as {@link GodDominion#refusalKey} tells
     * @param army          whether a shadow of the hunter's army struck it
     * @param armyPercent   the army's share of the hunter's strike, in percent
     * @param strikePercent the rule {@code slrEnemyMonarchStrikePercent}
     * @return the damage kept: nothing for a refusal, the blow itself for a bypass, otherwise the blow
     *         lifted to the key's floor and held under its cap, both scaled by the strike percentage
     */
    public static float strike(float amount, float bar, GodDominion.DivineKey key, boolean army,
                               int armyPercent, int strikePercent) {
        switch (key) {
            case REFUSED:
                return 0f;
            case BYPASS:
            case NOT_DIVINE:
                return amount;
            default:
                break;
        }
        // At the default of 60 a Monarch blow lands between 4.8% and 7.2% of the bar; an army at
        // 50% halves that again.
        float scale = strikePercent / 100.0f;
        if (army) {
            scale *= armyPercent / 100.0f;
        }
        if (scale <= 0f) {
            return 0f;
        }
        return switch (key) {
            case BLADE -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.BLADE_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.BLADE_STRIKE_CAP_PERCENT * scale);
            case WINDOW -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.WINDOW_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.WINDOW_STRIKE_CAP_PERCENT * scale);
            default -> GodDominionRules.divineStrike(amount, bar,
                    GodDominionRules.MONARCH_STRIKE_FLOOR_PERCENT * scale,
                    GodDominionRules.MONARCH_STRIKE_CAP_PERCENT * scale);
        };
    }

    /**
     * A Monarch's blow on the hunter, lifted to at least {@code floorPercent} of the hunter's max
     * health (the rule {@code slrEnemyMonarchFloorPercent}). The floor is held at 35% so that the
     * floor alone never fells a hunter in two blows; a floor of 0 leaves the blow as it is.
     */
    public static float hunterBlow(float amount, float maxHealth, int floorPercent) {
        // A Monarch always counts as a boss, so the floor is never halved.
        return GodDominionRules.floorFor(amount, maxHealth, true,
                Math.min(floorPercent, FLOOR_CEILING_PERCENT));
    }

    /** Whether a creature is an Enemy Monarch, which leaves no soul to extract. A null id keeps it. */
    public static boolean deniesSoul(@Nullable String creatureId) {
        return EnemyMonarch.byCreature(creatureId).isPresent();
    }
}
