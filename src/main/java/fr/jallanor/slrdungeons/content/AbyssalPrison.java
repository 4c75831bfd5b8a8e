/*
 * Registers the creatures of one rank-S dungeon and then records the dungeon itself in the content
 * index. register() passes every creature definition to CreatureRegistry.defineAll in a single
 * call. Each definition is built through CreatureDefinition's fluent builder and ends in build(),
 * and its abilities are supplier lambdas that construct a new ability object each time they are
 * invoked. Only after that call does it build a DungeonEntry naming the regular creature IDs and
 * the boss ID, so those strings must match the IDs given to CreatureDefinition.of. The ID and RANK
 * constants are shared by every definition and by the entry.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.BurrowAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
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
 * The Abyssal Prison (rank S) — prisoners, jailers, rift hounds, an executioner and the
 * domain boss {@code xerathos_abyss_warden}: void chains, gravity collapse, a bulwark, a
 * summoned void cell, a killing ground, a last stand and a void burrow.
 */
public final class AbyssalPrison {

    /**
     * Passed as the owning dungeon to every CreatureDefinition.of call below. The DungeonEntry
     * spells the same value as a literal, so renaming it means changing both places, or the
     * creatures and the entry would name different dungeons.
     */
    public static final String ID = "abyssal_prison";
    /**
     * One rank applied to every creature here, whatever its tier, and to the dungeon entry, so
     * changing it moves the whole dungeon at once.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private so the class serves only as a holder for the static register method and is never
     * instantiated.
     */
    private AbyssalPrison() {}

    /**
     * Defines the five creatures and then adds the dungeon entry that names them, in that order,
     * so the entry is registered after every ID it refers to has been handed to the registry.
     */
    public static void register() {
        // Only the boss calls phases and phaseBehaviour. abyss_prisoner and rift_hound call no
        // tier(), so they keep whatever tier the builder starts with, while the others set ELITE,
        // MINI_BOSS or BOSS explicitly. Because every ability sits inside a lambda, its
        // constructor and its ModSounds get()/value() lookups run only when the supplier is
        // invoked, not while this argument list is built. The same holds for the boss's
        // CreatureRegistry.mobType("abyss_prisoner") lookups in rift_prison and last_stand. Those
        // two abilities depend on abyss_prisoner staying defined under exactly that ID, which the
        // first definition in this call provides.
        CreatureRegistry.defineAll(
                // ---- Prisoners, jailers and hounds ----
                CreatureDefinition.of("abyss_prisoner", ID, RANK).band(0.6)
                        .size(0.9F, 2.2F).speed(0.32).follow(34).shadow("soldier").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("chain_strike", 18, 8, 14, 180, 3, 16, 10),
                                        1.4, 1.2, 0.18, 4, 1.4F, ParticleTypes.PORTAL, ModSounds.FX_CLANG.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("frenzied_rush", 16, 22, 14, 200, 4, 10),
                                        0.85, 4, 0.5F, 4, ParticleTypes.PORTAL, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()))
                        .build(),

                CreatureDefinition.of("void_jailer", ID, RANK).tier(MobTier.ELITE).band(0.75)
                        .size(1.3F, 2.8F).speed(0.28).follow(40).shadow("soldier").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("void_chain", 24, 4, 18, 240, 5, 26, 10),
                                        1.5, ParticleTypes.PORTAL, ModSounds.FX_CLANG.get(), MobEffects.MOVEMENT_SLOWDOWN, 220, 3),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("gravity_slam", 28, 14, 20, 260, 6.2, 9),
                                        1.6, 6.2, 2.6F, 2, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()))
                        .build(),

                CreatureDefinition.of("rift_hound", ID, RANK).band(0.6)
                        .size(1.4F, 1.5F).speed(0.38).follow(36).shadow("wolf").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("rift_dash", 12, 14, 12, 160, 6, 28, 11),
                                        1.5, 3.0, 0.8, 0.9F, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL,
                                        ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("void_bite", 16, 8, 12, 180, 3, 14, 10),
                                        1.5, 1.35, 0.2, 3.2, 1.0F, ParticleTypes.PORTAL, ModSounds.creatureVoice("beast").ambient().get()))
                        .build(),

                // ---- Mini-boss: the wardens' executioner (tier MINI_BOSS, band 0.75) ----
                CreatureDefinition.of("abyss_executioner", ID, RANK).tier(MobTier.MINI_BOSS).band(0.75)
                        .size(1.5F, 3.0F).speed(0.30).follow(44).shadow("soldier").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("wardens_arc", 28, 18, 20, 260, 6.5, 10),
                                        1.6, 6.5, 2.2F, 3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("chain_pull", 26, 4, 20, 260, 6, 28, 9),
                                        1.6, ParticleTypes.PORTAL, ModSounds.FX_CLANG.get(), MobEffects.MOVEMENT_SLOWDOWN, 220, 2),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("null_strike", 28, 16, 20, 270, 0, 10, 9),
                                        1.4, 9.5, 58, 1.4F, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_ROAR.get(), null),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("chain_harpoon", 20, 10, 16, 220, 5, 22, 10),
                                        1.5, 1.5, 0.2, 4.2, 2.0F, ParticleTypes.PORTAL, ModSounds.FX_CLANG.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("wardens_call", 24, 6, 18, 340, 0, 22, 6),
                                        7.0, 0.45, 1.8F, 300, 1, 22.0, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_ROAR.get()))
                        .build(),

                // ---- Domain boss (tier BOSS, band 0.9): Xerathos, Abyss Warden of the Seal ----
                CreatureDefinition.of("xerathos_abyss_warden", ID, RANK).tier(MobTier.BOSS).band(0.9)
                        .size(2.2F, 3.8F).speed(0.29).follow(58).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45F, 0.20F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                        .abilities(
                                // Void chains — bolt that slows.
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("prison_chains", 28, 4, 20, 270, 6, 32, 9),
                                        1.9, ParticleTypes.PORTAL, ModSounds.FX_CLANG.get(), MobEffects.MOVEMENT_SLOWDOWN, 260, 3),
                                // Gravity collapse — wide cone.
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("gravity_collapse", 32, 20, 22, 300, 0, 13, 9),
                                        1.35, 12.0, 68, 4.0F, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_POWER_DOWN.get(), null),
                                // Abyssal slam — AOE cleave.
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("abyssal_slam", 30, 18, 22, 290, 8, 10),
                                        1.7, 8.0, 2.8F, 2, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                // Summon a void cell of abyss_prisoner.
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("rift_prison", 30, 6, 22, 440, 0, 30, 8),
                                        CreatureRegistry.mobType("abyss_prisoner"), 4, 5.0, 8, 30.0,
                                        ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
                                // Killing ground — damaging ground zone.
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        5.0, 0.16, 10, 12.0, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                // Bulwark — damage-absorbing guard.
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24, 5),
                                        330.0F, 0.25F, 200, 70, ParticleTypes.PORTAL, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                // Last stand — rallies abyss_prisoner.
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0, 30, 4),
                                        CreatureRegistry.mobType("abyss_prisoner"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.PORTAL, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                // Voidwalk — burrow and resurface.
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("voidwalk", 24, 14, 20, 320, 6, 30, 8),
                                        1.55, 4.5, 3.0, 1.8F, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(),
                                        ModSounds.FX_EXPLOSION.value()))
                        .build()
        );

        // Runs after defineAll so the dungeon is indexed only once its creatures are defined. The
        // list holds the four non-boss IDs, mini-boss abyss_executioner included, and the boss ID
        // is passed on its own. Each string must equal an ID given to CreatureDefinition.of above,
        // or the entry names a creature that was never defined here. This call uses the
        // DungeonEntry form with a trailing true argument, which the Blood Catacombs entry leaves
        // out.
        ContentIndex.register(new DungeonEntry("abyssal_prison", "Prison Abyssale", "The Abyssal Prison",
                RANK, 110, 135,
                List.of("abyss_prisoner", "void_jailer", "rift_hound", "abyss_executioner"),
                "xerathos_abyss_warden", true));
    }
}
