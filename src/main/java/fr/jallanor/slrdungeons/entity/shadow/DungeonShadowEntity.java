/*
 * A dungeon mob that belongs to a player: its creature definition comes from a synced source id,
 * it will neither attack nor be hurt by its owner, and it can be ridden. On the server, once a
 * short grace period has passed, each tick it may check the owner's roster through RosterLookup
 * and discard itself when it is not the bound body, belongs to an old generation, or is away on an
 * expedition. When it stays, it polls either mount logic or army orders. Riding needs a nonzero
 * ride speed and jumping a nonzero leap; jump power from the rider is stored as pendingLeap and
 * used on the next ridden tick. This class saves only the source id; the source id and veteran
 * title are also synced to clients.
 */
package fr.jallanor.slrdungeons.entity.shadow;

import fr.jallanor.slrdungeons.army.ArmyOrders;
import fr.jallanor.slrdungeons.army.VeteranPerk;
import fr.jallanor.slrdungeons.army.Veterans;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowArchetypes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowRoster;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowService;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.mount.ShadowMounts;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.solocraft.util.ShadowMonarchManager;

public class DungeonShadowEntity extends DungeonMobEntity implements PlayerRideableJumping {

    /**
     * Synced so client-side steering and sprint checks see the same value; zero means the shadow
     * cannot be steered.
     */
    private static final EntityDataAccessor<Float> DATA_RIDE_SPEED =
            SynchedEntityData.defineId(DungeonShadowEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RIDE_LEAP =
            SynchedEntityData.defineId(DungeonShadowEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Id of the creature this shadow copies; empty until set, and used to resolve definition().
     */
    private static final EntityDataAccessor<String> DATA_SOURCE =
            SynchedEntityData.defineId(DungeonShadowEntity.class, EntityDataSerializers.STRING);
    /**
     * Veteran title id, or empty when the shadow has none.
     */
    private static final EntityDataAccessor<String> DATA_VETERAN =
            SynchedEntityData.defineId(DungeonShadowEntity.class, EntityDataSerializers.STRING);

    /**
     * Written with putUUID by setOwner and read back by ownerId as a four-int array.
     */
    public static final String OWNER_KEY = "sl_shadow_owner";
    private static final String TAG_SOURCE = "slrdungeons_shadow_source";
    private static final String SHADOW_ID = "sl_shadow_id";
    /**
     * Compared against the owner's OWNER_GENERATION value; a mismatch marks this body as stale.
     */
    private static final String SHADOW_GENERATION = "sl_shadow_generation";
    private static final String OWNER_GENERATION = "sl_shadow_reset_generation";
    private static final String ENTRY_SUMMONED = "summoned";
    /**
     * Server ticks a shadow must live before its first stale check, e.g. 40 ticks is two seconds
     * at 20 ticks per second.
     */
    private static final int STALE_GRACE_TICKS = 40;
    private static final int STALE_CHECK_PERIOD = 20;
    private static final int ORDER_CHECK_PERIOD = 10;

    /**
     * Not saved, so the grace period starts again from zero each time the entity is loaded.
     */
    private int ticksInLevel;
    /**
     * Null whenever the veteran title is empty, whatever perk was passed to setVeteran.
     */
    private VeteranPerk veteranPerk;
    /**
     * Cache for definition(), valid only while resolvedFor equals the current source id.
     */
    private CreatureDefinition resolvedDefinition;
    private String resolvedFor;
    private UUID ownerSeen;
    /**
     * Jump strength from 0 to 1 set by onPlayerJump; tickRidden clears it on every ridden tick,
     * whether or not it was used.
     */
    private float pendingLeap;

    public DungeonShadowEntity(EntityType<? extends DungeonShadowEntity> type, Level level) {
        super(type, level);
    }

    public String sourceId() {
        return entityData.get(DATA_SOURCE);
    }

    public void setSourceId(String id) {
        // A null id is stored as the empty string, so sourceId() never returns null.
        entityData.set(DATA_SOURCE, id == null ? "" : id);
        if (!level().isClientSide()) {
            applyHealthFloor();
        }
    }

    /**
     * Raises base max health to a floor: the configured value when positive, otherwise the
     * archetype's base health, otherwise the soldier archetype's. It only ever raises, and it
     * refills current health when it does.
     */
    private void applyHealthFloor() {
        AttributeInstance health = getAttribute(Attributes.MAX_HEALTH);
        if (health == null) {
            return;
        }
        double floor = SlrConfig.shadowHealthFloor() > 0
                ? SlrConfig.shadowHealthFloor()
                : definition().shadowArchetype().map(ShadowArchetypes::shadowBaseHealth)
                        .orElse(ShadowArchetypes.shadowBaseHealth("soldier"));
        if (health.getBaseValue() < floor) {
            health.setBaseValue(floor);
            setHealth(getMaxHealth());
        }
    }

    /** Cached per source id; falls back to the registry's fallback definition when the source is unknown. */
    @Override
    public CreatureDefinition definition() {
        String source = sourceId();
        CreatureDefinition cached = resolvedDefinition;
        // resolvedFor starts null, so the first call always resolves, and a source id that changes
        // later (for instance through a sync on the client) forces a fresh lookup.
        if (cached == null || !source.equals(resolvedFor)) {
            cached = CreatureRegistry.find(source).orElseGet(CreatureRegistry::fallbackDefinition);
            resolvedDefinition = cached;
            resolvedFor = source;
        }
        return cached;
    }

    public String veteranTitle() {
        return entityData.get(DATA_VETERAN);
    }

    public VeteranPerk veteranPerk() {
        return veteranPerk;
    }

    public void setVeteran(String titleId, VeteranPerk perk) {
        String normalised = titleId == null ? "" : titleId;
        // Writes synced data only when the title actually changes.
        if (!normalised.equals(entityData.get(DATA_VETERAN))) {
            entityData.set(DATA_VETERAN, normalised);
        }
        this.veteranPerk = normalised.isEmpty() ? null : perk;
    }

    @Override
    public Component getDisplayName() {
        Component base = super.getDisplayName();
        String title = veteranTitle();
        if (title.isEmpty()) {
            return base;
        }
        // The base name is copied so the appended space and gold title do not alter the component
        // returned by super.
        return base.copy()
                .append(" ")
                .append(Component.translatable(Veterans.titleKey(title)).withStyle(ChatFormatting.GOLD));
    }

    /**
     * Brands the shadow with its owner and gives it a hidden shadow name.
     */
    public void setOwner(Player owner) {
        // The owner's UUID is stored in persistent data, and the name is built from the current
        // definition.
        getPersistentData().putUUID(OWNER_KEY, owner.getUUID());
        setCustomName(shadowName());
        setCustomNameVisible(false);
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        // Shadows never despawn in peaceful.
        return false;
    }

    /**
     * The owner is rebuilt from the stored four-int UUID; the last result is
     * cached while those ints stay the same.
     */
    public UUID ownerId() {
        var data = getPersistentData();
        Tag brand = data.get(OWNER_KEY);
        // Only the int-array form of the brand is read; a missing brand or one of any other tag
        // type yields null.
        if (brand != null && brand.getType() == IntArrayTag.TYPE) {
            int[] words = ((IntArrayTag) brand).getAsIntArray();
            if (words.length != 4) {
                return null;
            }
            // Each half is rebuilt from two ints; the low int is masked so a negative value such
            // as -1 adds 0xffffffff instead of sign-extending over the high int.
            long most = (long) words[0] << 32 | words[1] & 0xffffffffL;
            long least = (long) words[2] << 32 | words[3] & 0xffffffffL;
            UUID seen = ownerSeen;
            // Reuses the cached UUID while its bits match, so repeated calls allocate nothing.
            if (seen == null
                    || seen.getMostSignificantBits() != most
                    || seen.getLeastSignificantBits() != least) {
                seen = new UUID(most, least);
                ownerSeen = seen;
            }
            return seen;
        }
        return null;
    }

    @Override
    public boolean canAttack(LivingEntity target) {
        // With no owner, ownerId() is null and equals fails, so no player is spared.
        if (target instanceof Player player && player.getUUID().equals(ownerId())) {
            return false;
        }
        return super.canAttack(target);
    }

    /**
     * A shadow takes no damage from its owner.
     */
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (source.getEntity() instanceof Player player && player.getUUID().equals(ownerId())) {
            return true;
        }
        // Fireproof veterans shrug off fire when the veteran rules allow it.
        if (veteranPerk == VeteranPerk.FIREPROOF
                && source.is(DamageTypeTags.IS_FIRE)
                && Veterans.rulesAllow(level())) {
            return true;
        }
        return super.isInvulnerableTo(source);
    }

    @Override
    public boolean fireImmune() {
        return veteranPerk == VeteranPerk.FIREPROOF || super.fireImmune();
    }

    private Component shadowName() {
        // The name is a translation template that wraps the definition's own entity translation
        // key.
        String id = definition() == null ? "Shadow" : definition().id();
        return Component.translatable("entity.slrdungeons.dungeon_shadow",
                        Component.translatable("entity.slrdungeons." + id))
                .withStyle(ChatFormatting.DARK_PURPLE);
    }

    @Override
    public void tick() {
        super.tick();
        // All logic below runs on the server only, and only for a living shadow.
        if (level().isClientSide() || isRemoved() || !isAlive()) {
            return;
        }
        ticksInLevel++;

        // Periodically drop copies that the owner's roster no longer names.
        if (ticksInLevel > STALE_GRACE_TICKS && SlrPoll.due(this, STALE_CHECK_PERIOD)) {
            discardIfStale();
        }
        // Re-checks isRemoved because discardIfStale may have discarded this shadow earlier in the
        // same tick.
        if (!isRemoved() && SlrPoll.due(this, ORDER_CHECK_PERIOD)) {
            // A shadow that carries a passenger or has been given a ride speed follows mount
            // polling instead of army orders.
            if (isVehicle() || rideSpeed() > 0.0F) {
                ShadowMounts.ridingPoll(this);
            } else {
                ArmyOrders.enforce(this);
            }
        }
    }

    private void discardIfStale() {
        CompoundTag data = getPersistentData();
        UUID master = ownerId();
        // Nothing is discarded without an owner and a roster id, outside a server level, or while
        // the owner is offline.
        if (master == null || data.getString(SHADOW_ID).isEmpty()) {
            return;
        }
        if (!(level() instanceof ServerLevel server)) {
            return;
        }
        ServerPlayer owner = server.getServer().getPlayerList().getPlayer(master);
        if (owner == null) {
            return;
        }
        CompoundTag entry = RosterLookup.entryFor(owner, this);
        // The roster entry names the body that counts as the summoned one.
        UUID bound = entry != null && entry.hasUUID(ENTRY_SUMMONED)
                ? entry.getUUID(ENTRY_SUMMONED) : null;
        // When the entry names no body, bound is null and named is false, so the copy is dropped.
        boolean named = getUUID().equals(bound);
        // Missing longs read as 0, so a shadow and an owner that both lack a generation count as
        // current.
        boolean current = data.getLong(SHADOW_GENERATION)
                == owner.getPersistentData().getLong(OWNER_GENERATION);
        // A shadow whose entry is out on an expedition must not have a body in the world.
        boolean away = entry != null && entry.getLong("slrdungeons_expedition_returns") > 0L;
        // A body is kept only when it is the named one, from the current generation, and not away.
        if (named && current && !away) {
            return;
        }
        SlrLog.debug("Discarding a stale copy of {}'s shadow {} ({}): {}",
                owner.getGameProfile().getName(), data.getString(SHADOW_ID), sourceId(),
                entry == null ? "no roster entry"
                        : !named ? "entry names another body"
                        : away ? "away on an expedition" : "old generation");
        // Items the shadow carries go back to the owner before it is discarded.
        ShadowService.dropCarriedToOwner(owner, this);
        if (entry != null && bound != null && !named && !entry.hasUUID(ENTRY_SUMMONED)) {
            ShadowRoster.bindSummoned(owner, entry, bound);
        }
        discard();
    }

    @Override
    protected void registerGoals() {
        // Lower numbers take precedence: floating first, then melee, then orders, then following
        // the owner.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new ShadowMeleeGoal(this, 1.0, true));
        goalSelector.addGoal(4, new ShadowOrderGoal(this, 1.15));
        goalSelector.addGoal(5, new ShadowFollowOwnerGoal(this, 1.15));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Retaliation is refused when the owner is online and army orders reject the attacker as a
        // target.
        targetSelector.addGoal(1, new HurtByTargetGoal(this) {
            @Override
            public boolean canUse() {
                LivingEntity by = getLastHurtByMob();
                UUID owner = ownerId();
                if (by != null && owner != null
                        && level().getPlayerByUUID(owner) instanceof ServerPlayer player
                        && !ArmyOrders.validTarget(player, by)) {
                    return false;
                }
                return super.canUse();
            }
        });
        targetSelector.addGoal(2, new ShadowOwnerTargetGoal(this, true));
        targetSelector.addGoal(3, new ShadowOwnerTargetGoal(this, false));
        // Checks for the nearest mob at a random interval of 5, with no line-of-sight or
        // reachability needed, and accepts only enemies that are not shadows and that the orders
        // allow.
        targetSelector.addGoal(4, new NearestAttackableTargetGoal<>(
                this, Mob.class, 5, false, false,
                (entity) -> entity instanceof Enemy
                        && !ShadowMonarchManager.isShadowEntity(entity)
                        && ArmyOrders.mayEngage(this, entity, false)));
    }

    // RIDEABLE

    public float rideSpeed() {
        return entityData.get(DATA_RIDE_SPEED);
    }

    public float rideLeap() {
        return entityData.get(DATA_RIDE_LEAP);
    }

    /**
     * Zero speed leaves the shadow unsteerable; zero leap disables jumping.
     */
    public void setRideStats(float speed, float leap) {
        // Each value is set only when it changes, so an unchanged value is not marked for resync.
        if (entityData.get(DATA_RIDE_SPEED) != speed) {
            entityData.set(DATA_RIDE_SPEED, speed);
        }
        if (entityData.get(DATA_RIDE_LEAP) != leap) {
            entityData.set(DATA_RIDE_LEAP, leap);
        }
    }

    /** True when a player sits on the shadow. */
    public boolean isRidden() {
        return getFirstPassenger() instanceof Player;
    }

    @Override
    @Nullable
    public LivingEntity getControllingPassenger() {
        // Only a positive ride speed lets the rider steer; otherwise the superclass chooses who
        // controls.
        if (rideSpeed() > 0.0F && getFirstPassenger() instanceof Player rider) {
            return rider;
        }
        return super.getControllingPassenger();
    }

    @Override
    protected Vec3 getRiddenInput(Player rider, Vec3 travel) {
        // Strafing runs at half speed and backing up at a quarter, e.g. zza -1 becomes -0.25,
        // while forward input is unchanged.
        float strafe = rider.xxa * 0.5F;
        float forward = rider.zza;
        if (forward <= 0.0F) {
            forward *= 0.25F;
        }
        return new Vec3(strafe, 0.0, forward);
    }

    @Override
    protected float getRiddenSpeed(Player rider) {
        double base = rideSpeed();
        return (float) (rider.isSprinting() ? ShadowMounts.sprinting(base) : base);
    }

    @Override
    protected void tickRidden(Player rider, Vec3 input) {
        super.tickRidden(rider, input);
        // The mount faces where its rider looks.
        setRot(rider.getYRot(), rider.getXRot() * 0.5F);
        // Previous yaw, body yaw and head yaw are all set to the new yaw so the body and head do
        // not trail behind the rider's view.
        yRotO = getYRot();
        yBodyRot = getYRot();
        yHeadRot = getYRot();

        // Jumps and glide capping run only on the side that simulates this mount's movement.
        if (!isControlledByLocalInstance()) {
            return;
        }
        // A leap fires only on the ground; because pendingLeap is cleared below, a jump charged in
        // midair is dropped.
        if (onGround()) {
            if (pendingLeap > 0.0F) {
                leap(input);
            }
        } else if (ShadowMounts.glides(definition())) {
            // Gliding mounts cap their fall speed.
            Vec3 motion = getDeltaMovement();
            // The drop speed is capped at 0.12 per tick and the fall distance is reset, so a
            // gliding fall builds no damage.
            if (motion.y < -0.12) {
                setDeltaMovement(motion.x, -0.12, motion.z);
                resetFallDistance();
            }
        }
        pendingLeap = 0.0F;
    }

    private void leap(Vec3 input) {
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x,
                rideLeap() * pendingLeap + getJumpBoostPower(),
                motion.z);
        hasImpulse = true;
        // With forward input, the leap also pushes 0.4 times pendingLeap along the facing; yaw is
        // turned into radians, with -sin for x and cos for z.
        if (input.z > 0.0) {
            float yaw = getYRot() * ((float) Math.PI / 180.0F);
            setDeltaMovement(getDeltaMovement().add(
                    -0.4F * Mth.sin(yaw) * pendingLeap,
                    0.0,
                    0.4F * Mth.cos(yaw) * pendingLeap));
        }
    }

    @Override
    public void onPlayerJump(int power) {
        // A power of zero or less cancels any pending leap.
        if (power <= 0) {
            pendingLeap = 0.0F;
            return;
        }
        if (power >= 90) {
            pendingLeap = 1.0F;
        } else {
            // Example: power 45 gives 0.4 + 0.4 × 0.5 = 0.6; power 89 gives about 0.796, and 90 or
            // more gives 1.0.
            pendingLeap = 0.4F + 0.4F * power / 90.0F;
        }
    }

    @Override
    public boolean canJump() {
        return rideLeap() > 0.0F;
    }

    @Override
    public void handleStartJump(int power) {
    }

    @Override
    public void handleStopJump() {
    }

    @Override
    public boolean canSprint() {
        return rideSpeed() > 0.0F;
    }

    @Override
    protected Vec3 getPassengerAttachmentPoint(
            Entity passenger,
            EntityDimensions dimensions,
            float scale) {
        // Only player passengers get the size-based seat; others use the default attachment point.
        if (!(passenger instanceof Player)) {
            return super.getPassengerAttachmentPoint(passenger, dimensions, scale);
        }
        ShadowMounts.Size size = ShadowMounts.size(definition());
        // The seat is raised by a fraction of the hitbox height and moved back by a fraction of
        // its width, both set by the size class, then turned by the body yaw so it follows the
        // facing.
        return new Vec3(0.0,
                dimensions.height() * ShadowMounts.seatHeight(size),
                -dimensions.width() * ShadowMounts.seatBack(size))
                .yRot(-getYRot() * ((float) Math.PI / 180.0F));
    }

    /**
     * While ridden, the shadow takes no new target.
     */
    @Override
    public void setTarget(@Nullable LivingEntity target) {
        // Clearing the target with null is still allowed while ridden.
        if (target != null && isRidden()) {
            return;
        }
        super.setTarget(target);
    }

    @Override
    protected void addPassenger(Entity passenger) {
        super.addPassenger(passenger);
        if (!level().isClientSide() && passenger instanceof Player) {
            ShadowMounts.mounted(this);
        }
    }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // The dismount hook fires only on the server and only once no player is left as the first
        // passenger.
        if (!level().isClientSide() && passenger instanceof Player && !isRidden()) {
            ShadowMounts.dismounted(this);
        }
    }

    @Override
    public boolean causeFallDamage(float distance,
                                   float multiplier,
                                   DamageSource source) {
        // A ridden mount ignores the first three blocks of a drop; gliders take none.
        if (!isRidden()) {
            // Unridden shadows take normal fall damage.
            return super.causeFallDamage(distance, multiplier, source);
        }
        if (ShadowMounts.glides(definition())) {
            return false;
        }
        // Example: a 5-block drop is charged as 2, and any drop of 3 blocks or less as 0.
        return super.causeFallDamage(Math.max(0.0F, distance - 3.0F), multiplier, source);
    }

    @Override
    public void die(DamageSource source) {
        if (!level().isClientSide() && isVehicle()) {
            // Passengers are handled through ShadowMounts before the death logic runs.
            ShadowMounts.putDown(this);
        }
        super.die(source);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The defaults mean no source, no title, no steering and no jumping.
        builder.define(DATA_SOURCE, "");
        builder.define(DATA_VETERAN, "");
        builder.define(DATA_RIDE_SPEED, 0.0F);
        builder.define(DATA_RIDE_LEAP, 0.0F);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString(TAG_SOURCE, sourceId());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains(TAG_SOURCE)) {
            // The source is set raw before super reads the save, so any definition() call during
            // that read resolves the right creature.
            entityData.set(DATA_SOURCE, tag.getString(TAG_SOURCE));
        }
        super.readAdditionalSaveData(tag);
        if (tag.contains(TAG_SOURCE)) {
            // Set again after super has loaded saved attributes so the health floor is applied on
            // top of the loaded max health.
            setSourceId(tag.getString(TAG_SOURCE));
        }
    }

}
