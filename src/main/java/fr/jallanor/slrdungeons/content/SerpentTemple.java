/*
 * Declares the Serpent Temple content. Four creature definitions, three ordinary ones and a boss,
 * are built and passed together to CreatureRegistry.defineAll, and then one DungeonEntry listing
 * them is registered with ContentIndex. Every definition takes the class's ID and RANK. Each
 * ability is a lambda that constructs a new ability object whenever it is invoked.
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
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * Serpent Temple, a D-rank dungeon: registers its creatures and its dungeon entry.
 */
public final class SerpentTemple {

    /**
     * Identifier passed to every CreatureDefinition.of call and to the DungeonEntry, tying the
     * four creatures and the entry to this dungeon through one string.
     */
    public static final String ID = "serpent_temple";
    /**
     * Rank D, applied to all four creatures and to the entry through this one constant, so
     * changing it moves all of them together.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * Private constructor that keeps the class from being instantiated; only its static members
     * are used.
     */
    private SerpentTemple() {}

    /**
     * Registers the creatures before the dungeon entry that refers to them by id. Both steps
     * happen in this one call, and the class keeps no state of its own between calls.
     */
    public static void register() {
        // Only sszarek_serpent_priest sets a tier (BOSS), a single phase threshold of 0.5f and
        // BLIGHTED behaviour; the other three creatures keep the builder defaults. The boss
        // carries eight abilities against two for each ordinary creature. Its serpent_summons
        // ability resolves "venom_snake" through CreatureRegistry.mobType inside the lambda,
        // passing 3 after the mob type, so that lookup runs when the supplier is invoked rather
        // than while the definitions are built. The bolts apply a MobEffects entry directly:
        // MOVEMENT_SLOWDOWN for chant_of_coils and petrifying_gaze, and POISON for venom_spit.
        // Venom_nova instead passes poison through ConeAbility.MobEffectSpec.
        CreatureRegistry.defineAll(
                // Serpent Cultist
                CreatureDefinition.of("serpent_cultist", ID, RANK)
                        .band(0.4).size(0.7f, 1.8f).speed(0.28).follow(28).shadow("soldier")
                        .cooldown(66).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // "Venom Dagger"
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "venom_dagger", 14, 6, 12, 160, 2.0, 8, 10), 1.10, 0.95, 0.16, 2.4,
                                        0.3f, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                // "Chant of Coils": slowing bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "chant_of_coils", 22, 4, 16, 230, 4.0, 16, 8), 0.7,
                                        ParticleTypes.SNEEZE, ModSounds.FX_CAST.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 120, 1))
                        .build(),

                // Venom Snake
                CreatureDefinition.of("venom_snake", ID, RANK)
                        .band(0.25).size(0.9f, 0.7f).speed(0.32).follow(22).shadow("wolf")
                        .cooldown(70).sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                // Lunging bite
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "lunge_bite", 12, 6, 10, 140, 2.5, 9, 11), 1.15, 1.05, 0.14, 2.2,
                                        0.2f, ParticleTypes.CRIT, ModSounds.creatureVoice("spider").ambient().get()),
                                // "Venom Spit": poison bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "venom_spit", 16, 4, 12, 200, 4.0, 14, 9), 0.75,
                                        ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("spider").hurt().get(),
                                        MobEffects.POISON, 140, 1))
                        .build(),

                // Temple Guardian
                CreatureDefinition.of("temple_guardian", ID, RANK)
                        .band(0.7).size(1.0f, 2.2f).speed(0.24).follow(26).shadow("soldier")
                        .cooldown(74).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                // "Stone Fist"
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "stone_fist", 22, 10, 18, 210, 3.4, 10), 1.40, 3.4, 1.2f, 1,
                                        ParticleTypes.CRIT, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_HEAVY_HIT.get()),
                                // "Ward Pulse"
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "ward_pulse", 24, 6, 20, 340, 0.0, 14, 7), 5.0, 0.3, 1.4f, 220, 0,
                                        14, ParticleTypes.ENCHANT, ModSounds.FX_CLANG.get()))
                        .build(),

                // Sszarek, the serpent priest (boss)
                CreatureDefinition.of("sszarek_serpent_priest", ID, RANK)
                        .tier(MobTier.BOSS).band(0.6).size(2.0f, 1.6f).speed(0.29).follow(42).shadow("soldier")
                        .cooldown(58).sounds(CreatureDefinition.SoundProfile.INSECT)
                        .phases(0.5f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                        .abilities(
                                // Coil crush
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "coil_crush", 20, 14, 16, 200, 4.2, 10), 1.10, 4.2, 1.0f, 2,
                                        ParticleTypes.CRIT, ParticleTypes.SNEEZE, ModSounds.FX_HEAVY_HIT.get()),
                                // Venom nova: poisoning cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "venom_nova", 24, 16, 18, 250, 0.0, 8, 9), 0.85, 7.5, 55.0, 0.4f, 4,
                                        ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("spider").hurt().get(),
                                        ConeAbility.MobEffectSpec.poison(180, 1)),
                                // Summons venom snakes
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "serpent_summons", 26, 6, 20, 400, 0.0, 24, 7),
                                        CreatureRegistry.mobType("venom_snake"), 3, 3.5, 8, 26,
                                        ParticleTypes.SNEEZE, ModSounds.FX_SUMMON.get()),
                                // Petrifying gaze
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "petrifying_gaze", 30, 4, 20, 280, 5.0, 22, 8), 1.5,
                                        ParticleTypes.ENCHANT, ModSounds.FX_CAST.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 160, 3),
                                // Killing ground hazard
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground", 26, 80, 12, 440, 0.0, 18, 7), 3.5, 0.16, 10, 12.0,
                                        ParticleTypes.CRIT, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // "Serpent's Strike"
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "serpents_strike", 14, 8, 12, 170, 3.0, 12, 9), 1.30, 1.2, 0.16, 3.2,
                                        0.8f, ParticleTypes.CRIT, ModSounds.creatureVoice("spider").ambient().get()),
                                // Priest's ward
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "priests_ward", 22, 6, 18, 320, 0.0, 16, 6), 5.5, 0.35, 1.4f, 240, 1,
                                        18, ParticleTypes.ENCHANT, ModSounds.FX_CLANG.get()),
                                // Coiling descent
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "coiling_descent", 22, 14, 16, 260, 5.0, 20, 8), 1.40, 3.4, 0.6, 1.2f,
                                        ParticleTypes.ITEM_SLIME, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("spider").hurt().get(), ModSounds.FX_EXPLOSION.value()))
                        .build()
        );

        // Registers the dungeon under ID with French and English names, rank D, and the integers
        // 12 and 28, whose meaning DungeonEntry defines. The list names the three ordinary
        // creature ids, and the final argument is the boss id. These strings repeat those passed
        // to CreatureDefinition.of above, so a renamed creature has to be changed in both places.
        // The venom snake is listed here and is also the boss's summon target, so its id is used
        // in three places in this class.
        ContentIndex.register(new DungeonEntry(ID, "Temple du Serpent", "Serpent Temple", RANK, 12, 28,
                List.of("serpent_cultist", "venom_snake", "temple_guardian"), "sszarek_serpent_priest"));
    }
}
