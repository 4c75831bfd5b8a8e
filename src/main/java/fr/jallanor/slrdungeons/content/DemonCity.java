/*
 * Defines the six Demon City creatures in one registry call, then publishes a dungeon entry that
 * names five of them as regular troops and the sixth as boss. It follows the same pattern as
 * DeathMarsh: register() passes fully built CreatureDefinitions, each with a list of ability
 * factories, to CreatureRegistry.defineAll, then registers a DungeonEntry under the shared ID and
 * RANK. Two of the creatures are ELITE. The boss carries eight abilities, two of which refer back
 * to demon_soldier by id.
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
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** Demon City ({@code demon_city}) — rank A · floors 78-106. Registers the demon troops
 *  and the dungeon entry. */
public final class DemonCity {

    /**
     * Used as the owning dungeon in every CreatureDefinition.of call and as the DungeonEntry id.
     * Changing it re-homes every creature below at once; the creature ids stay as literal strings.
     */
    public static final String ID = "demon_city";
    /**
     * One rank for the whole dungeon, creatures and entry alike. demon_sorcerer, demon_captain and
     * the prince differ only through tier(), not through this value.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private and empty, so the class cannot be instantiated and serves only as a holder for
     * register and its constants.
     */
    private DemonCity() {}

    /**
     * Has no parameters or return value. It first defines the creatures, then registers the entry
     * whose id strings point at them, so all its work lands in CreatureRegistry and ContentIndex.
     */
    public static void register() {
        // Abilities are supplier lambdas: each constructor, each AbilitySpec, every ModSounds
        // get() or value() call and both CreatureRegistry.mobType("demon_soldier") lookups run
        // only when a supplier is invoked, and each invocation yields a new ability. The prince's
        // killing_ground and bulwark specs repeat the mirelord's numbers exactly, and only their
        // own arguments differ: 4.5 against 4.0, and 250.0f against 110.0f, with FLAME instead of
        // SPLASH. Each CleaveAbility repeats its fifth meleeSpecial number as its second argument
        // (shield_press 4.0, princes_cleave 6.5), and summon_the_legion repeats 28.0. burning_howl
        // and infernal_domain pass null as the cone's last argument, where Death Marsh cones pass
        // a poison spec. FX_EXPLOSION and FX_CHARGE are read with value(), the rest with get().
        // Phase thresholds are listed from high to low.
        CreatureRegistry.defineAll(

                // ---- Demon Soldier : humanoid with a hellblade lunge and a shield press.
                CreatureDefinition.of("demon_soldier", ID, RANK).band(0.50)
                        .size(0.9f, 2.1f).speed(0.29).follow(32.0).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "hellblade", 18, 8, 14, 180, 3.0, 13.0, 10),
                                        1.35, 1.15, 0.16, 3.2, 1.0f,
                                        ParticleTypes.FLAME,
                                        ModSounds.creatureVoice("ember").hurt().get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "shield_press", 22, 10, 18, 210, 4.0, 9),
                                        1.2, 4.0, 1.6f, 1,
                                        ParticleTypes.FLAME,
                                        ParticleTypes.CRIT,
                                        ModSounds.FX_CLANG.get()))
                        .build(),

                // ---- Demon Archer : ranged humanoid with two arrow volleys.
                CreatureDefinition.of("demon_archer", ID, RANK).band(0.45)
                        .size(0.8f, 2.0f).speed(0.30).follow(42.0).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial(
                                        "hellfire_arrow", 22, 14, 16, 220, 7.0, 30.0, 10),
                                        1.0, 4, 1.8f, 12.0f, 4,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_CHARGE.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial(
                                        "pinning_volley", 26, 6, 18, 260, 6.0, 30.0, 7),
                                        1.8, 1, 2.4f, 3.0f, 6,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_SHOOT.get()))
                        .build(),

                // ---- Hellhound : fast beast with an ember pounce and a burning howl cone.
                CreatureDefinition.of("hellhound", ID, RANK).band(0.45)
                        .size(1.3f, 1.4f).speed(0.37).follow(34.0).shadow("wolf").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "ember_pounce", 14, 12, 12, 160, 5.0, 22.0, 11),
                                        1.4, 2.8, 0.7, 0.8f,
                                        ParticleTypes.FLAME,
                                        ParticleTypes.LAVA,
                                        ModSounds.creatureVoice("beast").ambient().get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "burning_howl", 20, 12, 16, 240, 0.0, 7.0, 8),
                                        0.9, 6.5, 50.0, 0.4f, 4,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_HOWL.get(), null))
                        .build(),

                // ---- Demon Sorcerer : ELITE caster with an infernal bolt and a flame ward.
                CreatureDefinition.of("demon_sorcerer", ID, RANK).tier(MobTier.ELITE).band(0.60)
                        .size(0.9f, 2.2f).speed(0.28).follow(42.0).shadow("soldier").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "infernal_bolt", 22, 4, 18, 210, 6.0, 28.0, 10),
                                        1.5,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "flame_ward", 24, 6, 18, 340, 0.0, 20.0, 7),
                                        6.5, 0.35, 1.4f, 320, 1, 20.0,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_CAST.get()))
                        .build(),

                // ---- Demon Captain : ELITE officer with a rallying order and a cleaving charge.
                CreatureDefinition.of("demon_captain", ID, RANK).tier(MobTier.ELITE).band(0.70)
                        .size(1.2f, 2.5f).speed(0.30).follow(38.0).shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "captains_order", 22, 6, 18, 320, 0.0, 22.0, 8),
                                        7.0, 0.4, 1.5f, 320, 1, 22.0,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_ROAR.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "cleaving_charge", 22, 10, 16, 200, 4.0, 18.0, 10),
                                        1.55, 1.3, 0.18, 3.8, 1.6f,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_ROAR.get()))
                        .build(),

                // ---- Azrakar Demon Prince : BOSS, phase thresholds at 65 % and 35 % health,
                // infernal phase behaviour; summons and rallies demon soldiers.
                CreatureDefinition.of("azrakar_demon_prince", ID, RANK).tier(MobTier.BOSS).band(0.80)
                        .size(1.8f, 3.2f).speed(0.30).follow(54.0).shadow("highorc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.65f, 0.35f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "princes_cleave", 26, 18, 20, 250, 6.5, 10),
                                        1.5, 6.5, 2.0f, 3,
                                        ParticleTypes.FLAME,
                                        ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "hellfire_rain", 28, 4, 20, 260, 7.0, 32.0, 9),
                                        1.9,
                                        ParticleTypes.LAVA,
                                        ModSounds.FX_SHOOT.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "summon_the_legion",
                                        28, 6, 20, 420, 0.0, 28.0, 8),
                                        CreatureRegistry.mobType("demon_soldier"), 4, 4.5, 8,
                                        28.0, ParticleTypes.FLAME,
                                        ModSounds.FX_SUMMON.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "infernal_domain", 30, 20, 22, 290, 0.0, 12.0, 8),
                                        1.25, 11.0, 60.0, 1.0f, 4,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_ROAR.get(), null),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground",
                                        26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.5, 0.16, 10, 12.0,
                                        ParticleTypes.FLAME,
                                        ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial(
                                        "bulwark",
                                        20, 6, 14, 520, 0.0, 24.0, 5),
                                        250.0f, 0.25f, 200, 70,
                                        ParticleTypes.FLAME,
                                        ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial(
                                        "last_stand",
                                        30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("demon_soldier"), 3, 4.5, 0.5,
                                        300, ParticleTypes.FLAME,
                                        ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "princes_wrath",
                                        22, 12, 18, 250, 6.0, 26.0, 9),
                                        1.75, 1.55, 0.2, 4.6, 2.2f,
                                        ParticleTypes.FLAME,
                                        ModSounds.FX_ROAR.get()))
                        .build()
        );

        // Arguments in order: ID, a French and an English display name, RANK, then 78 and 106,
        // matching the floors in the class comment. The five ids in the unmodifiable List.of are
        // the regular troops. azrakar_demon_prince is passed on its own as the last argument, so
        // it is not in that list. Every string here matches an id given to CreatureDefinition.of
        // above, including demon_soldier, which the prince also summons and rallies.
        ContentIndex.register(new DungeonEntry(
                ID, "Cité des Démons", "Demon City", RANK, 78, 106,
                List.of("demon_soldier", "demon_archer", "hellhound", "demon_sorcerer",
                        "demon_captain"),
                "azrakar_demon_prince"));
    }
}
