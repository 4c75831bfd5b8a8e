// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * An entity with health, attributes, effects and equipment. Damage runs NeoForge's path:
 * LivingIncomingDamageEvent, armour and resistance, LivingDamageEvent.Pre, health, LivingDamageEvent.Post;
 * death fires LivingDeathEvent, then the drops are collected and LivingDropsEvent decides whether they land.
 */
public abstract class LivingEntity extends Entity {

    private static final EntityDataAccessor<Float> DATA_HEALTH_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.FLOAT);
    protected static final EntityDataAccessor<Byte> DATA_LIVING_ENTITY_FLAGS =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_ARROW_COUNT_ID =
            SynchedEntityData.defineId(LivingEntity.class, EntityDataSerializers.INT);

    public static final int SWING_DURATION = 6;
    public static final int DEATH_DURATION = 20;

    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    public boolean swinging;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    public int swingTime;
    public int hurtTime;
    public int hurtDuration;
    public int deathTime;
    public float attackAnim;
    public float yBodyRot;
    public float yBodyRotO;
    public float yHeadRot;
    public float yHeadRotO;
    public float xxa;
    public float yya;
    public float zza;
    protected boolean jumping;
    protected boolean dead;
    protected int deathScore;
    protected float lastHurt;
    protected int noActionTime;
    private float absorptionAmount;
    private float speed;
    @Nullable
    protected Player lastHurtByPlayer;
    protected int lastHurtByPlayerTime;
    @Nullable
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    @Nullable
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    @Nullable
    private DamageSource lastDamageSource;
    private long lastDamageStamp;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private boolean effectsDirty = true;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        setHealth(getMaxHealth());
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
        refreshDimensions();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.MAX_HEALTH)
                .add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.ARMOR)
                .add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.MAX_ABSORPTION)
                .add(Attributes.STEP_HEIGHT)
                .add(Attributes.SCALE)
                .add(Attributes.GRAVITY)
                .add(Attributes.SAFE_FALL_DISTANCE)
                .add(Attributes.FALL_DAMAGE_MULTIPLIER)
                .add(Attributes.JUMP_STRENGTH)
                .add(Attributes.OXYGEN_BONUS)
                .add(Attributes.BURNING_TIME);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_LIVING_ENTITY_FLAGS, (byte) 0);
        builder.define(DATA_HEALTH_ID, 1.0F);
        builder.define(DATA_ARROW_COUNT_ID, 0);
    }

    // ---------------------------------------------------------------- health and attributes

    public float getHealth() {
        return entityData.get(DATA_HEALTH_ID);
    }

    public void setHealth(float health) {
        entityData.set(DATA_HEALTH_ID, Math.max(0.0F, Math.min(getMaxHealth(), health)));
    }

    public final float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    /** Heals, after NeoForge's LivingHealEvent (which may change or cancel the amount). */
    public void heal(float amount) {
        net.neoforged.neoforge.event.entity.living.LivingHealEvent event = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingHealEvent(this, amount));
        if (event.isCanceled()) {
            return;
        }
        amount = event.getAmount();
        float current = getHealth();
        if (current > 0.0F && amount > 0.0F) {
            setHealth(current + amount);
        }
    }

    public boolean isDeadOrDying() {
        return getHealth() <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && getHealth() > 0.0F;
    }

    public float getAbsorptionAmount() {
        return absorptionAmount;
    }

    public void setAbsorptionAmount(float amount) {
        internalSetAbsorptionAmount(Math.max(0.0F, Math.min(getMaxAbsorption(), amount)));
    }

    protected void internalSetAbsorptionAmount(float amount) {
        this.absorptionAmount = amount;
    }

    public float getMaxAbsorption() {
        return (float) getAttributeValue(Attributes.MAX_ABSORPTION);
    }

    public AttributeMap getAttributes() {
        return attributes;
    }

    @Nullable
    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.hasAttribute(attribute) ? attributes.getValue(attribute) : 0.0;
    }

    public double getAttributeBaseValue(Holder<Attribute> attribute) {
        return attributes.hasAttribute(attribute) ? attributes.getBaseValue(attribute) : 0.0;
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        return (float) getAttributeValue(Attributes.SCALE);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean isBaby() {
        return false;
    }

    public float getAgeScale() {
        return isBaby() ? 0.5F : 1.0F;
    }

    // ---------------------------------------------------------------- size

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public EntityDimensions getDefaultDimensions(Pose pose) {
        return getType().getDimensions().scale(getAgeScale());
    }

    public AABB getHitbox() {
        return getBoundingBox();
    }

    public AABB getLocalBoundsForPose(Pose pose) {
        return getDimensions(pose).makeBoundingBox(0.0, 0.0, 0.0);
    }

    // ---------------------------------------------------------------- rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rotation) {
        this.yHeadRot = rotation;
    }

    @Override
    public void setYBodyRot(float rotation) {
        this.yBodyRot = rotation;
    }

    public float getVisualRotationYInDegrees() {
        return yBodyRot;
    }

    // ---------------------------------------------------------------- effects

    public Collection<MobEffectInstance> getActiveEffects() {
        // This returns a copy. The game hands back its live values view, so callers that change
        // effects while iterating behave differently there.
        return List.copyOf(activeEffects.values());
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        Map<Holder<MobEffect>, MobEffectInstance> map = new LinkedHashMap<>();
        activeEffects.values().forEach(instance -> map.put(instance.getEffect(), instance));
        return map;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    @Nullable
    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public final boolean addEffect(MobEffectInstance instance) {
        return addEffect(instance, null);
    }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) {
            return false;
        }
        MobEffectInstance existing = activeEffects.get(instance.getEffect().value());
        // No MobEffectEvent.Added is posted here, unlike NeoForge, so listeners never see the new
        // or updated effect.
        if (existing == null) {
            activeEffects.put(instance.getEffect().value(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        MobEffectInstance before = new MobEffectInstance(existing);
        if (existing.update(instance)) {
            onEffectUpdated(existing, true, source, before);
            return true;
        }
        return false;
    }

    public void forceAddEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (canBeAffected(instance)) {
            MobEffectInstance old = activeEffects.put(instance.getEffect().value(), instance);
            if (old == null) {
                onEffectAdded(instance, source);
            } else {
                onEffectUpdated(instance, true, source, old);
            }
        }
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        // Always true in this stub. The game turns some effects away by entity type and lets
        // NeoForge's MobEffectEvent.Applicable veto the effect.
        return true;
    }

    @Nullable
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // Unlike NeoForge, no cancellable MobEffectEvent.Remove is posted first, so nothing can
        // keep the effect.
        MobEffectInstance removed = removeEffectNoUpdate(effect);
        if (removed != null) {
            onEffectRemoved(removed);
            return true;
        }
        return false;
    }

    public boolean removeAllEffects() {
        if (level().isClientSide() || activeEffects.isEmpty()) {
            return false;
        }
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            activeEffects.remove(instance.getEffect().value());
            onEffectRemoved(instance);
        }
        return true;
    }

    protected void onEffectAdded(MobEffectInstance instance, @Nullable Entity source) {
        effectsDirty = true;
        if (!level().isClientSide()) {
            instance.getEffect().value().addAttributeModifiers(getAttributes(), instance.getAmplifier());
            instance.onEffectStarted(this);
            clampHealth();
        }
    }

    protected void onEffectUpdated(MobEffectInstance instance, boolean reapply, @Nullable Entity source,
            MobEffectInstance before) {
        effectsDirty = true;
        if (reapply && !level().isClientSide()) {
            MobEffect effect = instance.getEffect().value();
            effect.removeAttributeModifiers(getAttributes());
            effect.addAttributeModifiers(getAttributes(), instance.getAmplifier());
            clampHealth();
        }
    }

    protected void onEffectRemoved(MobEffectInstance instance) {
        effectsDirty = true;
        if (!level().isClientSide()) {
            instance.getEffect().value().removeAttributeModifiers(getAttributes());
            clampHealth();
        }
    }

    private void clampHealth() {
        if (getHealth() > getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    protected void tickEffects() {
        for (MobEffectInstance instance : List.copyOf(activeEffects.values())) {
            if (activeEffects.get(instance.getEffect().value()) != instance) {
                continue;
            }
            if (!instance.tick(this, () -> onEffectUpdated(instance, true, null, instance))) {
                // An effect that runs out is dropped without NeoForge's MobEffectEvent.Expired,
                // which the game posts here.
                if (!level().isClientSide()) {
                    activeEffects.remove(instance.getEffect().value());
                    onEffectRemoved(instance);
                }
            }
        }
        if (effectsDirty) {
            setInvisible(hasEffect(MobEffects.INVISIBILITY));
            if (!level().isClientSide()) {
                setSharedFlag(FLAG_GLOWING, hasGlowingTag() || hasEffect(MobEffects.GLOWING));
            }
            effectsDirty = false;
        }
    }

    @Override
    public boolean isCurrentlyGlowing() {
        return super.isCurrentlyGlowing() || hasEffect(MobEffects.GLOWING);
    }

    // ---------------------------------------------------------------- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public boolean hasItemInSlot(EquipmentSlot slot) {
        return !getItemBySlot(slot).isEmpty();
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    @Override
    @Nullable
    public ItemStack getWeaponItem() {
        return getMainHandItem();
    }

    public boolean isHolding(net.minecraft.world.item.Item item) {
        return getMainHandItem().is(item) || getOffhandItem().is(item);
    }

    public boolean isHolding(java.util.function.Predicate<ItemStack> predicate) {
        return predicate.test(getMainHandItem()) || predicate.test(getOffhandItem());
    }

    @Override
    public Iterable<ItemStack> getHandSlots() {
        return List.of(getMainHandItem(), getOffhandItem());
    }

    @Override
    public Iterable<ItemStack> getArmorSlots() {
        return List.of(getItemBySlot(EquipmentSlot.FEET), getItemBySlot(EquipmentSlot.LEGS),
                getItemBySlot(EquipmentSlot.CHEST), getItemBySlot(EquipmentSlot.HEAD));
    }

    @Override
    public Iterable<ItemStack> getAllSlots() {
        List<ItemStack> all = new ArrayList<>();
        getHandSlots().forEach(all::add);
        getArmorSlots().forEach(all::add);
        return all;
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public InteractionHand getUsedItemHand() {
        // Always the main hand, even after startUsingItem with the off hand. The game reads the
        // hand from the synced flags, so a finished off-hand item lands in the main hand here.
        return InteractionHand.MAIN_HAND;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public int getUseItemRemainingTicks() {
        return useItemRemaining;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            useItem = stack;
            // Takes the duration straight from the item. NeoForge's
            // LivingEntityUseItemEvent.Start, which can change or cancel it, is not posted, and
            // the synced using flags are not set.
            useItemRemaining = stack.getUseDuration(this);
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    public boolean isBlocking() {
        // Always false here. The game reports a raised shield.
        return false;
    }

    public boolean isSleeping() {
        // Always false here. The game checks for a sleeping position.
        return false;
    }

    public boolean isFallFlying() {
        return getSharedFlag(FLAG_FALL_FLYING);
    }

    public boolean onClimbable() {
        // Always false here. The game checks the block at the entity's feet, such as ladders and
        // vines.
        return false;
    }

    /** Eats one of {@code food}: the stack shrinks by one (not for creative players). */
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        // Only shrinks the stack. Unlike the game, no eating sound plays and no food effects
        // apply.
        food.consume(1, this);
        return food;
    }

    public ItemStack eat(Level level, ItemStack food) {
        net.minecraft.world.food.FoodProperties properties =
                food.get(net.minecraft.core.component.DataComponents.FOOD);
        return properties != null ? eat(level, food, properties) : food;
    }

    /** Shows this entity picking up {@code entity} (no animation here). */
    public void take(Entity entity, int amount) {
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        // Restarts the swing on every call. The game leaves a swing that is under way alone until
        // it is half done and, on a server, sends the swing animation to watchers.
        swingTime = -1;
        swinging = true;
        swingingArm = hand;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    protected float getJumpBoostPower() {
        return hasEffect(MobEffects.JUMP) ? 0.1F * (getEffect(MobEffects.JUMP).getAmplifier() + 1.0F) : 0.0F;
    }

    /** The slot an item goes to when worn or held (armour to its slot, anything else to the main hand). */
    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        if (stack.getItem() instanceof net.minecraft.world.item.ArmorItem armor) {
            // Unlike the game, a shield and an elytra both go to the main hand here, not to the
            // off hand and the chest.
            return armor.getEquipmentSlot();
        }
        return EquipmentSlot.MAINHAND;
    }

    protected void jumpFromGround() {
        Vec3 motion = getDeltaMovement();
        // Vertical speed is the raw JUMP_STRENGTH value. Unlike the game, Jump Boost, the block's
        // jump factor and the sprint push are left out.
        setDeltaMovement(motion.x, getAttributeValue(Attributes.JUMP_STRENGTH), motion.z);
        hasImpulse = true;
    }

    private static net.minecraft.world.item.component.ItemAttributeModifiers modifiersOf(ItemStack stack) {
        return stack.getOrDefault(net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY);
    }

    /** Detects changed equipment: old item modifiers leave, new ones join, LivingEquipmentChangeEvent fires. */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (!ItemStack.matches(before, now)) {
                if (!before.isEmpty()) {
                    modifiersOf(before).forEach(slot, (attribute, modifier) -> {
                        AttributeInstance instance = getAttribute(attribute);
                        if (instance != null) {
                            instance.removeModifier(modifier.id());
                        }
                    });
                }
                if (!now.isEmpty()) {
                    modifiersOf(now).forEach(slot, (attribute, modifier) -> {
                        AttributeInstance instance = getAttribute(attribute);
                        if (instance != null) {
                            instance.removeModifier(modifier.id());
                            instance.addTransientModifier(modifier);
                        }
                    });
                }
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent(
                        this, slot, before, now));
            }
        }
    }

    // ---------------------------------------------------------------- combat memory

    @Nullable
    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public void setLastHurtByMob(@Nullable LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public void setLastHurtByPlayer(@Nullable Player player) {
        this.lastHurtByPlayer = player;
        this.lastHurtByPlayerTime = tickCount;
        if (player != null) {
            this.lastHurtByPlayerTime = 100;
        }
    }

    @Nullable
    public Player getLastHurtByPlayer() {
        return lastHurtByPlayer;
    }

    @Nullable
    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public void setLastHurtMob(Entity entity) {
        if (entity instanceof LivingEntity living) {
            this.lastHurtMob = living;
        } else {
            this.lastHurtMob = null;
        }
        this.lastHurtMobTimestamp = tickCount;
    }

    @Nullable
    public DamageSource getLastDamageSource() {
        if (level().getGameTime() - lastDamageStamp > 40L) {
            lastDamageSource = null;
        }
        return lastDamageSource;
    }

    /** Who gets the credit for this entity's death: the last player to hurt it, else the last mob. */
    @Nullable
    public LivingEntity getKillCredit() {
        if (lastHurtByPlayer != null) {
            return lastHurtByPlayer;
        }
        return lastHurtByMob;
    }

    public boolean canAttack(LivingEntity target) {
        return !(target instanceof Player player && level().getDifficulty() == net.minecraft.world.Difficulty.PEACEFUL)
                && target.canBeSeenAsEnemy();
    }

    public boolean canBeSeenAsEnemy() {
        return !isInvulnerable() && canBeSeenByAnyone();
    }

    public boolean canBeSeenByAnyone() {
        return !isSpectator() && isAlive();
    }

    public boolean hasLineOfSight(Entity entity) {
        // Being in the same level is enough here. The game also needs a clear line with no blocks
        // between the eyes and a range of at most 128 blocks.
        return entity.level() == level();
    }

    public boolean isAffectedByPotions() {
        return !isDeadOrDying();
    }

    public boolean attackable() {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    // ---------------------------------------------------------------- damage

    /**
     * Hurts this entity. Returns whether the hit counted. The NeoForge events see (and may change)
     * the amount; armour, resistance and absorption reduce it; a fatal hit runs {@link #die}.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE) && hasEffect(MobEffects.FIRE_RESISTANCE)) {
            return false;
        }
        DamageContainer container = new DamageContainer(source, amount);
        LivingIncomingDamageEvent incoming = NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container));
        if (incoming.isCanceled()) {
            return false;
        }
        amount = container.getNewDamage();
        noActionTime = 0;
        boolean fullHit = true;
        if (invulnerableTime > 10.0F && !source.is(DamageTypeTags.BYPASSES_COOLDOWN)) {
            if (amount <= lastHurt) {
                return false;
            }
            actuallyHurt(source, amount - lastHurt, container);
            lastHurt = amount;
            fullHit = false;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            actuallyHurt(source, amount, container);
            hurtDuration = 10;
            hurtTime = hurtDuration;
        }
        Entity attacker = source.getEntity();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living && !source.is(DamageTypeTags.NO_ANGER)) {
                setLastHurtByMob(living);
            }
            if (attacker instanceof Player player) {
                lastHurtByPlayerTime = 100;
                lastHurtByPlayer = player;
            }
        }
        if (fullHit) {
            level().broadcastDamageEvent(this, source);
            if (!source.is(DamageTypeTags.NO_IMPACT)) {
                markHurt();
            }
            if (!source.is(DamageTypeTags.NO_KNOCKBACK) && attacker != null) {
                double dx = attacker.getX() - getX();
                double dz = attacker.getZ() - getZ();
                knockback(0.4F, dx, dz);
            }
        }
        // A fatal hit dies at once. The game first lets a held Totem of Undying save the entity.
        if (isDeadOrDying()) {
            if (fullHit) {
                makeSound(getDeathSound());
            }
            die(source);
        } else if (fullHit) {
            playHurtSound(source);
        }
        // Counts only damage above zero. The game also counts a zero-damage hit as long as no
        // shield blocked it.
        boolean counted = amount > 0.0F;
        if (counted) {
            lastDamageSource = source;
            lastDamageStamp = level().getGameTime();
        }
        return counted;
    }

    /** Armour, resistance, NeoForge's Pre event, absorption, health, then the Post event. */
    protected void actuallyHurt(DamageSource source, float amount, DamageContainer container) {
        if (isInvulnerableTo(source)) {
            return;
        }
        float afterArmor = getDamageAfterArmorAbsorb(source, amount);
        float afterMagic = getDamageAfterMagicAbsorb(source, afterArmor);
        container.setNewDamage(afterMagic);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float damage = Math.max(0.0F, container.getNewDamage());
        float absorbed = Math.min(getAbsorptionAmount(), damage);
        float toHealth = damage - absorbed;
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        // Unlike the game, the hit is not recorded in a combat tracker and no game event or damage
        // stat is produced.
        if (toHealth != 0.0F) {
            setHealth(getHealth() - toHealth);
        }
        container.setNewDamage(toHealth);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (!source.is(DamageTypeTags.BYPASSES_ARMOR)) {
            hurtArmor(source, amount);
            amount = CombatRules.getDamageAfterAbsorb(this, amount, source, getArmorValue(),
                    (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS));
        }
        return amount;
    }

    /**
     * Only Resistance lowers damage here. The game also applies enchantment protection at this
     * step.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_EFFECTS)) {
            return amount;
        }
        if (hasEffect(MobEffects.DAMAGE_RESISTANCE) && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            int level = (getEffect(MobEffects.DAMAGE_RESISTANCE).getAmplifier() + 1) * 5;
            amount = Math.max(amount * (25 - level) / 25.0F, 0.0F);
        }
        return amount;
    }

    protected void hurtArmor(DamageSource source, float amount) {
    }

    public void knockback(double strength, double x, double z) {
        // Unlike NeoForge, no LivingKnockBackEvent is posted, so listeners cannot change or cancel
        // the push.
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength > 0.0) {
            hasImpulse = true;
            Vec3 motion = getDeltaMovement();
            Vec3 push = new Vec3(x, 0.0, z).normalize().scale(strength);
            setDeltaMovement(motion.x / 2.0 - push.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y,
                    motion.z / 2.0 - push.z);
        }
    }

    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /**
     * Dies: LivingEntity death handling after NeoForge's LivingDeathEvent (a cancelled event keeps
     * the entity alive), kill credit, then the drops.
     */
    public void die(DamageSource source) {
        LivingDeathEvent event = NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        if (event.isCanceled()) {
            return;
        }
        if (isRemoved() || dead) {
            return;
        }
        Entity killer = source.getEntity();
        LivingEntity credit = getKillCredit();
        if (deathScore >= 0 && credit != null) {
            credit.awardKillScore(this, deathScore, source);
        }
        dead = true;
        if (level() instanceof ServerLevel serverLevel) {
            if (killer == null || killer.killedEntity(serverLevel, this)) {
                dropAllDeathLoot(serverLevel, source);
            }
            level().broadcastEntityEvent(this, (byte) 3);
        }
        setPose(Pose.DYING);
    }

    /** Collects the death drops, lets LivingDropsEvent see them, and adds them unless it was cancelled. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayerTime > 0;
        captureDrops(new ArrayList<>());
        // Ignores the doMobLoot game rule, which the game checks before dropping loot.
        if (shouldDropLoot()) {
            dropFromLootTable(source, recentlyHit);
            dropCustomDeathLoot(level, source, recentlyHit);
        }
        dropEquipment();
        dropExperience(source.getEntity());
        Collection<ItemEntity> drops = captureDrops(null);
        LivingDropsEvent event = NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit));
        if (!event.isCanceled()) {
            drops.forEach(item -> level().addFreshEntity(item));
        }
    }

    protected boolean shouldDropLoot() {
        return !isBaby();
    }

    /** No loot tables in the stand-in: nothing drops from them. */
    protected void dropFromLootTable(DamageSource source, boolean recentlyHit) {
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void dropEquipment() {
    }

    protected void dropExperience(@Nullable Entity killer) {
        // Unlike the game, the doMobLoot rule is not checked, and NeoForge's
        // LivingExperienceDropEvent cannot change the amount.
        if (level() instanceof ServerLevel serverLevel && !wasExperienceConsumed()
                && (isAlwaysExperienceDropper() || lastHurtByPlayerTime > 0 && shouldDropExperience())) {
            int reward = getExperienceReward(serverLevel, killer);
            if (reward > 0) {
                ExperienceOrb.award(serverLevel, position(), reward);
            }
        }
    }

    protected boolean isAlwaysExperienceDropper() {
        return false;
    }

    public boolean wasExperienceConsumed() {
        return false;
    }

    public boolean shouldDropExperience() {
        return !isBaby();
    }

    protected int getBaseExperienceReward() {
        return 0;
    }

    public final int getExperienceReward(ServerLevel level, @Nullable Entity killer) {
        // Just the base reward. The game also lets enchantments on the killer's weapon change it.
        return getBaseExperienceReward();
    }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= DEATH_DURATION && !level().isClientSide() && !isRemoved()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    // ---------------------------------------------------------------- sound

    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Nullable
    protected SoundEvent getDeathSound() {
        return null;
    }

    protected void playHurtSound(DamageSource source) {
        SoundEvent sound = getHurtSound(source);
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    public void makeSound(@Nullable SoundEvent sound) {
        if (sound != null) {
            playSound(sound, getSoundVolume(), getVoicePitch());
        }
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        return isBaby() ? (random.nextFloat() - random.nextFloat()) * 0.2F + 1.5F
                : (random.nextFloat() - random.nextFloat()) * 0.2F + 1.0F;
    }

    // ---------------------------------------------------------------- ticking

    @Override
    public void baseTick() {
        // Unlike the game, there is no suffocation or drowning damage and no air supply here.
        super.baseTick();
        if (isAlive() && invulnerableTime > 0) {
            invulnerableTime--;
        }
        if (lastHurtByPlayerTime > 0) {
            lastHurtByPlayerTime--;
        } else {
            lastHurtByPlayer = null;
        }
        if (lastHurtMob != null && !lastHurtMob.isAlive()) {
            lastHurtMob = null;
        }
        if (lastHurtByMob != null && (!lastHurtByMob.isAlive() || tickCount - lastHurtByMobTimestamp > 100)) {
            setLastHurtByMob(null);
        }
        if (isDeadOrDying()) {
            tickDeath();
        } else {
            tickEffects();
        }
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
    }

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide()) {
            detectEquipmentUpdates();
        }
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (swinging && ++swingTime >= SWING_DURATION) {
            swingTime = 0;
            swinging = false;
        }
        // No NeoForge LivingEntityUseItemEvent Tick or Finish is posted, so listeners cannot
        // change the remaining time or the result.
        if (isUsingItem() && useItemRemaining > 0 && --useItemRemaining == 0 && !level().isClientSide()) {
            ItemStack used = useItem;
            InteractionHand hand = getUsedItemHand();
            ItemStack result = used.finishUsingItem(level(), this);
            if (result != used) {
                setItemInHand(hand, result);
            }
            stopUsingItem();
        }
        // Skips aiStep while dying. The game keeps calling it until the entity is removed.
        if (!isDeadOrDying()) {
            aiStep();
        }
    }

    /** One step of movement and AI (a living entity's own part of the tick). */
    public void aiStep() {
        // Unlike the game, aiStep never calls travel or jumpFromGround, so xxa, yya, zza and
        // jumping do not move the entity here.
        if (isEffectiveAi()) {
            if (isImmobile()) {
                jumping = false;
                xxa = 0.0F;
                zza = 0.0F;
            } else {
                serverAiStep();
            }
        }
        LivingEntity controller = getControllingPassenger();
        if (controller instanceof Player rider && isAlive()) {
            Vec3 input = getRiddenInput(rider, new Vec3(rider.xxa, rider.yya, rider.zza));
            tickRidden(rider, input);
        }
    }

    protected boolean isImmobile() {
        return isDeadOrDying();
    }

    protected void serverAiStep() {
    }

    public void travel(Vec3 input) {
    }

    protected void tickRidden(Player rider, Vec3 input) {
    }

    protected Vec3 getRiddenInput(Player rider, Vec3 input) {
        return input;
    }

    protected float getRiddenSpeed(Player rider) {
        return getSpeed();
    }

    // ---------------------------------------------------------------- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the game, no brain, fall-flying flag, sleeping position or hurt-by timestamp is
        // saved.
        tag.putFloat("Health", getHealth());
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        tag.putFloat("AbsorptionAmount", getAbsorptionAmount());
        tag.put("attributes", getAttributes().save());
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance instance : activeEffects.values()) {
                list.add(instance.save());
            }
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        internalSetAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("attributes", Tag.TAG_LIST)) {
            getAttributes().load(tag.getList("attributes", Tag.TAG_COMPOUND));
        }
        if (tag.contains("active_effects", Tag.TAG_LIST)) {
            ListTag list = tag.getList("active_effects", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance instance = MobEffectInstance.load(list.getCompound(i));
                if (instance != null) {
                    activeEffects.put(instance.getEffect().value(), instance);
                }
            }
        }
        if (tag.contains("Health", Tag.TAG_ANY_NUMERIC)) {
            setHealth(tag.getFloat("Health"));
        }
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
