// Stand-in for Minecraft's net.minecraft.advancements.AdvancementProgress (not served by any registry): only what slrdungeons calls.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.Set;

/** Which criteria of an advancement a player has met. */
public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) {
        this.criteria = Set.copyOf(criteria);
    }

    public boolean isDone() {
        return !criteria.isEmpty() && done.containsAll(criteria);
    }

    public boolean hasProgress() {
        return !done.isEmpty();
    }

    public boolean grantProgress(String criterion) {
        return criteria.contains(criterion) && done.add(criterion);
    }

    public boolean revokeProgress(String criterion) {
        return done.remove(criterion);
    }
}
