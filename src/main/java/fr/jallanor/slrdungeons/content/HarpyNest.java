/*
 * Builds the rank D harpy dungeon: register() passes four winged creatures to
 * CreatureRegistry.defineAll, then adds a DungeonEntry to ContentIndex that lists them by id.
 * Three are regular harpies and one is the Aella boss. Every definition starts from
 * CreatureDefinition.of with the shared ID and RANK, uses the WINGED sound profile and the
 * "soldier" shadow, and ends with build(). No state is kept in the class, so all results go to the
 * two registries.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** Rank D · Nid des Harpies — aérien / ailes. */
public final class HarpyNest {

    /**
     * Second argument of every CreatureDefinition.of call and first argument of the entry, so the
     * four creatures and the dungeon entry share one id.
     */
    public static final String ID = "harpy_nest";
    /**
     * Reused for every creature and for the entry, so they stay on the same rank within this file.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * Only static members exist, so the private constructor keeps the class from being
     * instantiated.
     */
    private HarpyNest() {}

    /**
     * Definitions are registered before the index entry, so each id that the entry lists has
     * already been passed to the registry when the entry is added.
     */
    public static void register() {
        // Each ability supplier is a lambda calling new, so every call gives a fresh ability
        // object. sonic_screech is the only cone in this file that ends with a blindness
        // MobEffectSpec; the other two cones pass null. wind_queens_call passes 1 in the
        // HowlAbility position where updraft passes 0. The boss's killing_ground uses 3.5 for its
        // first value after the spec, where the other two bosses use 3.0. call_the_flock resolves
        // CreatureRegistry.mobType("harpy") inside its supplier, so that lookup happens only when
        // the ability is built. Only Aella sets tier(MobTier.BOSS), phases(0.45f) and ENRAGED
        // behaviour, with eight abilities against two for each regular harpy.
        CreatureRegistry.defineAll(
                // Harpie
                CreatureDefinition.of("harpy", ID, RANK)
                        .band(0.40).size(1.0f, 1.4f).speed(0.33).follow(30).shadow("soldier")
                        .cooldown(64).sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("dive_talons", 14, 10, 12, 160, 4.0, 14.0, 11), 1.25, 2.0, 0.6, 0.5f, ParticleTypes.CLOUD, ParticleTypes.CRIT, ModSounds.FX_WINGS.get(), ModSounds.FX_BITE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("wing_gust", 18, 8, 14, 200, 0.0, 6.0, 8), 0.55, 5.5, 45.0, 1.6f, 3, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get(), null)
                        ).build(),
                // Chasseresse
                CreatureDefinition.of("harpy_hunter", ID, RANK)
                        .band(0.55).size(1.1f, 1.5f).speed(0.31).follow(34).shadow("soldier")
                        .cooldown(68).sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("snatch", 16, 8, 12, 170, 3.0, 12.0, 10), 1.3, 1.1, 0.3, 2.6, 1.4f, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("feather_volley", 18, 12, 14, 210, 6.0, 22.0, 9), 0.8, 3, 1.4f, 12.0f, 5, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get())
                        ).build(),
                // Screecher
                CreatureDefinition.of("wind_screecher", ID, RANK)
                        .band(0.3).size(0.9f, 1.2f).speed(0.36).follow(28).shadow("soldier")
                        .cooldown(76).sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("sonic_screech", 18, 10, 16, 250, 0.0, 7.0, 9), 0.45, 6.5, 50.0, 0.3f, 4, ParticleTypes.NOTE, ModSounds.creatureVoice("winged").ambient().get(), ConeAbility.MobEffectSpec.blindness(100)),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("updraft", 22, 6, 16, 320, 0.0, 16.0, 7), 5.5, 0.2, 1.8f, 200, 0, 16.0, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get())
                        ).build(),
                // Boss Aella (groupe + cyclone + vol)
                CreatureDefinition.of("aella_queen_of_talons", ID, RANK)
                        .tier(MobTier.BOSS).band(0.6).size(1.9f, 2.2f).speed(0.34).follow(44).shadow("soldier")
                        .cooldown(56).sounds(CreatureDefinition.SoundProfile.WINGED)
                        .phases(0.45f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("talon_storm", 18, 18, 16, 200, 4.0, 10), 0.9, 4.0, 0.7f, 3, ParticleTypes.CLOUD, ParticleTypes.CRIT, ModSounds.FX_BITE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("cyclone", 22, 14, 18, 240, 0.0, 9.0, 9), 0.9, 8.5, 55.0, 2.2f, 4, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get(), null),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_flock", 26, 6, 20, 400, 0.0, 26.0, 7), CreatureRegistry.mobType("harpy"), 3, 4.0, 7, 26.0, ParticleTypes.CLOUD, ModSounds.creatureVoice("winged").ambient().get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("skyfall_dive", 24, 16, 18, 260, 6.0, 24.0, 9), 1.7, 3.4, 0.75, 1.6f, ParticleTypes.CLOUD, ParticleTypes.EXPLOSION, ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 3.5, 0.16, 10, 12.0, ParticleTypes.CLOUD, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("queens_snatch", 18, 10, 14, 190, 4.0, 16.0, 9), 1.3, 1.3, 0.3, 3.2, 1.8f, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("talon_rain", 18, 14, 14, 210, 6.0, 24.0, 8), 0.85, 4, 1.5f, 12.0f, 4, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("wind_queens_call", 20, 6, 16, 300, 0.0, 18.0, 6), 6.5, 0.3, 2.6f, 220, 1, 20.0, ParticleTypes.CLOUD, ModSounds.creatureVoice("winged").ambient().get())
                        ).build()
        );
        // The entry gives a French and an English name, then the three regular creature ids and
        // the boss id last. Each of these repeats a CreatureDefinition.of id above, so renaming a
        // creature requires editing both places to keep them in step.
        ContentIndex.register(new DungeonEntry(ID, "Nid des Harpies", "Harpy Nest", RANK, 14, 30,
                List.of("harpy", "harpy_hunter", "wind_screecher"), "aella_queen_of_talons"));
    }
}
