/*
 * Builds the rank E goblin dungeon: register() first passes four creature definitions to
 * CreatureRegistry.defineAll, then adds a DungeonEntry to ContentIndex that names those creatures
 * by id. Three definitions are regular goblins and one is the chieftain boss. Each definition
 * starts from CreatureDefinition.of with the shared ID and RANK, chains tuning setters and ends
 * with build(). The class keeps no state of its own, so everything it produces goes into those two
 * registries.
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

/**
 * Rank E · Ruines des Gobelins.
 */
public final class GoblinRuins {

    /**
     * Passed as the second argument of every CreatureDefinition.of call and as the first
     * DungeonEntry argument, so changing it here moves all four creatures and the entry together.
     */
    public static final String ID = "goblin_ruins";
    /**
     * One rank is reused for all four creatures and for the entry, so within this file the dungeon
     * and its mobs cannot end up with different ranks.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * Only static members exist here, so the constructor is private and the class is never
     * instantiated.
     */
    private GoblinRuins() {}

    /**
     * The creatures are defined before the index entry is registered, so when the entry is added
     * its id strings name creatures that have already been passed to the registry.
     */
    public static void register() {
        // Each ability is given as a lambda that calls new, so every call of a supplier yields a
        // fresh ability object instead of one shared instance. The chieftain's call_the_warren
        // looks up CreatureRegistry.mobType("goblin_scout") inside its lambda, so that lookup runs
        // only when the supplier is invoked and not while defineAll's arguments are evaluated.
        // Only the chieftain sets tier(MobTier.BOSS), phases(0.45f) and ENRAGED phase behaviour.
        // It carries eight abilities, while each regular goblin has two. The two ConeAbility uses
        // here pass null as the last argument.
        CreatureRegistry.defineAll(
                // Éclaireur
                CreatureDefinition.of("goblin_scout", ID, RANK)
                        .band(0.15).size(0.6f, 1.2f).speed(0.34).follow(28).shadow("goblin")
                        .cooldown(70).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("sling_shot", 14, 4, 10, 130, 5.0, 16.0, 9), 0.55, 1, 1.1f, 8.0f, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("alarm_shriek", 20, 6, 16, 320, 0.0, 18.0, 7), 5.0, 0.15, 0.5f, 160, 0, 16.0, ParticleTypes.NOTE, ModSounds.FX_CAST.get())
                        ).build(),
                // Brute
                CreatureDefinition.of("goblin_fighter", ID, RANK)
                        .band(0.55).size(0.7f, 1.4f).speed(0.29).follow(24).shadow("goblin")
                        .cooldown(60).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("shield_bash", 14, 6, 12, 150, 2.0, 8.0, 10), 1.15, 0.85, 0.14, 2.2, 0.9f, ParticleTypes.CRIT, ModSounds.FX_CLANG.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("reckless_swing", 20, 8, 16, 190, 3.2, 8), 1.3, 3.2, 0.5f, 1, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get())
                        ).build(),
                // Archer
                CreatureDefinition.of("goblin_archer", ID, RANK)
                        .band(0.35).size(0.6f, 1.3f).speed(0.30).follow(32).shadow("goblinarc")
                        .cooldown(75).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("arrow_volley", 18, 12, 14, 200, 6.0, 22.0, 10), 0.85, 3, 1.5f, 10.0f, 5, ParticleTypes.CRIT, ModSounds.FX_CHARGE.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("scatter_shot", 12, 6, 14, 170, 0.0, 5.0, 7), 1.1, 4.0, 35.0, 0.7f, 3, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get(), null)
                        ).build(),
                // Boss : Chef Gruk
                CreatureDefinition.of("goblin_chieftain_gruk", ID, RANK)
                        .tier(MobTier.BOSS).band(0.5).size(1.2f, 2.3f).speed(0.30).follow(40).shadow("goblin")
                        .cooldown(58).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("cleaving_axe", 18, 14, 16, 190, 3.8, 10), 1.15, 3.8, 0.9f, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("warcry", 22, 6, 18, 340, 0.0, 20.0, 7), 5.5, 0.35, 1.1f, 220, 0, 18.0, ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("boulder_toss", 24, 4, 18, 240, 5.0, 20.0, 8), 1.4, ParticleTypes.SMOKE, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_warren", 26, 6, 20, 420, 0.0, 24.0, 6), CreatureRegistry.mobType("goblin_scout"), 3, 3.0, 6, 24.0, ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 3.0, 0.16, 10, 12.0, ParticleTypes.SWEEP_ATTACK, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("chieftains_bash", 14, 8, 14, 180, 3.0, 10.0, 9), 1.25, 1.1, 0.16, 2.6, 1.2f, ParticleTypes.CRIT, ModSounds.FX_CLANG.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("warband_scatter", 16, 8, 16, 210, 0.0, 6.0, 8), 1.0, 5.5, 60.0, 1.4f, 3, ParticleTypes.SWEEP_ATTACK, ModSounds.FX_SWEEP.get(), null),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("javelin_barrage", 18, 12, 14, 220, 6.0, 22.0, 8), 0.8, 3, 1.5f, 10.0f, 5, ParticleTypes.CRIT, ModSounds.FX_CHARGE.value())
                        ).build()
        );
        // The entry gives a French and an English display name. The list holds the three regular
        // creature ids and the last argument holds the boss id. Each of these repeats a string
        // passed to CreatureDefinition.of above, so renaming a creature means editing both places,
        // or the entry will name an id that no definition uses.
        ContentIndex.register(new DungeonEntry(ID, "Ruines des Gobelins", "Goblin Ruins", RANK, 4, 14,
                List.of("goblin_scout", "goblin_fighter", "goblin_archer"), "goblin_chieftain_gruk"));
    }
}
