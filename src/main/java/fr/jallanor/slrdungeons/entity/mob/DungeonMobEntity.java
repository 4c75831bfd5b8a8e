package fr.jallanor.slrdungeons.entity.mob;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilityController;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.combat.feel.Posture;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.CreatureVoiceThrottle;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.ai.StateAwareMeleeGoal;
import fr.jallanor.slrdungeons.entity.ai.StateAwareStrollGoal;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.material.HunterInsightItem;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.solocraft.dungeon.DungeonScalableEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** A dungeon creature, driven entirely by a data-defined {@link CreatureDefinition}. */
public class DungeonMobEntity extends Monster implements GeoEntity, DungeonScalableEntity {

    /**
     * The active action, as a GeckoLib animation name ({@code "attack"}, {@code "hurt"}, …) — or
     * empty when no action is running. The action controller plays it as a clip of the model.
     */
    private static final EntityDataAccessor<String> DATA_ACTION =
            SynchedEntityData.defineId(DungeonMobEntity.class, EntityDataSerializers.STRING);

    /**
     * Bumped each time an action starts, so the client can tell two back-to-back actions of the
     * same name apart — a fresh {@code "attack"} after the first one ends must replay, not be
     * mistaken for the same action still running.
     */
    private static final EntityDataAccessor<Integer> DATA_ACTION_SEQUENCE =
            SynchedEntityData.defineId(DungeonMobEntity.class, EntityDataSerializers.INT);

    /** Display scale; also scales the hitbox. */
    private static final EntityDataAccessor<Float> DATA_SCALE =
            SynchedEntityData.defineId(DungeonMobEntity.class, EntityDataSerializers.FLOAT);

    /** The active hit-stop: low nibble = remaining ticks, the rest = the sequence of the last one. */
    private static final EntityDataAccessor<Integer> DATA_HIT_STOP =
            SynchedEntityData.defineId(DungeonMobEntity.class, EntityDataSerializers.INT);

    /** The posture: 0–100 in the low byte (what the bar draws), bit 8 marks a posture break. */
    private static final EntityDataAccessor<Integer> DATA_POSTURE =
            SynchedEntityData.defineId(DungeonMobEntity.class, EntityDataSerializers.INT);

    private static final int POSTURE_BROKEN_BIT = 0x100;

    protected static final RawAnimation ANIM_IDLE = RawAnimation.begin().thenLoop("idle");
    protected static final RawAnimation ANIM_WALK = RawAnimation.begin().thenLoop("walk");
    protected static final RawAnimation ANIM_RUN = RawAnimation.begin().thenLoop("run");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Nullable
    private CreatureDefinition definition;
    @Nullable
    private AbilityController abilities;

    private MobState state = MobState.IDLE;
    private int actionTicksRemaining;
    private int stunTicks;
    /** The last action sequence the client animated — so an identical clip replays. Client only. */
    private int lastSeenActionSequence = -1;
    /** Whether the death clip has been started. Client only. */
    private boolean playingDeath;

    /** The target a wound-up strike is committed to. */
    @Nullable
    private UUID strikeTarget;
    /** The game tick the wound-up strike connects; {@code -1} outside a swing. */
    private int strikeAt = -1;

    // ---- combo state — requested on the server, played straight on the client ----
    /** Position in the current basic-attack chain. */
    private int comboStep;
    /** When the last hit was <b>thrown</b> — a swing started within a beat of it continues the chain. */
    private int lastSwingTick = -1000;
    /** No swing before this tick: the recovery after a finished chain. */
    private int swingRestUntil;

    /** Server tick the current hit-stop ends on. */
    private int hitStopUntil;
    /** While {@code tickCount < perilUntil} the mob is perilous; {@code -1} off. */
    private int perilUntil = -1;

    /** Remaining hit-stop ticks on the client. */
    private int hitStopLeft;
    /** Total ticks the client has held still for hit-stops. */
    private int heldTicks;
    /** Whether the displayed frame is frozen this tick. */
    private boolean heldNow;
    private float framePartial;

    /** Poise, 0–100. */
    private float posture;
    /** The tick from which the posture calms; managed by {@link Posture}. */
    private int postureCalmAt;
    /** The tick the posture break ends on; {@code -1} when not broken. */
    private int postureBrokenUntil = -1;

    public DungeonMobEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // The mob is kept loaded when players are far away and never despawns on its own.
        setPersistenceRequired();
        // Dungeon creatures grant no vanilla experience.
        this.xpReward = 0;
    }

    // ------------------------------------------------------------------------------------------
    // Definition & kit
    // ------------------------------------------------------------------------------------------

    /** The authored definition behind this entity. Resolved lazily from the registry. */
    public CreatureDefinition definition() {
        var resolved = definition;
        if (resolved == null) {
            resolved = CreatureRegistry.require(getType());
            definition = resolved;
        }
        return resolved;
    }

    /** The ability kit controller, built on first use from the definition's factories. */
    public AbilityController abilityController() {
        var resolved = abilities;
        if (resolved == null) {
            CreatureDefinition spec = definition();
            // Each entity gets its own controller and calls every factory once, in definition
            // order.
            resolved = new AbilityController(spec.globalCooldown());
            for (var factory : spec.abilityFactories()) {
                resolved.add(factory.get());
            }
            // The field is assigned only after every factory has run.
            abilities = resolved;
        }
        return resolved;
    }

    /** The authored rank — also colours the nametag. */
    public DungeonRank dungeonRank() {
        return definition().rank();
    }

    /** The difficulty tier. */
    public MobTier tier() {
        return definition().tier();
    }

    /** The localized display name shown on the nametag. */
    public Component displayName() {
        return Component.translatable("entity.slrdungeons." + definition().id());
    }

    /** The species' shadow archetype, if any. */
    public Optional<String> shadowArchetype() {
        return definition().shadowArchetype();
    }

    // ------------------------------------------------------------------------------------------
    // Attributes & goals
    // ------------------------------------------------------------------------------------------

    public static AttributeSupplier.Builder attributes(CreatureDefinition definition) {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, DungeonBalance.baseHealth(
                        definition.rank(), definition.tier(), definition.bandPosition()))
                .add(Attributes.ATTACK_DAMAGE, DungeonBalance.baseDamage(
                        definition.rank(), definition.tier(), definition.bandPosition()))
                .add(Attributes.ARMOR, DungeonBalance.baseArmour(
                        definition.rank(), definition.tier()))
                .add(Attributes.ARMOR_TOUGHNESS, DungeonBalance.baseToughness(
                        definition.rank(), definition.tier()))
                .add(Attributes.KNOCKBACK_RESISTANCE,
                        DungeonBalance.baseKnockbackResistance(definition.tier()))
                .add(Attributes.MOVEMENT_SPEED, definition.movementSpeed())
                .add(Attributes.FOLLOW_RANGE, definition.followRange())
                // Only boss-like tiers knock back.
                .add(Attributes.ATTACK_KNOCKBACK, definition.tier().isBossLike() ? 1.0 : 0.0);
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(0, new FloatGoal(this));
        // Lower numbers win. Floating beats the melee goal, which beats strolling and looking
        // around.
        goalSelector.addGoal(2, new StateAwareMeleeGoal(this, 1.0, true));
        goalSelector.addGoal(7, new StateAwareStrollGoal(this, 0.8, 160));
        goalSelector.addGoal(8, new LookAtPlayerGoal(this, Player.class, 12.0F));
        goalSelector.addGoal(9, new RandomLookAroundGoal(this));

        // Retaliation against an attacker takes precedence over acquiring the nearest player.
        targetSelector.addGoal(1, new HurtByTargetGoal(this));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    // ------------------------------------------------------------------------------------------
    // State & action machine
    // ------------------------------------------------------------------------------------------

    /** {@code true} while no locomotion is permitted. */
    public boolean movementLocked() {
        // A running ability decides movement; the state decides only when no ability is active.
        MobAbility active = abilityController().active();
        if (active != null) {
            return !active.allowsMovement();
        }
        return !state.allowsMovement();
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Without this, the melee goal would keep pathing during locked actions.
        if (movementLocked()) {
            // Stops pathing so locked actions don't walk in place.
            getNavigation().stop();
        }
    }

    /** The landing is deferred to mid-swing: the strike connects with the blade, not the command. */
    @Override
    public boolean doHurtTarget(Entity target) {
        // Returning false here means nothing was swung. A swing is refused while a strike is still
        // pending, during the post-chain rest, while an ability is busy, or in a state that locks
        // movement.
        if (level().isClientSide() || !state.allowsMovement() || abilityController().isBusy()
                || strikeAt >= 0 || tickCount < swingRestUntil) {
            return false;
        }
        AnimationTiming timing = AnimationTiming.of(definition());
        // A swing thrown within a beat of the last one continues the chain; a cold one starts it.
        boolean chained = tickCount - lastSwingTick <= timing.swingTicks() + 16;
        int combo = tier() == MobTier.NORMAL ? 2 : 3;
        // Normal mobs run a two-step chain (0, 1); the other tiers run three steps (0, 1, 2).
        // After the ender, the modulo wraps the next chained swing back to step 0.
        comboStep = chained ? (comboStep + 1) % combo : 0;
        lastSwingTick = tickCount;
        // Combo enders buy the hunter's window; openers press straight on.
        if (comboStep == combo - 1) {
            // Until this tick, doHurtTarget refuses every swing, which opens the gap after an
            // ender.
            swingRestUntil = tickCount + timing.swingTicks() + timing.comboRest();
        }
        // Step 0 plays "attack", step 1 plays "attack2" and step 2 plays "attack3". The model must
        // author every clip the tier can reach.
        playAction(comboStep == 0 ? "attack" : "attack" + (comboStep + 1), timing.swingTicks());
        setState(MobState.BASIC_ATTACK);
        // The hit itself waits for the wind-up.
        strikeTarget = target.getUUID();
        // The damage is applied later by landPendingStrike from tick(). A hit-stop taken meanwhile
        // pushes this tick back.
        strikeAt = tickCount + timing.hitTick();
        return true;
    }

    /** Lands the wound-up strike once it is due, or whiffs it if the target is out of reach. */
    private void landPendingStrike() {
        if (strikeAt < 0 || tickCount < strikeAt) {
            return;
        }
        strikeAt = -1;
        // Stuns and staggers reset strikeAt themselves. This check also drops a swing whose action
        // expired, or whose state moved on, before the hit tick.
        if (state != MobState.BASIC_ATTACK || isNoAi() || !isAlive()) {
            // The swing was cancelled; nothing lands.
            strikeTarget = null;
            return;
        }
        // The target is looked up again by UUID, so a target that has been removed or is no longer
        // loaded yields null and counts as a whiff.
        Entity pending = strikeTarget == null || !(level() instanceof ServerLevel tracked)
                ? null : tracked.getEntity(strikeTarget);
        strikeTarget = null;
        if (pending instanceof LivingEntity living && living.isAlive() && isAlive()
                && getAttackBoundingBox().inflate(0.6).intersects(living.getHitbox())) {
            // The flourish and the freeze play only when vanilla's melee hit actually went
            // through.
            if (super.doHurtTarget(living)) {
                swingFlourish(living);
                // Bosses and mini-bosses hold the contact frame a tick longer.
                hitStop(tier() == MobTier.BOSS || tier() == MobTier.MINI_BOSS ? 3 : 2);
            }
        } else {
            // A swing that finds only air: a swish.
            playSound(ModSounds.FX_SWEEP.get(), 0.45F, 0.95F + getRandom().nextFloat() * 0.15F);
        }
    }

    /** {@code true} while a wound-up strike is still due to land. */
    public boolean swinging() {
        return strikeAt >= 0;
    }

    /** Ticks until the wound-up strike connects, or {@code -1} outside a swing. */
    public int ticksToBlow() {
        return strikeAt < 0 ? -1 : strikeAt - tickCount;
    }

    // ------------------------------------------------------------------------------------------
    // Hit response
    // ------------------------------------------------------------------------------------------

    /**
     * Plays a short hurt reaction when a hit takes a large enough share of max health and the mob
     * is otherwise free to react.
     */
    private void flinch(float amount) {
        float share = switch (tier()) {
            // For a mob with 40 max health, a normal-tier flinch needs a hit of 2 or more.
            case NORMAL -> 0.05F;
            case ELITE -> 0.1F;
            case MINI_BOSS -> 0.16F;
            // With Float.MAX_VALUE the threshold is huge or infinite, so the amount is always
            // below it.
            case BOSS -> Float.MAX_VALUE; // bosses never flinch
        };
        if (amount < getMaxHealth() * share || !currentAction().isEmpty() || strikeAt >= 0
                || abilityController().isBusy() || stunTicks > 0 || !state.isInterruptible()) {
            return;
        }
        playAction("hurt", 8);
        // Reusing BASIC_ATTACK lets the action expiry in tick() clear the hurt clip after its 8
        // ticks.
        setState(MobState.BASIC_ATTACK);
    }

    /**
     * Slash effect when a basic strike lands, for shadows, elites and boss-like tiers; boss-like
     * tiers also throw shards at the target.
     */
    private void swingFlourish(Entity target) {
        if (!(this instanceof DungeonShadowEntity) && tier() != MobTier.ELITE
                && !tier().isBossLike()) {
            return;
        }
        if (!(level() instanceof ServerLevel level)) {
            return;
        }
        var batch = CombatFx.audience(level, position());
        if (batch == null) {
            return;
        }
        // Sweep size follows body width; boss-like tiers tilt the arc further.
        double reach = Math.max(1.0, Math.min(6.0, getBbWidth() * 1.7));
        double arc = tier().isBossLike() ? 0.9 : 0.55;
        CombatFx.slashFrom(
                batch, this, arc, reach, getBbWidth() * 0.6);
        if (tier().isBossLike()) {
            CombatFx.shards(batch,
                    target.position().add(0.0, target.getBbHeight() * 0.5, 0.0),
                    3, 0.18, 0.08, CombatFx.phase(this));
        }
        batch.send();
    }

    /** Keeps the mob at full health until it takes its first wound. */
    private void topUpUntilFirstWound() {
        // Until the wounded flag is set, any health below max is restored every server tick.
        if (getPersistentData().getBoolean(TAG_WOUNDED)) {
            return;
        }
        if (getHealth() < getMaxHealth()) {
            setHealth(getMaxHealth());
        }
    }

    /** Hook for subclasses to reduce incoming damage before the ability filter; identity by default. */
    protected float wardIncoming(DamageSource source, float amount) {
        return amount;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (!level().isClientSide() && GodDominion.refuses(this, source)) {
            return false;
        }
        // A deathblow is resolved entirely by Posture.
        if (!level().isClientSide() && Posture.deathblow(this, source)) {
            return true;
        }
        // Damage tagged as bypassing invulnerability skips both the ward hook and the ability
        // filter.
        float incoming = source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)
                ? amount : filterThroughAbilities(source, wardIncoming(source, amount));
        // Damage filtered to nothing is not a hit: no hurt sound, no wounded flag, no flinch.
        if (incoming <= 0.0F) {
            return false;
        }
        boolean hurt = super.hurt(source, incoming);
        if (hurt && !level().isClientSide()) {
            // Set only on a successful server-side hit. From then on, tick() stops refilling
            // health.
            getPersistentData().putBoolean(TAG_WOUNDED, true);
            if (isAlive()) {
                flinch(incoming);
                // Direct player hits freeze the mob briefly when it isn't mid-swing or mid-ability.
                if (source.getDirectEntity() instanceof Player && strikeAt < 0
                        && !abilityController().isBusy()) {
                    hitStop(2);
                }
                // Only hits credited to a player wear down posture.
                if (source.getEntity() instanceof ServerPlayer hunter) {
                    Posture.struck(this, hunter, incoming);
                }
            }
        }
        return hurt;
    }

    private float filterThroughAbilities(DamageSource source, float amount) {
        // Reads the field, not abilityController(), so damage taken before the kit is first built
        // passes unfiltered.
        if (level().isClientSide() || abilities == null) {
            return amount;
        }
        float remaining = amount;
        for (MobAbility ability : abilities.abilities()) {
            // Each ability sees only what the earlier ones let through, and the amount never goes
            // below zero.
            remaining = Math.max(0.0F, ability.filterIncomingDamage(this, source, remaining));
            if (remaining <= 0.0F) {
                break;
            }
        }
        return remaining;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if (super.isInvulnerableTo(source)) {
            return true;
        }
        if (!SlrConfig.creaturesIgnoreDungeonHazards()) {
            return false;
        }
        // Only damage without an attacker is ignored; /kill and the void still apply.
        if (source.getEntity() != null) {
            return false;
        }
        return !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public boolean fireImmune() {
        // Fire counts as a dungeon hazard.
        return SlrConfig.creaturesIgnoreDungeonHazards() || super.fireImmune();
    }

    // ------------------------------------------------------------------------------------------
    // Synced data
    // ------------------------------------------------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTION, "");
        builder.define(DATA_ACTION_SEQUENCE, 0);
        builder.define(DATA_SCALE, 1.0F);
        builder.define(DATA_HIT_STOP, 0);
        builder.define(DATA_POSTURE, 0);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // A new scale resizes the hitbox on whichever side receives it.
        if (DATA_SCALE.equals(key)) {
            refreshDimensions();
        }
        // The sequence in the high bits changes on every restamp, so equal durations still
        // trigger an update here.
        if (DATA_HIT_STOP.equals(key) && level().isClientSide() && tickCount > 0) {
            // The client keeps the longer of its own countdown and the freshly synced nibble, so a
            // shorter restamp never cuts a running freeze. Updates that arrive before the entity's
            // first client tick are skipped.
            hitStopLeft = Math.max(hitStopLeft, entityData.get(DATA_HIT_STOP) & 0xF);
        }
    }

    /** The active action's animation name, or empty. Synced — drives the action controller. */
    public String currentAction() {
        return entityData.get(DATA_ACTION);
    }

    /** Which action this is — bumps on every new start so the client replays identical names. */
    public int actionSequence() {
        return entityData.get(DATA_ACTION_SEQUENCE);
    }

    /**
     * Begins (or replaces) the action driving the animated body.
     *
     * @param animation the clip to play, e.g. {@code attack}, {@code attack2}, {@code attack3},
     *                  {@code hurt}, {@code stagger} or {@code broken}
     * @param durationTicks how long the action holds the body
     */
    public void playAction(String animation, int durationTicks) {
        if (level().isClientSide()) {
            return;
        }
        entityData.set(DATA_ACTION, animation);
        // The sequence only has to differ from the last one the client animated, so wrapping past
        // the int range is harmless.
        entityData.set(DATA_ACTION_SEQUENCE, actionSequence() + 1);
        // At least one tick, so the countdown in tick() can reach zero and clear the action. With
        // a duration of 0 the clip would never be cleared by the countdown.
        actionTicksRemaining = Math.max(1, durationTicks);
    }

    /** Ends the current action and returns the body to locomotion. */
    public void clearAction() {
        if (level().isClientSide()) {
            return;
        }
        entityData.set(DATA_ACTION, "");
        actionTicksRemaining = 0;
        if (state != MobState.DEAD && state != MobState.PHASE_TRANSITION) {
            setState(getTarget() == null ? MobState.IDLE : MobState.CHASE);
        }
    }

    @Override
    public float getDungeonScale() {
        return entityData.get(DATA_SCALE);
    }

    public void setDungeonScale(float scale) {
        entityData.set(DATA_SCALE, scale);
    }

    @Override
    public EntityDimensions getDefaultDimensions(Pose pose) {
        // Scales the whole hitbox — eye height included — so the server's AI sees, approaches
        // and strikes exactly what the client renders.
        return super.getDefaultDimensions(pose).scale(getDungeonScale());
    }

    // ------------------------------------------------------------------------------------------
    // Mob state exposure (for custom goals & render-hiding)
    // ------------------------------------------------------------------------------------------

    public MobState state() {
        return state;
    }

    public void setState(MobState next) {
        if (state == next) {
            return;
        }
        if (SlrLog.isDebugEnabled()) {
            SlrLog.debug("{}: {} -> {}", getName().getString(), state, next);
        }
        state = next;
    }

    /** Stuns the mob: locks every action and movement for {@code ticks}. */
    public void stun(int ticks) {
        // Non-interruptible states ignore stuns entirely.
        if (!state.isInterruptible()) {
            return;
        }
        // The longer stun wins, so a short stun never cuts a longer one. staggerFor below replaces
        // the remaining time instead.
        stunTicks = Math.max(stunTicks, ticks);
        abilityController().interrupt(this);
        setState(MobState.STUNNED);
        strikeAt = -1; // a cancelled swing never lands
        strikeTarget = null;
        // The clip runs for the merged stun length, so it ends together with the stun.
        playAction("stagger", stunTicks);
    }

    /**
     * Interrupts whatever the mob is doing, including an active ability, and cues the given
     * reaction animation, locking the body for {@code ticks}.
     */
    public void staggerFor(int ticks, String reaction) {
        if (!state.isInterruptible()) {
            return;
        }
        abilityController().interrupt(this);
        // Unlike stun, this overwrites the remaining stun, and a zero or negative length becomes
        // one tick.
        stunTicks = Math.max(1, ticks);
        setState(MobState.STUNNED);
        strikeAt = -1; // the wind-up is consumed: a countered maneuver never lands
        strikeTarget = null;
        getNavigation().stop();
        playAction(reaction, stunTicks);
    }

    public float posture() {
        return posture;
    }

    public int postureCalmAt() {
        return postureCalmAt;
    }

    /** Sets the posture and its calm tick, and syncs it. */
    public void setPosture(float value, int calmAt) {
        this.posture = value;
        this.postureCalmAt = calmAt;
        syncPosture();
    }

    public boolean postureBroken() {
        return postureBrokenUntil >= 0;
    }

    public int postureBrokenUntil() {
        return postureBrokenUntil;
    }

    /** Shatters the posture and staggers the mob with the broken clip for {@code ticks}. */
    public void breakPosture(int ticks) {
        this.posture = 100.0F;
        // The broken window is set before syncing, so the broken bit goes out with the full gauge.
        this.postureBrokenUntil = tickCount + ticks;
        syncPosture();
        // If the state is not interruptible, no stagger plays, but the posture stays broken for
        // the window.
        staggerFor(ticks, "broken");
    }

    /** Mends the shattered posture once its window runs out. */
    public void endPostureBreak() {
        postureBrokenUntil = -1;
        posture = 0.0F; // a mended posture starts its climb back from zero
        postureCalmAt = tickCount;
        syncPosture();
    }

    /**
     * Applies a deathblow's damage directly to health, crediting the hunter. Kills the mob if the
     * damage is lethal, otherwise staggers it for {@code reel} ticks.
     */
    public void applyDeathblow(ServerPlayer hunter,
                               DamageSource source, float amount, int reel) {
        getPersistentData().putBoolean(TAG_WOUNDED, true);
        setLastHurtByPlayer(hunter);
        setLastHurtByMob(hunter);
        // Health is set directly, bypassing armour; the damage event still plays for clients.
        level().broadcastDamageEvent(this, source);
        hitStop(6);
        // Armour and the ability filter don't apply: the amount comes straight off current health.
        float left = getHealth() - amount;
        if (left <= 0.0F) {
            setHealth(0.0F);
            makeSound(getDeathSound()); // `die` doesn't play the death sound itself
            die(source);
            return;
        }
        setHealth(left);
        staggerFor(reel, "stagger");
    }

    /** Packs the posture and the broken bit into the synced value. Sends nothing when unchanged. */
    private void syncPosture() {
        // Clamped and rounded to 0–100, so the gauge always fits the low byte and never reaches
        // the broken bit. For example, posture 73.6 while broken packs to 74 | 0x100 = 330, which
        // the overlay reads back as 0.74.
        int value = (Math.round(Math.max(0.0F, Math.min(100.0F, posture))))
                | (postureBroken() ? POSTURE_BROKEN_BIT : 0);
        if (entityData.get(DATA_POSTURE) != value) {
            entityData.set(DATA_POSTURE, value);
        }
    }

    /** The gauge as the overlay reads it, 0..1. */
    public float postureShare() {
        return (entityData.get(DATA_POSTURE) & 0xFF) / 100.0F;
    }

    public boolean postureShownBroken() {
        return (entityData.get(DATA_POSTURE) & POSTURE_BROKEN_BIT) != 0;
    }

    /**
     * A living encounter mob is not discarded while the keep-floor game rule is on; every other
     * removal goes through.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Only a discard of a live encounter mob is ignored. The KILLED removal from tickDeath
        // still goes through.
        if (reason == Entity.RemovalReason.DISCARDED
                && isAlive()
                && level() instanceof ServerLevel level
                && getPersistentData().contains(ENCOUNTER)
                && SlrGameRules.enabled(
                        level, SlrGameRules.KEEP_FLOOR, true)) {
            return;
        }
        super.remove(reason);
    }

    // ------------------------------------------------------------------------------------------
    // Ticking
    // ------------------------------------------------------------------------------------------

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            heldNow = hitStopLeft > 0;
            if (heldNow) {
                hitStopLeft--;
                heldTicks++;
            }
            return;
        }
        topUpUntilFirstWound();
        // Hunter-insight expiry, checked once a second.
        if (SlrPoll.due(this, 20)) {
            HunterInsightItem.fade(this);
        }
        AbilityController controller = abilityController();
        controller.tickTimers();
        controller.tickKit(this);
        Posture.tick(this);

        // While stunned, nothing else runs this tick: no pending strike, no action countdown, no
        // ability ticking and no target handling.
        if (stunTicks > 0) {
            stunTicks--;
            // When the stun ends, the action is cleared only if nothing moved the mob out of
            // STUNNED meanwhile.
            if (stunTicks == 0 && state == MobState.STUNNED) {
                clearAction();
            }
            return;
        }

        landPendingStrike();
        // stunTicks is checked again because landing the strike runs code that can stun this mob.
        if (stunTicks > 0) {
            // The strike left this mob stunned.
            return;
        }

        if (actionTicksRemaining > 0) {
            actionTicksRemaining--;
            // An expiring action clears itself only for swings and flinches (both BASIC_ATTACK),
            // or in a free state with no busy ability. Any other action is left for its owner to
            // end.
            if (actionTicksRemaining == 0 && (state == MobState.BASIC_ATTACK
                    || (state.allowsMovement() && !controller.isBusy()))) {
                clearAction();
            }
        }

        // While an ability runs, serverTick is skipped, so neither the state nor ability selection
        // changes under it.
        if (controller.isBusy()) {
            controller.tickActive(this);
            return;
        }

        serverTick();
    }

    /** Default server-side behaviour: begin pursuit when a victim is acquired. */
    protected void serverTick() {
        LivingEntity target = getTarget();
        if (target != null && target.isAlive()) {
            if (state.allowsAbilitySelection()) {
                setState(MobState.CHASE);
                if (SlrConfig.customDungeonsEnabled()) {
                    abilityController().trySelect(this, target, getRandom());
                }
            }
        } else if (state != MobState.IDLE) {
            setState(MobState.IDLE);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Spawning & identity
    // ------------------------------------------------------------------------------------------

    @Override
    @Nullable
    public SpawnGroupData finalizeSpawn(
            ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            @Nullable SpawnGroupData spawnData) {
        SpawnGroupData data = super.finalizeSpawn(level, difficulty, reason, spawnData);
        // A name that is already set, for example by the spawner, is kept and left unstyled.
        if (getCustomName() == null) {
            setCustomName(displayName().copy().withStyle(dungeonRank().colour()));
            setCustomNameVisible(true);
        }
        getPersistentData().putString("slrdungeons_tier", tier().id());
        // The dungeon rank, not the tier.
        getPersistentData().putString("slr_procedural_mob_rank", dungeonRank().id());
        // The dungeon this mob belongs to.
        getPersistentData().putString("slrdungeons_dungeon", definition().dungeonId());
        return data;
    }

    // ------------------------------------------------------------------------------------------
    // Persistence
    // ------------------------------------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        abilityController().save(tag);
        tag.putString("SlrState", state.name());
        tag.putFloat("SlrScale", getDungeonScale());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // abilityController() builds the kit before loading, so the saved ability data has
        // abilities to load into.
        abilityController().load(tag);
        if (tag.contains("SlrState")) {
            try {
                // An unknown saved state name falls back to IDLE instead of failing the load.
                state = MobState.valueOf(tag.getString("SlrState"));
            } catch (IllegalArgumentException ignored) {
                state = MobState.IDLE;
            }
            // Busy states don't survive a reload.
            if (state.isBusy()) {
                state = MobState.IDLE;
            }
        }
        // Clear flags that would leave the mob unkillable or unseen after a reload.
        setInvulnerable(false);
        setInvisible(false);
        if (tag.contains("SlrScale")) {
            // Dimensions are refreshed after the scale is restored, because getDefaultDimensions
            // multiplies by it.
            setDungeonScale(tag.getFloat("SlrScale"));
            refreshDimensions();
        }
    }

    /** Set once the mob has taken its first wound; stops the full-health top-up. */
    private static final String TAG_WOUNDED = "slrdungeons_wounded";
    /** Marks a mob that belongs to a dungeon encounter. */
    private static final String ENCOUNTER = "slr_dungeon_encounter";

    // ------------------------------------------------------------------------------------------
    // Loot & death
    // ------------------------------------------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        // DEAD is set before super.die so that clearAction, called from ability interrupts, leaves
        // the state alone.
        setState(MobState.DEAD);
        abilityController().interrupt(this);
        super.die(source);
        // If the death was cancelled the mob is still alive, so it must leave the DEAD state.
        if (!this.dead && this.isAlive()) {
            setState(MobState.IDLE);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Sounds — resolved from the definition
    // ------------------------------------------------------------------------------------------

    @Override
    @Nullable
    protected SoundEvent getAmbientSound() {
        return definition().resolvedSounds().ambient();
    }

    @Override
    @Nullable
    protected SoundEvent getHurtSound(DamageSource source) {
        return definition().resolvedSounds().hurt();
    }

    @Override
    @Nullable
    protected SoundEvent getDeathSound() {
        return definition().resolvedSounds().death();
    }

    /** Cached ambient sound interval; 0 until rolled. */
    private int ambientInterval;

    /** Cached voice pitch; 0 until computed. */
    private float voicePitch;

    /** Rolled once per entity: the base interval plus a random spread, in ticks. */
    @Override
    public int getAmbientSoundInterval() {
        if (ambientInterval == 0) {
            // Zero marks the interval as not yet rolled. By default the roll gives 160 + [0, 161),
            // so 160–320 ticks. ambientSpread() must stay positive for nextInt.
            ambientInterval = baseAmbientInterval() + random.nextInt(ambientSpread());
        }
        return ambientInterval;
    }

    /** The pre-jitter ambient interval, in ticks. Overridable for sparser/denser voices. */
    protected int baseAmbientInterval() {
        return 160;
    }

    /** The ambient voice-spread window, in ticks. */
    protected int ambientSpread() {
        return 161;
    }

    /** The ambient voice volume. Overridable for quieter/louder species. */
    protected float ambientVolume() {
        return 0.55F;
    }

    @Override
    public void playAmbientSound() {
        // Nearby creatures sharing a voice are throttled so they don't all speak at once.
        SoundEvent ambient = getAmbientSound();
        if (ambient == null) return;
        // The throttle is shared per voice and position; when it is refused, this call stays
        // silent.
        if (throttleAmbient() && !CreatureVoiceThrottle.claim(level(), definition().voice(), blockPosition())) return;
        playSound(ambient, ambientVolume(), getVoicePitch());
    }

    /** Whether the voice throttle applies to this creature's ambient sound. Default: yes. */
    protected boolean throttleAmbient() {
        return true;
    }

    /**
     * The voice pitch: the rendered size sets the register, and a per-individual offset derived
     * from the UUID keeps each creature distinct.
     */
    public float getVoicePitch() {
        // Zero marks the pitch as not yet computed; the clamp below keeps the result non-zero. It
        // is worked out once per entity, so a later scale change leaves it unchanged.
        if (voicePitch == 0.0F) {
            // The scale is floored at 0.35 so tiny bodies don't raise the pitch without limit. For
            // example, height 2.0 at scale 1.0 gives a register of 1.0.
            float heaviness = definition().height() * Math.max(0.35F, getDungeonScale());
            // Bigger bodies speak lower.
            float register = 1.12F - 0.06F * heaviness;
            // Per-individual variation, ±8%.
            long born = Math.floorMod(getUUID().getLeastSignificantBits(), 1000L);
            // born is in 0–999, so this factor spans 0.92 to about 1.078.
            float individual = 1.0F + (born / 1000.0F - 0.5F) * 0.16F;
            voicePitch = Math.min(1.35F, Math.max(0.7F, register * individual));
        }
        return voicePitch;
    }

    /** Uses the definition's step sound when it has one, otherwise the vanilla step sound. */
    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        SoundEvent step = definition().resolvedSounds().step();
        if (step != null) {
            playSound(step, 0.15F, getVoicePitch());
        } else {
            super.playStepSound(pos, state);
        }
    }

    // ------------------------------------------------------------------------------------------
    // GeckoLib
    // ------------------------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Separate lanes for locomotion and actions.
        controllers.add(new AnimationController<>(this, "movement", 4, this::movementPredicate));
        controllers.add(new AnimationController<>(this, "action", 1, this::actionPredicate));
    }

    /** The legs: locomotion, owned only while no clip is driving the body. */
    private PlayState movementPredicate(AnimationState<DungeonMobEntity> event) {
        // Locomotion yields the body to any running action and to the death clip.
        if (!currentAction().isEmpty() || isDeadOrDying()) {
            return PlayState.STOP;
        }
        if (event.isMoving()) {
            return event.setAndContinue(isAggressive() ? ANIM_RUN : ANIM_WALK);
        }
        return event.setAndContinue(ANIM_IDLE);
    }

    /** The body: the death clip while dying, otherwise the current synced action. */
    private PlayState actionPredicate(AnimationState<DungeonMobEntity> event) {
        if (isDeadOrDying()) {
            // The latch starts the death clip once, and play-and-hold keeps its last frame until
            // removal.
            if (!playingDeath) {
                playingDeath = true;
                event.getController().forceAnimationReset();
                event.getController().setAnimation(RawAnimation.begin().thenPlayAndHold("death"));
            }
            return PlayState.CONTINUE;
        }
        String action = currentAction();
        if (action.isEmpty()) {
            // Resetting to -1 makes the next action play even if the client missed earlier
            // sequence changes.
            lastSeenActionSequence = -1;
            return PlayState.STOP;
        }
        int sequence = actionSequence();
        if (sequence != lastSeenActionSequence) {
            lastSeenActionSequence = sequence;
            // A new sequence replays the clip even if its name is unchanged.
            event.getController().forceAnimationReset();
            event.getController().setAnimation(RawAnimation.begin().thenPlay(action));
        }
        return PlayState.CONTINUE;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ------------------------------------------------------------------------------------------
    // Hit-stop
    // ------------------------------------------------------------------------------------------

    /**
     * Freezes the creature's animation for {@code ticks} game ticks. A pending strike and a
     * running basic-attack action are pushed back by the same amount.
     */
    public void hitStop(int ticks) {
        if (level().isClientSide() || ticks <= 0 || isDeadOrDying()) {
            return;
        }
        // A second blow during a freeze only extends it, never shortens it.
        int until = tickCount + ticks;
        // Only the part past the current freeze counts. At tick 100, with a freeze already running
        // to 102, hitStop(3) gives until = 103 and extra = 1, so the strike and the swing are each
        // pushed back one tick. Once the old freeze has lapsed, the max picks tickCount and extra
        // equals ticks.
        int extra = until - Math.max(hitStopUntil, tickCount);
        // A blow whose freeze would end no later than the running one changes nothing and sends
        // nothing.
        if (extra <= 0) {
            return;
        }
        hitStopUntil = until;
        if (strikeAt >= 0) {
            strikeAt += extra;
        }
        if (actionTicksRemaining > 0 && state == MobState.BASIC_ATTACK) {
            actionTicksRemaining += extra;
        }
        // Bump the sequence so clients see a change even for equal durations.
        int sequence = (entityData.get(DATA_HIT_STOP) >>> 4) + 1 & 0x7FFFFFF;
        // Packs the freeze length into the low nibble, capped at 15, and a 27-bit counter above
        // it, so the value stays non-negative. For example, a stored 0x23 (sequence 2, two ticks)
        // becomes 0x32 after hitStop(2). The value changes even though the length doesn't, so the
        // client hears about every restamp.
        entityData.set(DATA_HIT_STOP, sequence << 4 | Math.min(15, ticks));
    }

    /**
     * The animation clock: the game tick minus the ticks held by hit-stops. During a held tick
     * the partial tick is almost cancelled, so the frame stays still.
     */
    public double getTick(Object entity) {
        // heldTicks already counts the current held tick, hence the +1. With a partial tick of 0.4
        // this adds 0.6004. Once the partial tick is added on top, the sum is base + 1.0004, which
        // moves only by thousandths across the frame.
        return tickCount - heldTicks
                + (heldNow ? 1.0 - framePartial + framePartial * 0.001 : 0.0);
    }

    /** Feeds the render the partial-tick behind {@link #getTick(Object)}. Client only. */
    public void framePartial(float partialTick) {
        framePartial = partialTick;
    }

    // ------------------------------------------------------------------------------------------
    // Peril tell
    // ------------------------------------------------------------------------------------------

    /** {@code true} while the creature is flagged perilous. Tick-clocked, so it expires on its own. */
    public boolean perilous() {
        return perilUntil >= 0 && tickCount < perilUntil;
    }

    /** Marks the creature perilous for {@code ticks}. */
    public void markPerilous(int ticks) {
        // Lasts at least one tick, and a new mark replaces the previous end tick.
        perilUntil = tickCount + Math.max(1, ticks);
    }

    /** Clears the perilous tell immediately. */
    public void clearPeril() {
        perilUntil = -1;
    }

    // ------------------------------------------------------------------------------------------
    // Death: play the authored death clip before despawning
    // ------------------------------------------------------------------------------------------

    /**
     * Holds the corpse until the death clip's authored length (see
     * {@link AnimationTiming#deathTicks()}) instead of vanilla's fixed 20 ticks, then plays the
     * death poof and removes it.
     */
    @Override
    protected void tickDeath() {
        ++this.deathTime;
        // The corpse is held until the definition's death length instead of vanilla's fixed 20
        // ticks.
        if (this.deathTime >= AnimationTiming.of(definition()).deathTicks()
                && !this.level().isClientSide() && !this.isRemoved()) {
            // Entity event 60 is vanilla's death poof, broadcast before removal so clients see it.
            this.level().broadcastEntityEvent(this, (byte) 60);
            // KILLED is used so the keep-floor guard in remove never holds the corpse.
            this.remove(Entity.RemovalReason.KILLED);
        }
    }

    // ------------------------------------------------------------------------------------------
    // Damage helpers for abilities
    // ------------------------------------------------------------------------------------------

    public float attackDamage() {
        var attribute = getAttribute(Attributes.ATTACK_DAMAGE);
        // With no attack-damage attribute, abilities get 1.0.
        return attribute == null ? 1.0F : (float) attribute.getValue();
    }

    /** Lands a mob attack on {@code target} with the given {@code amount}. */
    public boolean dealDamage(LivingEntity target, float amount) {
        return target.hurt(damageSources().mobAttack(this), amount);
    }

}
