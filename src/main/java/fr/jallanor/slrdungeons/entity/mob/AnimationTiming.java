/*
 * Picks one of four preset animation timing sets for a creature by its apparent size, taken as
 * model height times render scale, with the scale floored at 0.35.
 */
package fr.jallanor.slrdungeons.entity.mob;

import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

public record AnimationTiming(int swingTicks, int hitTick, int deathTicks, int comboRest) {

    public static final AnimationTiming SMALL = new AnimationTiming(12, 5, 26, 16);
    public static final AnimationTiming MEDIUM = new AnimationTiming(14, 7, 32, 20);
    public static final AnimationTiming LARGE = new AnimationTiming(18, 9, 40, 24);
    public static final AnimationTiming COLOSSAL = new AnimationTiming(22, 12, 48, 30);

    public static AnimationTiming of(CreatureDefinition def) {
        // A definition that borrows another creature's geometry is sized by that creature; an
        // unknown geometry id falls back to the definition itself.
        CreatureDefinition sized = def.geometry() != null && !def.geometry().equals(def.id())
                ? CreatureRegistry.find(def.geometry()).orElse(def) : def;
        // Example: height 2.0 at scale 1.0 gives 2.0, so MEDIUM; at scale 0.2 the floor applies,
        // giving 0.7, so SMALL.
        double apparent = sized.height() * Math.max(0.35, sized.renderScale());
        if (apparent < 1.5) {
            return SMALL;
        }
        if (apparent < 2.8) {
            return MEDIUM;
        }
        return apparent < 4.0 ? LARGE : COLOSSAL;
    }
}
