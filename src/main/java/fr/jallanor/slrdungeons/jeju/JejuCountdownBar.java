/*
 * Shows one shared boss bar to players on the island while the king sleeps. `update` hides the bar
 * when data is missing, the king is awake, or either tick count is not positive. Otherwise it sets
 * the progress and a minutes-and-seconds name, shows the bar to players who entered the island and
 * removes it from those who left or are no longer listed. The bar is static, so every caller
 * shares one viewer set.
 */
package fr.jallanor.slrdungeons.jeju;

import fr.jallanor.slrdungeons.util.SlrPlayers;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;

/**
 * A boss bar counting down until the island's king wakes. Only the players standing on the
 * island see it.
 */
public final class JejuCountdownBar {
    private static final ServerBossEvent BAR = new ServerBossEvent(
            Component.translatable("bossbar.slrdungeons.jeju.waking"),
            BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    static {
        BAR.setDarkenScreen(true);
        BAR.setCreateWorldFog(false);
    }

    private JejuCountdownBar() {}

    public static void update(ServerLevel level, @Nullable JejuIslandData data,
                              long ticksLeft, long totalTicks) {
        if (data == null || data.centre() == null || data.kingId() == null
                || data.awake() || ticksLeft <= 0 || totalTicks <= 0) {
            hide();
            return;
        }
        // Clamped to 0..1; for example, 600 of 2400 ticks gives 0.25.
        BAR.setProgress(Math.max(0f, Math.min(1f, ticksLeft / (float) totalTicks)));
        // At 20 ticks a second, 3000 ticks gives 2 minutes (3000/1200) and 30 seconds (150 % 60).
        BAR.setName(Component.translatable("bossbar.slrdungeons.jeju.waking",
                (ticksLeft / 1200L), (ticksLeft / 20L % 60L))
                .withStyle(ChatFormatting.LIGHT_PURPLE));

        List<ServerPlayer> nearby = SlrPlayers.in(level);
        // A snapshot, so adding and removing viewers below never alters the set being checked.
        java.util.Set<ServerPlayer> shown = java.util.Set.copyOf(BAR.getPlayers());
        BlockPos centre = data.centre();
        for (ServerPlayer player : nearby) {
            boolean here = JejuHandler.withinIsland(centre, player.blockPosition());
            if (here && !shown.contains(player)) {
                BAR.addPlayer(player);
            } else if (!here && shown.contains(player)) {
                BAR.removePlayer(player);
            }
        }
        for (ServerPlayer stale : shown) {
            if (!nearby.contains(stale)) {
                BAR.removePlayer(stale);
            }
        }
    }

    public static void hide() {
        if (!BAR.getPlayers().isEmpty()) {
            BAR.removeAllPlayers();
        }
    }
}
