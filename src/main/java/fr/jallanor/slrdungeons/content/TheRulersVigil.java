/*
 * Builds one dungeon's content and registers it: the register method builds five creature
 * definitions and hands them to CreatureRegistry in a single defineAll call, then records a
 * DungeonEntry with ContentIndex that ties the dungeon id to four mob ids and one boss id. Each
 * creature is described only by chained builder settings and a list of ability suppliers; the four
 * mobs get five abilities each and the boss gets eleven. The ID and RANK constants are the only
 * state the definitions and the entry share. Creature definitions are handed over before the entry
 * is registered, inside the same call.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CreatureSignatureAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.PatternSequenceAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SequencePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SignaturePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SovereignAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;

/**
 * Donjon de rang God. Quatre mobs de donjon ({@code vigil_apostle},
 * {@code silent_executioner}, {@code vigil_construct}, {@code broken_herald}) et un
 * boss, {@code ashkariel_last_of_the_rulers}, qui change de phase à 75 %, 50 % et
 * 25 % de ses points de vie.
 */
public final class TheRulersVigil {

    /**
     * Dungeon id, passed as the second argument of every CreatureDefinition.of call and as the
     * first argument of the DungeonEntry, so all five creatures and the entry carry the same
     * string; changing it here changes all six uses at once.
     */
    public static final String ID = "the_rulers_vigil";

    /**
     * Rank shared by the five creature definitions and the dungeon entry. Differences in strength
     * between creatures come from tier instead: vigil_construct and broken_herald set ELITE, the
     * boss sets BOSS, and vigil_apostle and silent_executioner make no tier call at all.
     */
    private static final DungeonRank RANK = DungeonRank.GOD;

    /**
     * Private and empty so the class cannot be instantiated; every member is static.
     */
    private TheRulersVigil() {
    }

    /**
     * Works in two steps, in this order: one defineAll call with the five built definitions, then
     * one ContentIndex.register call with the entry that lists them. Each mob carries two
     * PatternSequenceAbility ids ending in _echo and _surge plus a CreatureSignatureAbility, but
     * the suffix does not pick the pattern: the SequencePattern argument does. For example,
     * vigil_apostle's echo is TRIAD and its surge is SURGE, while vigil_construct's echo is SURGE
     * and its surge is FAN. Renaming an ability therefore never changes its shape.
     */
    public static void register() {
        // Each ability is given as a lambda, so its constructor and the AbilitySpec inside it run
        // only when the supplier is invoked, and each invocation yields a new object instead of
        // one shared instance. The same holds for the CreatureRegistry.mobType("vigil_apostle")
        // lookups in the boss's summon and rally abilities: they are evaluated when those
        // suppliers run, not while defineAll's argument list is built. Several abilities repeat
        // the same literals: radiant_lash, sanctified_axe and saints_verdict share one
        // CleaveAbility setup; silence and saints_wrath one ConeAbility setup; black_halo,
        // pillar_of_light and killing_ground one GroundHazardAbility setup; fallen_wings and
        // descent one LeapAbility setup.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("vigil_apostle", ID, RANK)
                        .geometry("vigil_apostle").band(0.4).size(1.0f, 2.3f).speed(0.29).follow(40).renderScale(1.06f)
                        .shadow("soldier").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_apostle_echo", 36, 48, 30, 480, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 7.0, 0.32, ParticleTypes.END_ROD),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_apostle_surge", 36, 40, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.END_ROD),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_apostle", 40, 8, 28, 360, 0.0, 18.0, 9),
                                        SignaturePattern.SIGIL, 3.0, 0.6, ParticleTypes.END_ROD),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("radiant_lash", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3,
                                        ParticleTypes.END_ROD, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("broken_prayer", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8f, 300, 1, 24.0,
                                        ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()))
                        .build(),

                CreatureDefinition.of("silent_executioner", ID, RANK)
                        .geometry("silent_executioner").band(0.5).size(1.2f, 2.6f).speed(0.28).follow(36).renderScale(1.06f)
                        .shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_silent_executioner_echo", 36, 44, 30, 480, 0.0, 8.0, 7),
                                        SequencePattern.FAN, 8.0, 0.32, ParticleTypes.END_ROD),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_silent_executioner_surge", 36, 48, 30, 560, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 7.0, 0.32, ParticleTypes.END_ROD),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_silent_executioner", 36, 8, 28, 360, 0.0, 10.0, 9),
                                        SignaturePattern.LINE, 10.0, 0.6, ParticleTypes.END_ROD),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("sanctified_axe", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3,
                                        ParticleTypes.END_ROD, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("silence", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_POWER_UP.get(), null))
                        .build(),

                CreatureDefinition.of("vigil_construct", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("vigil_construct").band(0.65).size(1.3f, 2.8f).speed(0.24).follow(36).renderScale(1.06f)
                        .shadow("highorc").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_construct_echo", 36, 40, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.END_ROD),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_construct_surge", 36, 44, 30, 560, 0.0, 8.0, 7),
                                        SequencePattern.FAN, 8.0, 0.32, ParticleTypes.END_ROD),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_vigil_construct", 40, 8, 28, 360, 0.0, 6.0, 9),
                                        SignaturePattern.RING, 6.0, 0.6, ParticleTypes.END_ROD),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("judgement_beam", 24, 4, 18, 240, 5.0, 28.0, 10),
                                        1.6, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("aegis", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        220f, 0.25f, 200, 70, ParticleTypes.END_ROD,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),

                CreatureDefinition.of("broken_herald", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("broken_herald").band(0.72).size(2.0f, 2.8f).speed(0.33).follow(42).renderScale(1.06f)
                        .shadow("highorc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_broken_herald_echo", 36, 44, 30, 480, 0.0, 8.0, 7),
                                        SequencePattern.FAN, 8.0, 0.32, ParticleTypes.END_ROD),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_broken_herald_surge", 36, 40, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.END_ROD),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_broken_herald", 36, 8, 28, 360, 0.0, 7.0, 9),
                                        SignaturePattern.BREATH, 7.0, 0.6, ParticleTypes.END_ROD),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("fallen_wings", 22, 14, 16, 260, 6.0, 26.0, 9),
                                        1.5, 3.6, 0.9, 1.4f,
                                        ParticleTypes.END_ROD, ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.FX_POWER_UP.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("black_halo", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.END_ROD,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()))
                        .build(),

                CreatureDefinition.of("ashkariel_last_of_the_rulers", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("ashkariel_last_of_the_rulers").band(0.9).size(1.9f, 3.5f).speed(0.29).follow(58).renderScale(1.06f)
                        .shadow("highorc").cooldown(44)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.75f, 0.5f, 0.25f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_ashkariel_last_of_the_rulers_echo", 44, 48, 30, 480, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 9.0, 0.4, ParticleTypes.END_ROD),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_ashkariel_last_of_the_rulers_surge", 44, 40, 30, 560, 0.0, 9.0, 7),
                                        SequencePattern.SURGE, 9.0, 0.4, ParticleTypes.END_ROD),
                                () -> new SovereignAbility(
                                        AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12),
                                        ParticleTypes.END_ROD),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("saints_verdict", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3,
                                        ParticleTypes.END_ROD, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("saints_wrath", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_POWER_UP.get(), null),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("pillar_of_light", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.END_ROD,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("descent", 22, 14, 16, 260, 6.0, 26.0, 9),
                                        1.5, 3.6, 0.9, 1.4f,
                                        ParticleTypes.END_ROD, ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.FX_POWER_UP.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("choir_of_the_fallen", 30, 6, 22, 440, 0.0, 30.0, 8),
                                        CreatureRegistry.mobType("vigil_apostle"), 4, 5.0, 8, 30.0,
                                        ParticleTypes.END_ROD, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.END_ROD,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        400f, 0.25f, 200, 70, ParticleTypes.END_ROD,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("vigil_apostle"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()))
                        .build());

        // The entry names creatures only by id strings: the four mobs in one list and the boss as
        // a separate argument. Each string must match the id given to CreatureDefinition.of above,
        // so adding, removing or renaming a creature means editing both places. The two title
        // strings are a French and an English name for the same dungeon, and RANK is the same
        // constant the definitions used.
        ContentIndex.register(new DungeonEntry(ID, "La Veille des Souverains", "The Rulers' Vigil", RANK,
                300, 340,
                List.of("vigil_apostle", "silent_executioner", "vigil_construct", "broken_herald"),
                "ashkariel_last_of_the_rulers"));
    }
}
