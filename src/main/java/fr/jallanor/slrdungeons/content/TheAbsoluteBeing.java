/*
 * Defines the five creatures of a GOD-rank dungeon and then registers the dungeon entry that
 * groups them. register builds each creature with the CreatureDefinition builder, passing the
 * shared ID and RANK and attaching its abilities as suppliers. It hands all five to
 * CreatureRegistry.defineAll in one call. Only after that call does it register the DungeonEntry,
 * whose mob list and boss field name the same string ids given to CreatureDefinition.of. The class
 * holds no state beyond two constants.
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
 * "The Absolute Being" &mdash; a GOD-rank dungeon. Registers its five creatures
 * ({@code first_draft}, {@code unnamed_thing}, the ELITE {@code the_last_experiment}, the
 * MINI_BOSS {@code the_four_that_were_kept} and the BOSS {@code that_which_made_them}) and its
 * dungeon entry.
 */
public final class TheAbsoluteBeing {

    /**
     * Dungeon id passed as the second argument of every CreatureDefinition.of call below and as
     * the first argument of the DungeonEntry. Changing it moves all five creatures and the entry
     * together.
     */
    public static final String ID = "the_absolute_being";

    /**
     * Rank shared by all five creatures and the dungeon entry. Creature tiers are set separately
     * with tier(...), and the first two creatures, first_draft and unnamed_thing, call no tier at
     * all.
     */
    private static final DungeonRank RANK = DungeonRank.GOD;

    /**
     * Private and empty so that this class, which has only static members, is never instantiated;
     * callers use register statically.
     */
    private TheAbsoluteBeing() {}

    /**
     * Every ability is written as a lambda that constructs a new instance each time it is invoked,
     * so code that calls a supplier more than once gets a separate ability object each time.
     * Everything inside those lambdas runs only when a supplier is invoked, not while register
     * executes. That covers the CreatureRegistry.mobType("first_draft") lookups used by
     * spawn_split, world_devourer and last_stand, and every ModSounds .get() or .value() access.
     * The boss alone calls phases(0.75f, 0.5f, 0.25f), with values in descending order, and sets a
     * VOID phase behaviour.
     */
    public static void register() {
        // All five definitions go to a single defineAll call, with first_draft listed first.
        // first_draft is also the mob type named by its own spawn_split and by the boss's
        // world_devourer and last_stand. Several creatures repeat identical literal arguments:
        // devour, chaos_maul, void_rend, famines_touch and reality_cleaver share one cleave
        // tuning. collapse, plague_cloud, apocalypse_rain and void_collapse share one ground
        // hazard tuning, and warp_charge matches wars_advance. Because each is a separate literal,
        // retuning one leaves the others unchanged. The boss even carries two ground hazards that
        // differ only in id. The DungeonEntry registered afterwards must keep listing these exact
        // ids, or it will name creatures that are not defined here.
        CreatureRegistry.defineAll(
                // first_draft
                CreatureDefinition.of("first_draft", ID, RANK)
                        .geometry("first_draft")
                        .band(0.40).size(1.8f, 2.0f).speed(0.29D).follow(36D).renderScale(1.06f).shadow("wolf").cooldown(56).sounds(CreatureDefinition.SoundProfile.SLIME)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_first_draft_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_first_draft_surge", 36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_first_draft", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 0.6, ParticleTypes.REVERSE_PORTAL),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("devour", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                        () -> new SummonAbility(AbilitySpec.rangedSpecial("spawn_split", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("first_draft"), 4, 5.0, 8, 30.0, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_SUMMON.get())
                ).build(),

                // unnamed_thing
                CreatureDefinition.of("unnamed_thing", ID, RANK)
                        .geometry("unnamed_thing")
                        .band(0.50).size(2.4f, 2.4f).speed(0.35D).follow(42D).renderScale(1.06f).shadow("bear").cooldown(54).sounds(CreatureDefinition.SoundProfile.BEAST)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_unnamed_thing_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_unnamed_thing_surge", 36, 44, 30, 560, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_unnamed_thing", 40, 8, 28, 360, 0.0, 6.0, 9), SignaturePattern.RING, 6.0, 0.6, ParticleTypes.REVERSE_PORTAL),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("chaos_maul", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                        () -> new LungeAbility(AbilitySpec.rangedSpecial("warp_charge", 18, 10, 14, 210, 4.0, 20.0, 10), 1.50, 1.45, 0.20, 4.4, 1.8f, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CHARGE.get())
                ).build(),

                // the_last_experiment (ELITE)
                CreatureDefinition.of("the_last_experiment", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("the_last_experiment")
                        .band(0.65).size(1.6f, 3.2f).speed(0.31D).follow(44D).renderScale(1.06f).shadow("highorc").cooldown(48).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_last_experiment_echo", 36, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_last_experiment_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_last_experiment", 40, 8, 28, 360, 0.0, 18.0, 9), SignaturePattern.SIGIL, 3.0, 0.6, ParticleTypes.REVERSE_PORTAL),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("void_rend", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("collapse", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.REVERSE_PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get())
                ).build(),

                // the_four_that_were_kept (MINI_BOSS)
                CreatureDefinition.of("the_four_that_were_kept", ID, RANK)
                        .tier(MobTier.MINI_BOSS)
                        .geometry("the_four_that_were_kept")
                        .band(0.75).size(1.9f, 3.4f).speed(0.31D).follow(48D).renderScale(1.06f).shadow("highorc").cooldown(42).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_four_that_were_kept_echo", 36, 32, 30, 480, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_four_that_were_kept_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 0.32, ParticleTypes.REVERSE_PORTAL),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_four_that_were_kept", 44, 8, 28, 400, 0.0, 6.5, 9), SignaturePattern.CROSS, 6.5, 0.75, ParticleTypes.REVERSE_PORTAL),
                        () -> new LungeAbility(AbilitySpec.rangedSpecial("wars_advance", 18, 10, 14, 210, 4.0, 20.0, 10), 1.50, 1.45, 0.20, 4.4, 1.8f, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CHARGE.get()),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("famines_touch", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("plague_cloud", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.REVERSE_PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("deaths_mark", 24, 4, 18, 240, 5.0, 28.0, 10), 1.60, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CHARGE.get()),
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("harbingers_convergence", 28, 18, 20, 290, 0.0, 12.0, 9), 1.40, 11.5, 62.0, 2.4f, 4, ParticleTypes.EXPLOSION, ModSounds.FX_CHARGE.get(), null)
                ).build(),

                // that_which_made_them (BOSS)
                CreatureDefinition.of("that_which_made_them", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("that_which_made_them")
                        .band(0.95).size(2.6f, 4.2f).speed(0.31D).follow(66D).renderScale(1.06f).shadow("highorc").cooldown(42).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .phases(0.75f, 0.5f, 0.25f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_that_which_made_them_echo", 44, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 9.0, 0.40, ParticleTypes.REVERSE_PORTAL),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_that_which_made_them_surge", 44, 40, 30, 560, 0.0, 9.0, 7), SequencePattern.SURGE, 9.0, 0.40, ParticleTypes.REVERSE_PORTAL),
                        () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.REVERSE_PORTAL),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("reality_cleaver", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("final_cataclysm", 28, 18, 20, 290, 0.0, 12.0, 9), 1.40, 11.5, 62.0, 2.4f, 4, ParticleTypes.EXPLOSION, ModSounds.FX_CHARGE.get(), null),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("apocalypse_rain", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.REVERSE_PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new BurrowAbility(AbilitySpec.rangedSpecial("rift_walk", 24, 14, 20, 320, 6.0, 30.0, 8), 1.55, 4.8, 3.0, 2.0f, ParticleTypes.EXPLOSION, ModSounds.FX_CHARGE.get(), ModSounds.FX_EXPLOSION.value()),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("void_collapse", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.REVERSE_PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new SummonAbility(AbilitySpec.rangedSpecial("world_devourer", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("first_draft"), 4, 5.0, 8, 30.0, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_SUMMON.get()),
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400f, 0.25f, 200, 70, ParticleTypes.REVERSE_PORTAL, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                        () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("first_draft"), 4, 4.5, 0.5, 300, ParticleTypes.REVERSE_PORTAL, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get())
                ).build()
        );

        // The dungeon's mobs, then its boss that_which_made_them.
        ContentIndex.register(new DungeonEntry(ID, "L'Être Absolu", "The Absolute Being", RANK, 300, 350,
                List.of("first_draft", "unnamed_thing", "the_last_experiment", "the_four_that_were_kept"),
                "that_which_made_them"));
    }
}
