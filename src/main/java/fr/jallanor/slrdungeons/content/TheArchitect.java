/*
 * Registers a single BOSS creature, the_architect, under the content id "architect" at S rank,
 * passing it to CreatureRegistry.defineAll as the only definition. Its builder sets no geometry or
 * renderScale, unlike the creatures in TheAbsoluteBeing. It lists six phase values in strictly
 * descending order, from 0.85f down to 0.12f, with a RADIANT phase behaviour. Each of its eight
 * abilities is supplied by a lambda that builds a fresh instance when invoked, so the ModSounds
 * lookups inside them run only at that point.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;

/**
 * "The Architect" &mdash; an S-rank content set. Registers its BOSS {@code the_architect}.
 */
public final class TheArchitect {

    /**
     * Content id, which differs both from the class name and from the creature id the_architect.
     * It is used only as the second argument to CreatureDefinition.of.
     */
    public static final String ID = "architect";

    /**
     * Rank for the one creature defined here; its BOSS tier is set separately through tier(...).
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private so that this holder of static members is never instantiated.
     */
    private TheArchitect() {}

    /**
     * Static entry point whose only action is the defineAll call below.
     */
    public static void register() {
        // defineAll receives a single definition here, while TheAbsoluteBeing passes five to the
        // same call.
        CreatureRegistry.defineAll(
                // the_architect (BOSS)
                CreatureDefinition.of("the_architect", ID, RANK)
                        .tier(MobTier.BOSS)
                        .band(1.00).size(1.6f, 3.6f).speed(0.26D).follow(64D).shadow("soldier").cooldown(44).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.85f, 0.70f, 0.55f, 0.40f, 0.25f, 0.12f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                // ground hazard zone
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("commandment", 30, 18, 22, 300, 0.0, 22.0, 6), 6.5, 0.85, 16, 14.0, ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("judgement", 26, 16, 20, 240, 0.0, 40.0, 8), 1.85, ParticleTypes.END_ROD, ModSounds.FX_CAST.get()),
                                // volley
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("the_walls_answer", 28, 20, 22, 340, 6.0, 30.0, 7), 1.45, 8, 2.0f, 14.0f, 4, ParticleTypes.END_ROD, ModSounds.FX_CHIME.get()),
                                // leap onto the target
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("descend", 32, 22, 24, 360, 5.5, 26.0, 9), 1.95, 6.5, 0.75, 2.4f, ParticleTypes.END_ROD, ParticleTypes.EXPLOSION, ModSounds.BOSS_REVEAL.get(), ModSounds.CENTAUR_SHOCKWAVE.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("erase", 24, 22, 18, 220, 5.0, 14), 1.95, 5.5, 1.2f, 4, ParticleTypes.SWEEP_ATTACK, ParticleTypes.END_ROD, ModSounds.FX_SWEEP.get()),
                                // guard
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("the_first_commandment", 40, 8, 30, 900, 0.0, 24.0, 4), 900f, 0.16f, 320, 50, ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                // howl
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("revelation", 36, 8, 26, 700, 0.0, 26.0, 5), 14.0, 0.60, 1.4f, 240, 1, 30.0, ParticleTypes.END_ROD, ModSounds.BOSS_REVEAL.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("verdict_wave", 28, 16, 20, 300, 0.0, 10.0, 8), 1.55, 9.5, 55.0, 1.8f, 3, ParticleTypes.END_ROD, ModSounds.FX_SHOCKWAVE.get(), null)
                        ).build()
        );
    }
}
