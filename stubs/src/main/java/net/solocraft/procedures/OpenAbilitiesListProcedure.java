// Stand-in for SoloCraft's net.solocraft.procedures.OpenAbilitiesListProcedure (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.procedures;

import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LevelAccessor;
import net.solocraft.util.JobSkillManager;

/** Shows the player the list of their learned skills (SoloCraft opens a screen; without a client, a chat line). */
public final class OpenAbilitiesListProcedure {
    private OpenAbilitiesListProcedure() {}

    public static void execute(LevelAccessor world, double x, double y, double z, Entity entity) {
        if (!(entity instanceof ServerPlayer player)) return;
        JobSkillManager.syncJobSkills(player);
        ListTag learned = player.getPersistentData().getList(JobSkillManager.LEARNED, Tag.TAG_STRING);
        StringBuilder line = new StringBuilder("Abilities:");
        if (learned.isEmpty()) line.append(" none");
        for (int i = 0; i < learned.size(); i++) line.append(i == 0 ? " " : ", ").append(learned.getString(i));
        player.sendSystemMessage(Component.literal(line.toString()));
    }
}
