/*
 * Decides whether a player may take part in a duel, returning a short reason key or null when
 * free. Built-in checks run first in a fixed order: alive state and game mode, an existing duel,
 * dungeon, tower, exam, boss rush, trial, penalty areas and nearby raids. Guards registered by
 * other code are tried afterwards, and the first check that matches supplies the reason.
 */
package fr.jallanor.slrdungeons.duel;

import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.exam.BossRush;
import fr.jallanor.slrdungeons.exam.LicenceExam;
import fr.jallanor.slrdungeons.social.raid.Raids;
import fr.jallanor.slrdungeons.status.PenaltyZone;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;

public final class DuelGuards {

    /**
     * Half-width of the box around the player searched for tagged raid bosses.
     */
    public static final double RAID_RADIUS = 128.0;

    private static final ResourceLocation SURVIVAL_DIMENSION =
            ResourceLocation.fromNamespaceAndPath("sololeveling", "survival_dimension");

    private record Guard(String reason, Predicate<ServerPlayer> busy) {
    }

    /**
     * CopyOnWriteArrayList lets busy drop a failing guard while iterating without a
     * ConcurrentModificationException, and lets register add guards while another thread iterates.
     */
    private static final List<Guard> EXTRA = new CopyOnWriteArrayList<>();

    private DuelGuards() {
    }

    /**
     * A null or blank reason or a null predicate is ignored without error; the same reason may be
     * registered more than once.
     */
    public static void register(String reason, Predicate<ServerPlayer> isBusy) {
        if (reason == null || reason.isBlank() || isBusy == null) return;
        EXTRA.add(new Guard(reason, isBusy));
    }

    @Nullable
    public static String busy(ServerPlayer player) {
        if (player == null || !player.isAlive()) return "unable";
        if (player.isSpectator() || player.isCreative()) return "mode";

        if (Duels.engaged(player)) return "already";

        if (SlrWorlds.inADungeon(player)) return "dungeon";
        if (EndlessTower.inRun(player)) return "tower";

        if (LicenceExam.inExam(player)) return "exam";

        if (BossRush.inRush(player)) return "boss_rush";

        if (StatueTrialHandler.inTrial(player)) return "trial";

        // The external survival dimension is treated the same as a penalty zone.
        if (PenaltyZone.inZone(player)
                || SURVIVAL_DIMENSION.equals(player.level().dimension().location())) {
            return "penalty";
        }

        if (nearRaid(player)) return "raid";

        // A registered guard that throws is logged and dropped so it cannot block duels again.
        for (Guard guard : EXTRA) {
            try {
                if (guard.busy().test(player)) return guard.reason();
            } catch (RuntimeException e) {
                SlrLog.warn("duel guard '{}' failed: {}", guard.reason(), e.toString());
                EXTRA.remove(guard);
            }
        }
        return null;
    }

    /**
     * Only checked while Raids reports a raid underway in this level; then any mob carrying the
     * raid boss tag inside the box makes the player busy.
     */
    private static boolean nearRaid(ServerPlayer player) {
        ServerLevel here = player.serverLevel();
        if (!Raids.underway(here)) return false;
        return !here.getEntitiesOfClass(Mob.class, player.getBoundingBox().inflate(RAID_RADIUS),
                m -> m.getTags().contains("slrdungeons_raid_boss")).isEmpty();
    }
}
