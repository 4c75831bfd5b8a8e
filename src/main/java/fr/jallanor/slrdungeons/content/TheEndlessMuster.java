/*
 * Defines the content of one dungeon: five creature definitions and the dungeon entry that lists
 * them. A single register() call first passes all five definitions to CreatureRegistry.defineAll.
 * It then records a DungeonEntry in ContentIndex that names four creatures in a list and the fifth
 * in its own argument, all by string id. Every definition and the entry share the ID and RANK
 * constants. Abilities are given as lambdas, so each ability object, and any registry or sound
 * lookup inside it, is created only when that lambda runs, not when register() runs.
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

/**
 * Holds only static members and is used through register() rather than through instances.
 */
public final class TheEndlessMuster {

    /**
     * Dungeon id passed as the second argument of every CreatureDefinition.of call and as the
     * first argument of the DungeonEntry. This ties the five creatures to this entry, and editing
     * it changes both sides at once.
     */
    public static final String ID = "the_endless_muster";
    /**
     * Rank shared by every creature definition here and by the dungeon entry. It is set apart from
     * the per-creature tier, which is absent for the first two creatures and then ELITE, MINI_BOSS
     * and BOSS, so raising a creature's tier does not touch this rank.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Private so no instance can be created, since nothing in the class has instance state.
     */
    private TheEndlessMuster() {}

    /**
     * Must run before anything looks up these creatures or this dungeon, because it is the only
     * code here that puts them into CreatureRegistry and ContentIndex. Creatures are defined
     * before the entry is registered, so every id the entry names has already been passed to the
     * registry. Several factories reuse identical numbers under different ability ids, for example
     * soul_cleave, triple_verdict and emperors_scythe, or necropolis_rise and killing_ground.
     * Retuning one of them leaves the others as they were. Nothing here stops a second call, which
     * would repeat both registrations with the same ids.
     */
    public static void register() {
        // All definitions go in one call, ordered by rising band: 0.45, 0.55, 0.7, 0.75, 0.85.
        // Each builder chain sets geometry, size, movement, render and sound values, then a list
        // of ability factories, and ends with build(). The guard's first float rises with tier:
        // 120 for both untiered creatures, 320 for the mini-boss and 400 for the boss, while the
        // elite has no guard. Only the boss calls phases, with three descending values and ENRAGED
        // behaviour. Its summon and rally factories call
        // CreatureRegistry.mobType("muster_dread_knight") inside their lambdas, so the knight,
        // defined first in this call, must be registered before those abilities are built.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("muster_dread_knight", ID, RANK)
                        .geometry("muster_dread_knight").band(0.45)
                        .size(1.2F, 2.6F).speed(0.29).follow(38).renderScale(1.06F).shadow("soldier").cooldown(52).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(() -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_muster_dread_knight_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_muster_dread_knight_surge", 36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_muster_dread_knight", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 2.0, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("soul_cleave", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.SOUL, ModSounds.FX_EXPLOSION.value()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("deathly_guard", 20, 6, 14, 520, 0.0, 24.0, 5), 120.0F, 0.25F, 200, 70, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),
                CreatureDefinition.of("tally_lich", ID, RANK)
                        .geometry("tally_lich").band(0.55)
                        .size(1.0F, 2.4F).speed(0.27).follow(46).renderScale(1.06F).shadow("soldier").cooldown(68).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_tally_lich_echo", 36, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_tally_lich_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_tally_lich", 40, 8, 28, 360, 0.0, 18.0, 9), SignaturePattern.SIGIL, 3.0, 2.0, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("death_bolt", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("phylactery_ward", 20, 6, 14, 520, 0.0, 24.0, 5), 120.0F, 0.25F, 200, 70, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),
                CreatureDefinition.of("grave_general", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("grave_general").band(0.7)
                        .size(1.4F, 3.0F).speed(0.29).follow(42).renderScale(1.06F).shadow("soldier").cooldown(50).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(() -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_grave_general_echo", 36, 44, 30, 480, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_grave_general_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_grave_general", 36, 8, 28, 360, 0.0, 10.0, 9), SignaturePattern.LINE, 10.0, 2.0, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("grave_charge", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8F, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("generals_order", 24, 6, 18, 340, 0.0, 22.0, 6), 7.5, 0.5, 1.8F, 300, 1, 24.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()))
                        .build(),
                CreatureDefinition.of("the_three_that_count", ID, RANK)
                        .tier(MobTier.MINI_BOSS)
                        .geometry("the_three_that_count").band(0.75)
                        .size(1.7F, 3.2F).speed(0.29).follow(46).renderScale(1.06F).shadow("soldier").cooldown(46).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(() -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_three_that_count_echo", 36, 32, 30, 480, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_three_that_count_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_three_that_count", 44, 8, 28, 400, 0.0, 6.5, 9), SignaturePattern.CROSS, 6.5, 2.4, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("triple_verdict", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.SOUL, ModSounds.FX_EXPLOSION.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("triple_volley", 22, 18, 16, 270, 6.0, 32.0, 9), 1.25, 4, 2.0F, 3.5F, 4, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("triple_advance", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8F, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("coordinated_strike", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.SOUL, ModSounds.FX_SOUL.value(), null),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("shared_ward", 20, 6, 14, 520, 0.0, 24.0, 5), 320.0F, 0.25F, 200, 70, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),
                CreatureDefinition.of("nervahl_who_counts_the_dead", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("nervahl_who_counts_the_dead").band(0.85)
                        .size(2.0F, 3.8F).speed(0.29).follow(60).renderScale(1.06F).shadow("highorc").cooldown(46).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.70F, 0.45F, 0.20F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(() -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_nervahl_who_counts_the_dead_echo", 44, 32, 30, 480, 0.0, 9.0, 7), SequencePattern.CROSS, 9.0, 1.8, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_nervahl_who_counts_the_dead_surge", 44, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 9.0, 1.8, ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.SOUL_FIRE_FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("emperors_scythe", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.SOUL, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("soul_storm", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.SOUL, ModSounds.FX_SOUL.value(), null),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("death_decree", 24, 6, 18, 340, 0.0, 22.0, 6), 7.5, 0.5, 1.8F, 300, 1, 24.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("necropolis_rise", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("march_of_the_dead", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("muster_dread_knight"), 4, 5.0, 8, 30.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400.0F, 0.25F, 200, 70, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("muster_dread_knight"), 4, 4.5, 0.5, 300, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build()
        );

        // Registers the dungeon with a French and an English display name, the shared rank and the
        // values 210 and 260. It then lists the ids of the four creatures other than the boss, and
        // finally the boss id. These are plain strings that must match the names given to
        // CreatureDefinition.of above, in spelling and in role: the list holds the knight, lich,
        // general and mini-boss, and the last argument holds the BOSS-tier creature. A misspelled
        // or renamed id is not caught when compiling, because nothing links these strings to the
        // definitions except their text.
        ContentIndex.register(new DungeonEntry(ID, "Le Rassemblement Sans Fin", "The Endless Muster", RANK,
                210, 260,
                List.of("muster_dread_knight", "tally_lich", "grave_general", "the_three_that_count"),
                "nervahl_who_counts_the_dead"));
    }
}
