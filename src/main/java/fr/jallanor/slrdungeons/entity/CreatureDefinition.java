/*
 * Describes one dungeon creature as an immutable record, usually made through the fluent Builder,
 * whose defaults apply where a setter is not called. The compact constructor rejects a blank id or
 * geometry, a band position outside 0 to 1 and a non-positive hitbox. It then copies the ability
 * list and threshold array and fills in a default phase behaviour, shadow archetype and sound
 * profile where they are null. Accessors derive what the entity uses: resolvedSounds merges the
 * family voice with a boss voice, shadowTexture builds a texture name from the geometry, and
 * phaseThresholds hands out copies. PhaseBehaviour and SoundProfile carry the presets.
 */
package fr.jallanor.slrdungeons.entity;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.MobAbility;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.sounds.SoundEvent;

import org.joml.Vector3f;

/**
 * Static description of a dungeon creature: which model it wears, its stats, its kit
 * of {@linkplain MobAbility abilities} and its {@linkplain PhaseBehaviour phase} feel.
 */
public record CreatureDefinition(
        String id,
        String dungeonId,
        DungeonRank rank,
        MobTier tier,
        /** Where in the dungeon's strength band this mob sits, between 0 and 1. */
        double bandPosition,
        float width,
        float height,
        double movementSpeed,
        double followRange,
        /** Model geometry key; also the base of the shadow texture name. */
        String geometry,
        float renderScale,
        /** Optional shadow-size archetype. */
        Optional<String> shadowArchetype,
        /** Global ticks between any two ability activations. */
        int globalCooldown,
        List<Supplier<MobAbility>> abilityFactories,
        /** Health fractions at which the boss triggers a phase change. */
        float[] phaseThresholds,
        PhaseBehaviour phaseBehaviour,
        SoundProfile sounds
) {
    /**
     * Runs for every construction, including the Builder's build, so every definition meets these
     * checks.
     */
    public CreatureDefinition {
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("Creature id must not be blank");
        }
        if (geometry == null || geometry.isBlank()) {
            throw new IllegalArgumentException("Creature " + id + " must name a geometry");
        }
        if (bandPosition < 0.0 || bandPosition > 1.0) {
            throw new IllegalArgumentException("Creature " + id + " has a band position outside 0..1");
        }
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Creature " + id + " has a non-positive hitbox");
        }
        // List.copyOf gives an unmodifiable list detached from the Builder's ArrayList, and it
        // throws on a null list or a null element.
        abilityFactories = List.copyOf(abilityFactories);
        // Cloning keeps later writes to the caller's array out of the record; null becomes an
        // empty array, meaning no phase changes.
        phaseThresholds = phaseThresholds == null ? new float[0] : phaseThresholds.clone();
        // These fallbacks match the Builder's defaults, so passing null to the record directly
        // behaves like not setting them.
        phaseBehaviour = phaseBehaviour == null ? PhaseBehaviour.ENRAGED : phaseBehaviour;
        shadowArchetype = shadowArchetype == null ? Optional.empty() : shadowArchetype;
        sounds = sounds == null ? SoundProfile.BEAST : sounds;
    }

    /**
     * The profile the entity actually plays: the family sounds from {@link CreatureVoice},
     * except that a boss with its own voice in {@link ModSounds} uses its call, hurt and
     * death sounds while keeping the family step sound. Other tiers keep the family voice.
     */
    public SoundProfile resolvedSounds() {
        SoundProfile family = voice().profile();
        // Only MobTier.BOSS itself is compared here, while isBoss asks isBossLike, so the two
        // checks need not agree on a tier.
        if (tier() != MobTier.BOSS) {
            return family;
        }
        // The boss voice is looked up by creature id; null means this boss has none and keeps the
        // family profile.
        ModSounds.SoundProfileEvents voice = ModSounds.bossVoice(id());
        return voice == null ? family : new SoundProfile(voice.call(), voice.hurt(), voice.death(), family.stepSound());
    }

    /** The family voice of this creature (see {@link CreatureVoice}). */
    public CreatureVoice voice() {
        return CreatureVoice.of(this);
    }

    public float[] phaseThresholds() {
        // Overrides the record accessor to return a fresh copy on each call, so callers cannot
        // change the stored thresholds.
        return phaseThresholds.clone();
    }

    public boolean isBoss() {
        return tier.isBossLike();
    }

    public String shadowTexture() {
        // A geometry of golem yields golem_shadow.
        return geometry + "_shadow";
    }

    public static Builder of(String id, String dungeonId, DungeonRank rank) {
        return new Builder(id, dungeonId, rank);
    }

    /** Visual + combat mood of a phase transition (aura tint, buff intensity). */
    public record PhaseBehaviour(double speedBonusPerPhase, double cooldownScalePerPhase,
                                 float auraRed, float auraGreen, float auraBlue) {
        /**
         * ENRAGED is the default used by the Builder and by the constructor when none is given.
         */
        public static final PhaseBehaviour ENRAGED = new PhaseBehaviour(0.25, 0.6, 0.72f, 0.08f, 0.10f);
        public static final PhaseBehaviour VOID = new PhaseBehaviour(0.22, 0.62, 0.45f, 0.18f, 0.78f);
        public static final PhaseBehaviour INFERNAL = new PhaseBehaviour(0.20, 0.58, 1.0f, 0.42f, 0.06f);
        public static final PhaseBehaviour FROZEN = new PhaseBehaviour(0.18, 0.65, 0.55f, 0.85f, 1.0f);
        public static final PhaseBehaviour RADIANT = new PhaseBehaviour(0.20, 0.60, 1.0f, 0.93f, 0.62f);
        public static final PhaseBehaviour BLIGHTED = new PhaseBehaviour(0.16, 0.66, 0.42f, 0.72f, 0.24f);

        public DustParticleOptions aura() {
            // Each call makes a new dust option tinted by the three channels, with a particle
            // scale of 1.4.
            return new DustParticleOptions(new Vector3f(auraRed, auraGreen, auraBlue), 1.4f);
        }
    }

    /**
     * The sounds a creature makes, as lazy suppliers, with family presets below.
     * {@code stepSound} is optional: {@code null} means the creature has no step sound of its own.
     */
    public record SoundProfile(
            Supplier<SoundEvent> ambientSound,
            Supplier<SoundEvent> hurtSound,
            Supplier<SoundEvent> deathSound,
            @Nullable Supplier<SoundEvent> stepSound
    ) {
        public SoundEvent ambient() {
            // Each getter calls its supplier on every use instead of caching the SoundEvent.
            return ambientSound.get();
        }

        public SoundEvent hurt() {
            return hurtSound.get();
        }

        public SoundEvent death() {
            return deathSound.get();
        }

        @Nullable
        public SoundEvent step() {
            // Callers must handle null here for profiles built without a step sound.
            return stepSound == null ? null : stepSound.get();
        }

        /**
         * BEAST is the fallback profile when none is set.
         */
        public static final SoundProfile BEAST = new SoundProfile(
                ModSounds.BEAST_CALL, ModSounds.BEAST_HURT, ModSounds.BEAST_DEATH, ModSounds.BEAST_STEP);
        /** No step sound. */
        public static final SoundProfile VERMIN = new SoundProfile(
                ModSounds.VERMIN_CALL, ModSounds.VERMIN_HURT, ModSounds.VERMIN_DEATH, null);
        public static final SoundProfile INSECT = new SoundProfile(
                ModSounds.INSECT_CALL, ModSounds.INSECT_HURT, ModSounds.INSECT_DEATH, ModSounds.INSECT_STEP);
        public static final SoundProfile SPIDER = new SoundProfile(
                ModSounds.SPIDER_CALL, ModSounds.SPIDER_HURT, ModSounds.SPIDER_DEATH, ModSounds.SPIDER_STEP);
        public static final SoundProfile HUMANOID = new SoundProfile(
                ModSounds.HUMANOID_CALL, ModSounds.HUMANOID_HURT, ModSounds.HUMANOID_DEATH, ModSounds.HUMANOID_STEP);
        public static final SoundProfile SKELETAL = new SoundProfile(
                ModSounds.SKELETAL_CALL, ModSounds.SKELETAL_HURT, ModSounds.SKELETAL_DEATH, ModSounds.SKELETAL_STEP);
        public static final SoundProfile SLIME = new SoundProfile(
                ModSounds.SLIME_CALL, ModSounds.SLIME_HURT, ModSounds.SLIME_DEATH, ModSounds.SLIME_STEP);
        /** No step sound. */
        public static final SoundProfile WINGED = new SoundProfile(
                ModSounds.WINGED_CALL, ModSounds.WINGED_HURT, ModSounds.WINGED_DEATH, null);
        /** No step sound. */
        public static final SoundProfile FUNGAL = new SoundProfile(
                ModSounds.FUNGAL_CALL, ModSounds.FUNGAL_HURT, ModSounds.FUNGAL_DEATH, null);
    }

    public static final class Builder {
        private final String id;
        private final String dungeonId;
        private final DungeonRank rank;
        /**
         * Defaults used when a setter is not called: a normal tier, band 0.5, a 0.8 by 1.0 hitbox,
         * speed 0.3, follow range 24 and 60 ticks between abilities.
         */
        private MobTier tier = MobTier.NORMAL;
        private double bandPosition = 0.5;
        private float width = 0.8f;
        private float height = 1.0f;
        private double movementSpeed = 0.3;
        private double followRange = 24.0;
        private String geometry;
        private float renderScale = 1.0f;
        private Optional<String> shadowArchetype = Optional.empty();
        private int globalCooldown = 60;
        /**
         * Shared across abilities() calls, so each call appends to the kit instead of replacing
         * it.
         */
        private final List<Supplier<MobAbility>> abilities = new ArrayList<>();
        private float[] phases = new float[0];
        private PhaseBehaviour phaseBehaviour = PhaseBehaviour.ENRAGED;
        private SoundProfile sounds = SoundProfile.BEAST;

        private Builder(String id, String dungeonId, DungeonRank rank) {
            this.id = id;
            this.dungeonId = dungeonId;
            this.rank = rank;
            // Geometry defaults to the id, so the shadow texture is the id plus _shadow unless
            // geometry() changes it.
            this.geometry = id;
        }

        public Builder tier(MobTier value) {
            this.tier = value;
            return this;
        }

        public Builder band(double value) {
            // Not checked here; a value outside 0 to 1 fails only when build runs the record
            // constructor.
            this.bandPosition = value;
            return this;
        }

        public Builder size(float widthValue, float heightValue) {
            // A zero or negative size likewise fails only at build.
            this.width = widthValue;
            this.height = heightValue;
            return this;
        }

        public Builder speed(double value) {
            this.movementSpeed = value;
            return this;
        }

        public Builder follow(double value) {
            this.followRange = value;
            return this;
        }

        public Builder geometry(String value) {
            this.geometry = value;
            return this;
        }

        public Builder renderScale(float value) {
            this.renderScale = value;
            return this;
        }

        public Builder shadow(String archetype) {
            // A null archetype clears the shadow to empty instead of failing.
            this.shadowArchetype = Optional.ofNullable(archetype);
            return this;
        }

        public Builder cooldown(int ticks) {
            this.globalCooldown = ticks;
            return this;
        }

        @SafeVarargs
        public final Builder abilities(Supplier<MobAbility>... factories) {
            Collections.addAll(this.abilities, factories);
            return this;
        }

        public Builder phases(float... thresholds) {
            // Keeps the caller's array itself; the copy is made only in build, so edits to the
            // array before then still show in the result.
            this.phases = thresholds;
            return this;
        }

        public Builder phaseBehaviour(PhaseBehaviour value) {
            this.phaseBehaviour = value;
            return this;
        }

        public Builder sounds(SoundProfile value) {
            this.sounds = value;
            return this;
        }

        public CreatureDefinition build() {
            // Each call makes a new definition with its own copies of the abilities and
            // thresholds, so the Builder can keep changing without affecting definitions already
            // built.
            return new CreatureDefinition(id, dungeonId, rank, tier, bandPosition, width, height, movementSpeed,
                    followRange, geometry, renderScale, shadowArchetype, globalCooldown, abilities, phases,
                    phaseBehaviour, sounds);
        }
    }
}
