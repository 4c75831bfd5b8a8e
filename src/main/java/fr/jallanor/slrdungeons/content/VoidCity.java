/*
 * Defines the City of the Void's creatures and then records the dungeon that groups them. register
 * passes all seven creature definitions to CreatureRegistry.defineAll in one call. After that it
 * registers a DungeonEntry with ContentIndex that names the six non-boss creatures by id and the
 * boss separately. Each definition starts from CreatureDefinition.of with the shared ID and RANK
 * and chains builder calls through to build. Abilities are given as suppliers, so none is
 * constructed while the arguments are being built. The layout follows VampireCastle; the
 * differences are the ids, the rank, the values and a RallyAbility on the boss.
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
 * The City of the Void, an S-rank dungeon: registers its creatures, the boss Nyxar, sovereign of the
 * void, and its dungeon entry.
 */
public final class VoidCity {
    /**
     * Dungeon key shared by all seven creature definitions and by the entry below, so they are all
     * filed under one dungeon; changing it here moves them together. Because it is public, outside
     * code can name this dungeon through the constant instead of the literal.
     */
    public static final String ID = "void_city";
    /**
     * Rank given to every CreatureDefinition.of call and to the DungeonEntry, so the creatures and
     * the dungeon carry the same rank, S here against B in VampireCastle.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private and empty, so the class cannot be instantiated; it holds only constants and the
     * static register method.
     */
    private VoidCity() {
    }

    /**
     * Builds and registers this dungeon's content and is never called from inside the class. The
     * boss's killing_ground and bulwark use the same AbilitySpec arguments as Lord Valtheris's in
     * VampireCastle. They differ only in the first argument after the spec (5.0 against 4.0, and
     * 330f against 170f) and in the particle type. The boss also uses the same two phase values,
     * 0.55f and 0.25f, but with the VOID behaviour instead of ENRAGED.
     */
    public static void register() {
        // Each ability is a lambda, so the ability object and the CreatureRegistry.mobType,
        // creatureVoice and sound lookups in its arguments run only when the supplier is called,
        // and each call yields a new instance. This lets the_riftborn and the boss name
        // void_stalker and void_knight, which are defined in this same call, without the lookup
        // running while the list is assembled. rift_beast and void_knight are ELITE, the_riftborn
        // is MINI_BOSS and the boss is BOSS; the other three keep the builder's default tier. Of
        // the four ConeAbility uses, only umbral_veil passes a MobEffectSpec (blindness), and the
        // rest pass null.
        CreatureRegistry.defineAll(
        CreatureDefinition.of("void_stalker", ID, RANK).band(0.50).size(1.4f, 1.5f).speed(0.37).follow(36)
                        .shadow("wolf").cooldown(52).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("blink_strike", 14, 14, 12, 170, 6.0, 28, 11),
                                        1.5, 3.0, 0.76, 0.8f, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("umbral_veil", 22, 14, 16, 250, 0, 8, 8),
                                        0.8, 7.5, 52, 0.4f, 4, ParticleTypes.PORTAL, ModSounds.creatureVoice("void").ambient().get(), ConeAbility.MobEffectSpec.blindness(160)))
                        .build(),
        CreatureDefinition.of("rift_beast", ID, RANK).tier(MobTier.ELITE).band(0.65).size(2.0f, 2.0f).speed(0.32).follow(38)
                        .shadow("bear").cooldown(54).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rift_maul", 24, 20, 18, 230, 5.8, 10),
                                        1.35, 5.8, 1.8f, 3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("gravity_pull", 26, 16, 18, 260, 0, 10, 9),
                                        0.9, 9.5, 60, 3.2f, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_POWER_DOWN.get(), null))
                        .build(),
        CreatureDefinition.of("void_knight", ID, RANK).tier(MobTier.ELITE).band(0.70).size(1.2f, 2.6f).speed(0.29).follow(36)
                        .shadow("soldier").cooldown(50).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("null_cleave", 24, 18, 18, 220, 5.4, 10),
                                        1.45, 5.4, 1.8f, 3, ParticleTypes.PORTAL, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("phase_guard", 26, 6, 20, 350, 0, 20, 7),
                                        7.0, 0.40, 1.6f, 340, 1, 20, ParticleTypes.PORTAL, ModSounds.FX_POWER_UP.get()))
                        .build(),
        CreatureDefinition.of("abyss_mage", ID, RANK).band(0.55).size(0.9f, 2.2f).speed(0.28).follow(44)
                        .shadow("soldier").cooldown(70).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("void_lance", 24, 4, 18, 220, 7.0, 32, 10),
                                        1.7, ParticleTypes.PORTAL, ModSounds.FX_CAST.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("singularity", 30, 14, 20, 280, 6.5, 8),
                                        1.3, 6.5, 2.6f, 2, ParticleTypes.REVERSE_PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()))
                        .build(),
        CreatureDefinition.of("rift_walker", ID, RANK).band(0.60).size(1.0f, 2.4f).speed(0.33).follow(40)
                        .shadow("soldier").cooldown(58).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("step_between", 14, 12, 14, 200, 6.0, 30, 10),
                                        1.3, 3.0, 0.78, 0.6f, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.creatureVoice("void").hurt().get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("tear", 26, 4, 18, 250, 6.0, 28, 9),
                                        1.55, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get(), MobEffects.MOVEMENT_SLOWDOWN, 200, 2))
                        .build(),
        CreatureDefinition.of("the_riftborn", ID, RANK).tier(MobTier.MINI_BOSS).band(0.65).size(1.5f, 2.9f).speed(0.31).follow(44)
                        .shadow("highorc").cooldown(48).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("riftborn_lash", 24, 18, 18, 230, 6.0, 10),
                                        1.5, 6.0, 2.0f, 3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("displacement", 16, 14, 14, 220, 6.0, 30, 9),
                                        1.4, 3.4, 0.78, 1.0f, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("void_spawn", 28, 6, 20, 420, 0, 28, 8),
                                        CreatureRegistry.mobType("void_stalker"), 3, 4.5, 6, 28, ParticleTypes.PORTAL, ModSounds.creatureVoice("void").ambient().get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("rift_lance", 24, 4, 18, 240, 6.0, 30, 8),
                                        1.4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("unstable_rift", 24, 14, 18, 250, 0, 8.5, 8),
                                        1.3, 8.0, 55, 1.6f, 3, ParticleTypes.PORTAL, ModSounds.creatureVoice("void").ambient().get(), null))
                        .build(),
        CreatureDefinition.of("nyxar_sovereign_of_the_void", ID, RANK).tier(MobTier.BOSS).band(0.90).size(2.0f, 3.6f).speed(0.30).follow(58)
                        .shadow("highorc").cooldown(48).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.55f, 0.25f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("sovereigns_edge", 28, 20, 22, 270, 7.5, 10),
                                        1.6, 7.5, 2.2f, 3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("gravity_well", 30, 20, 22, 290, 0, 13, 9),
                                        1.2, 12, 65, 3.6f, 4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_POWER_DOWN.get(), null),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("rift_legion", 30, 6, 22, 440, 0, 30, 9),
                                        CreatureRegistry.mobType("void_knight"), 3, 5.0, 6, 30, ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("unmaking_beam", 36, 4, 24, 330, 7.0, 34, 8),
                                        2.4, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_SHOCKWAVE.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        5.0, 0.16, 10, 12, ParticleTypes.PORTAL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24, 5),
                                        330f, 0.25f, 200, 70, ParticleTypes.PORTAL, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0, 30, 4),
                                        CreatureRegistry.mobType("void_stalker"), 4, 4.5, 0.50, 300, ParticleTypes.PORTAL, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("rift_step", 16, 14, 16, 280, 6.0, 30, 9),
                                        1.75, 4.0, 0.80, 2.2f, ParticleTypes.PORTAL, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(), ModSounds.FX_EXPLOSION.value()))
                        .build());
        // Registered after defineAll. It lists, in definition order, the six non-boss creatures
        // defined above, with nyxar_sovereign_of_the_void passed separately as the last argument.
        // The ids are plain strings, so renaming a creature in its CreatureDefinition.of call
        // means renaming it here as well for the entry to keep matching. The entry carries both a
        // French and an English name for the dungeon.
        ContentIndex.register(new DungeonEntry(ID, "Cité du Néant", "City of the Void", RANK, 102, 145,
                List.of("void_stalker", "rift_beast", "void_knight", "abyss_mage", "rift_walker", "the_riftborn"), "nyxar_sovereign_of_the_void"));
    }
}
