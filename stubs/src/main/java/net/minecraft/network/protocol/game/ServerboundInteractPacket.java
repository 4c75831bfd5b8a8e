// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundInteractPacket (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import javax.annotation.Nullable;

/** A player's click on an entity: attack or interact. */
public class ServerboundInteractPacket implements Packet<ServerGamePacketListener> {
    private final int entityId;
    private final boolean attack;
    private final boolean usingSecondaryAction;

    private ServerboundInteractPacket(int entityId, boolean attack, boolean usingSecondaryAction) {
        this.entityId = entityId;
        this.attack = attack;
        this.usingSecondaryAction = usingSecondaryAction;
    }

    /**
     * Only attack packets can be built here; Minecraft's class also builds interaction packets
     * carrying a hand and hit position.
     */
    public static ServerboundInteractPacket createAttackPacket(Entity entity, boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity.getId(), true, usingSecondaryAction);
    }

    @Nullable
    public Entity getTarget(ServerLevel level) {
        return level.getEntity(entityId);
    }

    public boolean isAttack() {
        return attack;
    }

    public boolean isUsingSecondaryAction() {
        return usingSecondaryAction;
    }

    @Override
    public void handle(ServerGamePacketListener listener) {
        listener.handleInteract(this);
    }
}
