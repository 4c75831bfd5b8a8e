/*
 * Runs a mob's special abilities. It picks one, plays it through telegraph, execute and recovery
 * phases, and then puts it on cooldown. tickTimers counts down the global and per-ability
 * cooldowns, tickKit runs the passive hook of every ability, and tickActive advances the ability
 * in progress. trySelect or forceStart begins a run. The active ability, its target, the elapsed
 * tick count and the executed flag form one run's state: start sets them and finish wipes them.
 * Cooldowns and the last used id can be written to and read back from NBT.
 */
package fr.jallanor.slrdungeons.combat.ability;

import fr.jallanor.slrdungeons.combat.damage.AbilityEffects;
import fr.jallanor.slrdungeons.combat.feel.Peril;
import fr.jallanor.slrdungeons.entity.ai.MobState;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.SlrLog;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;

public final class AbilityController {

    /**
     * Default pause, in ticks, that follows every finished ability before trySelect will pick
     * another.
     */
    private static final int DEFAULT_GLOBAL_COOLDOWN = 30;

    /**
     * Weight multiplier for the last used ability. It only applies when that ability is the sole
     * candidate.
     */
    private static final double REPEAT_PENALTY = 0.25;

    private final List<MobAbility> abilities = new ArrayList<>();
    /**
     * Read-only view over the same list, so later add calls show through it.
     */
    private final List<MobAbility> abilitiesView = Collections.unmodifiableList(abilities);
    /**
     * Remaining cooldown ticks keyed by ability id, so abilities sharing an id share one entry.
     * getInt returns 0 for absent ids, which counts as ready.
     */
    private final Object2IntMap<String> cooldowns = new Object2IntOpenHashMap<>();

    /**
     * globalCooldownTicks is the value restored after each finish, while globalCooldown is the
     * live countdown that tickTimers stops at zero.
     */
    private int globalCooldownTicks;
    private int globalCooldown;

    /**
     * State of the run in progress; null when idle, which is what isBusy reports.
     */
    private @Nullable MobAbility active;
    private @Nullable LivingEntity activeTarget;
    private int elapsed;
    /**
     * Set on the first execute-phase tick so that onExecute fires once per run.
     */
    private boolean executed;

    /**
     * Id of the most recently started ability, used to steer selection away from repeats and
     * written by save.
     */
    private String lastUsedId = "";

    public AbilityController() {
        this(DEFAULT_GLOBAL_COOLDOWN);
    }

    public AbilityController(int globalCooldownTicks) {
        this.globalCooldownTicks = Math.max(0, globalCooldownTicks);
    }

    /**
     * Returns this so calls chain; ids are not checked for duplicates.
     */
    public AbilityController add(MobAbility ability) {
        abilities.add(ability);
        return this;
    }

    public List<MobAbility> abilities() {
        return abilitiesView;
    }

    public @Nullable MobAbility active() {
        return active;
    }

    public boolean isBusy() {
        return active != null;
    }

    /**
     * Each call takes one tick off the global cooldown. While coolingFor says some entry may still
     * be positive, it also takes one tick off each positive per-ability entry. Spent entries stay
     * in the map at zero.
     */
    public void tickTimers() {
        if (globalCooldown > 0) {
            globalCooldown--;
        }

        if (coolingFor > 0) {
            coolingFor--;
            for (var entry : cooldowns.object2IntEntrySet()) {
                int remaining = entry.getIntValue();
                if (remaining > 0) {
                    entry.setValue(remaining - 1);
                }
            }
        }
    }

    /**
     * Passive hook for every ability in the kit, whether or not it is the active one.
     */
    public void tickKit(DungeonMobEntity self) {
        for (MobAbility ability : abilities) {
            ability.onOwnerTick(self);
        }
    }

    /**
     * Advances the running ability by one tick and returns whether it is still running. With
     * telegraph 10, execute 2 and recovery 5, elapsed 0–9 telegraph and 10 calls onExecute.
     * Elapsed 11 calls onExecuteTick with 1, and 12–16 recover. The seventeenth call reaches 17,
     * finishes and returns false.
     */
    public boolean tickActive(DungeonMobEntity self) {
        if (active == null) {
            return false;
        }

        AbilitySpec spec = active.spec();

        if (spec.isTelegraphing(elapsed)) {
            if (active.tracksTargetWhileTelegraphing() && activeTarget != null) {
                self.getLookControl().setLookAt(activeTarget, 30.0F, 30.0F);
            }
            // Fires at most once, closingLead ticks before the telegraph ends, and only when that
            // lead is between 1 and telegraphTicks.
            if (elapsed == spec.telegraphTicks() - AbilityEffects.closingLead()) {
                AbilityEffects.telegraphImpact(self, spec, activeTarget);
            }
            active.onTelegraphTick(self, activeTarget, elapsed);
        } else if (spec.isExecuting(elapsed)) {
            if (!executed) {
                executed = true;
                active.onExecute(self, activeTarget);
                if (SlrLog.isDebugEnabled()) {
                    SlrLog.debug("{} executed ability {}", self.getName().getString(), spec.id());
                }
            } else {
                // The offset counts from the start of the execute phase, so the first call here
                // gets 1.
                active.onExecuteTick(self, activeTarget, elapsed - spec.telegraphTicks());
            }
        }
        elapsed++;

        // Recovery has no hook; the run simply waits out its ticks until this check ends it.
        if (elapsed >= spec.totalTicks()) {
            finish(self);
            return false;
        }
        return true;
    }

    /**
     * Picks and starts an ability. It returns null when busy, on global cooldown, without a live
     * target, or when no ability is both off cooldown and usable.
     */
    public @Nullable MobAbility trySelect(DungeonMobEntity self,
                                          @Nullable LivingEntity target,
                                          RandomSource random) {
        if (active != null || globalCooldown > 0 || target == null || !target.isAlive()) {
            return null;
        }

        List<MobAbility> candidates = new ArrayList<>();
        for (MobAbility ability : abilities) {
            if (cooldowns.getInt(ability.id()) > 0) {
                continue;
            }
            if (!ability.canUse(self, target)) {
                continue;
            }
            candidates.add(ability);
        }
        if (candidates.isEmpty()) {
            return null;
        }

        // The last used ability is dropped whenever another candidate is ready. Only when it is
        // the sole candidate is it kept, with its weight scaled by REPEAT_PENALTY.
        List<MobAbility> preferred = new ArrayList<>(candidates);
        preferred.removeIf(ability -> ability.id().equals(lastUsedId));
        boolean penaliseOnly = preferred.isEmpty();
        List<MobAbility> pool = penaliseOnly ? candidates : preferred;

        MobAbility chosen = weightedPick(pool, random, penaliseOnly);
        if (chosen == null) {
            return null;
        }
        start(self, chosen, target);
        return chosen;
    }

    /**
     * Roulette-wheel pick: each weight is subtracted from a roll in [0, total) until the roll
     * reaches zero or below. With weights 3 and 1 the total is 4. A roll of 3.2 leaves 0.2 after
     * the first ability and -0.8 after the second, so the second is chosen.
     */
    private @Nullable MobAbility weightedPick(List<MobAbility> pool,
                                              RandomSource random,
                                              boolean penaliseRepeat) {
        double total = 0;
        for (MobAbility ability : pool) {
            total += effectiveWeight(ability, penaliseRepeat);
        }
        // Spec weights are at least 1, so a non-empty pool has a positive total.
        if (total <= 0) {
            return null;
        }

        double roll = random.nextDouble() * total;
        for (MobAbility ability : pool) {
            roll -= effectiveWeight(ability, penaliseRepeat);
            if (roll <= 0) {
                return ability;
            }
        }
        // Reached only if floating-point rounding leaves the roll just above zero after the last
        // ability.
        return pool.get(pool.size() - 1);
    }

    private double effectiveWeight(MobAbility ability, boolean penaliseRepeat) {
        double weight = ability.spec().weight();
        if (penaliseRepeat && ability.id().equals(lastUsedId)) {
            weight *= REPEAT_PENALTY;
        }
        return weight;
    }

    /**
     * lastUsedId is recorded before any hook runs. The mob's state and action are set for the
     * spec's full length, and navigation is stopped unless the ability allows movement.
     */
    private void start(DungeonMobEntity self, MobAbility ability, LivingEntity target) {
        active = ability;
        activeTarget = target;
        elapsed = 0;
        executed = false;
        lastUsedId = ability.id();

        self.setState(MobState.SPECIAL_ATTACK);
        self.playAction(ability.spec().animation(), ability.spec().totalTicks());
        if (!ability.allowsMovement()) {
            self.getNavigation().stop();
        }
        ability.onStart(self, target);

        AbilityEffects.telegraphWarning(self, ability.spec(), target);

        // Peril.qualifies is given the whole kit, not just this spec.
        if (Peril.qualifies(self, ability.spec(), abilities)) {
            Peril.announce(self, ability.spec());
        }

        if (SlrLog.isDebugEnabled()) {
            SlrLog.debug("{} started ability {} (telegraph {}t)",
                    self.getName().getString(), ability.id(), ability.spec().telegraphTicks());
        }
    }

    /**
     * Puts the finished ability on its own cooldown, restarts the global cooldown and clears the
     * run state. interrupt also comes through here, so a cut-off ability still gets onEnd and its
     * full cooldown.
     */
    private void finish(DungeonMobEntity self) {
        MobAbility finished = active;
        if (finished != null) {
            finished.onEnd(self, activeTarget);
            cooldowns.put(finished.id(), finished.spec().cooldownTicks());
            // Keeps coolingFor at or above every map entry so tickTimers keeps counting them down.
            coolingFor = Math.max(coolingFor, finished.spec().cooldownTicks());
        }

        globalCooldown = globalCooldownTicks;

        active = null;
        activeTarget = null;
        elapsed = 0;
        executed = false;
        self.clearPeril();
        self.clearAction();
    }

    public void interrupt(DungeonMobEntity self) {
        if (active != null) {
            finish(self);
        }
    }

    /**
     * Raises, but never shortens, the global cooldown and every per-ability cooldown to at least
     * the given ticks. A running ability is not stopped.
     */
    public void pauseAll(int ticks) {
        globalCooldown = Math.max(globalCooldown, ticks);
        for (MobAbility ability : abilities) {
            cooldowns.merge(ability.id(), ticks, Math::max);
        }
        coolingFor = Math.max(coolingFor, ticks);
    }

    public void setGlobalCooldownTicks(int ticks) {
        this.globalCooldownTicks = Math.max(0, ticks);
    }

    /**
     * Makes every ability ready at once without touching a running one.
     */
    public void resetCooldowns() {
        cooldowns.clear();
        coolingFor = 0;
        globalCooldown = 0;
    }

    /**
     * Starts the first ability with this id regardless of cooldowns, range or line of sight. Any
     * running ability is cut off first and takes its cooldown. With no target, the mob itself is
     * passed as the target. Returns false if no ability has the id.
     */
    public boolean forceStart(DungeonMobEntity self, String abilityId, @Nullable LivingEntity target) {
        for (MobAbility ability : abilities) {
            if (ability.id().equals(abilityId)) {
                interrupt(self);
                start(self, ability, target == null ? self : target);
                return true;
            }
        }
        return false;
    }

    // Upper bound of the remaining per-ability cooldowns; lets tickTimers skip the map once all are spent.
    private int coolingFor;

    /**
     * Only positive cooldowns are written, so spent entries are not stored; the run in progress is
     * not saved.
     */
    public void save(CompoundTag tag) {
        CompoundTag stored = new CompoundTag();
        cooldowns.forEach((id, remaining) -> {
            if (remaining > 0) {
                stored.putInt(id, remaining);
            }
        });
        tag.put("AbilityCooldowns", stored);
        tag.putInt("AbilityGlobalCooldown", globalCooldown);
        tag.putString("AbilityLastUsed", lastUsedId);
    }

    /**
     * Replaces all cooldown state and rebuilds coolingFor as the largest loaded value so
     * tickTimers resumes counting. Missing keys fall back to CompoundTag's defaults of 0 and an
     * empty string.
     */
    public void load(CompoundTag tag) {
        cooldowns.clear();
        coolingFor = 0;
        if (tag.contains("AbilityCooldowns")) {
            CompoundTag stored = tag.getCompound("AbilityCooldowns");
            for (String key : stored.getAllKeys()) {
                int remaining = stored.getInt(key);
                cooldowns.put(key, remaining);
                coolingFor = Math.max(coolingFor, remaining);
            }
        }
        globalCooldown = tag.getInt("AbilityGlobalCooldown");
        lastUsedId = tag.getString("AbilityLastUsed");
    }
}
