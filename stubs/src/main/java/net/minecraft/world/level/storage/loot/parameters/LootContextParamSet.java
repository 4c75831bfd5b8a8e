// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level.storage.loot.parameters;

import java.util.Set;

/** Which parameters a loot context of this kind must and may carry. */
public record LootContextParamSet(Set<LootContextParam<?>> required, Set<LootContextParam<?>> allowed) {
    public boolean isAllowed(LootContextParam<?> param) {
        return allowed.contains(param);
    }
}
