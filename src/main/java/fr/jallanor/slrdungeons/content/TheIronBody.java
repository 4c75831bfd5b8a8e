/*
 * Registers the content for one dungeon: four creature definitions and one dungeon entry that
 * names them. register() first passes every definition to CreatureRegistry.defineAll in a single
 * call, then adds a DungeonEntry to ContentIndex that refers back to those creatures by their id
 * strings. Every creature and the entry share the same owner id and rank constants, so changing
 * either constant moves all of this content together. Abilities are given as suppliers rather than
 * built objects, so the ability constructors, the sound lookups and the mob-type lookups run only
 * when a supplier is invoked.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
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
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/**
 * Static-only holder for this dungeon's registration; it is final and its constructor is private,
 * so nothing can subclass or instantiate it.
 */
public final class TheIronBody {

    /**
     * Used both as the owner id given to each CreatureDefinition.of call and as the dungeon id of
     * the ContentIndex entry, which ties the creatures to the dungeon through one value.
     */
    public static final String ID = "the_iron_body";
    /**
     * A single rank shared by all four creatures and by the dungeon entry, so the whole dungeon
     * changes rank by editing only this line.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Empty private constructor that blocks instantiation; all access goes through the static
     * register method.
     */
    private TheIronBody() {}

    /**
     * Must run before anything reads these creatures or the dungeon entry, because both
     * registrations happen only inside this method. Calling it twice would pass the same ids to
     * the registry and index again.
     */
    public static void register() {
        // The definitions appear in rising band order (0.45, 0.55, 0.65, 0.85), and tiers go from
        // unset on the guard and shaman to ELITE on the marksman and BOSS on korvath. Each ability
        // is a lambda, so every call to a supplier builds a new ability object rather than sharing
        // one instance. The boss's call_the_garrison and rally_the_bastion suppliers resolve
        // "iron_bastion_guard" through CreatureRegistry.mobType only when they run, not while this
        // list is being built, and that guard is defined in this same call. Several boss abilities
        // reuse parameters seen elsewhere in this list: kings_hammer matches club_sweep,
        // titanic_leap matches ground_slam, and killing_ground matches avalanche in every value
        // except the id. The boss's bulwark differs from the shaman's stone_blessing only in its
        // id and in its first float (400.0f against 120.0f).
        CreatureRegistry.defineAll(
        CreatureDefinition.of("iron_bastion_guard", ID, RANK)
                .geometry("iron_bastion_guard").band(0.45)
                .size(1.5F, 3.2F).speed(0.26).follow(34.0).renderScale(1.06F).shadow("highorc").cooldown(64)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_iron_bastion_guard_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.CRIT),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_iron_bastion_guard_surge", 36, 32, 30, 560, 0.0, 7.0, 7), SequencePattern.CROSS, 7.0, 1.5, ParticleTypes.CRIT),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_iron_bastion_guard", 32, 8, 28, 360, 0.0, 4.5, 9), SignaturePattern.SWEEP, 4.5, 2.0, ParticleTypes.CRIT),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("club_sweep", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.CRIT, ParticleTypes.EXPLOSION, ModSounds.FX_CLANG.get()),
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("ground_slam", 22, 14, 16, 260, 6.0, 26.0, 9), 1.5, 3.6, 0.9, 1.4F, ParticleTypes.CRIT, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(), ModSounds.FX_CLANG.get()))
                .build(),

        CreatureDefinition.of("oathstone_shaman", ID, RANK)
                .geometry("oathstone_shaman").band(0.55)
                .size(1.4F, 3.1F).speed(0.25).follow(38.0).renderScale(1.06F).shadow("highorc").cooldown(60)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_oathstone_shaman_echo", 36, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.CRIT),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_oathstone_shaman_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.5, ParticleTypes.CRIT),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_oathstone_shaman", 40, 8, 28, 360, 0.0, 18.0, 9), SignaturePattern.SIGIL, 3.0, 2.0, ParticleTypes.CRIT),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("thunder_totem", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("stone_blessing", 20, 6, 14, 520, 0.0, 24.0, 5), 120.0f, 0.25f, 200, 70, ParticleTypes.CRIT, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                .build(),

        CreatureDefinition.of("ironclad_marksman", ID, RANK)
                .tier(MobTier.ELITE)
                .geometry("ironclad_marksman").band(0.65)
                .size(1.4F, 3.0F).speed(0.25).follow(44.0).renderScale(1.06F).shadow("highorc").cooldown(70)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ironclad_marksman_echo", 36, 44, 30, 480, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.5, ParticleTypes.CRIT),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_ironclad_marksman_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.5, ParticleTypes.CRIT),
                        () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_ironclad_marksman", 36, 8, 28, 360, 0.0, 10.0, 9), SignaturePattern.LINE, 10.0, 2.0, ParticleTypes.CRIT),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("log_arrow", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                        () -> new VolleyAbility(AbilitySpec.rangedSpecial("suppressing_volley", 22, 18, 16, 270, 6.0, 32.0, 9), 1.25, 4, 2.0F, 3.5F, 4, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()))
                .build(),

        CreatureDefinition.of("korvath_the_unbroken", ID, RANK)
                .tier(MobTier.BOSS)
                .geometry("korvath_the_unbroken").band(0.85)
                .size(2.2F, 3.8F).speed(0.27).follow(54.0).renderScale(1.06F).shadow("highorc").cooldown(54)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .phases(0.7F, 0.45F, 0.2F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                .abilities(
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_korvath_the_unbroken_echo", 44, 32, 30, 480, 0.0, 9.0, 7), SequencePattern.CROSS, 9.0, 1.8, ParticleTypes.CRIT),
                        () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_korvath_the_unbroken_surge", 44, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 9.0, 1.8, ParticleTypes.CRIT),
                        () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.CRIT),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("kings_hammer", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2F, 3, ParticleTypes.CRIT, ParticleTypes.EXPLOSION, ModSounds.FX_CLANG.get()),
                        () -> new HowlAbility(AbilitySpec.rangedSpecial("earthshatter_roar", 24, 6, 18, 340, 0.0, 22.0, 6), 7.5, 0.5, 1.8F, 300, 1, 24.0, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("avalanche", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.CRIT, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("titanic_leap", 22, 14, 16, 260, 6.0, 26.0, 9), 1.5, 3.6, 0.9, 1.4F, ParticleTypes.CRIT, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(), ModSounds.FX_CLANG.get()),
                        () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_garrison", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("iron_bastion_guard"), 4, 5.0, 8, 30.0, ParticleTypes.CRIT, ModSounds.FX_SUMMON.get()),
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.CRIT, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400.0f, 0.25f, 200, 70, ParticleTypes.CRIT, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                        () -> new RallyAbility(AbilitySpec.rangedSpecial("rally_the_bastion", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("iron_bastion_guard"), 4, 4.5, 0.5, 300, ParticleTypes.CRIT, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                .build());

        // Adds the dungeon to the index under the shared ID and RANK, with a French and an English
        // display name and the two integers passed as written. The list holds the three non-boss
        // creature ids and the last argument holds the boss id. These are plain strings, so each
        // must match a name given to CreatureDefinition.of above exactly, or the entry will point
        // at a creature that was never defined here.
        ContentIndex.register(new DungeonEntry(ID, "Le Corps de Fer", "The Iron Body", RANK, 205, 255,
                List.of("iron_bastion_guard", "oathstone_shaman", "ironclad_marksman"), "korvath_the_unbroken"));
    }
}
