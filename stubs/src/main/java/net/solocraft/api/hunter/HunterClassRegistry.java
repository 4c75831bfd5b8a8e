// Stand-in for SoloCraft's net.solocraft.api.hunter.HunterClassRegistry (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.hunter;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;
import net.solocraft.network.SololevelingModVariables;

/** The hunter jobs, by SoloCraft job number (the player's {@code JOB} variable). */
public final class HunterClassRegistry {

    private static final List<HunterClass> CLASSES = List.of(
            new HunterClass(0, "Unawakened"),
            new HunterClass(1, "Shadow Monarch"),
            new HunterClass(2, "Fighter"),
            new HunterClass(3, "Mage"),
            new HunterClass(4, "Assassin"),
            new HunterClass(5, "Tanker"),
            new HunterClass(6, "Healer"),
            new HunterClass(7, "Ranger"));

    private HunterClassRegistry() {}

    /** The class of the player's current job, or null when the job number is unknown. */
    @Nullable
    public static HunterClass of(ServerPlayer player) {
        return byJob((int) SololevelingModVariables.of(player).JOB);
    }

    @Nullable
    public static HunterClass byJob(int job) {
        for (HunterClass hunterClass : CLASSES) {
            if (hunterClass.jobId() == job) return hunterClass;
        }
        return null;
    }
}
