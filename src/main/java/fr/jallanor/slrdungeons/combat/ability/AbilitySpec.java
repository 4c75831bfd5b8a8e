/*
 * Immutable description of one ability: its id, animation, phase lengths in ticks, cooldown,
 * allowed distance band, selection weight and whether line of sight is needed. The compact
 * constructor rejects bad values when the spec is built. The phase helpers split a run's elapsed
 * tick count into consecutive telegraph, execute and recovery windows. Static factories fill in
 * the common melee and ranged shapes.
 */
package fr.jallanor.slrdungeons.combat.ability;

public record AbilitySpec(
        String id,
        String animation,
        int telegraphTicks,
        int executeTicks,
        int recoveryTicks,
        int cooldownTicks,
        double minRange,
        double maxRange,
        int weight,
        boolean requiresLineOfSight) {

    /**
     * executeTicks of at least 1 gives every run an execute tick, and a weight of at least 1 keeps
     * weighted picks from seeing a zero total. minRange may equal maxRange, giving a single exact
     * distance.
     */
    public AbilitySpec {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Ability id must not be blank");
        }
        if (animation == null || animation.isBlank()) {
            throw new IllegalArgumentException("Ability " + id + " must name an animation");
        }
        if (telegraphTicks < 0 || executeTicks < 1 || recoveryTicks < 0) {
            throw new IllegalArgumentException("Ability " + id + " has invalid timings");
        }
        if (cooldownTicks < 0) {
            throw new IllegalArgumentException("Ability " + id + " has a negative cooldown");
        }
        if (minRange < 0 || maxRange < minRange) {
            throw new IllegalArgumentException("Ability " + id + " has an inverted range band");
        }
        if (weight < 1) {
            throw new IllegalArgumentException("Ability " + id + " must have a positive weight");
        }
    }

    /**
     * For example, telegraph 10, execute 2 and recovery 5 give 17 ticks.
     */
    public int totalTicks() {
        return telegraphTicks + executeTicks + recoveryTicks;
    }

    /**
     * Half-open window: with telegraph 10 and execute 2, only elapsed 10 and 11 match.
     */
    public boolean isExecuting(int elapsed) {
        return elapsed >= telegraphTicks && elapsed < telegraphTicks + executeTicks;
    }

    /**
     * With zero telegraph ticks this is never true, and the run opens in the execute phase.
     */
    public boolean isTelegraphing(int elapsed) {
        return elapsed < telegraphTicks;
    }

    /**
     * Also stays true past totalTicks.
     */
    public boolean isRecovering(int elapsed) {
        return elapsed >= telegraphTicks + executeTicks;
    }

    /**
     * Inclusive at both ends.
     */
    public boolean inRange(double distance) {
        return distance >= minRange && distance <= maxRange;
    }

    /**
     * The band runs from 0 up to reach, and line of sight is required.
     */
    public static AbilitySpec melee(String id, String animation, int telegraph, int execute,
                                    int recovery, int cooldown, double reach, int weight) {
        return new AbilitySpec(id, animation, telegraph, execute, recovery, cooldown,
                0.0, reach, weight, true);
    }

    public static AbilitySpec ranged(String id, String animation, int telegraph, int execute,
                                     int recovery, int cooldown, double min, double max, int weight) {
        return new AbilitySpec(id, animation, telegraph, execute, recovery, cooldown,
                min, max, weight, true);
    }

    /**
     * For example, "slam" gives "special_slam".
     */
    public static String animationFor(String id) {
        return "special_" + id;
    }

    public static AbilitySpec meleeSpecial(String id, int telegraph, int execute, int recovery,
                                           int cooldown, double reach, int weight) {
        return melee(id, animationFor(id), telegraph, execute, recovery, cooldown, reach, weight);
    }

    public static AbilitySpec rangedSpecial(String id, int telegraph, int execute, int recovery,
                                            int cooldown, double min, double max, int weight) {
        return ranged(id, animationFor(id), telegraph, execute, recovery, cooldown, min, max, weight);
    }
}
