/*
 * Defines the five creatures of one dungeon and then adds the dungeon to the content index.
 * register() first passes CreatureRegistry.defineAll one definition per creature. Each definition
 * is built by a fluent chain that ends in build() and carries a list of ability suppliers. Once
 * all creatures are defined, register() records a DungeonEntry that names four creatures as the
 * roster and the fifth as the boss. The class holds no state apart from its two constants, which
 * every definition and the entry share.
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
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.PatternSequenceAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SequencePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SignaturePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SovereignAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;

/**
 * <b>The Unending Front</b> (Le Front Sans Fin) — a national-rank dungeon:
 * its creature roster, their abilities, and its content index entry.
 */
public final class TheUnendingFront {

    /**
     * Dungeon key used as the owner in every CreatureDefinition.of call and as the first
     * DungeonEntry argument. Changing it moves all five creatures and the index entry together,
     * but the creature ids and the geometry names are separate literals and do not follow it.
     */
    public static final String ID = "the_unending_front";
    /**
     * Single rank passed to all five creature definitions and to the DungeonEntry, so the roster
     * and the index entry cannot disagree on rank.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Private and empty, so the class cannot be instantiated and is used only through its static
     * members.
     */
    private TheUnendingFront() {
    }

    /**
     * Order matters here: defineAll runs and returns before ContentIndex.register is reached, so
     * every creature named by the DungeonEntry has already been handed to the registry. The steps
     * inside lambdas run later. These include CreatureRegistry.mobType("front_legionnaire") in the
     * summon and rally abilities and the ModSounds get()/value() lookups. They run only when a
     * supplier is invoked, not while the defineAll arguments are being built.
     */
    public static void register() {
        // One varargs call defines the whole roster. Tiers rise along the list: the first two
        // creatures set no tier, then ELITE, MINI_BOSS and BOSS follow, and band grows from 0.45
        // to 0.85. Ability counts are 5, 5, 5, 8 and 11. Several abilities are copies with
        // identical arguments under different names: the three lunges, the three howls, the two
        // cleaves, the two summons and the two ground hazards. Tuning one leaves its twins
        // unchanged. The three guards differ only in their first float, which is 120f, 320f and
        // 400f. Only the boss sets phases, with thresholds listed from highest to lowest, and a
        // phase behaviour.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("front_legionnaire", ID, RANK)
                        .geometry("front_legionnaire").band(0.45)
                        .size(1.1f, 2.5f).speed(0.29).follow(38).renderScale(1.06f).shadow("soldier").cooldown(54)
                              .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_front_legionnaire_echo",
                                        36, 44, 30, 480, 0,  8, 7),
                                        SequencePattern.FAN, 8, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_front_legionnaire_surge",
                                        36, 48, 30, 560, 0, 18, 7),
                                        SequencePattern.TRIAD, 7, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_front_legionnaire",
                                        36, 8, 28, 360, 0, 10, 9),
                                        SignaturePattern.LINE, 10, 2.0, ParticleTypes.FLAME),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("legion_thrust",
                                        18, 10, 14, 210, 4, 20, 10), 1.5, 1.45, 0.2, 4.4, 1.8f,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("shield_wall",
                                        20, 6, 14, 520, 0, 24, 5), 120f, 0.25f, 200, 70,
                                        ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get())).build(),

                CreatureDefinition.of("barrage_warlock", ID, RANK)
                        .geometry("barrage_warlock").band(0.55)
                        .size(1.1f, 2.6f).speed(0.28).follow(48).renderScale(1.06f).shadow("soldier").cooldown(64)
                              .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_barrage_warlock_echo",
                                        36, 48, 30, 480, 0, 18, 7),
                                        SequencePattern.TRIAD, 7, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_barrage_warlock_surge",
                                        36, 40, 30, 560, 0,  7, 7),
                                        SequencePattern.SURGE, 7, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_barrage_warlock",
                                        40, 8, 28, 360, 0, 18, 9),
                                        SignaturePattern.SIGIL, 3, 2.0, ParticleTypes.FLAME),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("brimstone_bolt",
                                        24, 4, 18, 240, 5, 28, 10), 1.6, ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("summon_imps",
                                        30, 6, 22, 440, 0, 30, 8), CreatureRegistry.mobType("front_legionnaire"),
                                        4, 5, 8, 30, ParticleTypes.FLAME, ModSounds.FX_SUMMON.get())).build(),

                CreatureDefinition.of("frontline_berserker", ID, RANK).tier(MobTier.ELITE)
                        .geometry("frontline_berserker").band(0.7)
                        .size(1.3f, 2.8f).speed(0.34).follow(40).renderScale(1.06f).shadow("soldier").cooldown(48)
                              .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_frontline_berserker_echo",
                                        36, 40, 30, 480, 0,  7, 7),
                                        SequencePattern.SURGE, 7, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_frontline_berserker_surge",
                                        36, 32, 30, 560, 0,  7, 7),
                                        SequencePattern.CROSS, 7, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_frontline_berserker",
                                        32, 8, 28, 360, 0, 4.5, 9),
                                        SignaturePattern.SWEEP, 4.5, 2.0, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("whirling_rage",
                                        26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("blood_frenzy",
                                        24, 6, 18, 340, 0, 22, 6), 7.5, 0.5, 1.8f, 300, 1, 24,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get())).build(),

                CreatureDefinition.of("the_standing_centurion", ID, RANK).tier(MobTier.MINI_BOSS)
                        .geometry("the_standing_centurion").band(0.75)
                        .size(1.5f, 3.1f).speed(0.3).follow(46).renderScale(1.06f).shadow("soldier").cooldown(46)
                              .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_standing_centurion_echo",
                                        36, 32, 30, 480, 0,  7, 7),
                                        SequencePattern.CROSS, 7, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_standing_centurion_surge",
                                        36, 48, 30, 560, 0, 18, 7),
                                        SequencePattern.TRIAD, 7, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_standing_centurion",
                                        44, 8, 28, 400, 0, 6.5, 9),
                                        SignaturePattern.CROSS, 6.5, 2.4, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("gladius_strike",
                                        26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("pila_volley",
                                        22, 18, 16, 270, 6, 32, 9), 1.25, 4, 2.0f, 3.5f, 4,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("centurion_formation",
                                        18, 10, 14, 210, 4, 20, 10), 1.5, 1.45, 0.2, 4.4, 1.8f,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("pike_wall",
                                        20, 6, 14, 520, 0, 24, 5), 320f, 0.25f, 200, 70,
                                        ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("rallying_horn",
                                        24, 6, 18, 340, 0, 22, 6), 7.5, 0.5, 1.8f, 300, 1, 24,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get())).build(),

                // The boss, with three health-phase thresholds.
                CreatureDefinition.of("razhkuul_general_of_the_front", ID, RANK).tier(MobTier.BOSS)
                        .geometry("razhkuul_general_of_the_front").band(0.85)
                        .size(2.4f, 4.0f).speed(0.31).follow(62).renderScale(1.06f).shadow("highorc").cooldown(46)
                              .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.7f, 0.45f, 0.2f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_razhkuul_general_of_the_front_echo",
                                        44, 32, 30, 480, 0,  9, 7),
                                        SequencePattern.CROSS, 9, 1.8, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_razhkuul_general_of_the_front_surge",
                                        44, 48, 30, 560, 0, 18, 7),
                                        SequencePattern.TRIAD, 9, 1.8, ParticleTypes.FLAME),
                                () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment",
                                        48, 44, 32, 560, 0, 10, 12), ParticleTypes.FLAME),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("legion_charge",
                                        18, 10, 14, 210, 4, 20, 10), 1.5, 1.45, 0.2, 4.4, 1.8f,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("hellstorm",
                                        28, 18, 20, 290, 0, 12, 9), 1.4, 11.5, 62, 2.4f, 4,
                                        ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.get(), null),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("infernal_artillery",
                                        26, 80, 12, 440, 0, 18, 7), 5.5, 0.16, 10, 13,
                                        ParticleTypes.FLAME, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("demon_banner",
                                        24, 6, 18, 340, 0, 22, 6), 7.5, 0.5, 1.8f, 300, 1, 24,
                                        ParticleTypes.FLAME, ModSounds.FX_EXPLOSION.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("last_legion",
                                        30, 6, 22, 440, 0, 30, 8), CreatureRegistry.mobType("front_legionnaire"),
                                        4, 5, 8, 30, ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground",
                                        26, 80, 12, 440, 0, 18, 7), 5.5, 0.16, 10, 13,
                                        ParticleTypes.FLAME, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark",
                                        20, 6, 14, 520, 0, 24, 5), 400f, 0.25f, 200, 70,
                                        ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand",
                                        30, 8, 22, 900, 0, 30, 4),
                                        CreatureRegistry.mobType("front_legionnaire"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.FLAME, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get())).build());

        // The names are given in French and then in English, followed by two further numbers, an
        // immutable List.of of the four non-boss creature ids, and the boss id passed on its own.
        // These strings are the same literals as those given to CreatureDefinition.of above.
        // Renaming a creature therefore means editing both places, and adding a creature to the
        // roster needs both a definition and an entry in this list.
        ContentIndex.register(new DungeonEntry(ID, "Le Front Sans Fin", "The Unending Front", RANK,
                220, 270, List.of(
                "front_legionnaire", "barrage_warlock",
                "frontline_berserker", "the_standing_centurion"), "razhkuul_general_of_the_front"));
    }
}
