// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent (not served by any registry): only what slrdungeons calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.world.BossEvent;

/**
 * A boss bar shown to a set of players: while visible, each player's client is sent the bar when they are added,
 * its new state when it changes, and its removal when they leave (a {@link ClientboundBossEventPacket} each time).
 */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(java.util.UUID.randomUUID(), name, color, overlay);
    }

    @Override
    public void setProgress(float progress) {
        float clamped = Math.max(0.0F, Math.min(1.0F, progress));
        if (clamped != this.progress) {
            super.setProgress(clamped);
            broadcast();
        }
    }

    @Override
    public void setName(Component name) {
        if (!Objects.equals(name, this.name)) {
            super.setName(name);
            broadcast();
        }
    }

    @Override
    public void setColor(BossBarColor color) {
        if (color != this.color) {
            super.setColor(color);
            broadcast();
        }
    }

    @Override
    public void setOverlay(BossBarOverlay overlay) {
        if (overlay != this.overlay) {
            super.setOverlay(overlay);
            broadcast();
        }
    }

    @Override
    public BossEvent setDarkenScreen(boolean darkenScreen) {
        if (darkenScreen != this.darkenScreen) {
            super.setDarkenScreen(darkenScreen);
            broadcast();
        }
        return this;
    }

    @Override
    public BossEvent setPlayBossMusic(boolean playBossMusic) {
        if (playBossMusic != this.playBossMusic) {
            super.setPlayBossMusic(playBossMusic);
            broadcast();
        }
        return this;
    }

    @Override
    public BossEvent setCreateWorldFog(boolean createWorldFog) {
        if (createWorldFog != this.createWorldFog) {
            super.setCreateWorldFog(createWorldFog);
            broadcast();
        }
        return this;
    }

    /**
     * The game sends a narrower update packet for each kind of change (progress, name, style or
     * flags), while this stub resends the whole bar as an add packet to every player whenever
     * anything changes.
     */
    private void broadcast() {
        if (visible) {
            players.forEach(player -> send(player, ClientboundBossEventPacket.createAddPacket(this)));
        }
    }

    private static void send(ServerPlayer player, ClientboundBossEventPacket packet) {
        if (player.connection != null) {
            player.connection.send(packet);
        }
    }

    public void addPlayer(ServerPlayer player) {
        if (players.add(player) && visible) {
            send(player, ClientboundBossEventPacket.createAddPacket(this));
        }
    }

    public void removePlayer(ServerPlayer player) {
        if (players.remove(player) && visible) {
            send(player, ClientboundBossEventPacket.createRemovePacket(getId()));
        }
    }

    public void removeAllPlayers() {
        new ArrayList<>(players).forEach(this::removePlayer);
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (visible != this.visible) {
            this.visible = visible;
            players.forEach(player -> send(player, visible ? ClientboundBossEventPacket.createAddPacket(this)
                    : ClientboundBossEventPacket.createRemovePacket(getId())));
        }
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableSet(players);
    }
}
