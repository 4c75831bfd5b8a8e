/*
 * Declares the content of one SS-rank dungeon. A single static register() call passes five
 * creature definitions to CreatureRegistry.defineAll and then records a DungeonEntry in
 * ContentIndex. That entry names four of the creatures as regular mobs and the fifth as the boss.
 * Each creature is assembled with the CreatureDefinition builder, and its abilities are passed as
 * suppliers, so ability objects, sound lookups and mob-type lookups are made when a supplier runs
 * rather than while register() builds its arguments. The shared ID and RANK constants tie every
 * creature and the entry to the same dungeon id and rank.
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
import net.minecraft.sounds.SoundEvent;

/** Dungeon « La Faille Élargie » (SS) -- 4 mobs + boss Oryxis, the second Void.
 *  Registers its creatures, tuned through the {@link CreatureDefinition} blueprint,
 *  and its dungeon entry in the {@link ContentIndex}. */
public final class TheWideningRift {

    /**
     * Dungeon identifier passed as the owner to every CreatureDefinition.of call and as the first
     * argument of the DungeonEntry, so all five creatures and the entry carry the same string. The
     * creature ids such as rift_reaver and oryxis_the_second_void are separate literals and are
     * not derived from this value, so changing ID leaves them untouched. Being public, it lets
     * other code refer to this dungeon by the constant instead of repeating the literal.
     */
    public static final String ID = "the_widening_rift";
    /**
     * Rank applied to all five creatures and to the dungeon entry, so moving the dungeon to
     * another rank is a single edit here. Tier is set independently for each creature. rift_reaver
     * and null_cantor call no tier method, greater_rift_beast is ELITE, the_second_riftborn is
     * MINI_BOSS and oryxis_the_second_void is BOSS. Rank and tier are therefore not coupled in
     * this class.
     */
    private static final DungeonRank RANK = DungeonRank.SS;

    /**
     * The only constructor is private and the class is final, so no instance or subclass can exist
     * and the class is used purely through ID and register(). The class holds only constant
     * fields. register() builds every definition afresh each time it runs.
     */
    private TheWideningRift() {}

    /**
     * Defines the creatures first and registers the dungeon entry second. The entry refers to
     * creatures only by their string ids, so the four mob names and the boss name in the
     * DungeonEntry must stay identical to the ids given to CreatureDefinition.of above; renaming a
     * creature means editing both places. Nothing in the method tracks whether it has already run.
     * Ability counts differ by role: three creatures get five suppliers each, the_second_riftborn
     * gets eight and oryxis_the_second_void gets eleven. Only the boss sets phase thresholds and a
     * phase behaviour.
     */
    public static void register() {
        // All five definitions go to defineAll in one call. Each ability is a lambda such as () ->
        // new BoltAbility(...), so every invocation of that supplier constructs a new ability
        // rather than sharing one object. The same deferral holds for the ModSounds .get() and
        // .value() calls and for CreatureRegistry.mobType("rift_reaver"), which run only inside
        // the lambda bodies. Outside a lambda, those calls would run while the argument list is
        // evaluated, before defineAll has received any definition, including rift_reaver, which
        // void_spawn, rift_legion and last_stand reference. Many specs repeat the same numbers by
        // value: singularity, unstable_rift, gravity_well and killing_ground all use identical
        // GroundHazardAbility arguments, so retuning one leaves the others unchanged.
        CreatureRegistry.defineAll(
                // RIFT REAVER -- fast striker (LOW): the rift's small bite.
                CreatureDefinition.of("rift_reaver", ID, RANK)
                        .geometry("rift_reaver").band(0.45).size(1.5f, 1.6f).speed(0.37)
                        .follow(38).renderScale(1.06f).shadow("wolf").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_rift_reaver_echo", 36, 44, 30, 480, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.4, ParticleTypes.PORTAL),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_rift_reaver_surge", 36, 48, 30, 560, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.4, ParticleTypes.PORTAL),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_rift_reaver", 36, 8, 28, 360, 0.0, 10.0, 9), SignaturePattern.LINE, 10.0, 1.9, ParticleTypes.PORTAL),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("blink_strike", 18, 10, 14, 210, 4.0, 20.0, 10), 1.5, 1.45, 0.2, 4.4, 1.8f, ParticleTypes.PORTAL, ModSounds.FX_TELEPORT.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("umbral_veil", 20, 6, 14, 520, 0.0, 24.0, 5), 120f, 0.25f, 200, 70, ParticleTypes.PORTAL, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),

                // NULL CANTOR -- void caster, clutters the arena with singularities (MID).
                CreatureDefinition.of("null_cantor", ID, RANK)
                        .geometry("null_cantor").band(0.55).size(1.0f, 2.4f).speed(0.28)
                        .follow(46).renderScale(1.06f).shadow("soldier").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID).abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_null_cantor_echo", 36, 48, 30, 480, 0.0, 18.0, 7), SequencePattern.TRIAD, 7.0, 1.4, ParticleTypes.PORTAL),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_null_cantor_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.PORTAL),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_null_cantor", 40, 8, 28, 360, 0.0, 18.0, 9), SignaturePattern.SIGIL, 3.0, 1.9, ParticleTypes.PORTAL),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("void_lance", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.PORTAL, ModSounds.FX_TELEPORT.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("singularity", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()))
                        .build(),

                // GREATER RIFT BEAST -- elite brute, melee cleave + gravity pull (MID).
                CreatureDefinition.of("greater_rift_beast", ID, RANK)
                        .tier(MobTier.ELITE)
                        .geometry("greater_rift_beast").band(0.7).size(2.2f, 2.2f).speed(0.32)
                        .follow(40).renderScale(1.06f).shadow("bear").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.BEAST).abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_greater_rift_beast_echo", 36, 44, 30, 480, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.4, ParticleTypes.PORTAL),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_greater_rift_beast_surge", 36, 40, 30, 560, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.PORTAL),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_greater_rift_beast", 36, 8, 28, 360, 0.0, 7.0, 9), SignaturePattern.BREATH, 7.0, 1.9, ParticleTypes.PORTAL),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rift_maul", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("gravity_pull", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.PORTAL, ModSounds.FX_TELEPORT.get()))
                        .build(),

                // THE SECOND RIFTBORN -- mini-boss, melee/ranged/teleport combo (MID).
                CreatureDefinition.of("the_second_riftborn", ID, RANK)
                        .tier(MobTier.MINI_BOSS)
                        .geometry("the_second_riftborn").band(0.75).size(1.6f, 3.1f).speed(0.31)
                        .follow(46).renderScale(1.06f).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID).abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_second_riftborn_echo", 36, 40, 30, 480, 0.0, 7.0, 7), SequencePattern.SURGE, 7.0, 1.4, ParticleTypes.PORTAL),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_the_second_riftborn_surge", 36, 44, 30, 560, 0.0, 8.0, 7), SequencePattern.FAN, 8.0, 1.4, ParticleTypes.PORTAL),
                                () -> new CreatureSignatureAbility(AbilitySpec.rangedSpecial("signature_the_second_riftborn", 44, 8, 28, 400, 0.0, 6.5, 9), SignaturePattern.RING, 6.5, 2.3, ParticleTypes.PORTAL),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("riftborn_lash", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("rift_lance", 24, 4, 18, 240, 5.0, 28.0, 10), 1.6, ParticleTypes.PORTAL, ModSounds.FX_TELEPORT.get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("displacement", 24, 14, 20, 320, 6.0, 30.0, 8), 1.55, 4.8, 3.0, 2.0f, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("unstable_rift", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("void_spawn", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("rift_reaver"), 4, 5.0, 8, 30.0, ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()))
                        .build(),

                // ORYXIS THE SECOND VOID -- the boss: phase thresholds at 60% and 30%,
                // void phase behaviour, summons and a last stand.
                CreatureDefinition.of("oryxis_the_second_void", ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("oryxis_the_second_void").band(0.9).size(2.2f, 3.9f).speed(0.30)
                        .follow(60).renderScale(1.06f).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.60f, 0.30f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                        .abilities(
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_oryxis_the_second_void_echo", 44, 40, 30, 480, 0.0, 9.0, 7), SequencePattern.SURGE, 9.0, 1.7, ParticleTypes.PORTAL),
                                () -> new PatternSequenceAbility(AbilitySpec.rangedSpecial("signature_oryxis_the_second_void_surge", 44, 44, 30, 560, 0.0, 10.0, 7), SequencePattern.FAN, 10.0, 1.7, ParticleTypes.PORTAL),
                                () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0.0, 10.0, 12), ParticleTypes.PORTAL),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("sovereigns_edge", 26, 16, 20, 260, 6.5, 10), 1.55, 6.5, 2.2f, 3, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("unmaking_beam", 28, 18, 20, 290, 0.0, 12.0, 9), 1.4, 11.5, 62.0, 2.4f, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), null),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("gravity_well", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("rift_step", 24, 14, 20, 320, 6.0, 30.0, 8), 1.55, 4.8, 3.0, 2.0f, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("rift_legion", 30, 6, 22, 440, 0.0, 30.0, 8), CreatureRegistry.mobType("rift_reaver"), 4, 5.0, 8, 30.0, ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.5, 0.16, 10, 13.0, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 400f, 0.25f, 200, 70, ParticleTypes.PORTAL, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("rift_reaver"), 4, 4.5, 0.5, 300, ParticleTypes.PORTAL, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build());

        // 4 mobs + boss.
        ContentIndex.register(new DungeonEntry(ID, "La Faille Élargie", "The Widening Rift",
                RANK, 175, 220,
                List.of("rift_reaver", "null_cantor", "greater_rift_beast", "the_second_riftborn"),
                "oryxis_the_second_void"));
    }
}
