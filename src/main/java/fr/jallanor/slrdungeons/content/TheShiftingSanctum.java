/*
 * Declares the content of one dungeon: five creature types and the dungeon entry that groups them.
 * The single static register() method does two things in order. First it hands all five creature
 * definitions to CreatureRegistry.defineAll. Then it records a DungeonEntry in ContentIndex that
 * names the same creatures again by their string ids. The ID and RANK constants are shared by
 * every definition and by the entry, and the summoning abilities of the boss refer back to the
 * first creature by its id string, so the ids tie the whole file together.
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
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/**
 * Le Sanctuaire Changeant : créatures et entrée de donjon.
 */
public final class TheShiftingSanctum {

    /**
     * Key for this dungeon, passed as the owner argument to every CreatureDefinition.of call and
     * as the first argument of the DungeonEntry. Changing it changes the key for all five
     * creatures and the entry at once, since no other literal for it appears here.
     */
    public static final String ID = "the_shifting_sanctum";
    /**
     * Single rank applied to all five creature definitions and to the dungeon entry. Keeping it in
     * one constant means the creatures and the entry cannot disagree about rank unless someone
     * replaces a use of it with a literal.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Private and empty, so the class cannot be instantiated. It only carries the constants and
     * the static register method.
     */
    private TheShiftingSanctum() {
    }

    /**
     * Runs creature definition first and dungeon indexing second. Inside each ability lambda, the
     * constructor and any CreatureRegistry.mobType lookup run only when the lambda is invoked, not
     * during this method. So the reference to "sanctum_zealot" inside the boss abilities is
     * resolved later, by whatever calls the factory, and not while defineAll receives its
     * arguments.
     */
    public static void register() {
        CreatureRegistry.defineAll(
                CreatureDefinition.of("sanctum_zealot", ID, RANK)
                        .geometry("sanctum_zealot")
                        .band(0.45)
                        .size(1.10F, 2.50F)
                        .speed(0.30)
                        .follow(36)
                        .renderScale(1.06F)
                        .shadow("soldier")
                        .cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial(
                                                "signature_sanctum_zealot_echo", 36, 40, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.SURGE,
                                        7,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial(
                                                "signature_sanctum_zealot_surge", 36, 32, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.CROSS,
                                        7,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_sanctum_zealot", 32, 8, 28, 360, 0.0, 4.5, 9),
                                        SignaturePattern.SWEEP,
                                        4.5,
                                        2.0,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("warping_cleave", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2F, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("chaos_ward", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        120F, 0.25F, 200, 70, ParticleTypes.PORTAL,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get())
                        )
                        .build(),

                CreatureDefinition.of("litanist_of_turns", ID, RANK)
                        .geometry("litanist_of_turns")
                        .band(0.55)
                        .size(0.90F, 2.20F)
                        .speed(0.28)
                        .follow(40)
                        .renderScale(1.06F)
                        .shadow("soldier")
                        .cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_litanist_of_turns_echo",
                                                36, 48, 30, 480, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD,
                                        7,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_litanist_of_turns_surge",
                                                36, 40, 30, 560, 0.0, 7.0, 7),
                                        SequencePattern.SURGE,
                                        7,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_litanist_of_turns", 40, 8, 28, 360, 0.0, 18.0, 9),
                                        SignaturePattern.SIGIL,
                                        3.0,
                                        2.0,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("unholy_word", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8F, 300, 1,
                                        24.0,
                                        ParticleTypes.PORTAL, ModSounds.FX_CAST.get()
                                ),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("blight_aura", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()
                                )
                        )
                        .build(),

                CreatureDefinition.of("oathbroken_paladin", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("oathbroken_paladin")
                        .band(0.70)
                        .size(1.20F, 2.60F)
                        .speed(0.27)
                        .follow(36)
                        .renderScale(1.06F)
                        .shadow("soldier")
                        .cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_oathbroken_paladin_echo",
                                                36, 32, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.CROSS,
                                        7,
                                        1.5,
                                        ParticleTypes.REVERSE_PORTAL
                                ),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_oathbroken_paladin_surge",
                                                36, 48, 30, 560, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD,
                                        7,
                                        1.5,
                                        ParticleTypes.REVERSE_PORTAL
                                ),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_oathbroken_paladin", 40, 8, 28, 360, 0.0, 6.0, 9),
                                        SignaturePattern.CROSS,
                                        6.0,
                                        2.0,
                                        ParticleTypes.REVERSE_PORTAL
                                ),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("tainted_judgement", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get(), null),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("broken_oath", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2F, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_EXPLOSION.value())
                        )
                        .build(),

                CreatureDefinition.of("the_turning_choir", ID, RANK)
                        .tier(MobTier.MINI_BOSS)
                        .geometry("the_turning_choir")
                        .band(0.75)
                        .size(1.30F, 2.70F)
                        .speed(0.28)
                        .follow(42)
                        .renderScale(1.06F)
                        .shadow("soldier")
                        .cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_the_turning_choir_echo",
                                                36, 40, 30, 480, 0.0, 7.0, 7),
                                        SequencePattern.SURGE,
                                        7,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_the_turning_choir_surge",
                                                36, 44, 30, 560, 0.0, 8.0, 7),
                                        SequencePattern.FAN,
                                        8,
                                        1.5,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new CreatureSignatureAbility(
                                        AbilitySpec.rangedSpecial("signature_the_turning_choir", 44, 8, 28, 400, 0.0, 6.5, 9),
                                        SignaturePattern.RING,
                                        6.5,
                                        2.4,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("discordant_blast", 24, 4, 18, 240, 5.0, 28.0, 10),
                                        1.6, ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("hymn_of_ash", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get(), null),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("discordant_rush", 18, 10, 14, 210, 4.0, 20.0, 10),
                                        1.5, 1.45, 0.20, 4.4, 1.8F, ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("dissonance", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("chorus_of_wailing", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8F, 300, 1,
                                        24.0,
                                        ParticleTypes.PORTAL, ModSounds.FX_CAST.get())
                        )
                        .build(),

                // Hiérarque Avareth — BOSS. Phases à 70 / 45 / 20 % de vie.
                CreatureDefinition.of("hierarch_avareth", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("hierarch_avareth")
                        .band(0.85)
                        .size(1.80F, 3.20F)
                        .speed(0.29)
                        .follow(56)
                        .renderScale(1.06F)
                        .shadow("soldier")
                        .cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.70F, 0.45F, 0.20F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                        .abilities(
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_hierarch_avareth_echo",
                                                44, 32, 30, 480, 0.0, 9.0, 7),
                                        SequencePattern.CROSS,
                                        9,
                                        1.8,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new PatternSequenceAbility(
                                        AbilitySpec.rangedSpecial("signature_hierarch_avareth_surge",
                                                44, 48, 30, 560, 0.0, 18.0, 7),
                                        SequencePattern.TRIAD,
                                        9,
                                        1.8,
                                        ParticleTypes.PORTAL
                                ),
                                () -> new SovereignAbility(
                                        AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12),
                                        ParticleTypes.PORTAL),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("chaos_cross", 26, 16, 20, 260, 6.5, 10),
                                        1.55, 6.5, 2.2F, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("unmaking", 28, 18, 20, 290, 0.0, 12.0, 9),
                                        1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get(), null),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("heretics_sermon", 24, 6, 18, 340, 0.0, 22.0, 6),
                                        7.5, 0.5, 1.8F, 300, 1,
                                        24.0,
                                        ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("zealous_charge", 18, 10, 14, 210, 4.0, 20.0, 10),
                                        1.5, 1.45, 0.20, 4.4, 1.8F, ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                // Invocation de zélotes du sanctuaire.
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("summon_the_faithless", 30, 6, 22, 440, 0.0, 30.0, 8),
                                        CreatureRegistry.mobType("sanctum_zealot"), 4, 5.0, 8, 30.0,
                                        ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        400F, 0.25F, 200, 70, ParticleTypes.PORTAL,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                // Dernier rempart — rallie des zélotes du sanctuaire.
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("sanctum_zealot"), 4, 4.5, 0.50, 300,
                                        ParticleTypes.PORTAL,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get())
                        )
                        .build()
        );

        // Registered after defineAll and built from plain strings. The four regular creature ids
        // and the boss id "hierarch_avareth" must match, character for character, the ids passed
        // to CreatureDefinition.of above, because the compiler does not check them. The boss id is
        // kept apart from the four-element list, and it is the only definition here that called
        // phases() and tier(MobTier.BOSS). Two display names follow ID, one in French and one in
        // English, then the shared RANK and two integer arguments whose meaning this file does not
        // state. List.of returns an unmodifiable list and throws on a null element, so the list
        // cannot be changed after construction.
        ContentIndex.register(new DungeonEntry(
                ID, "Le Sanctuaire Changeant", "The Shifting Sanctum", RANK,
                215, 265,
                List.of("sanctum_zealot", "litanist_of_turns", "oathbroken_paladin",
                        "the_turning_choir"),
                "hierarch_avareth"
        ));
    }
}
