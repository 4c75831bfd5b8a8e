/*
 * Builds the five creatures of the national-rank Kamish's Ember dungeon and then records the
 * dungeon itself in ContentIndex. register() first passes every CreatureDefinition to
 * CreatureRegistry.defineAll: two untiered creatures, then an elite, a mini-boss and a boss. Only
 * the boss adds phases, three descending values, and a phase behaviour. It then registers a
 * DungeonEntry that names the creatures by string id. The boss's RallyAbility looks up the
 * ember_drake mob type inside its lambda, so that lookup happens when the supplier runs, not while
 * the definitions are being built in the same defineAll call.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.BurrowAbility;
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
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** National Dungeon — Kamish's Ember: drakes, wyrms, guardians, the Ember Pair, Vashkar. */
public final class KamishsEmber {

    /**
     * Key shared by every definition here, passed as the second argument of each
     * CreatureDefinition.of and reused as the first argument of the DungeonEntry, which ties these
     * creatures to that entry. Renaming it changes both sides together.
     */
    public static final String ID = "kamishs_ember";

    /**
     * Passed to all five definitions and to the DungeonEntry, so the dungeon and its creatures
     * always carry the same rank; the creatures differ only through their tier() calls.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Private so the class is never instantiated; it is used only through its static members.
     */
    private KamishsEmber() {
    }

    /** Registers the Kamish's Ember creature catalogue. */
    public static void register() {
        // All five definitions are evaluated as arguments before defineAll is called. Ability ids
        // follow signature_<creature id> with _echo and _surge suffixes; the boss replaces the
        // third signature with sovereign_judgment. Many abilities repeat identical numbers under
        // different names. The cleave recurs in wing_slam, coil_crush, guardian_cleave,
        // twin_tailrake and wing_cataclysm, and the cone in ancient_breath, crossfire_breath and
        // first_flame_breath. The boss's ember_rain and killing_ground match exactly, and
        // scale_ward and bulwark differ only in 220f against 400f. A tuning change must therefore
        // be repeated in each copy.
        CreatureRegistry.defineAll(

                // ==== Ember Drake ====================================================
                CreatureDefinition.of("ember_drake", ID, RANK).geometry("ember_drake")
                        .band(0.40).size(2.1f, 2.1f).speed(0.31).follow(40).renderScale(1.06f).shadow("bear").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ember_drake_echo", 36, 44, 30, 480, 0.0, 8.0, 7),
                                        SequencePattern.FAN, 8.0, 1.5, ParticleTypes.LAVA),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ember_drake_surge", 36, 40, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.LAVA),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_ember_drake", 36, 8, 28, 360, 0.0, 7.0, 9),
                                        SignaturePattern.BREATH, 7.0, 2.0, ParticleTypes.LAVA),
                                // fire-breath cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("ancient_breath", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), null),
                                // wing slam
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("wing_slam", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_EXPLOSION.value()))
                        .build(),

                // ==== Ashfall Wyrm ===================================================
                CreatureDefinition.of("ashfall_wyrm", ID, RANK).geometry("ashfall_wyrm")
                        .band(0.50).size(2.0f, 1.3f).speed(0.33).follow(36).renderScale(1.06f).shadow("wolf").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ashfall_wyrm_echo", 36, 48, 30, 480, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.LAVA),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ashfall_wyrm_surge", 36, 40, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.LAVA),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_ashfall_wyrm", 40, 8, 28, 360, 0.0, 18.0, 9),
                                        SignaturePattern.SIGIL, 3.0, 2.0, ParticleTypes.LAVA),
                                // burrows to the player then erupts in fire
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("burrow_flame", 24, 14, 20, 320, 6.0, 30.0, 8),
                                        1.55, 4.8, 3.0, 2.0f, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                // coil crush
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("coil_crush", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_EXPLOSION.value()))
                        .build(),

                // ==== Elite — Cinder Guardian ========================================
                CreatureDefinition.of("cinder_guardian", ID, RANK).tier(MobTier.ELITE).geometry("cinder_guardian")
                        .band(0.65).size(1.4f, 3.0f).speed(0.27).follow(38).renderScale(1.06f).shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_cinder_guardian_echo", 36, 40, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_cinder_guardian_surge", 36, 44, 30, 560, 0.0, 8.0, 7),
                                        SequencePattern.FAN, 8.0, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_cinder_guardian", 40, 8, 28, 360, 0.0, 6.0, 9),
                                        SignaturePattern.RING, 6.0, 2.0, ParticleTypes.FLAME),
                                // molten heavy strike
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("guardian_cleave", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_EXPLOSION.value()),
                                // raises a fire shield
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("scale_ward", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        220f, 0.25f, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),

                // ==== Mini-boss — The Ember Pair =====================================
                CreatureDefinition.of("the_ember_pair", ID, RANK).tier(MobTier.MINI_BOSS).geometry("the_ember_pair")
                        .band(0.72).size(2.4f, 2.8f).speed(0.35).follow(46).renderScale(1.06f).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_ember_pair_echo", 36, 32, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_ember_pair_surge", 36, 48, 30, 560, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_ember_pair", 44, 8, 28, 400, 0.0, 6.5, 9),
                                        SignaturePattern.CROSS, 6.5, 2.4, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("twin_tailrake", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_EXPLOSION.value()),
                                // crossfire breath cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("crossfire_breath", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), null),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("paired_dive", 22, 14, 16, 260, 6.0, 26.0, 9),
                                        1.5, 3.6, 0.9, 1.4f, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_SHOOT.get(), ModSounds.FX_EXPLOSION.value()),
                                // wyvern flare — fire bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("wyvern_flare", 24, 4, 18, 240, 5.0, 28.0, 10),
                                        1.6, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                // shared fury howl
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("shared_fury", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8f, 300, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()))
                        .build(),

                // ==== Boss — Vashkar, Heir of the Flame ==============================
                CreatureDefinition.of("vashkar_heir_of_the_flame", ID, RANK).tier(MobTier.BOSS).geometry("vashkar_heir_of_the_flame")
                        .band(0.85).size(3.6f, 3.8f).speed(0.29).follow(62).renderScale(1.06f).shadow("bear").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.BEAST).phases(0.7f, 0.45f, 0.2f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_vashkar_heir_of_the_flame_echo", 44, 32, 30, 480, 0.0, 9.0, 7),
                                        SequencePattern.CROSS, 9.0, 1.8, ParticleTypes.LAVA),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_vashkar_heir_of_the_flame_surge", 44, 48, 30, 560, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD, 9.0, 1.8, ParticleTypes.LAVA),
                                () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12),
                                        ParticleTypes.LAVA),
                                // signature first-flame breath
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("first_flame_breath", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), null),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("wing_cataclysm", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2f, 3, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_EXPLOSION.value()),
                                // rain of fiery wells under the player
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("ember_rain", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.FLAME,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("primordial_descent", 22, 14, 16, 260, 6.0, 26.0, 9),
                                        1.5, 3.6, 0.9, 1.4f, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.FX_SHOOT.get(), ModSounds.FX_EXPLOSION.value()),
                                // roar
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("primordial_roar", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8f, 300, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                // killing ground hazard
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.FLAME,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // bulwark — a ward absorbing damage
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        400f, 0.25f, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                // last stand — calls the drakes
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("ember_drake"), 4, 4.5, 0.5, 300, ParticleTypes.FLAME,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build());

        // Runs only after defineAll returns, so the creatures are registered before the dungeon
        // entry that lists them. The entry takes the ID, two name strings, RANK, the numbers 205
        // and 250, the four non-boss creature ids and the boss id. Every string in the list and
        // the boss id must match an id passed to CreatureDefinition.of above, so renaming a
        // creature means editing both places. List.of yields an unmodifiable list and rejects null
        // elements.
        ContentIndex.register(new DungeonEntry(ID, "La Braise de Kamish", "Kamish's Ember", RANK, 205, 250,
                List.of("ember_drake", "ashfall_wyrm", "cinder_guardian", "the_ember_pair"),
                "vashkar_heir_of_the_flame"));
    }
}
