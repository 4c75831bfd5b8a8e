/*
 * Registers the Spore Forest dungeon at rank E: four creature definitions sent to CreatureRegistry
 * in one defineAll call, followed by one ContentIndex entry. Each definition runs the
 * CreatureDefinition builder chain and ends with build(). Every ability is handed over as a
 * lambda, so each supplier call creates a new ability object. The three regular creatures carry
 * two abilities apiece, while the mycelia boss carries eight and, like the Spider Realm empress,
 * uses phases(0.50F) with the BLIGHTED phase behaviour. The work happens only when register() is
 * called.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/** The Spore Forest — a rotting fungal kingdom. The boss is the Mycelia, a single brain thinking
 * through a fungal network. Built from common abilities only: summon, hazard, blind, poison,
 * roar, cleave and leap. */
public final class SporeForest {

    /**
     * Key shared by the four definitions and the dungeon entry; as a public constant it lets other
     * code name this dungeon without repeating the literal. Changing the string moves every
     * creature here to the new key together.
     */
    public static final String ID = "spore_forest";
    /**
     * Rank E for every creature and for the entry, read from this one constant. The boss tier is
     * set separately with tier(MobTier.BOSS) on mycelia; the other three creatures set no tier.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * Private, empty constructor: only static members exist, so no instance is made, and
     * register() is the public entry point.
     */
    private SporeForest() {}

    /**
     * Defines sporeling, fungus_beast, poison_moth and mycelia, in that order, in one varargs
     * call, then adds the index entry. Sound profiles differ here: poison_moth uses WINGED while
     * the others use FUNGAL. The boss's summon names sporeling through CreatureRegistry.mobType
     * inside its lambda, so that lookup happens when the supplier runs. Its hazard ability reuses
     * the key killing_ground with the same AbilitySpec numbers as the Spider Realm empress's
     * hazard. It differs only in its first constructor argument (3.0 here, 4.0 there) and its
     * particle.
     */
    public static void register() {
        // ---- sporeling (normal swarm) — small, plural
        CreatureRegistry.defineAll(CreatureDefinition
                .of("sporeling", ID, RANK).band(0.20)
                .size(0.7F, 0.9F).speed(0.26).follow(20.0).shadow("soldier").cooldown(75)
                .sounds(CreatureDefinition.SoundProfile.FUNGAL)
                .abilities(
                        () -> new ConeAbility( // the puff: a poison cloud
                                AbilitySpec.rangedSpecial("spore_puff", 16, 10, 14, 210, 0.0, 4.5, 9),
                                0.45, 4.0, 42.0, 0.10F, 4,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_RUBBLE.get(),
                                ConeAbility.MobEffectSpec.poison(110, 0)),
                        () -> new BoltAbility( // root snare
                                AbilitySpec.rangedSpecial("root_snare", 18, 4, 14, 230, 4.0, 13.0, 8),
                                0.35, ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_RUBBLE.get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 110, 1))
                .build(),

        // ---- fungus_beast (normal, heavy front) — big, slow, hits like a falling cap
        CreatureDefinition.of("fungus_beast", ID, RANK).band(0.60)
                .size(1.2F, 1.3F).speed(0.25).follow(24.0).shadow("bear").cooldown(70)
                .sounds(CreatureDefinition.SoundProfile.FUNGAL)
                .abilities(
                        () -> new CleaveAbility( // cap slam
                                AbilitySpec.meleeSpecial("cap_slam", 18, 10, 16, 190, 3.2, 10),
                                1.25, 3.2, 0.9F, 1,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.CRIT,
                                ModSounds.FX_HEAVY_HIT.get()),
                        () -> new HowlAbility( // mycelial pulse roar
                                AbilitySpec.rangedSpecial("mycelial_pulse", 22, 6, 18, 340, 0.0, 16.0, 7),
                                5.0, 0.25, 0.7F, 240, 0, 16.0,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_SUMMON.get()))
                .build(),

        // ---- poison_moth (normal, airborne, blinding) — fast, fragile
        CreatureDefinition.of("poison_moth", ID, RANK).band(0.35)
                .size(0.8F, 0.8F).speed(0.34).follow(22.0).shadow("soldier").cooldown(80)
                .sounds(CreatureDefinition.SoundProfile.WINGED)
                .abilities(
                        () -> new ConeAbility( // dust: blinds the melee line
                                AbilitySpec.rangedSpecial("dust_cloud", 16, 12, 14, 240, 0.0, 5.5, 8),
                                0.4, 5.0, 46.0, 0.15F, 4,
                                ParticleTypes.FALLING_SPORE_BLOSSOM, ModSounds.FX_WINGS.get(),
                                ConeAbility.MobEffectSpec.blindness(80)),
                        () -> new LeapAbility( // erratic dive onto a target
                                AbilitySpec.rangedSpecial("erratic_dive", 12, 10, 10, 150, 3.0, 12.0, 10),
                                1.05, 1.6, 0.58, 0.25F,
                                ParticleTypes.FALLING_SPORE_BLOSSOM, ParticleTypes.CRIT,
                                ModSounds.FX_WINGS.get(),
                                ModSounds.creatureVoice("winged").hurt().get()))
                .build(),

        // ---- Mycelia (BOSS) — one network, many mouths, phase turn at half
        CreatureDefinition.of("mycelia", ID, RANK).tier(MobTier.BOSS).band(0.75)
                .size(2.0F, 2.6F).speed(0.23).follow(40.0).shadow("highorc").cooldown(60)
                .sounds(CreatureDefinition.SoundProfile.FUNGAL)
                .phases(0.50F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                .abilities(
                        () -> new CleaveAbility( // bloom of spores around herself
                                AbilitySpec.meleeSpecial("spore_bloom", 20, 12, 16, 200, 4.2, 10),
                                1.05, 4.2, 0.9F, 2,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.FALLING_SPORE_BLOSSOM,
                                ModSounds.FX_SUMMON.get()),
                        () -> new ConeAbility( // choking mycelial carpet
                                AbilitySpec.rangedSpecial("creeping_mycelium", 22, 16, 16, 250, 0.0, 8.0, 9),
                                0.8, 7.5, 44.0, 0.30F, 4,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_SUMMON.get(),
                                ConeAbility.MobEffectSpec.poison(180, 1)),
                        () -> new SummonAbility( // the network plants sporelings
                                AbilitySpec.rangedSpecial("summon_sporelings", 26, 6, 20, 400, 0.0, 24.0, 7),
                                CreatureRegistry.mobType("sporeling"), 3, 3.5, 8, 26.0,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_SUMMON.get()),
                        () -> new CleaveAbility( // toxic nova around herself
                                AbilitySpec.meleeSpecial("toxic_nova", 30, 10, 22, 300, 6.5, 7),
                                1.1, 6.5, 1.4F, 1,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.EXPLOSION,
                                ModSounds.FX_EXPLOSION.value()),
                        () -> new GroundHazardAbility( // the bloom field: a lingering hazard zone
                                AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                3.0, 0.16, 10, 12.0, ParticleTypes.SPORE_BLOSSOM_AIR,
                                ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new HowlAbility( // network surge roar
                                AbilitySpec.rangedSpecial("network_surge", 22, 6, 18, 340, 0.0, 18.0, 6),
                                5.5, 0.30, 0.8F, 260, 1, 20.0,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_SUMMON.get()),
                        () -> new BoltAbility( // flinging a clump of spores at one target
                                AbilitySpec.rangedSpecial("spore_lance", 20, 4, 16, 220, 5.0, 20.0, 8),
                                0.9, ParticleTypes.SPORE_BLOSSOM_AIR, ModSounds.FX_RUBBLE.get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 140, 1),
                        () -> new LeapAbility( // propelling herself onto a target
                                AbilitySpec.rangedSpecial("spreading_bloom", 20, 14, 16, 260, 5.0, 20.0, 7),
                                1.0, 3.4, 0.60, 1.0F,
                                ParticleTypes.SPORE_BLOSSOM_AIR, ParticleTypes.FALLING_SPORE_BLOSSOM,
                                ModSounds.FX_SUMMON.get(), ModSounds.FX_EXPLOSION.value()))
                .build());

        // The entry repeats RANK and ID and lists the three regular creatures by the same literal
        // ids used in CreatureDefinition.of. It gives mycelia as the boss id, so a rename must be
        // made both here and in the definition. The French and English titles name the same
        // forest.
        ContentIndex.register(new DungeonEntry(
                ID, "Forêt des Spores", "Spore Forest", RANK,
                7, 15,
                List.of("sporeling", "fungus_beast", "poison_moth"),
                "mycelia"));
    }
}
