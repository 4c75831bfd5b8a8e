// Stand-in for SoloCraft's net.solocraft.api.skill.AbilityExecutor (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import net.minecraft.server.level.ServerPlayer;

/** What an ability does when cast. */
@FunctionalInterface
public interface AbilityExecutor {

    void execute(AbilityContext context);

    /** The cast: who casts it. */
    interface AbilityContext {
        ServerPlayer player();
    }
}
