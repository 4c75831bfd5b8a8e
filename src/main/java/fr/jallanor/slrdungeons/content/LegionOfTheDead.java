/*
 * Declares the seven creatures of one S-rank dungeon, then the dungeon entry that groups them.
 * register hands all seven definitions to CreatureRegistry in one defineAll call. Each is built
 * with the CreatureDefinition builder, which sets its size, speed, follow range, shadow, cooldown,
 * sound profile and ability factories. It then registers a DungeonEntry that names six of them as
 * regular creatures and the emperor as boss. The ID and RANK constants tag every definition and
 * the entry, which ties them to one dungeon. register runs from ModContent.bootstrap, whose guard
 * keeps it to a single call from there.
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
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * S-rank dungeon: the undead legion and its emperor, whose summons and last
 * stand call up dread knights.
 */
public final class LegionOfTheDead {
    /**
     * Public so other code can name this dungeon. The same string is the owner id given to every
     * CreatureDefinition.of call and the first field of the DungeonEntry, so changing it relabels
     * all seven creatures and the entry together.
     */
    public static final String ID = "legion_of_the_dead";
    /**
     * Private because only this class reads it. It stamps each of the seven definitions and the
     * DungeonEntry with rank S, so creatures and dungeon always share one rank without repeating
     * the enum value.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * The class holds only constants and a static register method, so this empty private
     * constructor keeps any instance from being made.
     */
    private LegionOfTheDead() {
    }

    /**
     * Hands over this dungeon's content in two ordered steps: creature definitions first, then the
     * DungeonEntry that lists them by id. Each call builds new definition and entry objects, so a
     * second call would pass everything to the registries again. ModContent.bootstrap calls it
     * only on its first run.
     */
    public static void register() {
        // The seven definitions go in one defineAll call. Abilities are given as lambdas, so each
        // builds a fresh ability object every time it is invoked instead of sharing one instance.
        // It also means CreatureRegistry.mobType("dread_knight") and the ModSounds lookups run
        // only when a lambda runs, not while this list is built. soul_reaper and lich make no tier
        // call and keep the builder's default. The emperor has eight abilities, two phase
        // thresholds (0.55F and 0.25F) and ENRAGED behaviour. three_death_generals has five
        // abilities and passes null where soul_harvest passes a slowness MobEffectSpec.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("dread_knight", ID, RANK)
                        .tier(MobTier.ELITE).band(0.65)
                        .size(1.1F, 2.5F).speed(0.29).follow(36).shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("soul_cleave", 24, 18, 18, 220, 5.4, 10),
                                        1.4, 5.4, 1.8F, 3,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "deathly_guard", 26, 6, 20, 350, 0.0, 20, 7), 7.0, 0.4, 1.6F, 340, 1,
                                        20.0, ParticleTypes.SOUL, ModSounds.FX_ROAR.get())
                        ).build(),
                CreatureDefinition.of("undead_general", ID, RANK)
                        .tier(MobTier.ELITE).band(0.75)
                        .size(1.3F, 2.8F).speed(0.29).follow(40).shadow("soldier").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "generals_order", 24, 6, 18, 320, 0.0, 24, 8), 8.0, 0.45, 1.8F, 340, 1,
                                        24.0, ParticleTypes.SOUL, ModSounds.FX_HORN.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "grave_charge", 22, 10, 16, 210, 4.0, 20, 10), 1.6, 1.35, 0.2, 4.0, 1.8F,
                                        ParticleTypes.SOUL, ModSounds.FX_ROAR.get())
                        ).build(),
                CreatureDefinition.of("soul_reaper", ID, RANK)
                        .band(0.6).size(1.0F, 2.5F).speed(0.33).follow(38).shadow("soldier").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("reaping_arc", 24, 20, 18, 230, 5.8, 10),
                                        1.3, 5.8, 1.6F, 3,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "soul_harvest", 26, 16, 18, 260, 0.0, 9, 9), 1.15, 8.5, 55, 0.6F, 4,
                                        ParticleTypes.SOUL, ModSounds.FX_SOUL.value(),
                                        ConeAbility.MobEffectSpec.slowness(200, 2))
                        ).build(),
                CreatureDefinition.of("bone_colossus", ID, RANK)
                        .tier(MobTier.ELITE).band(0.8)
                        .size(1.8F, 3.4F).speed(0.24).follow(36).shadow("highorc").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("colossal_slam", 34, 12, 24, 300, 7.0, 10),
                                        1.8, 7.0, 2.8F, 1,
                                        ParticleTypes.SOUL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "bone_avalanche", 28, 4, 22, 270, 7.0, 30, 9), 1.9,
                                        ParticleTypes.SOUL, ModSounds.FX_HEAVY_HIT.get())
                        ).build(),
                CreatureDefinition.of("lich", ID, RANK)
                        .band(0.6).size(0.9F, 2.3F).speed(0.27).follow(44).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "death_bolt", 24, 4, 18, 220, 7.0, 32, 10), 1.7,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 240, 1),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "phylactery_ward", 28, 6, 20, 400, 0.0, 28, 8),
                                        CreatureRegistry.mobType("dread_knight"), 2, 4.5, 5, 28,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get())
                        ).build(),
                CreatureDefinition.of("three_death_generals", ID, RANK)
                        .tier(MobTier.MINI_BOSS).band(0.7)
                        .size(1.6F, 3.0F).speed(0.29).follow(44).shadow("soldier").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "triple_advance", 22, 12, 16, 210, 5.0, 22, 10), 1.7, 1.4, 0.2, 4.2, 2.0F,
                                        ParticleTypes.SOUL, ModSounds.FX_ROAR.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "shared_ward", 24, 6, 18, 330, 0.0, 22, 8), 7.5, 0.4, 1.8F, 340, 1,
                                        22.0, ParticleTypes.SOUL, ModSounds.FX_HORN.value()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "coordinated_strike", 26, 18, 20, 250, 6.5, 9), 1.5, 6.5, 2.2F, 3,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial(
                                        "triple_volley", 24, 16, 18, 250, 7.0, 28, 8), 1.15, 3, 2.0F, 9.0F, 5,
                                        ParticleTypes.SOUL, ModSounds.FX_SHOOT.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "triple_verdict", 26, 16, 20, 270, 0.0, 9, 8), 1.4, 8.5, 60, 1.8F, 3,
                                        ParticleTypes.SOUL, ModSounds.FX_SHOCKWAVE.get(), null)
                        ).build(),
                CreatureDefinition.of("nerzul_emperor_of_the_dead", ID, RANK)
                        .tier(MobTier.BOSS).band(0.9)
                        .size(1.9F, 3.6F).speed(0.29).follow(58).shadow("highorc").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.55F, 0.25F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "emperors_scythe", 28, 20, 22, 270, 7.5, 10), 1.6, 7.5, 2.2F, 3,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "march_of_the_dead", 28, 6, 22, 420, 0.0, 30, 10),
                                        CreatureRegistry.mobType("dread_knight"), 4, 5.0, 9, 30,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "soul_storm", 30, 20, 22, 290, 0.0, 12, 9), 1.3, 11.5, 62, 1.0F, 4,
                                        ParticleTypes.SOUL, ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.slowness(240, 3)),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "necropolis_rise", 32, 18, 22, 300, 6.0, 28, 8), 2.0, 5.6, 0.72, 2.4F,
                                        ParticleTypes.SOUL, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground", 26, 80, 12, 440, 0.0, 18, 7), 5.0, 0.16, 10, 12.0,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial(
                                        "bulwark", 20, 6, 14, 520, 0.0, 24, 5), 330.0F, 0.25F, 200, 70,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial(
                                        "last_stand", 30, 8, 22, 900, 0.0, 30, 4), CreatureRegistry.mobType("dread_knight"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "death_decree", 30, 4, 22, 300, 8.0, 36, 9), 1.75,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 260, 1)
                        ).build());

        // Registered after defineAll, so the entry is added once the creatures it names have been
        // handed over. The list strings and the boss id repeat the ids given to
        // CreatureDefinition.of above, so a rename must be made in both places. The list holds six
        // regular creatures, and the emperor is passed separately as boss. The entry carries a
        // French and an English display name, then the rank and the integers 106 and 152, whose
        // meaning DungeonEntry defines.
        ContentIndex.register(new DungeonEntry(
                ID, "Légion des Morts", "Legion of the Dead",
                RANK, 106, 152,
                List.of("dread_knight", "undead_general", "soul_reaper",
                        "bone_colossus", "lich", "three_death_generals"),
                "nerzul_emperor_of_the_dead"));
    }
}
