// Stand-in for Minecraft's net.minecraft.world.entity.Interaction (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * An invisible box that records the last player to attack it and the last to interact with it
 * (in the private fields {@code attack} and {@code interaction}, as the game does).
 */
public class Interaction extends Entity {

    private static final EntityDataAccessor<Float> DATA_WIDTH_ID =
            SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_HEIGHT_ID =
            SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_RESPONSE_ID =
            SynchedEntityData.defineId(Interaction.class, EntityDataSerializers.BOOLEAN);

    @Nullable
    private PlayerAction attack;
    @Nullable
    private PlayerAction interaction;

    public Interaction(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_WIDTH_ID, 1.0F);
        builder.define(DATA_HEIGHT_ID, 1.0F);
        builder.define(DATA_RESPONSE_ID, false);
    }

    @Override
    public void tick() {
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_HEIGHT_ID.equals(key) || DATA_WIDTH_ID.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public boolean isPickable() {
        return true;
    }

    @Override
    public boolean isAttackable() {
        return true;
    }

    /** A player attacked the box: remembered, no damage. */
    public boolean skipAttackInteraction(Entity attacker) {
        if (attacker instanceof Player player) {
            // Unlike the game, no advancement trigger fires for a server player who attacks the
            // box; only the record is kept.
            attack = new PlayerAction(player.getUUID(), level().getGameTime());
            return !getResponse();
        }
        return false;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (source.getEntity() instanceof Player) {
            skipAttackInteraction(source.getEntity());
            return getResponse();
        }
        return false;
    }

    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) {
            return getResponse() ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
        }
        interaction = new PlayerAction(player.getUUID(), level().getGameTime());
        return InteractionResult.CONSUME;
    }

    public float getWidth() {
        return entityData.get(DATA_WIDTH_ID);
    }

    public void setWidth(float width) {
        entityData.set(DATA_WIDTH_ID, width);
    }

    public float getHeight() {
        return entityData.get(DATA_HEIGHT_ID);
    }

    public void setHeight(float height) {
        entityData.set(DATA_HEIGHT_ID, height);
    }

    public boolean getResponse() {
        return entityData.get(DATA_RESPONSE_ID);
    }

    public void setResponse(boolean response) {
        entityData.set(DATA_RESPONSE_ID, response);
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return EntityDimensions.scalable(getWidth(), getHeight());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("width", 99)) {
            setWidth(tag.getFloat("width"));
        }
        if (tag.contains("height", 99)) {
            setHeight(tag.getFloat("height"));
        }
        if (tag.contains("response")) {
            setResponse(tag.getBoolean("response"));
        }
        refreshDimensions();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Only size and response are written. The game also saves the recorded attack and
        // interaction, which this stub forgets on reload.
        tag.putFloat("width", getWidth());
        tag.putFloat("height", getHeight());
        tag.putBoolean("response", getResponse());
    }

    /** Who acted on the box, and when (game time). */
    record PlayerAction(UUID player, long timestamp) {
    }
}
