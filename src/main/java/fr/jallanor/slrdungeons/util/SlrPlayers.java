package fr.jallanor.slrdungeons.util;

import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Who is here — the player-keyed questions several systems ask of a level in exactly the same way. */
public final class SlrPlayers {

    private SlrPlayers() {
    }

    /**
     * The players in {@code level}, as the level lists them. The list is the level's own view, so
     * callers iterate it and never change it.
     */
    public static List<ServerPlayer> in(final ServerLevel level) {
        return level.players();
    }

    /** Whether no player at all is in {@code level}; the cheap early-out of the pollers. */
    public static boolean none(final ServerLevel level) {
        return level.players().isEmpty();
    }

    /** Run {@code action} for each player in {@code level}. */
    public static void each(final ServerLevel level, final Consumer<ServerPlayer> action) {
        // A copy, so an action that moves a player to another level does not upset the walk.
        for (ServerPlayer player : List.copyOf(level.players())) {
            action.accept(player);
        }
    }

    /**
     * The closest living, non-spectator player within {@code range} blocks of {@code pos}.
     *
     * @return the player, or null when none is that close.
     */
    @Nullable
    public static ServerPlayer nearest(final ServerLevel level, final BlockPos pos, final double range) {
        Vec3 centre = Vec3.atCenterOf(pos);
        // Squared distances avoid a square root per player; a tie goes to the last one listed.
        double best = range * range;
        ServerPlayer nearest = null;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double distance = player.distanceToSqr(centre);
            if (distance <= best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    /**
     * Whether the player's client runs in French. The client tells the server its language with
     * its settings, and the test is the one the client makes for its own voice lines: a code
     * starting with "fr" (fr_fr, fr_ca...).
     */
    public static boolean french(final ServerPlayer player) {
        String language = player.clientInformation().language();
        return language != null && language.startsWith("fr");
    }
}
