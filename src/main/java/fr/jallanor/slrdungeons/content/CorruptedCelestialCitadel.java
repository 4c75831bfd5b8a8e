/*
 * Declares the seven creatures of the S-rank citadel dungeon and lists the dungeon in the content
 * index. register() builds each creature with the CreatureDefinition fluent builder and passes all
 * seven to CreatureRegistry.defineAll in a single call. It then registers a DungeonEntry naming
 * six of them in a list and seraphiel_the_fallen separately. Abilities are given as suppliers, so
 * the ability objects, the sound lookups inside them and the mob-type lookups run only when a
 * supplier is invoked. The ID and RANK constants tie every definition and the index entry to the
 * same dungeon.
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
import net.minecraft.sounds.SoundEvent;

/**
 * The <b>Corrupted Celestial Citadel</b> (S): fallen angels, seraph guardians,
 * divine archers, holy constructs, corrupted seraphs, the twin seraphs
 * (mini-boss) and Seraphiel the Fallen (boss).
 */
public final class CorruptedCelestialCitadel {
    /**
     * Passed as the dungeon argument of every CreatureDefinition.of call below and as the first
     * argument of the DungeonEntry. Changing it moves all seven creatures and the index entry
     * together. It is public, so code outside this class can refer to the dungeon by the same
     * string without retyping it. The creature ids inside this class are separate literals, and
     * the ids in the DungeonEntry list must stay spelled exactly as in the matching
     * CreatureDefinition.of calls.
     */
    public static final String ID = "corrupted_celestial_citadel";

    /**
     * One rank is shared by all seven definitions and the DungeonEntry, so a creature's rank can't
     * drift from its dungeon's rank. Per-creature differences are expressed instead through tier,
     * band, size, speed and the ability settings.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * The private, empty constructor keeps the class from being instantiated. All of its state is
     * static, and register() is its only entry point.
     */
    private CorruptedCelestialCitadel() {
    }

    /** Registers the creatures and indexes the dungeon. */
    public static void register() {
        // The definitions are built inline and handed over in one call. Their order matches the
        // DungeonEntry list, with the boss last. Tiers vary: fallen_angel, seraph_guardian and
        // corrupted_seraph are ELITE, divine_archer and holy_construct call no tier() at all,
        // twin_seraphs is MINI_BOSS and seraphiel_the_fallen is BOSS. Only the boss sets phases
        // and a phase behaviour. Each lambda builds a new ability object every time it is invoked,
        // so instances are never shared between calls. Seraphiel's summon and rally abilities both
        // resolve fallen_angel through CreatureRegistry.mobType, and that lookup is deferred until
        // its supplier runs.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("fallen_angel", ID, RANK)
                        .tier(MobTier.ELITE).band(0.7).size(2.0F, 2.6F).speed(0.34)
                        .follow(40).shadow("highorc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("broken_wings",
                                        18, 16, 16, 200, 6.0, 28.0, 10), 1.7, 3.6, 0.78, 1.6F,
                                        ParticleTypes.SOUL, ParticleTypes.END_ROD,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("fallen_light",
                                        26, 16, 18, 260, 0.0, 9.5, 9), 1.25, 9.0, 55.0, 0.8F, 4,
                                        ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get(), null)
                        ).build(),

                CreatureDefinition.of("seraph_guardian", ID, RANK)
                        .tier(MobTier.ELITE).band(0.75).size(1.3F, 2.9F).speed(0.27)
                        .follow(38).shadow("highorc").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("seraphic_guard",
                                        28, 16, 20, 250, 6.0, 10), 1.55, 6.0, 2.0F, 2,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("radiant_slam",
                                        26, 6, 20, 350, 0.0, 20.0, 7), 7.5, 0.45, 2.0F, 340, 1,
                                        20.0, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get())
                        ).build(),

                CreatureDefinition.of("divine_archer", ID, RANK)
                        .band(0.6).size(1.0F, 2.4F).speed(0.3)
                        .follow(46).shadow("soldier").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("light_arrow",
                                        24, 16, 18, 240, 8.0, 34.0, 10), 1.1, 4, 2.0F, 10.0F, 4,
                                        ParticleTypes.END_ROD, ModSounds.FX_CHARGE.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("piercing_volley",
                                        28, 6, 20, 270, 7.0, 34.0, 7), 2.0, 1, 2.6F, 3.0F, 6,
                                        ParticleTypes.END_ROD, ModSounds.FX_SHOOT.get())
                        ).build(),

                CreatureDefinition.of("holy_construct", ID, RANK)
                        .band(0.65).size(1.3F, 2.7F).speed(0.24)
                        .follow(36).shadow("highorc").cooldown(64)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("sanctified_beam",
                                        34, 4, 24, 300, 7.0, 32.0, 10), 2.1, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("aegis_field",
                                        26, 6, 20, 360, 0.0, 18.0, 7), 7.0, 0.4, 1.8F, 340, 1,
                                        18.0, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get())
                        ).build(),

                CreatureDefinition.of("corrupted_seraph", ID, RANK)
                        .tier(MobTier.ELITE).band(0.8).size(2.2F, 2.8F).speed(0.33)
                        .follow(42).shadow("highorc").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("black_halo",
                                        28, 18, 20, 270, 0.0, 10.0, 10), 1.35, 9.5, 58.0, 1.0F, 4,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.blindness(180)),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("corrupting_touch",
                                        24, 12, 18, 230, 4.0, 20.0, 9), 1.65, 1.35, 0.22, 4.0,
                                        1.6F, ParticleTypes.SOUL, ModSounds.FX_BITE.get())
                        ).build(),

                CreatureDefinition.of("twin_seraphs", ID, RANK)
                        .tier(MobTier.MINI_BOSS).band(0.72).size(2.4F, 2.9F).speed(0.34)
                        .follow(44).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("mirrored_strike",
                                        18, 16, 14, 200, 6.0, 30.0, 10), 1.75, 3.8, 0.8, 1.8F,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("shared_halo",
                                        24, 6, 18, 340, 0.0, 22.0, 8), 8.0, 0.45, 2.0F, 340, 1,
                                        22.0, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("twin_descent",
                                        28, 18, 20, 270, 0.0, 10.0, 9), 1.35, 9.5, 60.0, 1.4F, 4,
                                        ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get(), null),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("twin_judgment",
                                        30, 4, 22, 300, 8.0, 32.0, 8), 1.5, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("paired_strike",
                                        24, 16, 18, 240, 6.0, 10), 1.6, 6.0, 2.0F, 2,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value())
                        ).build(),

                // ---- Seraphiel, the boss ----
                CreatureDefinition.of("seraphiel_the_fallen", ID, RANK)
                        .tier(MobTier.BOSS).band(0.92).size(2.6F, 3.6F).speed(0.32)
                        .follow(58).shadow("highorc").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .phases(0.55F, 0.25F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("fallen_judgement",
                                        28, 20, 22, 270, 7.5, 10), 1.6, 7.5, 2.4F, 3,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("heavens_fall",
                                        36, 4, 24, 330, 8.0, 36.0, 9), 1.7, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "choir_of_corruption", 30, 6, 22, 440, 0.0, 30.0, 8),
                                        CreatureRegistry.mobType("fallen_angel"), 3, 5.0, 6, 30.0,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("ascension_beam",
                                        32, 20, 22, 300, 0.0, 13.0, 9), 1.45, 12.0, 60.0, 1.6F, 4,
                                        ParticleTypes.END_ROD, ModSounds.FX_SHOCKWAVE.get(), null),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground",
                                                26, 80, 12, 440, 0.0, 18.0, 7), 5.0, 0.16, 10, 12.0,
                                        ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark",
                                                20, 6, 14, 520, 0.0, 24.0, 5),
                                        330.0F, 0.25F, 200, 70,
                                        ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand",
                                                30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("fallen_angel"), 4,
                                        4.5, 0.5, 300,
                                        ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("descending_wrath",
                                                26, 16, 20, 320, 6.0, 30.0, 8), 1.6, 4.2, 0.85,
                                        2.0F,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value())
                        ).build()
        );

        // Carries the dungeon id, a French and an English display name, the shared rank, two
        // numeric settings, the six non-boss creature ids and the boss id. Each string must equal
        // an id passed to CreatureDefinition.of above, otherwise the entry points at a creature
        // this class never defined. List.of yields an immutable list and rejects null elements, so
        // the roster can't be edited after registration. Seraphiel is kept out of the list and
        // passed on its own as the final argument.
        ContentIndex.register(new DungeonEntry(ID, "Citadelle Céleste Corrompue", "Corrupted Celestial Citadel",
                RANK, 108, 155,
                List.of("fallen_angel", "seraph_guardian", "divine_archer",
                        "holy_construct", "corrupted_seraph", "twin_seraphs"),
                "seraphiel_the_fallen"));
    }
}
