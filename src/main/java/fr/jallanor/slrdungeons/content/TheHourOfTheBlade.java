/*
 * Defines the content of one national-rank dungeon: five creature definitions and the dungeon
 * entry that lists them. register() first passes all five built definitions to
 * CreatureRegistry.defineAll in a single call, then registers a DungeonEntry with ContentIndex
 * naming four of those creatures as the regular roster and the fifth as the boss. Every definition
 * and the entry share the ID and RANK constants, and this is how the creatures are tied to this
 * dungeon. Each ability is given as a lambda that builds a new ability object every time it is
 * invoked, rather than as one shared instance. Nothing is registered until register() is called.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CreatureSignatureAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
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
 * National rank, level 225–280.
 */
public final class TheHourOfTheBlade {

    /**
     * Passed as the second argument of every CreatureDefinition.of call and as the first argument
     * of the DungeonEntry, so changing it moves all five creatures and the entry together. The
     * creature ids such as "hour_guard" and the ability ids such as "signature_hour_guard_echo"
     * are separate string literals, not built from this value. Renaming the dungeon therefore
     * leaves them as they are, and renaming a creature needs its literal changed in each place it
     * appears.
     */
    public static final String ID = "the_hour_of_the_blade";

    /**
     * Shared by all five definitions and the entry, so the creatures and the dungeon always carry
     * the same rank. The level bounds 225 and 280 in the entry are written as separate literals
     * and match the range in the class comment. Changing the rank here does not change those
     * bounds, so they must be kept in line by hand.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * The private constructor stops instances from being created, since the class only holds
     * static constants and the static register method. Together with the final modifier, this
     * leaves register() as the only way to use the class.
     */
    private TheHourOfTheBlade() {
    }

    /**
     * Builds every definition and the entry from scratch on each call and keeps no state of its
     * own, so what a second call does depends entirely on how CreatureRegistry and ContentIndex
     * handle ids they already hold. The creatures are handed over before the entry. The entry
     * refers to them only by id strings, and nothing in this method checks those strings against
     * the ids given to CreatureDefinition.of. For example, renaming "valgors_shadow" in its
     * definition without editing the roster list would leave the entry naming an id that none of
     * these five definitions carries.
     */
    public static void register() {
        // All five definitions go in one call. The first two set no tier, so they take whatever
        // default the builder applies, and the last three are ELITE, MINI_BOSS and BOSS with band
        // rising from 0.7 to 0.85. Only the boss sets phases, at the descending fractions 0.70,
        // 0.45 and 0.20, and a phase behaviour. The boss's summon and rally look up "hour_guard"
        // through mobType inside their lambdas, so that lookup runs only when a supplier is
        // invoked, not while this argument list is evaluated. Several abilities repeat identical
        // argument lists under different ids. For example, the three guards differ only in their
        // second argument: 120, 220 and 400.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("hour_guard", ID, RANK)
                        .geometry("hour_guard")
                        .band(0.45)
                        .size(1.3f, 2.8f)
                        .speed(0.29)
                        .follow(42)
                        .renderScale(1.06f)
                        .shadow("soldier")
                        .cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // signature_hour_guard_echo
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_hour_guard_echo",
                                                36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_hour_guard_surge
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_hour_guard_surge",
                                                36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_hour_guard
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_hour_guard", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 2.0, ParticleTypes.END_ROD),
                                // Guard attack: Royal Thrust
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("royal_thrust", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8f, ParticleTypes.END_ROD, ModSounds.FX_SHOOT.value()),
                                // Guard: Guard's Bulwark
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("guards_bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 120.0f, 0.25f, 200, 70, ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get())
                        )
                        .build(),

                CreatureDefinition.of("minute_executioner", ID, RANK)
                        .geometry("minute_executioner")
                        .band(0.55)
                        .size(1.4f, 2.9f)
                        .speed(0.30)
                        .follow(42)
                        .renderScale(1.06f)
                        .shadow("soldier")
                        .cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // signature_minute_executioner_echo
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_minute_executioner_echo",
                                                36, 44, 30, 480, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.5, ParticleTypes.END_ROD),
                                // signature_minute_executioner_surge
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_minute_executioner_surge",
                                                36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_minute_executioner
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_minute_executioner", 36, 8, 28, 360, 0.0, 10.0, 9), SignaturePattern.LINE, 10.0, 2.0, ParticleTypes.END_ROD),
                                // Leap: Executioner's Drop
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("executioners_drop", 22, 14, 16, 260, 6.0, 26.0, 9), 1.5, 3.6, 0.9, 1.4f, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SHOOT.value(), ModSounds.FX_SWEEP.get()),
                                // Cleave: Silencing blow
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("silencing_blow", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get())
                        )
                        .build(),

                CreatureDefinition.of("second_hand_knight", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("second_hand_knight")
                        .band(0.7)
                        .size(1.2f, 2.6f)
                        .speed(0.30)
                        .follow(40)
                        .renderScale(1.06f)
                        .shadow("soldier")
                        .cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // signature_second_hand_knight_echo
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_second_hand_knight_echo",
                                                36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_second_hand_knight_surge
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_second_hand_knight_surge",
                                                36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_second_hand_knight
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_second_hand_knight", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 2.0, ParticleTypes.END_ROD),
                                // Cleave: Tainted cleave
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("tainted_cleave", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                // Guard: Corrupt guard
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("corrupt_guard", 20, 6, 14, 520, 0.0, 24.0, 5), 220.0f, 0.25f, 200, 70, ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get())
                        )
                        .build(),

                CreatureDefinition.of("valgors_shadow", ID, RANK)
                        .tier(MobTier.MINI_BOSS)
                        .geometry("valgors_shadow")
                        .band(0.75)
                        .size(1.8f, 3.3f)
                        .speed(0.30)
                        .follow(48)
                        .renderScale(1.06f)
                        .shadow("highorc")
                        .cooldown(44)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // signature_valgors_shadow_echo
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_valgors_shadow_echo",
                                                36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.END_ROD),
                                // signature_valgors_shadow_surge
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_valgors_shadow_surge",
                                                36, 44, 30, 560, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.5, ParticleTypes.END_ROD),
                                // signature_valgors_shadow
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_valgors_shadow", 44, 8, 28, 400, 0.0, 6.5, 9), SignaturePattern.RING, 6.5, 2.4, ParticleTypes.END_ROD),
                                // Cleave: Headsman's arc
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("headsmans_arc", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                // Leap: Executioner's Descent
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("executioners_descent", 22, 14, 16, 260, 6.0, 26.0, 9), 1.5, 3.6, 0.9, 1.4f, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SHOOT.value(), ModSounds.FX_SWEEP.get()),
                                // Lunge: Chain drag
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("chain_drag", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8f, ParticleTypes.END_ROD, ModSounds.FX_SHOOT.value()),
                                // Ground Hazard: Condemned ground
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("condemned_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // Cone: Final sentence
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("final_sentence", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.value(), null)
                        )
                        .build(),

                CreatureDefinition.of("veyakar_of_the_hundred_strikes", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("veyakar_of_the_hundred_strikes")
                        .band(0.85)
                        .size(2.5f, 4.1f)
                        .speed(0.32)
                        .follow(64)
                        .renderScale(1.06f)
                        .shadow("highorc")
                        .cooldown(42)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.70f, 0.45f, 0.20f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                // signature_veyakar_of_the_hundred_strikes_echo
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_veyakar_of_the_hundred_strikes_echo",
                                                44, 32, 30, 480, 0.0, 9.0, 7), SequencePattern.CROSS, 9.0, 1.8, ParticleTypes.END_ROD),
                                // signature_veyakar_of_the_hundred_strikes_surge
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_veyakar_of_the_hundred_strikes_surge",
                                                44, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 9.0, 1.8, ParticleTypes.END_ROD),
                                // Sovereign judgment
                                () -> new SovereignAbility(
                                        AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.END_ROD),
                                // Melee cleave
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("sovereign_cleave", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.END_ROD, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                // Volley: Fallen blades
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("fallen_blades", 22, 18, 16, 270, 6.0, 32.0, 9), 1.25, 4, 2.0f, 3.5f, 4, ParticleTypes.END_ROD, ModSounds.FX_SHOOT.value()),
                                // Lunge: Royal rush
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("royal_rush", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8f, ParticleTypes.END_ROD, ModSounds.FX_SHOOT.value()),
                                // Cone: King's judgment
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("kings_judgment", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.value(), null),
                                // Ground Hazard: Sovereign's end
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("sovereigns_end", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // Summon: Royal guard
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("royal_guard", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("hour_guard"), 4, 5.0, 8, 30.0, ParticleTypes.END_ROD, ModSounds.FX_SUMMON.get()),
                                // Guard: Bulwark (strongest)
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400.0f, 0.25f, 200, 70, ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                // Rally: Last stand
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("hour_guard"), 4, 4.5, 0.5, 300, ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get())
                        )
                        .build()
        );

        // The arguments are, in order: the dungeon id, a French and an English display name, the
        // shared rank, the level bounds 225 and 280, the four non-boss creature ids in the same
        // order they are defined above, and the boss id on its own. The boss is kept out of the
        // roster list, so adding a creature means deciding which of the two slots it belongs in.
        // List.of produces an unmodifiable list and throws on a null element, so every entry in
        // the roster must be a real string. Each of the five ids here matches a
        // CreatureDefinition.of call in this method character for character.
        ContentIndex.register(new DungeonEntry(
                ID, "L'Heure de la Lame", "The Hour of the Blade", RANK, 225, 280,
                List.of("hour_guard", "minute_executioner", "second_hand_knight", "valgors_shadow"),
                "veyakar_of_the_hundred_strikes"));
    }
}
