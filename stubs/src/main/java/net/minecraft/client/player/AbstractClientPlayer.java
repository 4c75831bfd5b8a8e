// Stand-in for Minecraft's net.minecraft.client.player.AbstractClientPlayer (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** A player as the client sees it. */
public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.clientLevel = level;
    }

    /**
     * Every client player here takes the local game mode; Minecraft looks up each player's own
     * entry in the connection's player list.
     */
    protected GameType gameType() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft.gameMode == null ? GameType.SURVIVAL : minecraft.gameMode.getPlayerMode();
    }

    @Override
    public boolean isSpectator() {
        return gameType() == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType() == GameType.CREATIVE;
    }
}
