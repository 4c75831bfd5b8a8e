/*
 * Builds the rank E wolf cave: register() passes four creature definitions to
 * CreatureRegistry.defineAll, then adds a DungeonEntry to ContentIndex that names them by id.
 * Three definitions are a wolf, a spider-like gnawer and a rat, and the fourth is the alpha boss.
 * Each definition chains tuning setters on CreatureDefinition.of with the shared ID and RANK and
 * ends with build(). The class holds no state, so its only output goes to the two registries.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BurrowAbility;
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

/**
 * Rank E · Grotte des Crocs Gris — loup / araignées.
 */
public final class GreyFangCave {

    /**
     * Used as the dungeon argument of every CreatureDefinition.of call and as the entry's id, so
     * the four creatures and the entry always share it.
     */
    public static final String ID = "grey_fang_cave";
    /**
     * A single rank shared by the creatures and the entry, so they cannot disagree within this
     * file.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * Only static members exist, so the constructor is private and no instance is ever created.
     */
    private GreyFangCave() {}

    /**
     * Creature definitions go in first and the index entry second, so when the entry is added the
     * ids it lists already have definitions passed to the registry.
     */
    public static void register() {
        // Abilities are lambdas that construct a new object on each call, so no ability instance
        // is shared. Two cone attacks end with a blindness MobEffectSpec instead of null:
        // grit_spray and the boss's dust_kick. scurry_dash passes null in the particle position
        // that the other lunges fill. Each burrow ability passes FX_RUBBLE for both of its sound
        // arguments. The boss's call_the_pack resolves CreatureRegistry.mobType("grey_fang")
        // inside its supplier, so that lookup waits until the ability is actually constructed.
        // Only alpha_grey_fang sets tier(MobTier.BOSS), phases(0.4f) and ENRAGED behaviour, and it
        // has eight abilities against two for each regular creature.
        CreatureRegistry.defineAll(
                // Crocs Gris (loup)
                CreatureDefinition.of("grey_fang", ID, RANK)
                        .band(0.55).size(0.9f, 1.0f).speed(0.32).follow(24).shadow("wolf")
                        .cooldown(60).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("fang_rush", 12, 6, 10, 140, 3.0, 9.0, 10), 1.35, 0.95, 0.18, 2.4, 0.35f, ParticleTypes.CRIT, ModSounds.creatureVoice("beast").ambient().get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("howling_pounce", 18, 14, 12, 220, 4.0, 12.0, 6), 1.6, 2.2, 0.52, 0.5f, ParticleTypes.SMOKE, ParticleTypes.CLOUD, ModSounds.FX_HOWL.get(), ModSounds.FX_EXPLOSION.value())
                        ).build(),
                // Rongeur de Grotte (araignée)
                CreatureDefinition.of("cave_gnawer", ID, RANK)
                        .band(0.3).size(0.8f, 0.8f).speed(0.27).follow(20).shadow("wolf")
                        .cooldown(70).sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("gnaw_frenzy", 14, 18, 12, 160, 2.6, 10), 0.55, 2.6, 0.1f, 3, ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR, ModSounds.creatureVoice("spider").step().get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("burrow_strike", 16, 10, 14, 260, 3.0, 16.0, 7), 1.5, 2.4, 1.8, 0.4f, ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), ModSounds.FX_RUBBLE.get())
                        ).build(),
                // Rat de Pierre (vermine)
                CreatureDefinition.of("stone_rat", ID, RANK)
                        .band(0.0).size(0.6f, 0.5f).speed(0.35).follow(16).shadow("wolf")
                        .cooldown(90).sounds(CreatureDefinition.SoundProfile.VERMIN)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("grit_spray", 16, 10, 14, 240, 1.5, 5.0, 8), 0.35, 4.5, 40.0, 0.15f, 5, ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), ConeAbility.MobEffectSpec.blindness(80)),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("scurry_dash", 8, 5, 8, 100, 2.5, 8.0, 12), 0.8, 1.05, 0.14, 1.8, 0.1f, null, ModSounds.creatureVoice("vermin").ambient().get())
                        ).build(),
                // Boss : Alpha
                CreatureDefinition.of("alpha_grey_fang", ID, RANK)
                        .tier(MobTier.BOSS).band(0.6).size(1.9f, 1.9f).speed(0.33).follow(40).shadow("wolf")
                        .cooldown(55).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .phases(0.4f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("predator_charge", 20, 8, 14, 180, 4.0, 14.0, 10), 1.5, 1.25, 0.2, 3.2, 0.9f, ParticleTypes.CRIT, ModSounds.creatureVoice("beast").ambient().get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("claw_cyclone", 18, 20, 16, 200, 4.2, 9), 0.95, 4.2, 0.8f, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("alpha_howl", 24, 6, 20, 380, 0.0, 20.0, 6), 6.0, 0.4, 1.4f, 200, 0, 18.0, ParticleTypes.CLOUD, ModSounds.FX_HOWL.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("moon_pounce", 22, 16, 16, 260, 5.0, 20.0, 8), 1.8, 3.4, 0.62, 1.1f, ParticleTypes.SMOKE, ParticleTypes.EXPLOSION, ModSounds.FX_HOWL.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 3.0, 0.16, 10, 12.0, ParticleTypes.CRIT, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("dust_kick", 14, 8, 14, 220, 0.0, 5.5, 7), 0.5, 5.0, 45.0, 0.3f, 4, ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), ConeAbility.MobEffectSpec.blindness(100)),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("ambush_dig", 16, 10, 14, 260, 3.5, 18.0, 7), 1.4, 2.8, 2.0, 0.6f, ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), ModSounds.FX_RUBBLE.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_pack", 20, 6, 16, 400, 0.0, 22.0, 5), CreatureRegistry.mobType("grey_fang"), 2, 3.5, 4, 22.0, ParticleTypes.CLOUD, ModSounds.FX_HOWL.get())
                        ).build()
        );
        // The entry carries the French and English names, the three regular ids and the boss id
        // last. These strings duplicate the ids given to CreatureDefinition.of above, so a rename
        // has to be made in both places to keep them matching.
        ContentIndex.register(new DungeonEntry(ID, "Grotte des Crocs Gris", "Grey Fang Cave", RANK, 3, 12,
                List.of("grey_fang", "cave_gnawer", "stone_rat"), "alpha_grey_fang"));
    }
}
