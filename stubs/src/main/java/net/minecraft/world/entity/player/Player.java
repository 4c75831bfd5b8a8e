// Stand-in for Minecraft's net.minecraft.world.entity.player.Player (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.player;

import java.util.List;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;

/**
 * A player: profile, inventory, abilities, hunger, experience. {@link #attack} runs NeoForge's
 * AttackEntityEvent and CriticalHitEvent, then hurts the target with this player's attack damage.
 */
public abstract class Player extends LivingEntity {

    /** NeoForge: the key of the part of the persistent data that survives death. */
    public static final String PERSISTED_NBT_TAG = "PlayerPersisted";
    public static final int MAX_HEALTH = 20;
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MODE_CUSTOMISATION =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    protected static final EntityDataAccessor<Byte> DATA_PLAYER_MAIN_HAND =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_SCORE_ID =
            SynchedEntityData.defineId(Player.class, EntityDataSerializers.INT);

    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    protected FoodData foodData = new FoodData();
    private final GameProfile gameProfile;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;
    public int takeXpDelay;
    protected int enchantmentSeed;
    protected int attackStrengthTicker = 100;
    private int sleepCounter;
    private final net.minecraft.world.item.ItemCooldowns cooldowns = new net.minecraft.world.item.ItemCooldowns();
    public final net.minecraft.world.inventory.InventoryMenu inventoryMenu;
    public net.minecraft.world.inventory.AbstractContainerMenu containerMenu;
    private final java.util.Map<net.minecraft.stats.Stat<?>, Integer> stats = new java.util.HashMap<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        setUUID(gameProfile.getId());
        this.gameProfile = gameProfile;
        this.inventoryMenu = new net.minecraft.world.inventory.InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes()
                .add(Attributes.ATTACK_DAMAGE, 1.0)
                .add(Attributes.MOVEMENT_SPEED, 0.1F)
                .add(Attributes.ATTACK_SPEED)
                .add(Attributes.LUCK)
                .add(Attributes.BLOCK_INTERACTION_RANGE, 4.5)
                .add(Attributes.ENTITY_INTERACTION_RANGE, 3.0)
                .add(Attributes.BLOCK_BREAK_SPEED)
                .add(Attributes.SWEEPING_DAMAGE_RATIO);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
        builder.define(DATA_PLAYER_MAIN_HAND, (byte) 1);
        builder.define(DATA_SCORE_ID, 0);
    }

    // ---------------------------------------------------------------- identity

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    /** The name as the player's scoreboard team dresses it (prefix, suffix), as the game shows it. */
    @Override
    public Component getDisplayName() {
        // The team comes only from the server's scoreboard, so without a server the plain name is
        // returned; Minecraft uses the entity's own team and also adds hover and click events,
        // which this stub does not.
        net.minecraft.world.scores.PlayerTeam team = getServer() == null ? null
                : getServer().getScoreboard().getPlayersTeam(getScoreboardName());
        return team == null ? getName() : team.getFormattedName(getName());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.getName();
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    public boolean isLocalPlayer() {
        return false;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public void onUpdateAbilities() {
    }

    public net.minecraft.world.item.ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    public boolean canInteractWithBlock(BlockPos pos, double extraReach) {
        double reach = blockInteractionRange() + extraReach;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    public boolean canInteractWithEntity(Entity entity, double extraReach) {
        double reach = entityInteractionRange() + extraReach;
        return entity.getBoundingBox().distanceToSqr(getEyePosition()) < reach * reach;
    }

    /** Counts a statistic (kept per player here). */
    public void awardStat(net.minecraft.stats.Stat<?> stat, int amount) {
        stats.merge(stat, amount, Integer::sum);
    }

    public void awardStat(net.minecraft.stats.Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void resetStat(net.minecraft.stats.Stat<?> stat) {
        stats.remove(stat);
    }

    /** The value of a statistic counted by {@link #awardStat} (stand-in only). */
    public int statValue(net.minecraft.stats.Stat<?> stat) {
        return stats.getOrDefault(stat, 0);
    }

    /**
     * Uses (right-clicks) {@code entity}: NeoForge's EntityInteract event may cancel it; the entity
     * answers first, then the held item gets a go at a living target.
     */
    public net.minecraft.world.InteractionResult interactOn(Entity entity, net.minecraft.world.InteractionHand hand) {
        // A spectator just gets PASS here; Minecraft first opens the entity's menu when the entity
        // provides one.
        if (isSpectator()) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        var event = NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerInteractEvent.EntityInteract(this, hand, entity));
        if (event.isCanceled()) {
            return event.getCancellationResult();
        }
        ItemStack held = getItemInHand(hand);
        net.minecraft.world.InteractionResult result = entity.interact(this, hand);
        if (result.consumesAction()) {
            return result;
        }
        if (!held.isEmpty() && entity instanceof LivingEntity living) {
            net.minecraft.world.InteractionResult used = held.getItem().interactLivingEntity(held, this, living, hand);
            if (used.consumesAction()) {
                if (held.isEmpty()) {
                    setItemInHand(hand, ItemStack.EMPTY);
                }
                return used;
            }
        }
        return net.minecraft.world.InteractionResult.PASS;
    }

    public int getScore() {
        return entityData.get(DATA_SCORE_ID);
    }

    public void setScore(int score) {
        entityData.set(DATA_SCORE_ID, score);
    }

    public void increaseScore(int amount) {
        setScore(getScore() + amount);
    }

    @Override
    public void awardKillScore(Entity victim, int score, DamageSource source) {
        increaseScore(score);
    }

    public void displayClientMessage(Component message, boolean overlay) {
    }

    public boolean isHurt() {
        return getHealth() > 0.0F && getHealth() < getMaxHealth();
    }

    public boolean canEat(boolean canAlwaysEat) {
        return abilities.invulnerable || canAlwaysEat || foodData.needsFood();
    }

    public void causeFoodExhaustion(float exhaustion) {
        if (!abilities.invulnerable && !level().isClientSide()) {
            foodData.addExhaustion(exhaustion);
        }
    }

    public boolean mayBuild() {
        return abilities.mayBuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    public float getLuck() {
        return (float) getAttributeValue(Attributes.LUCK);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public boolean canHarmPlayer(Player other) {
        // Always true in this stub; Minecraft refuses when the two players' teams are allied and
        // friendly fire is off.
        return true;
    }

    // ---------------------------------------------------------------- equipment (through the inventory)

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.getIndex());
            case BODY -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        // Slots are set directly, without Minecraft's onEquipItem handling, so no equip sound
        // plays.
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.getIndex(), stack);
            case BODY -> {
            }
        }
    }

    public boolean addItem(ItemStack stack) {
        return inventory.add(stack);
    }

    @Override
    public HumanoidArm getMainArm() {
        return entityData.get(DATA_PLAYER_MAIN_HAND) == 0 ? HumanoidArm.LEFT : HumanoidArm.RIGHT;
    }

    public void setMainArm(HumanoidArm arm) {
        entityData.set(DATA_PLAYER_MAIN_HAND, (byte) (arm == HumanoidArm.LEFT ? 0 : 1));
    }

    /** Drops {@code stack} in front of the player (the item entity is added to the level). */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean includeThrowerName) {
        if (stack.isEmpty()) {
            return null;
        }
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) {
            item.setThrower(this);
        }
        if (level().isClientSide()) {
            return item;
        }
        if (captureDrops() != null) {
            captureDrops().add(item);
        } else {
            level().addFreshEntity(item);
        }
        return item;
    }

    // ---------------------------------------------------------------- experience

    public void giveExperiencePoints(int amount) {
        increaseScore(amount);
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, Math.min(Integer.MAX_VALUE, totalExperience + amount));
        while (experienceProgress < 0.0F) {
            float missing = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + missing / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /**
     * Unlike Minecraft, reaching a multiple of five levels plays no sound here.
     */
    public void giveExperienceLevels(int levels) {
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public int getEnchantmentSeed() {
        return enchantmentSeed;
    }

    // ---------------------------------------------------------------- combat

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / getAttributeValue(Attributes.ATTACK_SPEED) * 20.0);
    }

    public float getAttackStrengthScale(float adjustTicks) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    /**
     * Attacks {@code target} with the held item: AttackEntityEvent (cancelable), damage scaled by the
     * attack cooldown, a critical hit when falling (CriticalHitEvent decides), then the target's hurt.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled()) {
            return;
        }
        if (!target.isAttackable() || target.skipAttackInteraction(this)) {
            return;
        }
        // Only the attribute counts; Minecraft adds enchantment damage, sweeps nearby mobs, and
        // plays attack sounds and particles, none of which this stub does.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        float strength = getAttackStrengthScale(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        resetAttackStrengthTicker();
        boolean charged = strength > 0.9F;
        // Minecraft also denies a critical hit while climbing, in water or blinded; this stub
        // checks none of these.
        boolean vanillaCritical = charged && fallDistance > 0.0F && !onGround() && !isPassenger()
                && target instanceof LivingEntity && !isSprinting();
        CriticalHitEvent critical = NeoForge.EVENT_BUS.post(new CriticalHitEvent(this, target, 1.5F, vanillaCritical));
        if (critical.isCriticalHit()) {
            damage *= critical.getDamageMultiplier();
        }
        DamageSource source = damageSources().playerAttack(this);
        if (target.hurt(source, damage)) {
            if (target instanceof LivingEntity living) {
                float knockback = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK) + (isSprinting() && charged ? 1.0F : 0.0F);
                if (knockback > 0.0F) {
                    // Minecraft also scales the attacker's horizontal motion by 0.6 and ends its
                    // sprint after a knockback hit; this stub does neither.
                    living.knockback(knockback * 0.5F, Math.sin(getYRot() * (Math.PI / 180.0)),
                            -Math.cos(getYRot() * (Math.PI / 180.0)));
                }
            }
            setLastHurtMob(target);
            ItemStack weapon = getMainHandItem();
            if (!weapon.isEmpty() && target instanceof LivingEntity living) {
                weapon.getItem().hurtEnemy(weapon, living, this);
            }
            causeFoodExhaustion(0.1F);
        }
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (super.isInvulnerableTo(source)) {
            return true;
        }
        GameRules rules = level().getGameRules();
        // Only the fall and fire rules are checked; Minecraft also honours the drowning and
        // freezing damage rules.
        if (source.is(DamageTypeTags.IS_FALL)) {
            return !rules.getBoolean(GameRules.RULE_FALL_DAMAGE);
        }
        if (source.is(DamageTypeTags.IS_FIRE)) {
            return !rules.getBoolean(GameRules.RULE_FIRE_DAMAGE);
        }
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) {
            return false;
        }
        if (abilities.invulnerable && !source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        noActionTime = 0;
        if (isDeadOrDying()) {
            return false;
        }
        if (source.scalesWithDifficulty()) {
            Difficulty difficulty = level().getDifficulty();
            if (difficulty == Difficulty.PEACEFUL) {
                amount = 0.0F;
            } else if (difficulty == Difficulty.EASY) {
                amount = Math.min(amount / 2.0F + 1.0F, amount);
            } else if (difficulty == Difficulty.HARD) {
                amount = amount * 3.0F / 2.0F;
            }
        }
        return amount != 0.0F && super.hurt(source, amount);
    }

    @Override
    public boolean canBeSeenAsEnemy() {
        return !abilities.invulnerable && super.canBeSeenAsEnemy();
    }

    @Override
    public void die(DamageSource source) {
        // The upward push is always 0.1 with no sideways part; Minecraft pushes the body away from
        // a damage source and counts a death statistic.
        super.die(source);
        if (!isRemoved() && isDeadOrDying()) {
            setDeltaMovement(0.0, 0.1, 0.0);
            clearFire();
            setSharedFlag(FLAG_ONFIRE, false);
        }
    }

    @Override
    protected void dropEquipment() {
        super.dropEquipment();
        // Items with the curse of vanishing drop too; Minecraft destroys them first.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            inventory.dropAll();
        }
    }

    @Override
    protected int getBaseExperienceReward() {
        return !level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY) && !isSpectator()
                ? Math.min(experienceLevel * 7, 100) : 0;
    }

    @Override
    protected boolean isAlwaysExperienceDropper() {
        return true;
    }

    // ---------------------------------------------------------------- sleeping

    public int getSleepTimer() {
        return sleepCounter;
    }

    /**
     * Both flags are ignored and the timer always resets to 0; Minecraft sets it to 100 unless
     * waking immediately.
     */
    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevelForSleepingPlayers) {
        stopSleeping();
    }

    public void stopSleeping() {
        sleepCounter = 0;
        setPose(Pose.STANDING);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        return switch (pose) {
            case SLEEPING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(0.2F);
            case CROUCHING -> EntityDimensions.scalable(0.6F, 1.5F).withEyeHeight(1.27F);
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> EntityDimensions.scalable(0.6F, 0.6F).withEyeHeight(0.4F);
            case DYING -> EntityDimensions.fixed(0.2F, 0.2F).withEyeHeight(1.62F);
            default -> EntityDimensions.scalable(0.6F, 1.8F).withEyeHeight(1.62F);
        };
    }

    // ---------------------------------------------------------------- ticking

    /** One tick of the player, between NeoForge's PlayerTickEvent.Pre and PlayerTickEvent.Post. */
    @Override
    public void tick() {
        // Unlike Minecraft, this tick never advances the sleep timer, closes an invalid container
        // menu or updates the pose.
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Pre(this));
        attackStrengthTicker++;
        cooldowns.tick();
        if (takeXpDelay > 0) {
            takeXpDelay--;
        }
        super.tick();
        if (!level().isClientSide()) {
            foodData.tick(this);
        }
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.tick.PlayerTickEvent.Post(this));
    }

    @Override
    public ItemStack eat(Level level, ItemStack food, net.minecraft.world.food.FoodProperties properties) {
        foodData.eat(properties.nutrition(), properties.nutrition() == 0 ? 0.0F
                : properties.saturation() / (properties.nutrition() * 2.0F));
        return super.eat(level, food, properties);
    }

    /** The player's own step: its inventory ticks and items and orbs it touches are picked up. */
    @Override
    public void aiStep() {
        super.aiStep();
        inventory.tick();
        // Only the server touches entities here, and every touched experience orb is collected;
        // Minecraft touches just one random orb a tick.
        if (getHealth() > 0.0F && !isSpectator() && !level().isClientSide()) {
            AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
            List<Entity> touched = level().getEntities(this, reach);
            for (Entity entity : touched) {
                if (!entity.isRemoved()) {
                    touch(entity);
                }
            }
        }
    }

    private void touch(Entity entity) {
        entity.playerTouch(this);
    }

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    // ---------------------------------------------------------------- saving

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike Minecraft, the sleep timer and ender chest items are not saved.
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putInt("Score", getScore());
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        tag.putInt("XpSeed", enchantmentSeed);
        foodData.addAdditionalSaveData(tag);
        abilities.addSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        setScore(tag.getInt("Score"));
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        enchantmentSeed = tag.getInt("XpSeed");
        foodData.readAdditionalSaveData(tag);
        abilities.loadSaveData(tag);
    }

    /** Why a player can't sleep. */
    public enum BedSleepingProblem {
        NOT_POSSIBLE_HERE,
        NOT_POSSIBLE_NOW(Component.translatable("block.minecraft.bed.no_sleep")),
        TOO_FAR_AWAY(Component.translatable("block.minecraft.bed.too_far_away")),
        OBSTRUCTED(Component.translatable("block.minecraft.bed.obstructed")),
        OTHER_PROBLEM,
        NOT_SAFE(Component.translatable("block.minecraft.bed.not_safe"));

        @Nullable
        private final Component message;

        BedSleepingProblem() {
            this.message = null;
        }

        BedSleepingProblem(Component message) {
            this.message = message;
        }

        @Nullable
        public Component getMessage() {
            return message;
        }
    }
}
