// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent (not served by any registry): only what
// slrdungeons calls. A null problem lets the player sleep; listeners may set one to refuse.
package net.neoforged.neoforge.event.entity.player;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CanPlayerSleepEvent extends PlayerEvent {
    private final ServerPlayer serverPlayer;
    private final BlockPos pos;
    @Nullable
    private final Player.BedSleepingProblem vanillaProblem;
    @Nullable
    private Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(ServerPlayer player, BlockPos pos, @Nullable Player.BedSleepingProblem problem) {
        super(player);
        this.serverPlayer = player;
        this.pos = pos;
        this.vanillaProblem = problem;
        this.problem = problem;
    }

    @Override
    public ServerPlayer getEntity() {
        return serverPlayer;
    }

    public Level getLevel() {
        return serverPlayer.level();
    }

    public BlockPos getPos() {
        return pos;
    }

    @Nullable
    public Player.BedSleepingProblem getVanillaProblem() {
        return vanillaProblem;
    }

    @Nullable
    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(@Nullable Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
