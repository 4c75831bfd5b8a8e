/*
 * Declares the creatures of the rank A Dimensional Prison dungeon, then publishes the dungeon
 * itself. register() first passes five creature definitions to CreatureRegistry.defineAll in one
 * call. Each definition is built by a CreatureDefinition builder chain that ends in build(). It
 * then indexes a DungeonEntry that names four of those creatures by id as the regular roster and
 * the fifth as the boss. The class keeps no state beyond its two constants, and all the work
 * happens inside register().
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
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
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
 * Donjon de rang A : Prison Dimensionnelle. Prisonniers du vide, bêtes
 * dimensionnelles, gardiens de faille et mages du vide, sous l'autorité du
 * gardien des dimensions.
 */
public final class DimensionalPrison {

    /**
     * Dungeon key shared by every creature definition below, as the second argument of
     * CreatureDefinition.of, and by the DungeonEntry, so changing it moves all five creatures and
     * the entry together. The creature ids themselves are the separate strings passed first to
     * of().
     */
    public static final String ID = "dimensional_prison";
    /**
     * One rank applied to all five creatures and to the dungeon entry, so the creatures are always
     * registered under the same rank as the dungeon that lists them.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private constructor: the class only holds the static register() entry point and is never
     * instantiated.
     */
    private DimensionalPrison() {}

    /**
     * The creature definitions are registered before the DungeonEntry is indexed, so every id the
     * entry lists has already been handed to CreatureRegistry when ContentIndex receives it.
     */
    public static void register() {
        // Each ability is given as a supplier lambda rather than an instance, so every call to a
        // supplier builds a fresh ability object. The work inside it, such as the ModSounds get()
        // calls and the warden's CreatureRegistry.mobType("void_prisoner") lookups for its summon
        // and last_stand, runs only when the supplier is invoked, not while register() runs. Only
        // dimensional_beast (ELITE) and the warden (BOSS) call tier(). The warden alone sets
        // phases and a phase behaviour and carries eight abilities, while each regular creature
        // carries two.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("void_prisoner", ID, RANK)
                        .band(0.45).size(0.8F, 2.0F).speed(0.32).follow(32D).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("chain_strike", 18, 8, 14, 180, 3.0D, 14.0D, 10),
                                        1.35D, 1.1D, 0.16D, 3.6D, 1.2F,
                                        ParticleTypes.PORTAL, ModSounds.FX_CLANG.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("frenzied_rush", 16, 20, 14, 200, 3.8D, 10),
                                        0.8D, 3.8D, 0.4F, 4,
                                        ParticleTypes.PORTAL, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()))
                        .build(),
                CreatureDefinition.of("dimensional_beast", ID, RANK)
                        .tier(MobTier.ELITE)
                        .band(0.60).size(1.6F, 1.7F).speed(0.34).follow(36D).shadow("wolf").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("phase_maul", 20, 18, 16, 210, 5.0D, 10),
                                        1.25D, 5.0D, 1.4F, 3,
                                        ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_HEAVY_HIT.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("blink", 12, 12, 12, 190, 5.0D, 26.0D, 10),
                                        1.3D, 3.0D, 0.74D, 0.8F,
                                        ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_TELEPORT.get(),
                                        ModSounds.creatureVoice("void").hurt().get()))
                        .build(),
                CreatureDefinition.of("rift_guardian", ID, RANK)
                        .band(0.65).size(1.1F, 2.4F).speed(0.25).follow(32D).shadow("soldier").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("rift_slam", 26, 12, 20, 240, 5.2D, 10),
                                        1.5D, 5.2D, 1.8F, 1,
                                        ParticleTypes.PORTAL, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_HEAVY_HIT.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("null_field", 26, 4, 18, 260, 5.0D, 24.0D, 8),
                                        1.1D, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_POWER_DOWN.get(), MobEffects.MOVEMENT_SLOWDOWN, 180, 2))
                        .build(),
                CreatureDefinition.of("void_mage", ID, RANK)
                        .band(0.50).size(0.8F, 2.0F).speed(0.29).follow(40D).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("void_bolt", 22, 4, 18, 210, 6.0D, 28.0D, 10),
                                        1.45D, ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("displace", 14, 10, 14, 220, 4.0D, 20.0D, 8),
                                        0.9D, 2.4D, 0.68D, 0.4F,
                                        ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_TELEPORT.get(),
                                        ModSounds.creatureVoice("void").hurt().get()))
                        .build(),
                CreatureDefinition.of("warden_of_dimensions", ID, RANK)
                        .tier(MobTier.BOSS)
                        .band(0.80).size(1.8F, 3.2F).speed(0.28).follow(54D).shadow("highorc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL).phases(0.65F, 0.35F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("wardens_judgement", 30, 16, 22, 280, 6.5D, 10),
                                        1.55D, 6.5D, 2.0F, 2,
                                        ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("cell_collapse", 28, 18, 20, 270, 0.0D, 11.0D, 9),
                                        1.2D, 10.5D, 58.0D, 1.0F, 4,
                                        ParticleTypes.REVERSE_PORTAL, ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.slowness(220, 3)),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("summon_the_condemned", 28, 6, 20, 420, 0.0D, 28.0D, 8),
                                        CreatureRegistry.mobType("void_prisoner"), 4, 4.5D, 8, 28D,
                                        ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("reality_fracture", 34, 4, 22, 320, 6.0D, 32.0D, 8),
                                        2.1D, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_SHOCKWAVE.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0D, 18.0D, 7),
                                        4.5D, 0.16D, 10, 12D, ParticleTypes.PORTAL,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        250F, 0.25F, 200, 70, ParticleTypes.PORTAL,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0D, 30.0D, 4),
                                        CreatureRegistry.mobType("void_prisoner"), 3, 4.5D, 0.5D, 300,
                                        ParticleTypes.PORTAL, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("wardens_blink", 16, 16, 18, 300, 6.0D, 28.0D, 8),
                                        1.7D, 4.6D, 0.8D, 2.2F,
                                        ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()))
                        .build());

        // The roster and the boss are referenced here by plain string ids that must match the
        // first argument of the CreatureDefinition.of calls above. Renaming void_prisoner
        // therefore means updating this list and both mobType lookups in the warden's abilities.
        // The French and English display names are passed side by side, followed by the shared
        // rank. The two integers are handed to DungeonEntry unchanged.
        ContentIndex.register(new DungeonEntry(ID, "Prison Dimensionnelle", "Dimensional Prison", RANK, 75, 104,
                List.of("void_prisoner", "dimensional_beast", "rift_guardian", "void_mage"), "warden_of_dimensions"));
    }

}
