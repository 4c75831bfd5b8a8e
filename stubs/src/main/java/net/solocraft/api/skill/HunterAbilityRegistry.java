// Stand-in for SoloCraft's net.solocraft.api.skill.HunterAbilityRegistry (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/** Registered abilities and their executors, by ability id. */
public final class HunterAbilityRegistry {

    private static final Map<ResourceLocation, Entry> ABILITIES = new LinkedHashMap<>();

    private HunterAbilityRegistry() {}

    public record Entry(HunterAbility ability, AbilityExecutor executor) {}

    /** Registers (or replaces) an ability under its id. */
    public static synchronized void register(HunterAbility ability, AbilityExecutor executor) {
        ABILITIES.put(ability.id(), new Entry(ability, executor));
    }

    /** The registration under {@code id}, or null. */
    @Nullable
    public static synchronized Entry get(ResourceLocation id) {
        return ABILITIES.get(id);
    }
}
