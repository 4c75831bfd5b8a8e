package fr.jallanor.slrdungeons.entity.boss;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.cinematic.BossArrival;
import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.DungeonBalance;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The boss creature: a {@link DungeonMobEntity} with a boss bar, phase thresholds, and a brief
 * invulnerable {@link MobState#PHASE_TRANSITION} transition at each phase break.
 */
public class DungeonBossEntity extends DungeonMobEntity {

    /**
     * Fixed id so each phase's speed modifier replaces the previous one instead of stacking.
     */
    private static final ResourceLocation PHASE_SPEED_ID = SlrDungeons.id("attribute/boss_phase_speed");

    /**
     * The boss bar shown to players in range.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(Component.empty(),
            BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);

    /**
     * Zero-based count of phases already broken, and the index of the next threshold to check.
     */
    private int currentPhase;

    /**
     * Remaining ticks of the phase transition.
     */
    private int transitionTicks;

    /**
     * Whether the bar has been styled from the rank yet.
     */
    private boolean barStyled;

    /**
     * Whether the ward's opening line has been told yet, which waits for the first real contact.
     */
    private boolean wardOpeningTold;

    /**
     * The boss-bar title last built, kept with the inputs it was built from so a rebuild happens only
     * when the scaled level or the name changes.
     */
    @Nullable
    private Component barTitle;

    private int barTitleLevel;

    /**
     * The custom name the title was built from.
     */
    @Nullable
    private Component barTitleNamed;

    /**
     * Synced so the client can read the current phase.
     */
    private static final EntityDataAccessor<Integer> DATA_PHASE = SynchedEntityData
            .defineId(DungeonBossEntity.class, EntityDataSerializers.INT);

    /**
     * Radius of the impact ring drawn when a phase breaks.
     */
    private static final double PHASE_RING = 9.0;

    public DungeonBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_PHASE, 0);
    }

    /**
     * The current phase, 1-based. Phase 1 is the opening fight.
     */
    public int phase() {
        // Server reads the field and client reads the synced copy; both are zero-based, so phase 0
        // is reported as 1.
        int zeroBased = level().isClientSide() ? entityData.get(DATA_PHASE) : currentPhase;
        return zeroBased + 1;
    }

    /**
     * Ticks of each phase transition.
     */
    protected int phaseTransitionTicks() {
        return 60;
    }

    /**
     * How far away players are added to the boss bar.
     */
    protected double bossBarRange() {
        return 48.0;
    }

    /**
     * The boss-bar colour for this boss. Defaults to one colour per rank, so a SS boss reads
     * differently from an S one at a glance; subclasses override for a themed colour.
     */
    protected BossEvent.BossBarColor bossBarColour() {
        return switch (dungeonRank()) {
            case E, D -> BossEvent.BossBarColor.WHITE;
            case C -> BossEvent.BossBarColor.BLUE;
            case B -> BossEvent.BossBarColor.PURPLE;
            case A -> BossEvent.BossBarColor.RED;
            case S -> BossEvent.BossBarColor.YELLOW;
            case SS -> BossEvent.BossBarColor.RED;
            case NATIONAL -> BossEvent.BossBarColor.PURPLE;
            case GOD -> BossEvent.BossBarColor.WHITE;
        };
    }

    /**
     * The rule: damage of the same family as the current phase is reduced by the rank's warded share.
     */
    @Override
    protected float wardIncoming(DamageSource source, float amount) {
        double share = DungeonBalance.wardedShare(dungeonRank());
        if (share <= 0 || amount <= 0.0F || level().isClientSide()) {
            return amount;
        }
        // GOD-rank bosses are warded in wardAfterArmour instead, so returning early here keeps the
        // ward from applying twice.
        if (wardsAfterArmour()) {
            return amount;
        }
        if (tier() != MobTier.BOSS || isInvulnerable()) {
            return amount;
        }
        // Same family as the phase: with share 0.4, a 10-damage hit becomes 6.
        return BossWard.of(source) == BossWard.of(currentPhase) ? (float) (amount * (1.0 - share)) : amount;
    }

    /**
     * Returns a multiplier, not an amount; 1.0 leaves damage unchanged. Non-1.0 only for GOD rank.
     */
    public float wardAfterArmour(DamageSource source) {
        if (!wardsAfterArmour()) {
            return 1.0F;
        }
        double share = DungeonBalance.wardedShare(dungeonRank());
        if (share <= 0 || level().isClientSide() || tier() != MobTier.BOSS || isInvulnerable()) {
            return 1.0F;
        }
        return BossWard.of(source) == BossWard.of(currentPhase) ? (float) (1.0 - share) : 1.0F;
    }

    /**
     * Whether the ward applies after armour rather than before it; only GOD-rank bosses do.
     */
    private boolean wardsAfterArmour() {
        return dungeonRank() == DungeonRank.GOD;
    }

    /**
     * The currently-warded family, or {@code null} when the ward is off.
     */
    @Nullable
    private BossWard wardedFamily() {
        if (tier() != MobTier.BOSS || DungeonBalance.wardedShare(dungeonRank()) <= 0) {
            return null;
        }

        return BossWard.of(currentPhase);
    }

    /**
     * Draws the warded family's aura, and tells the fight what to do once, when it goes up.
     */
    private void tickWardAura() {
        BossWard ward = wardedFamily();
        if (ward == null) {
            return;
        }
        // The opening line waits until the boss has a target and someone can see the bar, and is
        // told at most once.
        if (!wardOpeningTold && getTarget() != null && !bossEvent.getPlayers().isEmpty()) {
            wardOpeningTold = true;
            ward.announce(bossEvent.getPlayers(), false);
        }
        // Aura is drawn every 6 ticks and hidden while invulnerable.
        if (isInvulnerable() || tickCount % 6 != 0 || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Nobody close enough to see the aura.
        if (SlrPlayers.nearest(serverLevel, blockPosition(), 32.0) == null) {
            return;
        }
        ward.drawAura(this, tickCount);
    }

    /**
     * Appends " · Lv. n" to the boss-bar title, using the SoloCraft-scaled level, which is what the
     * boss is actually fighting at.
     *
     * <p>Rebuilt only when the level or the custom name has changed.</p>
     */
    private Component bossBarTitle() {
        int level = (int) Math.round(SoloCraftCompat.getEntityLevel(this));
        Component named = getCustomName();
        // The name is compared by reference, so setting a new name object rebuilds the title even
        // if its text is the same.
        if (barTitle == null || level != barTitleLevel || named != barTitleNamed) {
            barTitle = buildBossBarTitle(level);
            barTitleLevel = level;
            barTitleNamed = named;
        }
        return barTitle;
    }

    private Component buildBossBarTitle(int level) {
        Component base = getCustomName() != null
                ? getCustomName().copy()
                : displayName().copy().withStyle(dungeonRank().colour());
        // A level of zero or less adds no suffix.
        if (level <= 0) {
            return base;
        }
        return Component.empty()
                .append(base)
                .append(Component.literal(" \u00b7 Lv. " + level).withStyle(ChatFormatting.GOLD));
    }

    @Override
    protected void serverTick() {
        updateBossBar();

        // While the arrival runs, everything below, including the base tick, is skipped.
        if (BossArrival.tick(this)) {
            return;
        }

        // The base tick is skipped for the whole transition, so the boss does nothing but show the
        // aura.
        if (state() == MobState.PHASE_TRANSITION) {
            phaseTransitionAura();
            // Pre-decrement: a 60-tick transition finishes on its 60th tick.
            if (--transitionTicks <= 0) {
                finishTransition();
            }
            return;
        }

        // On the tick a phase breaks, the base tick is skipped.
        if (checkPhaseChange()) {
            return;
        }

        // Phase-coloured aura.
        if (currentPhase > 0 && tickCount % 4 == 0 && wardedFamily() == null) {
            AbilityEffects.burst(this, definition().phaseBehaviour().aura(), 3, 0.7, 0.01);
        }

        super.serverTick();
    }

    private void updateBossBar() {
        if (!barStyled) {
            barStyled = true;
            bossEvent.setColor(bossBarColour());
            // Only true bosses darken the screen.
            bossEvent.setDarkenScreen(tier() == MobTier.BOSS);
        }
        // Cheap to apply -- ServerBossEvent only broadcasts when the name changes.
        bossEvent.setName(bossBarTitle());
        // Clamped so negative health never gives a negative bar.
        bossEvent.setProgress(Math.max(0.0F, getHealth() / getMaxHealth()));

        if (isDeadOrDying()) {
            bossEvent.removeAllPlayers();
            return;
        }
        // Players are added or removed by distance every 10 ticks. Between sweeps,
        // startSeenByPlayer and stopSeenByPlayer keep the bar current.
        if (tickCount % 10 != 0 || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Squared to skip a square root: 48 blocks gives 2304.
        double rangeSqr = bossBarRange() * bossBarRange();
        for (ServerPlayer player : SlrPlayers.in(serverLevel)) {
            if (player.distanceToSqr(this) <= rangeSqr) {
                bossEvent.addPlayer(player);
            } else {
                bossEvent.removePlayer(player);
            }
        }
    }

    private boolean checkPhaseChange() {
        // No phase can break once the boss is dying.
        if (isDeadOrDying() || getHealth() <= 0.0F) {
            return false;
        }
        float[] thresholds = definition().phaseThresholds();
        // N thresholds give N+1 phases; once every threshold is passed, no more changes.
        if (currentPhase >= thresholds.length) {
            return false;
        }
        float fraction = getHealth() / getMaxHealth();
        // At most one phase advances per check, and none during a transition. A hit that crosses
        // two thresholds plays the second transition after the first ends.
        if (fraction > thresholds[currentPhase]) {
            return false;
        }

        currentPhase++;
        // Synced so clients see the new phase during the transition.
        entityData.set(DATA_PHASE, currentPhase);
        transitionTicks = phaseTransitionTicks();
        setState(MobState.PHASE_TRANSITION);
        abilityController().interrupt(this);
        getNavigation().stop();
        playAction("phase_transition", transitionTicks);
        // Cleared in finishTransition, die and readAdditionalSaveData.
        setInvulnerable(true);

        AbilityEffects.sound(this, ModSounds.FX_ROAR.get(), 2.5F, 0.86F);
        level().playSound(null, blockPosition(), definition().resolvedSounds().ambient(),
                SoundSource.HOSTILE, 2.0F, 0.6F);
        AbilityEffects.burst(this, definition().phaseBehaviour().aura(), 60, 1.2, 0.1);
        phaseBreak();

        if (SlrLog.isDebugEnabled()) {
            // Logs the 1-based phase.
            SlrLog.debug("{} entering phase {}", getName().getString(), phase());
        }
        return true;
    }

    /**
     * The instant a phase breaks: an impact ring, a rune circle on the floor and a flash at the boss,
     * all sent as one particle batch.
     */
    private void phaseBreak() {
        if (!(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ParticleBatch batch = CombatFx.audience(serverLevel, position());
        if (batch == null) {
            return;
        }
        double phase = CombatFx.phase(this);
        CombatFx.impact(batch, position(), PHASE_RING, definition().phaseBehaviour().aura(), true, phase);
        CombatFx.runeCircle(batch, position(), PHASE_RING * 0.55, 8, phase + 0.6);
        CombatFx.flash(batch, position().add(0.0, getBbHeight() * 0.6, 0.0));
        batch.send();
    }

    private void phaseTransitionAura() {
        // Paced by game time, every 6 ticks.
        if (level().getGameTime() % 6L != 0L || !(level() instanceof ServerLevel serverLevel)) {
            return;
        }
        ParticleBatch batch = CombatFx.audience(serverLevel, position());
        if (batch == null) {
            return;
        }
        // Radius is at least 1 for narrow bosses.
        CombatFx.aftermath(batch, position(), Math.max(1.0, getBbWidth()), 6);
        batch.send();
    }

    private void finishTransition() {
        setInvulnerable(false);
        clearAction();
        applyPhaseBehaviour();
        BossWard ward = wardedFamily();
        if (ward != null) {
            // Set here so the opening line is not told again after this shift announcement.
            wardOpeningTold = true;
            ward.shift(this);
            ward.announce(bossEvent.getPlayers(), true);
        }
        // Abilities stay paused for 20 ticks after the transition ends.
        abilityController().pauseAll(20);
        setState(getTarget() == null ? MobState.IDLE : MobState.CHASE);
    }

    /**
     * Speeds up the ability cadence and bumps speed for the new phase.
     */
    private void applyPhaseBehaviour() {
        CreatureDefinition.PhaseBehaviour behaviour = definition().phaseBehaviour();

        // Example: global cooldown 100, scale 0.8, phase 2 gives 64 ticks. The result never drops
        // below 10.
        double cooldown = definition().globalCooldown()
                * Math.pow(behaviour.cooldownScalePerPhase(), currentPhase);
        abilityController().setGlobalCooldownTicks((int) Math.max(10L, Math.round(cooldown)));

        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            // An id already on the attribute cannot be added again, so the old modifier is removed
            // first.
            if (speed.getModifier(PHASE_SPEED_ID) != null) {
                speed.removeModifier(PHASE_SPEED_ID);
            }
            // Adds a share of base speed: a bonus of 0.1 in phase 2 gives +20% of base.
            speed.addPermanentModifier(new AttributeModifier(PHASE_SPEED_ID,
                    behaviour.speedBonusPerPhase() * currentPhase,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    @Override
    protected int baseAmbientInterval() {
        return 120;
    }

    @Override
    protected int ambientSpread() {
        return 101;
    }

    @Override
    protected boolean throttleAmbient() {
        return false;
    }

    @Override
    protected float ambientVolume() {
        return 0.85F;
    }

    public boolean removeWhenFarAway(double distance) {
        return false;
    }

    public boolean canBeLeashed() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    @Override
    protected void customServerAiStep() {
        super.customServerAiStep();
        // Air is refilled every AI step, so the boss never drowns.
        setAirSupply(getMaxAirSupply());

        tickWardAura();
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        super.remove(reason);
        // The bar is cleared only if the entity really ended up removed.
        if (isRemoved()) {
            bossEvent.removeAllPlayers();
        }
    }

    @Override
    public void die(DamageSource source) {
        // Unconditional, so a boss never dies still invulnerable from a transition.
        setInvulnerable(false);
        // Players are removed before the base death runs.
        bossEvent.removeAllPlayers();
        super.die(source);
    }

    @Override
    public void startSeenByPlayer(ServerPlayer player) {
        super.startSeenByPlayer(player);
        // Out-of-range viewers are not added here; the periodic sweep picks them up once they come
        // within range.
        if (player.distanceToSqr(this) <= bossBarRange() * bossBarRange()) {
            bossEvent.addPlayer(player);
        }
    }

    @Override
    public void stopSeenByPlayer(ServerPlayer player) {
        super.stopSeenByPlayer(player);
        bossEvent.removePlayer(player);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SlrPhase", currentPhase);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A missing tag reads as 0, which is phase 1.
        currentPhase = tag.getInt("SlrPhase");
        entityData.set(DATA_PHASE, currentPhase);
        // A boss must never reload in the invulnerable transition.
        setInvulnerable(false);
        // Phase 0 keeps the definition's own cooldown and speed, so there is nothing to reapply.
        if (currentPhase > 0) {
            applyPhaseBehaviour();
        }
    }
}
