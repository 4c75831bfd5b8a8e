/*
 * Defines the five creatures of one dungeon and then records the dungeon itself in the content
 * index. The single entry point, register, first hands all creature definitions to the creature
 * registry in one call, and only afterwards builds the dungeon entry that refers to those
 * creatures by their string ids. Every creature and the entry share the same dungeon id and rank
 * constants, and those constants are what tie them together. Abilities are given as lambdas rather
 * than ready instances, so any lookup inside them, such as the boss's reference to the knight
 * type, happens only when a supplier is actually run.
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

/** Demon Kingdom's Deep - the rank-SS demon legion dungeon. */
public final class DemonKingdomsDeep {
    /**
     * Dungeon id passed to every CreatureDefinition.of call and to the DungeonEntry. Changing it
     * moves all five creatures and the entry together, because none of them repeats the literal.
     * Ability ids do not use it: they are built from the creature id instead, as in
     * signature_throne_warden_echo, so they stay the same if this value changes.
     */
    public static final String ID = "demon_kingdoms_deep";
    /**
     * Rank shared by the five creature definitions and the dungeon entry, so the whole dungeon
     * changes rank through this one constant. Tier, by contrast, is set per creature: only the
     * warden, the general and the boss call tier, with ELITE, MINI_BOSS and BOSS, while the knight
     * and the conjurer keep whatever the builder gives by default.
     */
    private static final DungeonRank RANK = DungeonRank.SS;

    /**
     * Private and empty, so the class is never instantiated and all of its work goes through the
     * static register method.
     */
    private DemonKingdomsDeep() {}

    /**
     * Takes no input and returns nothing; its only effects are the two registry calls below, made
     * in that order. The creature definitions are handed over first, then the dungeon entry that
     * names them. So by the time the entry is recorded, each id it lists has already been passed
     * to defineAll.
     */
    public static void register() {
        // Receives all five definitions in one call, each finished by build. Every ability sits in
        // a supplier lambda, so each run of a supplier constructs a fresh ability object, and
        // lookups inside run only then. The boss's demon_army and last_stand do such a lookup,
        // resolving deep_legion_knight by id, so that id must stay defined. Each creature opens
        // with two PatternSequenceAbility entries named signature_, then the creature id, then
        // _echo or _surge. The others follow with a CreatureSignatureAbility, the boss with
        // SovereignAbility. Lists hold five abilities, eight for the general and eleven for the
        // boss, which alone sets phases and INFERNAL behaviour.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("deep_legion_knight", ID, RANK).geometry("deep_legion_knight")
                        .band(0.45).size(1.2F, 2.6F).speed(0.29).follow(38.0).renderScale(1.06F)
                        .shadow("soldier").cooldown(52).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_deep_legion_knight_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_deep_legion_knight_surge", 36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_deep_legion_knight", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 1.9, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("hellblade_combo", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.FLAME, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("infernal_guard", 20, 6, 14, 520, 0.0, 24.0, 5), 120.0F, 0.25F, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get())
                        ).build(),
                CreatureDefinition.of("ashen_conjurer", ID, RANK).geometry("ashen_conjurer")
                        .band(0.55).size(1.0F, 2.4F).speed(0.28).follow(46.0).renderScale(1.06F)
                        .shadow("soldier").cooldown(68).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ashen_conjurer_echo", 36, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ashen_conjurer_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_ashen_conjurer", 40, 8, 28, 360, 0.0, 18.0, 9), SignaturePattern.SIGIL, 3.0, 1.9, ParticleTypes.FLAME),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("hellfire_bolt", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("flame_wall", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), null)
                        ).build(),
                CreatureDefinition.of("throne_warden", ID, RANK).tier(MobTier.ELITE).geometry("throne_warden")
                        .band(0.7).size(1.6F, 3.2F).speed(0.28).follow(40.0).renderScale(1.06F)
                        .shadow("highorc").cooldown(52).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_throne_warden_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_throne_warden_surge", 36, 44, 30, 560, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.4, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_throne_warden", 40, 8, 28, 360, 0.0, 6.0, 9), SignaturePattern.RING, 6.0, 1.9, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rending_claws", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.FLAME, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("terror_roar", 24, 6, 18, 340, 0.0, 22.0, 6), 7.5, 0.5, 1.8F, 300, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get())
                        ).build(),
                CreatureDefinition.of("the_unsent_general", ID, RANK).tier(MobTier.MINI_BOSS).geometry("the_unsent_general")
                        .band(0.75).size(1.5F, 3.0F).speed(0.3).follow(44.0).renderScale(1.06F)
                        .shadow("soldier").cooldown(46).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_unsent_general_echo", 36, 32, 30, 480, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_unsent_general_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.4, ParticleTypes.FLAME),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_unsent_general", 44, 8, 28, 400, 0.0, 6.5, 9), SignaturePattern.CROSS, 6.5, 2.3, ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("legion_blade", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.FLAME, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("hellfire_arc", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4F, 4, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), null),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("varaks_charge", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8F, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("varaks_command", 24, 6, 18, 340, 0.0, 22.0, 6), 7.5, 0.5, 1.8F, 300, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("legion_wall", 20, 6, 14, 520, 0.0, 24.0, 5), 320.0F, 0.25F, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get())
                        ).build(),
                CreatureDefinition.of("zarkhan_the_crowned_ruin", ID, RANK).tier(MobTier.BOSS).geometry("zarkhan_the_crowned_ruin")
                        .band(0.9).size(2.2F, 3.9F).speed(0.3).follow(60.0).renderScale(1.06F)
                        .shadow("highorc").cooldown(46).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.6F, 0.3F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_zarkhan_the_crowned_ruin_echo", 44, 40, 30, 480, 0.0, 9.0, 7), SequencePattern.SURGE, 9.0, 1.7, ParticleTypes.FLAME),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_zarkhan_the_crowned_ruin_surge", 44, 44, 30, 560, 0.0, 10.0, 7), SequencePattern.FAN, 10.0, 1.7, ParticleTypes.FLAME),
                                () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.FLAME),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("infernal_cleave", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.FLAME, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("hellfire_pillars", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.FLAME, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("infernal_meteor", 22, 14, 16, 260, 6.0, 26.0, 9), 1.5, 3.6, 0.9, 1.4F, ParticleTypes.FLAME, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("throne_charge", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8F, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("demon_army", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("deep_legion_knight"), 4, 5.0, 8, 30.0, ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.FLAME, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400.0F, 0.25F, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("deep_legion_knight"), 4, 4.5, 0.5, 300, ParticleTypes.FLAME, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get())
                        ).build()
        );

        // The entry repeats the creature ids as plain strings: the four regular creatures in a
        // list and the boss id on its own, outside that list. Each string must match a
        // CreatureDefinition.of id above exactly, because nothing here derives them from the
        // definitions. Renaming a creature therefore means editing both places, and for the knight
        // also the two lambdas that look it up by id. The entry also carries two titles, one
        // French and one English, together with the shared ID and RANK constants.
        ContentIndex.register(new DungeonEntry(ID, "Les Profondeurs du Royaume Démoniaque",
                "The Demon Kingdom's Deep", RANK, 165, 215,
                List.of("deep_legion_knight", "ashen_conjurer", "throne_warden", "the_unsent_general"),
                "zarkhan_the_crowned_ruin"));
    }
}
