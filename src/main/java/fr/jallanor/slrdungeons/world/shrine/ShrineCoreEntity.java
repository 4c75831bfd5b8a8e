package fr.jallanor.slrdungeons.world.shrine;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The core of a shrine (or of a vestige): the orb a hunter touches to wake it. It holds no logic of
 * its own; {@link Shrines} sets it up, pushes its look, label and progress every pass, and hears
 * the touches. Look, kind and progress are synched so the renderer can draw them.
 */
public class ShrineCoreEntity extends Entity {

    /** How the core is drawn, following its shrine's state. */
    public enum Look {
        DORMANT, ACTIVE, AWAKE, SPENT;

        /** A bad ordinal reads as DORMANT. */
        static Look of(int ordinal) {
            Look[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : DORMANT;
        }
    }

    private static final EntityDataAccessor<Integer> LOOK =
            SynchedEntityData.defineId(ShrineCoreEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> KIND =
            SynchedEntityData.defineId(ShrineCoreEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> PROGRESS =
            SynchedEntityData.defineId(ShrineCoreEntity.class, EntityDataSerializers.FLOAT);

    private static final String TAG_SHRINE = "shrine";
    private static final String TAG_KIND = "kind";
    private static final String TAG_LOOK = "look";

    /** The id of the shrine this core belongs to; 0 until set up. Server side only. */
    private int shrineId;

    public ShrineCoreEntity(EntityType<? extends ShrineCoreEntity> type, Level level) {
        super(type, level);
        // The orb floats where it is placed: no gravity, no pushing, no collision with blocks.
        this.noPhysics = true;
        setNoGravity(true);
    }

    /** Binds the core to its shrine. */
    public void setUp(int shrineId, ShrineKind kind) {
        this.shrineId = shrineId;
        entityData.set(KIND, kind.ordinal());
    }

    public int shrineId() {
        return shrineId;
    }

    public ShrineKind kind() {
        return ShrineKind.of(entityData.get(KIND));
    }

    public Look look() {
        return Look.of(entityData.get(LOOK));
    }

    public void look(Look look) {
        entityData.set(LOOK, look.ordinal());
    }

    /** How far the shrine is through its current state, between 0 and 1. */
    public float progress() {
        return entityData.get(PROGRESS);
    }

    public void progress(float progress) {
        entityData.set(PROGRESS, Mth.clamp(progress, 0.0F, 1.0F));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(LOOK, Look.DORMANT.ordinal());
        builder.define(KIND, ShrineKind.WARDEN.ordinal());
        builder.define(PROGRESS, 0.0F);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        shrineId = tag.getInt(TAG_SHRINE);
        // Kinds are saved by id, so reordering ShrineKind does not change a saved core.
        entityData.set(KIND, ShrineKind.of(tag.getString(TAG_KIND)).ordinal());
        entityData.set(LOOK, Look.of(tag.getInt(TAG_LOOK)).ordinal());
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putInt(TAG_SHRINE, shrineId);
        tag.putString(TAG_KIND, kind().id());
        tag.putInt(TAG_LOOK, look().ordinal());
    }

    /** The core can be aimed at, so a hunter can touch it. */
    @Override
    public boolean isPickable() {
        return true;
    }

    /** A hunter's right click is a touch. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player instanceof ServerPlayer hunter) {
            Shrines.touch(hunter, this);
        }
        return InteractionResult.sidedSuccess(level().isClientSide());
    }

    /** A hunter's blow is a touch too; nothing can break a core, only its shrine can. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() instanceof ServerPlayer hunter) {
            Shrines.touch(hunter, this);
        }
        return false;
    }
}
