/*
 * Defines the four Death Marsh creatures in one registry call, then publishes a dungeon entry that
 * groups them by string id. register() is the only entry point. It hands
 * CreatureRegistry.defineAll one built CreatureDefinition per creature, each with its own list of
 * ability factories. Afterwards it registers a DungeonEntry that names three regular creatures
 * and, separately, the boss. ID and RANK are shared by every definition and by the entry. The
 * mirelord's summon refers to swamp_ghoul by id, a creature defined in the same defineAll call.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.BurrowAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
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

/** Death Marsh ({@code death_marsh}) — rank C · floors 28-48. Registers the marsh creatures
 *  and the dungeon entry. */
public final class DeathMarsh {

    /**
     * The same string is passed as the owning dungeon to every CreatureDefinition.of call below
     * and as the first field of the DungeonEntry. Renaming it moves all of them together; the
     * creature ids themselves are separate literal strings.
     */
    public static final String ID = "death_marsh";
    /**
     * Every creature in this file and the dungeon entry share this one rank. ELITE and BOSS are
     * set per creature through tier(), not by changing this value.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * Private and empty, so the class is only a holder for the static register method and its two
     * constants.
     */
    private DeathMarsh() {}

    /**
     * Takes no input and returns nothing. All its effects go through CreatureRegistry and
     * ContentIndex: first the creature definitions, then the entry that refers to them by id.
     */
    public static void register() {
        // Each ability is given as a lambda, so its constructor, its AbilitySpec and the ModSounds
        // lookups run only when that supplier is invoked, not while register executes, and every
        // invocation builds a new ability object. The same deferral holds for
        // CreatureRegistry.mobType("swamp_ghoul") inside the mirelord's summon. In each
        // CleaveAbility here, the fifth meleeSpecial number equals the cleave's second argument
        // (mud_slam 4.4 and 4.4, death_roll 3.4, sinking_field 6.0); raise_the_bog likewise
        // repeats 26.0. tail_sweep passes null where rot_breath and miasma pass a poison
        // MobEffectSpec. FX_EXPLOSION is read with value(), the other sounds with get().
        CreatureRegistry.defineAll(

                // ---- Swamp Ghoul : undead humanoid with a grabbing lunge and a poisoning breath.
                CreatureDefinition.of("swamp_ghoul", ID, RANK).band(0.40)
                        .size(0.8f, 1.9f).speed(0.27).follow(28.0).shadow("soldier").cooldown(64)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "mire_grab", 18, 8, 14, 180, 2.5, 10.0, 10),
                                        1.25, 0.85, 0.12, 2.8, 0.4f,
                                        ParticleTypes.SNEEZE,
                                        ModSounds.creatureVoice("undead").ambient().get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "rot_breath", 20, 12, 16, 240, 0.0, 6.0, 8),
                                        0.6, 5.5, 46.0, 0.2f, 4,
                                        ParticleTypes.SNEEZE,
                                        ModSounds.creatureVoice("undead").hurt().get(),
                                        ConeAbility.MobEffectSpec.poison(170, 1)))
                        .build(),

                // ---- Bog Beast : ELITE beast with a mud slam and a burrow ambush.
                CreatureDefinition.of("bog_beast", ID, RANK).tier(MobTier.ELITE).band(0.60)
                        .size(1.6f, 1.6f).speed(0.28).follow(32.0).shadow("bear").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "mud_slam", 22, 12, 18, 210, 4.4, 10),
                                        1.2, 4.4, 1.4f, 1,
                                        ParticleTypes.SPLASH,
                                        ParticleTypes.EXPLOSION,
                                        ModSounds.FX_RUBBLE.get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial(
                                        "submerge", 20, 12, 16, 260, 4.0, 20.0, 9),
                                        1.5, 3.2, 2.2, 1.0f,
                                        ParticleTypes.SPLASH,
                                        ModSounds.FX_RUBBLE.get(),
                                        ModSounds.FX_RUBBLE.get()))
                        .build(),

                // ---- Rotting Crocodile : beast with a multi-hit death roll and a tail sweep.
                CreatureDefinition.of("rotting_crocodile", ID, RANK).band(0.70)
                        .size(1.8f, 1.0f).speed(0.29).follow(30.0).shadow("wolf").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "death_roll", 18, 22, 16, 220, 3.4, 10),
                                        0.75, 3.4, 0.5f, 4,
                                        ParticleTypes.SPLASH,
                                        ParticleTypes.CRIT,
                                        ModSounds.FX_HEAVY_HIT.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "tail_sweep", 20, 8, 16, 200, 0.0, 5.5, 9),
                                        1.15, 5.0, 60.0, 1.8f, 3,
                                        ParticleTypes.SPLASH,
                                        ModSounds.FX_STOMP.get(), null))
                        .build(),

                // ---- The Mirelord : BOSS, one phase threshold at 45 % health, blighted phase
                // behaviour; summons swamp ghouls.
                CreatureDefinition.of("mirelord", ID, RANK).tier(MobTier.BOSS).band(0.70)
                        .size(1.6f, 2.8f).speed(0.26).follow(46.0).shadow("highorc").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "drowning_grasp", 24, 4, 18, 250, 5.0, 22.0, 9),
                                        1.3,
                                        ParticleTypes.SPLASH,
                                        ModSounds.FX_RUBBLE.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 180, 2),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "miasma", 24, 18, 18, 250, 0.0, 9.0, 9),
                                        0.9, 8.5, 55.0, 0.4f, 4,
                                        ParticleTypes.SNEEZE,
                                        ModSounds.creatureVoice("undead").hurt().get(),
                                        ConeAbility.MobEffectSpec.poison(220, 2)),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "raise_the_bog", 26, 6, 20, 400, 0.0, 26.0, 8),
                                        CreatureRegistry.mobType("swamp_ghoul"), 3, 4.0,
                                        7, 26.0, ParticleTypes.SPLASH,
                                        ModSounds.FX_SUMMON.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "sinking_field", 28, 12, 20, 280, 6.0, 8),
                                        1.25, 6.0, 1.5f, 2,
                                        ParticleTypes.SPLASH,
                                        ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.0, 0.16, 10, 12.0,
                                        ParticleTypes.SPLASH,
                                        ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial(
                                        "bulwark",
                                        20, 6, 14, 520, 0.0, 24.0, 5),
                                        110.0f, 0.25f, 200, 70,
                                        ParticleTypes.SPLASH,
                                        ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial(
                                        "mire_ambush", 18, 12, 16, 280, 4.0, 24.0, 8),
                                        1.2, 3.6, 2.4, 1.2f,
                                        ParticleTypes.SPLASH,
                                        ModSounds.FX_RUBBLE.get(),
                                        ModSounds.FX_RUBBLE.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "swamp_dirge", 24, 6, 18, 340, 0.0, 20.0, 6),
                                        6.5, 0.35, 1.2f, 300, 1, 22.0,
                                        ParticleTypes.SNEEZE,
                                        ModSounds.creatureVoice("undead").hurt().get()))
                        .build()
        );

        // Arguments in order: ID, a French and an English display name, RANK, then 28 and 48,
        // matching the floors in the class comment. List.of gives an unmodifiable list and throws
        // on a null element. The boss mirelord is passed on its own, not in the list. Each string
        // matches an id given to CreatureDefinition.of above.
        ContentIndex.register(new DungeonEntry(
                ID, "Marais de la Mort", "Death Marsh", RANK, 28, 48,
                List.of("swamp_ghoul", "bog_beast", "rotting_crocodile"),
                "mirelord"));
    }
}
