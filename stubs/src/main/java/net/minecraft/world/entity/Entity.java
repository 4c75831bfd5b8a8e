// Stand-in for Minecraft's net.minecraft.world.entity.Entity (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Anything that exists in a level besides blocks. State is kept in plain fields; there is no
 * physics: position changes only through the calls that set it (and what a mob's navigation does).
 */
public abstract class Entity implements SyncedDataHolder {

    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final String ID_TAG = "id";
    public static final String PASSENGERS_TAG = "Passengers";
    public static final int BOARDING_COOLDOWN = 60;

    protected static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS_ID =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Optional<Component>> DATA_CUSTOM_NAME =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.OPTIONAL_COMPONENT);
    private static final EntityDataAccessor<Boolean> DATA_CUSTOM_NAME_VISIBLE =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SILENT =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_NO_GRAVITY =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    protected static final EntityDataAccessor<Pose> DATA_POSE =
            SynchedEntityData.defineId(Entity.class, EntityDataSerializers.POSE);

    protected static final int FLAG_ONFIRE = 0;
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    private static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_GLOWING = 6;
    protected static final int FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    protected UUID uuid = UUID.randomUUID();
    protected String stringUUID = uuid.toString();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    public double xo;
    public double yo;
    public double zo;
    public double xOld;
    public double yOld;
    public double zOld;
    private boolean onGround;
    public boolean horizontalCollision;
    public boolean verticalCollision;
    public boolean hurtMarked;
    public boolean noPhysics;
    public float fallDistance;
    public int tickCount;
    public int invulnerableTime;
    protected boolean wasTouchingWater;
    protected boolean firstTick = true;
    private int remainingFireTicks = -1;
    private int portalCooldown;
    private int airSupply = 300;
    private boolean invulnerable;
    private boolean hasGlowingTag;
    @Nullable
    private RemovalReason removalReason;
    private final Set<String> tags = new HashSet<>();
    private CompoundTag persistentData;
    private List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    private final java.util.Map<net.neoforged.neoforge.attachment.AttachmentType<?>, Object> attachments =
            new java.util.HashMap<>();
    /** Where dropped items go while a death's drops are being collected (NeoForge's captureDrops). */
    @Nullable
    private java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        this.eyeHeight = dimensions.eyeHeight();
        this.bb = dimensions.makeBoundingBox(position);
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        builder.define(DATA_SHARED_FLAGS_ID, (byte) 0);
        builder.define(DATA_CUSTOM_NAME, Optional.empty());
        builder.define(DATA_CUSTOM_NAME_VISIBLE, false);
        builder.define(DATA_SILENT, false);
        builder.define(DATA_NO_GRAVITY, false);
        builder.define(DATA_POSE, Pose.STANDING);
        defineSynchedData(builder);
        this.entityData = builder.build();
        setPos(0.0, 0.0, 0.0);
    }

    // ---------------------------------------------------------------- identity

    public EntityType<?> getType() {
        return type;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
        this.stringUUID = uuid.toString();
    }

    public String getStringUUID() {
        return stringUUID;
    }

    public String getScoreboardName() {
        return stringUUID;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public RandomSource getRandom() {
        return random;
    }

    public SynchedEntityData getEntityData() {
        return entityData;
    }

    // ---------------------------------------------------------------- synced data

    protected abstract void defineSynchedData(SynchedEntityData.Builder builder);

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        if (DATA_POSE.equals(key)) {
            refreshDimensions();
        }
    }

    @Override
    public void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values) {
    }

    protected boolean getSharedFlag(int flag) {
        return (entityData.get(DATA_SHARED_FLAGS_ID) & 1 << flag) != 0;
    }

    protected void setSharedFlag(int flag, boolean set) {
        byte flags = entityData.get(DATA_SHARED_FLAGS_ID);
        entityData.set(DATA_SHARED_FLAGS_ID, (byte) (set ? flags | 1 << flag : flags & ~(1 << flag)));
    }

    // ---------------------------------------------------------------- names and tags

    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).orElse(null);
    }

    public boolean hasCustomName() {
        return entityData.get(DATA_CUSTOM_NAME).isPresent();
    }

    public void setCustomName(@Nullable Component name) {
        entityData.set(DATA_CUSTOM_NAME, Optional.ofNullable(name));
    }

    public boolean isCustomNameVisible() {
        return entityData.get(DATA_CUSTOM_NAME_VISIBLE);
    }

    public void setCustomNameVisible(boolean visible) {
        entityData.set(DATA_CUSTOM_NAME_VISIBLE, visible);
    }

    public Set<String> getTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.size() < 1024 && tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** NeoForge's per-entity data that survives saving. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) {
            persistentData = new CompoundTag();
        }
        return persistentData;
    }

    /** NeoForge data attachments: one value per type, made from its default on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getData(net.neoforged.neoforge.attachment.AttachmentType<T> type) {
        return (T) attachments.computeIfAbsent(type, key -> type.createDefault());
    }

    public <T> T getData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type) {
        return getData(type.get());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T setData(net.neoforged.neoforge.attachment.AttachmentType<T> type, T value) {
        return (T) attachments.put(type, value);
    }

    @Nullable
    public <T> T setData(java.util.function.Supplier<net.neoforged.neoforge.attachment.AttachmentType<T>> type,
            T value) {
        return setData(type.get(), value);
    }

    public boolean hasData(net.neoforged.neoforge.attachment.AttachmentType<?> type) {
        return attachments.containsKey(type);
    }

    public boolean hasData(java.util.function.Supplier<? extends net.neoforged.neoforge.attachment.AttachmentType<?>> type) {
        return hasData(type.get());
    }

    /** NeoForge capabilities: asks the capability's providers for this entity. */
    @Nullable
    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, C> capability,
            @Nullable C context) {
        return capability.getCapability(this, context);
    }

    @Nullable
    public <T> T getCapability(net.neoforged.neoforge.capabilities.EntityCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // ---------------------------------------------------------------- position and rotation

    public Vec3 position() {
        return position;
    }

    public double getX() {
        return position.x;
    }

    public double getX(double scale) {
        return position.x + getBbWidth() * scale;
    }

    public double getRandomX(double scale) {
        return getX((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public double getY() {
        return position.y;
    }

    public double getY(double scale) {
        return position.y + getBbHeight() * scale;
    }

    public double getRandomY() {
        return getY(random.nextDouble());
    }

    public double getEyeY() {
        return position.y + eyeHeight;
    }

    public double getZ() {
        return position.z;
    }

    public double getZ(double scale) {
        return position.z + getBbWidth() * scale;
    }

    public double getRandomZ(double scale) {
        return getZ((2.0 * random.nextDouble() - 1.0) * scale);
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public BlockPos getOnPos() {
        return BlockPos.containing(position.x, position.y - 0.2, position.z);
    }

    public Vec3 getEyePosition() {
        return new Vec3(getX(), getEyeY(), getZ());
    }

    public Vec3 getEyePosition(float partialTick) {
        // Minecraft interpolates between the last and current tick by partialTick for this and the
        // other partial-tick getters; the stub returns the current value.
        return getEyePosition();
    }

    public Vec3 getPosition(float partialTick) {
        return position;
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
            updateOnGround();
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void absMoveTo(double x, double y, double z, float yRot, float xRot) {
        absMoveTo(x, y, z);
        setYRot(yRot % 360.0F);
        setXRot(Math.max(-90.0F, Math.min(90.0F, xRot)) % 360.0F);
        yRotO = getYRot();
        xRotO = getXRot();
    }

    /**
     * Minecraft clamps x and z to plus or minus 30 million here; this stub takes any value.
     */
    public void absMoveTo(double x, double y, double z) {
        setPos(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        xOld = x;
        yOld = y;
        zOld = z;
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(BlockPos pos, float yRot, float xRot) {
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, xRot);
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPosRaw(x, y, z);
        xo = x;
        yo = y;
        zo = z;
        xOld = x;
        yOld = y;
        zOld = z;
        setYRot(yRot);
        setXRot(xRot);
        yRotO = yRot;
        xRotO = xRot;
        setBoundingBox(makeBoundingBox());
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
        for (Entity passenger : getPassengers()) {
            passenger.moveTo(x, y + getBbHeight(), z, passenger.getYRot(), passenger.getXRot());
        }
    }

    /**
     * Moves to the given place in {@code level}; when that is another level, the entity leaves
     * this one and joins that one.
     */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<RelativeMovement> relative,
            float yRot, float xRot) {
        double nx = relative.contains(RelativeMovement.X) ? getX() + x : x;
        double ny = relative.contains(RelativeMovement.Y) ? getY() + y : y;
        double nz = relative.contains(RelativeMovement.Z) ? getZ() + z : z;
        float nyRot = relative.contains(RelativeMovement.Y_ROT) ? getYRot() + yRot : yRot;
        float nxRot = relative.contains(RelativeMovement.X_ROT) ? getXRot() + xRot : xRot;
        if (level == this.level) {
            moveTo(nx, ny, nz, nyRot, nxRot);
            setYHeadRot(nyRot);
            return true;
        }
        return changeLevel(level, nx, ny, nz, nyRot, nxRot);
    }

    /**
     * Moves this entity into another level: it is taken out of this one and added to that one. It stays when
     * EntityTravelToDimensionEvent is cancelled.
     */
    protected boolean changeLevel(ServerLevel destination, double x, double y, double z, float yRot, float xRot) {
        // This same object moves; Minecraft makes a fresh copy in the destination and removes this
        // one with CHANGED_DIMENSION, so code holding the old reference sees it removed.
        if (isRemoved() || NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, destination.dimension())).isCanceled()) {
            return false;
        }
        unRide();
        if (this.level instanceof ServerLevel origin) {
            origin.removeEntityFromLevel(this);
        }
        this.level = destination;
        moveTo(x, y, z, yRot, xRot);
        destination.addDuringTeleport(this);
        return true;
    }

    /** The horizontal direction this entity faces. */
    public net.minecraft.core.Direction getDirection() {
        return net.minecraft.core.Direction.fromYRot(getYRot());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        if (Float.isFinite(yRot)) {
            this.yRot = yRot;
        }
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        if (Float.isFinite(xRot)) {
            this.xRot = xRot;
        }
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360.0F);
        setXRot(xRot % 360.0F);
    }

    public float getYHeadRot() {
        return 0.0F;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    public float getViewYRot(float partialTick) {
        return getYRot();
    }

    public float getViewXRot(float partialTick) {
        return getXRot();
    }

    public Vec3 getLookAngle() {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getViewVector(float partialTick) {
        return calculateViewVector(getXRot(), getYRot());
    }

    public Vec3 getForward() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    protected final Vec3 calculateViewVector(float xRot, float yRot) {
        float pitch = xRot * (float) (Math.PI / 180.0);
        float yaw = -yRot * (float) (Math.PI / 180.0);
        float cosYaw = (float) Math.cos(yaw);
        float sinYaw = (float) Math.sin(yaw);
        float cosPitch = (float) Math.cos(pitch);
        float sinPitch = (float) Math.sin(pitch);
        return new Vec3(sinYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    /** Turns to look at {@code target}. */
    public void lookAt(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES
                ? getEyePosition() : position();
        double dx = target.x - from.x;
        double dy = target.y - from.y;
        double dz = target.z - from.z;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        setXRot((float) -(Math.atan2(dy, horizontal) * 180.0F / (float) Math.PI));
        // Minecraft wraps both angles into -180 to 180 and this stub does not: looking from the
        // origin at dx = -1, dz = -1 gives atan2 = -135 degrees and yRot -225 here, where
        // Minecraft stores 135.
        setYRot((float) (Math.atan2(dz, dx) * 180.0F / (float) Math.PI) - 90.0F);
        setYHeadRot(getYRot());
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void addDeltaMovement(Vec3 motion) {
        setDeltaMovement(deltaMovement.add(motion));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
        hasImpulse = true;
    }

    public void push(Vec3 motion) {
        push(motion.x, motion.y, motion.z);
    }

    /**
     * Empty here; Minecraft pushes both entities apart when their boxes overlap.
     */
    public void push(Entity entity) {
    }

    public boolean hasImpulse;

    public boolean onGround() {
        return onGround;
    }

    /**
     * No physics here: an entity stands on the ground when its feet are on (or within a few
     * hundredths above) a block that stops movement.
     */
    protected void updateOnGround() {
        if (level == null || noPhysics) {
            return;
        }
        double feet = position.y;
        BlockPos below = BlockPos.containing(position.x, feet - 0.05, position.z);
        // Minecraft sets onGround from collisions in move(); this stub only checks whether the
        // block just under the feet blocks motion, whenever the position changes or baseTick runs.
        boolean grounded = feet - below.getY() <= 1.05 && level.getBlockState(below).blocksMotion();
        onGround = grounded;
        if (grounded) {
            fallDistance = 0.0F;
        }
    }

    public void setOnGround(boolean onGround) {
        this.onGround = onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0.0F;
    }

    public double distanceTo(Entity other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean closerThan(Entity other, double distance) {
        return distanceToSqr(other) < distance * distance;
    }

    public boolean closerThan(Entity other, double horizontal, double vertical) {
        double dx = other.getX() - getX();
        double dy = other.getY() - getY();
        double dz = other.getZ() - getZ();
        return dx * dx + dz * dz < horizontal * horizontal && dy * dy < vertical * vertical;
    }

    // ---------------------------------------------------------------- size

    public AABB getBoundingBox() {
        return bb;
    }

    public final void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    protected AABB makeBoundingBox() {
        return dimensions.makeBoundingBox(position);
    }

    public AABB getBoundingBoxForCulling() {
        return getBoundingBox();
    }

    public float getBbWidth() {
        return dimensions.width();
    }

    public float getBbHeight() {
        return dimensions.height();
    }

    public final float getEyeHeight() {
        return eyeHeight;
    }

    public float getEyeHeight(Pose pose) {
        return getDimensions(pose).eyeHeight();
    }

    public EntityDimensions getDimensions(Pose pose) {
        return type.getDimensions();
    }

    public void refreshDimensions() {
        EntityDimensions refreshed = getDimensions(getPose());
        this.dimensions = refreshed;
        this.eyeHeight = refreshed.eyeHeight();
        setBoundingBox(makeBoundingBox());
    }

    public Pose getPose() {
        return entityData.get(DATA_POSE);
    }

    public void setPose(Pose pose) {
        entityData.set(DATA_POSE, pose);
    }

    public boolean hasPose(Pose pose) {
        return getPose() == pose;
    }

    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dimensions, float scale) {
        return new Vec3(0.0, dimensions.height(), 0.0);
    }

    public Vec3 getPassengerRidingPosition(Entity passenger) {
        return position().add(getPassengerAttachmentPoint(passenger, dimensions, 1.0F));
    }

    // ---------------------------------------------------------------- flags

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public boolean isInvisible() {
        return getSharedFlag(FLAG_INVISIBLE);
    }

    public void setInvisible(boolean invisible) {
        setSharedFlag(FLAG_INVISIBLE, invisible);
    }

    public boolean isInvisibleTo(Player player) {
        // Minecraft also reports false for a spectator and for a teammate who sees friendly
        // invisibles; here only the flag counts.
        return isInvisible();
    }

    public boolean isSilent() {
        return entityData.get(DATA_SILENT);
    }

    public void setSilent(boolean silent) {
        entityData.set(DATA_SILENT, silent);
    }

    public boolean isNoGravity() {
        return entityData.get(DATA_NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(DATA_NO_GRAVITY, noGravity);
    }

    public boolean hasGlowingTag() {
        return hasGlowingTag;
    }

    public void setGlowingTag(boolean glowing) {
        hasGlowingTag = glowing;
        setSharedFlag(FLAG_GLOWING, glowing);
    }

    public boolean isCurrentlyGlowing() {
        return getSharedFlag(FLAG_GLOWING);
    }

    public boolean isShiftKeyDown() {
        return getSharedFlag(FLAG_SHIFT_KEY_DOWN);
    }

    public void setShiftKeyDown(boolean down) {
        setSharedFlag(FLAG_SHIFT_KEY_DOWN, down);
    }

    public boolean isCrouching() {
        return hasPose(Pose.CROUCHING);
    }

    public boolean isSteppingCarefully() {
        return isShiftKeyDown();
    }

    public boolean isDiscrete() {
        return isShiftKeyDown();
    }

    public boolean isSprinting() {
        return getSharedFlag(FLAG_SPRINTING);
    }

    public void setSprinting(boolean sprinting) {
        setSharedFlag(FLAG_SPRINTING, sprinting);
    }

    public boolean isSwimming() {
        return getSharedFlag(FLAG_SWIMMING);
    }

    public void setSwimming(boolean swimming) {
        setSharedFlag(FLAG_SWIMMING, swimming);
    }

    public boolean isInWater() {
        // Nothing in this class updates wasTouchingWater, which Minecraft refreshes each tick from
        // fluid contact; isUnderWater and isInLava below are fixed false, and rain and bubble
        // columns do not count as wet.
        return wasTouchingWater;
    }

    public boolean isInWaterOrRain() {
        return wasTouchingWater;
    }

    public boolean isUnderWater() {
        return false;
    }

    public boolean isInLava() {
        return false;
    }

    public boolean isSpectator() {
        return false;
    }

    public boolean isPickable() {
        return false;
    }

    public boolean isAttackable() {
        return true;
    }

    /** Whether an attack on this entity is handled by the entity itself (true skips the damage). */
    public boolean skipAttackInteraction(Entity attacker) {
        return false;
    }

    /** Whether a rider may make this mount sprint. */
    public boolean canSprint() {
        return false;
    }

    public int getMaxAirSupply() {
        return 300;
    }

    public int getAirSupply() {
        return airSupply;
    }

    public void setAirSupply(int air) {
        this.airSupply = air;
    }

    public boolean canBeHitByProjectile() {
        return isAlive() && isPickable();
    }

    public float getPickRadius() {
        return 0.0F;
    }

    public boolean isPassengerOfSameVehicle(Entity other) {
        return getRootVehicle() == other.getRootVehicle();
    }

    public boolean isPushable() {
        return false;
    }

    public boolean canBeCollidedWith() {
        return false;
    }

    public boolean fireImmune() {
        return type.fireImmune();
    }

    public boolean isOnFire() {
        return !fireImmune() && remainingFireTicks > 0;
    }

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void igniteForSeconds(float seconds) {
        igniteForTicks((int) Math.floor(seconds * 20.0F));
    }

    public void igniteForTicks(int ticks) {
        if (remainingFireTicks < ticks) {
            setRemainingFireTicks(ticks);
        }
    }

    public void clearFire() {
        setRemainingFireTicks(0);
    }

    public int getTicksFrozen() {
        // Freezing is not kept here: this returns 0 and the setter ignores its value, where
        // Minecraft stores frozen ticks.
        return 0;
    }

    public void setTicksFrozen(int ticks) {
    }

    public int getPortalCooldown() {
        return portalCooldown;
    }

    public void setPortalCooldown(int cooldown) {
        this.portalCooldown = cooldown;
    }

    public void setPortalCooldown() {
        this.portalCooldown = 300;
    }

    public boolean isOnPortalCooldown() {
        return portalCooldown > 0;
    }

    public boolean canChangeDimensions(Level from, Level to) {
        return isAlive() && isPassenger() == false;
    }

    public boolean shouldBeSaved() {
        return removalReason == null || removalReason.shouldSave();
    }

    public boolean isAlliedTo(Entity other) {
        // No teams in this stub: isAlliedTo is false and getTeam null, where Minecraft looks the
        // entity up on the scoreboard.
        return false;
    }

    @Nullable
    public net.minecraft.world.scores.PlayerTeam getTeam() {
        return null;
    }

    public boolean isAlwaysTicking() {
        return false;
    }

    public boolean isControlledByLocalInstance() {
        return false;
    }

    public boolean isEffectiveAi() {
        return !level.isClientSide();
    }

    public int getMaxFallDistance() {
        return 3;
    }

    @Nullable
    public ItemStack getWeaponItem() {
        return null;
    }

    public Iterable<ItemStack> getHandSlots() {
        return List.of();
    }

    public Iterable<ItemStack> getArmorSlots() {
        return List.of();
    }

    public Iterable<ItemStack> getAllSlots() {
        return List.of();
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
    }

    /** NeoForge: starts (non-null) or ends (null) collecting drops; returns the previous collection. */
    @Nullable
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops(
            @Nullable java.util.Collection<net.minecraft.world.entity.item.ItemEntity> value) {
        java.util.Collection<net.minecraft.world.entity.item.ItemEntity> previous = captureDrops;
        captureDrops = value;
        return previous;
    }

    @Nullable
    public java.util.Collection<net.minecraft.world.entity.item.ItemEntity> captureDrops() {
        return captureDrops;
    }

    @Nullable
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ItemStack stack) {
        return spawnAtLocation(stack, 0.0F);
    }

    @Nullable
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(net.minecraft.world.level.ItemLike item) {
        return spawnAtLocation(new ItemStack(item), 0.0F);
    }

    /** Drops {@code stack} here; while drops are captured it is collected instead of added to the level. */
    @Nullable
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (stack.isEmpty() || level.isClientSide()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item =
                new net.minecraft.world.entity.item.ItemEntity(level, getX(), getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) {
            captureDrops.add(item);
        } else {
            level.addFreshEntity(item);
        }
        return item;
    }

    // ---------------------------------------------------------------- riding

    public List<Entity> getPassengers() {
        return List.copyOf(passengers);
    }

    @Nullable
    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }

    public boolean hasPassenger(Entity entity) {
        return passengers.contains(entity);
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    @Nullable
    public Entity getVehicle() {
        return vehicle;
    }

    public Entity getRootVehicle() {
        Entity root = this;
        while (root.isPassenger()) {
            root = root.getVehicle();
        }
        return root;
    }

    @Nullable
    public LivingEntity getControllingPassenger() {
        return null;
    }

    public boolean hasControllingPassenger() {
        return getControllingPassenger() != null;
    }

    public boolean startRiding(Entity vehicle) {
        return startRiding(vehicle, false);
    }

    public boolean startRiding(Entity vehicle, boolean force) {
        // Minecraft also refuses a vehicle whose own vehicle chain leads back to this entity and,
        // unless force is set, asks canRide and canAddPassenger; this stub checks only the current
        // vehicle and itself, and ignores force.
        if (vehicle == this.vehicle || vehicle == this) {
            return false;
        }
        if (isPassenger()) {
            stopRiding();
        }
        setPose(Pose.STANDING);
        this.vehicle = vehicle;
        vehicle.addPassenger(this);
        return true;
    }

    public void removeVehicle() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.removePassenger(this);
        }
    }

    public void stopRiding() {
        removeVehicle();
    }

    public void unRide() {
        ejectPassengers();
        removeVehicle();
    }

    public void ejectPassengers() {
        for (int i = passengers.size() - 1; i >= 0; i--) {
            passengers.get(i).stopRiding();
        }
    }

    protected void addPassenger(Entity passenger) {
        if (passenger.getVehicle() != this) {
            throw new IllegalStateException("Use x.startRiding(y), not y.addPassenger(x)");
        }
        // Always appended here; on the server Minecraft puts a player at the front when the first
        // passenger is not a player, so the player becomes first passenger.
        List<Entity> copy = new ArrayList<>(passengers);
        copy.add(passenger);
        passengers = copy;
    }

    protected void removePassenger(Entity passenger) {
        if (passenger.getVehicle() == this) {
            throw new IllegalStateException("Use x.stopRiding(y), not y.removePassenger(x)");
        }
        List<Entity> copy = new ArrayList<>(passengers);
        copy.remove(passenger);
        passengers = copy;
    }

    // ---------------------------------------------------------------- life

    public boolean isAlive() {
        return !isRemoved();
    }

    public boolean isRemoved() {
        return removalReason != null;
    }

    @Nullable
    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /** Marks the entity removed; the level lets it go at the end of its tick (or its next one). */
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) {
            removalReason = reason;
        }
        if (removalReason.shouldDestroy()) {
            stopRiding();
        }
        getPassengers().forEach(Entity::stopRiding);
    }

    /** Only for the level: clears the removal mark (an entity moving between levels). */
    public void unsetRemoved() {
        removalReason = null;
    }

    public void onRemovedFromLevel() {
    }

    public void onAddedToLevel() {
    }

    /** Whether the entity is hurt by {@code source} at all (invulnerable entities only by /kill and the void). */
    public boolean isInvulnerableTo(DamageSource source) {
        // Minecraft also spares an entity whose type is tagged immune to fall damage from fall
        // damage sources.
        return isRemoved()
                || invulnerable && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)
                        && !source.isCreativePlayer()
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && fireImmune();
    }

    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        markHurt();
        return false;
    }

    protected void markHurt() {
        hurtMarked = true;
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        if (isVehicle()) {
            for (Entity passenger : getPassengers()) {
                passenger.causeFallDamage(distance, multiplier, source);
            }
        }
        return false;
    }

    /** A player used (right-clicked) this entity. */
    public net.minecraft.world.InteractionResult interact(Player player, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public boolean shouldRender(double x, double y, double z) {
        // Minecraft treats a NaN box size as 1 and also multiplies by a view scale; here that
        // scale is fixed at 1.
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        double distance = dx * dx + dy * dy + dz * dz;
        double size = getBoundingBox().getSize() * 64.0;
        return distance < size * size;
    }

    /** What this entity looks at within {@code distance}: the first block its view ray meets. */
    public net.minecraft.world.phys.HitResult pick(double distance, float partialTicks, boolean hitFluids) {
        Vec3 eye = getEyePosition(partialTicks);
        Vec3 end = eye.add(getViewVector(partialTicks).scale(distance));
        return level.clip(new net.minecraft.world.level.ClipContext(eye, end,
                net.minecraft.world.level.ClipContext.Block.OUTLINE,
                hitFluids ? net.minecraft.world.level.ClipContext.Fluid.ANY : net.minecraft.world.level.ClipContext.Fluid.NONE,
                this));
    }

    /** A player touched this entity (items and orbs are picked up this way). */
    public void playerTouch(Player player) {
    }

    /** Sends a system message to this entity; only players hear it. */
    public void sendSystemMessage(Component message) {
    }

    public void handleEntityEvent(byte id) {
    }

    public void handleDamageEvent(DamageSource source) {
    }

    /** Called on the killer when it killed {@code victim}; false keeps the victim's loot from dropping. */
    public boolean killedEntity(ServerLevel level, LivingEntity victim) {
        return true;
    }

    public void awardKillScore(Entity victim, int score, DamageSource source) {
    }

    public void checkDespawn() {
    }

    public void startSeenByPlayer(ServerPlayer player) {
    }

    public void stopSeenByPlayer(ServerPlayer player) {
    }

    // ---------------------------------------------------------------- ticking

    public void tick() {
        baseTick();
    }

    public void setOldPosAndRot() {
        xOld = xo = getX();
        yOld = yo = getY();
        zOld = zo = getZ();
        xRotO = getXRot();
        yRotO = getYRot();
    }

    public void baseTick() {
        updateOnGround();
        if (portalCooldown > 0) {
            portalCooldown--;
        }
        // Minecraft clears fire on the client each tick; this stub leaves client fire ticks alone.
        if (!level.isClientSide() && remainingFireTicks > 0) {
            if (fireImmune()) {
                setRemainingFireTicks(remainingFireTicks - 4);
                if (remainingFireTicks < 0) {
                    clearFire();
                }
            } else {
                if (remainingFireTicks % 20 == 0 && !isInLava()) {
                    hurt(damageSources().onFire(), 1.0F);
                }
                setRemainingFireTicks(remainingFireTicks - 1);
            }
        }
        setSharedFlag(FLAG_ONFIRE, !level.isClientSide() && isOnFire());
        // Minecraft's limit is the level's lowest build height minus 64; the fixed -128 matches
        // that only for a floor at -64, so in a level whose floor is 0 an entity is discarded at
        // -128 rather than -64.
        if (getY() < -128.0) {
            onBelowWorld();
        }
        firstTick = false;
    }

    protected void onBelowWorld() {
        discard();
    }

    public void rideTick() {
        setDeltaMovement(Vec3.ZERO);
        tick();
        if (isPassenger()) {
            Entity vehicle = getVehicle();
            Vec3 at = vehicle.getPassengerRidingPosition(this);
            setPos(at.x, at.y, at.z);
        }
    }

    // ---------------------------------------------------------------- sound

    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent()) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    public void playSound(SoundEvent sound) {
        if (!isSilent()) {
            playSound(sound, 1.0F, 1.0F);
        }
    }

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // ---------------------------------------------------------------- saving

    public boolean save(CompoundTag tag) {
        // Minecraft refuses to save a passenger this way, since it is saved inside its vehicle's
        // Passengers list; this stub saves it on its own and writes no Passengers list.
        if (removalReason != null && !removalReason.shouldSave()) {
            return false;
        }
        String id = getEncodeId();
        if (id == null) {
            return false;
        }
        tag.putString(ID_TAG, id);
        saveWithoutId(tag);
        return true;
    }

    @Nullable
    public final String getEncodeId() {
        net.minecraft.resources.ResourceLocation key = EntityType.getKey(type);
        return type.canSerialize() && key != null ? key.toString() : null;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        // Air supply is neither saved nor loaded here, unlike Minecraft's Air key.
        tag.put("Pos", newDoubleList(getX(), getY(), getZ()));
        tag.put("Motion", newDoubleList(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        tag.put("Rotation", newFloatList(getYRot(), getXRot()));
        tag.putFloat("FallDistance", fallDistance);
        tag.putShort("Fire", (short) remainingFireTicks);
        tag.putBoolean("OnGround", onGround);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putInt("PortalCooldown", portalCooldown);
        tag.putUUID("UUID", getUUID());
        Component custom = getCustomName();
        if (custom != null) {
            // Written as plain text, losing any styling; Minecraft stores the name as a JSON
            // component, and such a value loads here as literal text.
            tag.putString("CustomName", custom.getString());
        }
        if (isCustomNameVisible()) {
            tag.putBoolean("CustomNameVisible", true);
        }
        if (isSilent()) {
            tag.putBoolean("Silent", true);
        }
        if (isNoGravity()) {
            tag.putBoolean("NoGravity", true);
        }
        if (hasGlowingTag) {
            tag.putBoolean("Glowing", true);
        }
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String entry : tags) {
                list.add(StringTag.valueOf(entry));
            }
            tag.put("Tags", list);
        }
        if (persistentData != null) {
            tag.put("NeoForgeData", persistentData.copy());
        }
        // NeoForge saves the serializable data attachments under their types' names.
        CompoundTag attached = new CompoundTag();
        attachments.forEach((type, value) -> {
            net.minecraft.resources.ResourceLocation name =
                    net.neoforged.neoforge.registries.NeoForgeRegistries.ATTACHMENT_TYPES.getKey(type);
            if (type.isSerializable() && name != null) {
                attached.put(name.toString(), ((net.neoforged.neoforge.common.util.INBTSerializable<?>) value)
                        .serializeNBT(registryAccess()));
            }
        });
        if (!attached.isEmpty()) {
            tag.put("neoforge:attachments", attached);
        }
        addAdditionalSaveData(tag);
        return tag;
    }

    @SuppressWarnings("unchecked")
    private void loadAttachments(CompoundTag attached) {
        for (String name : attached.getAllKeys()) {
            net.neoforged.neoforge.attachment.AttachmentType<?> type = net.neoforged.neoforge.registries
                    .NeoForgeRegistries.ATTACHMENT_TYPES.get(net.minecraft.resources.ResourceLocation.tryParse(name));
            if (type != null && type.isSerializable()) {
                ((net.neoforged.neoforge.common.util.INBTSerializable<Tag>) getData(type))
                        .deserializeNBT(registryAccess(), attached.get(name));
            }
        }
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) {
            // Minecraft zeroes any motion component above 10 in size and clamps the position when
            // loading; this stub takes the values as stored.
            setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        }
        if (pos.size() == 3) {
            absMoveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        if (rotation.size() == 2) {
            setYRot(rotation.getFloat(0));
            setXRot(rotation.getFloat(1));
            yRotO = getYRot();
            xRotO = getXRot();
            setYHeadRot(getYRot());
            setYBodyRot(getYRot());
        }
        fallDistance = tag.getFloat("FallDistance");
        remainingFireTicks = tag.getShort("Fire");
        onGround = tag.getBoolean("OnGround");
        invulnerable = tag.getBoolean("Invulnerable");
        portalCooldown = tag.getInt("PortalCooldown");
        if (tag.hasUUID("UUID")) {
            setUUID(tag.getUUID("UUID"));
        }
        if (tag.contains("CustomName", Tag.TAG_STRING)) {
            setCustomName(Component.literal(tag.getString("CustomName")));
        }
        setCustomNameVisible(tag.getBoolean("CustomNameVisible"));
        setSilent(tag.getBoolean("Silent"));
        setNoGravity(tag.getBoolean("NoGravity"));
        setGlowingTag(tag.getBoolean("Glowing"));
        if (tag.contains("NeoForgeData", Tag.TAG_COMPOUND)) {
            persistentData = tag.getCompound("NeoForgeData").copy();
        }
        if (tag.contains("neoforge:attachments", Tag.TAG_COMPOUND)) {
            loadAttachments(tag.getCompound("neoforge:attachments"));
        }
        if (tag.contains("Tags", Tag.TAG_LIST)) {
            tags.clear();
            ListTag list = tag.getList("Tags", Tag.TAG_STRING);
            for (int i = 0; i < Math.min(1024, list.size()); i++) {
                tags.add(list.getString(i));
            }
        }
        readAdditionalSaveData(tag);
    }

    protected abstract void readAdditionalSaveData(CompoundTag tag);

    protected abstract void addAdditionalSaveData(CompoundTag tag);

    protected ListTag newDoubleList(double... values) {
        ListTag list = new ListTag();
        for (double value : values) {
            list.add(DoubleTag.valueOf(value));
        }
        return list;
    }

    protected ListTag newFloatList(float... values) {
        ListTag list = new ListTag();
        for (float value : values) {
            list.add(FloatTag.valueOf(value));
        }
        return list;
    }

    @Override
    public String toString() {
        String where = level == null ? "~NULL~" : level.dimension().location().toString();
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]",
                getClass().getSimpleName(), getName().getString(), id, where, getX(), getY(), getZ());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Entity entity && entity.id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED(true, false),
        DISCARDED(true, false),
        UNLOADED_TO_CHUNK(false, true),
        UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean shouldDestroy() {
            return destroy;
        }

        public boolean shouldSave() {
            return save;
        }
    }
}
