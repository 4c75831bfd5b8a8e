/*
 * Defines the Vampire Castle's creatures and then records the dungeon that groups them. The one
 * entry point, register, hands all six creature definitions to CreatureRegistry.defineAll in a
 * single call. Only after that does it give ContentIndex a DungeonEntry that names the five
 * non-boss creatures by id and the boss on its own. Each definition starts from
 * CreatureDefinition.of with the shared ID and RANK and chains builder calls through to build.
 * Abilities are passed as suppliers, not as ready objects.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * The Vampire Castle, a B-rank dungeon: registers its creatures, the boss Lord Valtheris, and its
 * dungeon entry.
 */
public final class VampireCastle {
    /**
     * Dungeon key given to every CreatureDefinition.of call below and to the DungeonEntry, so all
     * six creatures and the entry are filed under the same dungeon. Changing it here changes that
     * key everywhere at once. It is public, so outside code can refer to this dungeon through the
     * constant instead of repeating the literal.
     */
    public static final String ID = "vampire_castle";
    /**
     * Rank passed to each of the six CreatureDefinition.of calls and to the DungeonEntry, so the
     * creatures and the dungeon carry the same rank, B here against S in VoidCity. Unlike ID, it
     * is private.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * Private and empty, so the class cannot be instantiated; it only holds constants and the
     * static register method.
     */
    private VampireCastle() {
    }

    /**
     * Builds and registers this dungeon's content. Nothing inside the class calls it, so it takes
     * effect only when setup code elsewhere invokes it. It defines the creatures first and
     * registers the entry that lists them by id second.
     */
    public static void register() {
        // Each ability is a lambda, so the ability object and the CreatureRegistry.mobType and
        // ModSounds lookups in its arguments run only when the supplier is called, with each call
        // building a new instance. Because of this, vampire_mage, castle_seneschal and
        // lord_valtheris can name vampire_thrall inside this same call without the lookup running
        // while the arguments are built. Only blood_knight (ELITE), castle_seneschal (MINI_BOSS)
        // and lord_valtheris (BOSS) set a tier, and only the boss sets phases and a phase
        // behaviour. Of the two ConeAbility uses, hall_sweep passes null as its last argument and
        // blood_moon_ritual passes a slowness MobEffectSpec.
        CreatureRegistry.defineAll(
        CreatureDefinition.of("vampire_thrall", ID, RANK).band(0.35).size(0.7f, 1.9f).speed(0.31).follow(30)
                        .shadow("soldier").cooldown(60).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("drain_bite", 14, 8, 12, 160, 2.5, 11, 11),
                                        1.25, 1.15, 0.16, 2.4, 0.30f, ParticleTypes.DAMAGE_INDICATOR, ModSounds.creatureVoice("undead").ambient().get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("mist_step", 12, 10, 12, 200, 4.0, 16, 9),
                                        1.1, 2.2, 0.6, 0.4f, ParticleTypes.SMOKE, ParticleTypes.CRIT, ModSounds.FX_WINGS.get(), ModSounds.creatureVoice("winged").hurt().get()))
                        .build(),
        CreatureDefinition.of("blood_knight", ID, RANK).tier(MobTier.ELITE).band(0.60).size(1.0f, 2.2f).speed(0.28)
                        .follow(32).shadow("soldier").cooldown(54).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("crimson_cleave", 20, 16, 16, 200, 4.4, 10),
                                        1.2, 4.4, 1.3f, 2, ParticleTypes.DAMAGE_INDICATOR, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("blood_shield", 22, 6, 18, 340, 0, 16, 7),
                                        5.5, 0.30, 1.2f, 280, 1, 16, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get()))
                        .build(),
        CreatureDefinition.of("gargoyle", ID, RANK).band(0.55).size(1.1f, 2.0f).speed(0.26).follow(30)
                        .shadow("soldier").cooldown(66).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("stone_dive", 20, 14, 16, 220, 5.0, 20, 10),
                                        1.5, 3.2, 0.68, 1.4f, ParticleTypes.SMOKE, ParticleTypes.EXPLOSION, ModSounds.FX_RUBBLE.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("petrify", 26, 4, 18, 260, 4.0, 18, 8),
                                        0.9, ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), MobEffects.MOVEMENT_SLOWDOWN, 160, 3))
                        .build(),
        CreatureDefinition.of("vampire_mage", ID, RANK).band(0.45).size(0.8f, 1.9f).speed(0.28).follow(36)
                        .shadow("soldier").cooldown(70).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("blood_bolt", 20, 4, 16, 200, 5.0, 22, 10),
                                        1.3, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("bat_swarm", 24, 6, 18, 380, 0, 24, 7),
                                        CreatureRegistry.mobType("vampire_thrall"), 2, 3.5, 5, 24, ParticleTypes.SMOKE, ModSounds.FX_WINGS.get()))
                        .build(),
        CreatureDefinition.of("castle_seneschal", ID, RANK).tier(MobTier.MINI_BOSS).band(0.50).size(1.1f, 2.3f).speed(0.30)
                        .follow(38).shadow("soldier").cooldown(52).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("duelists_riposte", 16, 8, 14, 170, 3.0, 12, 10),
                                        1.35, 1.2, 0.16, 3.0, 0.90f, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("candle_snuff", 22, 14, 18, 230, 4.4, 9),
                                        1.15, 4.4, 1.1f, 2, ParticleTypes.SMOKE, ParticleTypes.CRIT, ModSounds.FX_POWER_DOWN.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("servants_call", 26, 6, 20, 420, 0, 24, 6),
                                        CreatureRegistry.mobType("vampire_thrall"), 3, 3.5, 6, 24, ParticleTypes.SMOKE, ModSounds.FX_SUMMON.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("seneschals_verdict", 20, 4, 16, 210, 5.0, 22, 8),
                                        1.10, ParticleTypes.SMOKE, ModSounds.FX_CAST.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("hall_sweep", 20, 12, 16, 220, 0, 7, 8),
                                        1.0, 6.5, 60, 1.2f, 3, ParticleTypes.SMOKE, ModSounds.FX_POWER_DOWN.get(), null))
                        .build(),
        CreatureDefinition.of("lord_valtheris", ID, RANK).tier(MobTier.BOSS).band(0.70).size(1.4f, 2.8f).speed(0.31).follow(48)
                        .shadow("soldier").cooldown(52).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.55f, 0.25f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("crimson_rend", 20, 16, 16, 200, 5.0, 10),
                                        1.25, 5.0, 1.4f, 3, ParticleTypes.DAMAGE_INDICATOR, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("blood_moon_ritual", 28, 16, 20, 280, 0, 10, 8),
                                        1.1, 9, 55, 0.6f, 4, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get(),
                                        ConeAbility.MobEffectSpec.slowness(160, 2)),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("summon_thralls", 26, 6, 20, 380, 0, 26, 8),
                                        CreatureRegistry.mobType("vampire_thrall"), 4, 4.0, 8, 26, ParticleTypes.SMOKE, ModSounds.FX_SUMMON.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("nightfall", 26, 16, 18, 270, 6.0, 24, 9),
                                        1.8, 4.0, 0.70, 1.6f, ParticleTypes.SMOKE, ParticleTypes.EXPLOSION, ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        4.0, 0.16, 10, 12, ParticleTypes.DAMAGE_INDICATOR, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24, 5),
                                        170f, 0.25f, 200, 70, ParticleTypes.DAMAGE_INDICATOR, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("counts_gaze", 22, 4, 18, 230, 5.0, 24, 8),
                                        1.5, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("undying_command", 24, 6, 18, 360, 0, 22, 6),
                                        7.0, 0.40, 1.6f, 320, 1, 26, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get()))
                        .build());
        // Registered after defineAll. It lists, in definition order, the five non-boss creatures
        // defined above, with lord_valtheris passed separately as the last argument. The ids here
        // are plain strings, so a creature renamed in its CreatureDefinition.of call has to be
        // renamed in this list too for the two to keep matching. The entry carries both a French
        // and an English name for the dungeon.
        ContentIndex.register(new DungeonEntry(ID, "Château du Vampire", "Vampire Castle", RANK, 45, 68,
                List.of("vampire_thrall", "blood_knight", "gargoyle", "vampire_mage", "castle_seneschal"), "lord_valtheris"));
    }
}
