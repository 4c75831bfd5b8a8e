// Stand-in for SoloCraft's net.solocraft.procedures.LevelUpProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.LevelCapRules;
import net.solocraft.util.LevelRewardRules;
import net.solocraft.util.SystemAuthorityManager;

/**
 * Levels a hunter up as far as their XP goes: each level takes {@link LevelCapRules#requiredXpFor} of the current level
 * from the XP, and grants skill points, 10 more maximum mana and a full mana pool; the level cap stops it.
 */
public final class LevelUpProcedure {

    public static final double MANA_PER_LEVEL = 10.0;

    private LevelUpProcedure() {}

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof Player player)) return;
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        int cap = SystemAuthorityManager.levelCap(world);
        int level = Math.max(1, (int) vars.Level);
        int start = level;
        while (!LevelCapRules.isCapped(level, cap) && vars.Xp >= LevelCapRules.requiredXpFor(level)) {
            vars.Xp -= LevelCapRules.requiredXpFor(level);
            level++;
        }
        int gained = level - start;
        vars.MaxXP = LevelCapRules.requiredXpFor(level);
        if (gained <= 0) return;
        vars.prevLevel = vars.Level;
        vars.Level = level;
        vars.SkillPoints += LevelRewardRules.skillPointsForLevels(gained);
        vars.MaxMP += MANA_PER_LEVEL * gained;
        vars.MP = vars.MaxMP;
        vars.syncPlayerVariables(player);
    }
}
