/*
 * Declares the Realm of Eternal Ice dungeon: four regular creatures, one boss, and the dungeon
 * entry that lists them. Everything happens in one static register call. It first hands five
 * CreatureDefinition builds to CreatureRegistry.defineAll, then records a DungeonEntry in
 * ContentIndex. The entry refers to the creatures by the same string ids passed to
 * CreatureDefinition.of. The ID and RANK constants are stamped on every definition and on the
 * entry, so they tie the creatures and the dungeon together.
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
 * Royaume de Glace Éternelle, boss Skadi Queen of Eternal Frost, Rank A.
 * Four mobs: ice knight, frost giant, blizzard spirit, ice mage.
 */
public final class EternalIceRealm {

    /**
     * Dungeon key passed as the second argument of every CreatureDefinition.of call and as the
     * first argument of the DungeonEntry. It is public, so other code can name this dungeon
     * through the constant instead of repeating the literal.
     */
    public static final String ID = "eternal_ice_realm";
    /**
     * Single rank shared by all five creature definitions and by the DungeonEntry. Changing it
     * here moves the whole dungeon, mobs and boss alike, to another rank at once.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private constructor so the class cannot be instantiated; it is used only through its static
     * members.
     */
    private EternalIceRealm() {}

    /**
     * Defines the creatures first, then the dungeon entry that names them by id. A caller only
     * needs to invoke this once during content setup. The shown body does not check whether it has
     * already run, so a second call would submit the same definitions and entry again.
     */
    public static void register() {
        // One defineAll call receives all five definitions: four mobs, then the boss. Each
        // definition is built through a fluent chain that ends in build(). Abilities are given as
        // supplier lambdas, so a fresh ability object is made each time a supplier is called. The
        // sound lookups (get or value) and the mobType lookup for ice_knight inside the last_stand
        // lambda also run only then, not here. blizzard_spirit and ice_mage never call tier, so
        // they get whatever tier the builder uses by default. Only the boss calls phases and
        // phaseBehaviour. Its two phase values are given in descending order, 0.65 then 0.35.
        CreatureRegistry.defineAll(
                // ———— MOBS ————
                CreatureDefinition.of("ice_knight", ID, RANK)
                        .tier(MobTier.ELITE).band(0.6)
                        .size(1.0F, 2.3F).speed(0.27).follow(32.0)
                        .shadow("soldier").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* glacial cleave */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("glacial_cleave",
                                                22, 18, 16, 210, 4.8, 10),
                                        1.35, 4.8, 1.5F, 3,
                                        ParticleTypes.SNOWFLAKE, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                /* frost guard howl */
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("frost_guard",
                                                24, 6, 18, 340, 0.0, 18.0, 7),
                                        6.0, 0.35, 1.4F, 320,
                                        1, 18.0, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SHATTER.get()))
                        .build(),

                CreatureDefinition.of("frost_giant", ID, RANK)
                        .tier(MobTier.ELITE).band(0.7)
                        .size(1.5F, 3.2F).speed(0.25).follow(34.0)
                        .shadow("highorc").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* devastating iceberg slam */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("iceberg_slam",
                                                30, 12, 22, 260, 5.8, 10),
                                        1.7, 5.8, 2.4F, 1,
                                        ParticleTypes.SNOWFLAKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                /* frozen roar cone: slowness */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("frozen_roar",
                                                26, 14, 18, 250, 0.0, 9.0, 8),
                                        1.1, 8.5, 55.0,
                                        1.2F, 4, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.slowness(200, 2)))
                        .build(),

                CreatureDefinition.of("blizzard_spirit", ID, RANK)
                        .band(0.4)
                        .size(0.9F, 2.1F).speed(0.33).follow(36.0)
                        .shadow("soldier").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* blinding whiteout */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("whiteout",
                                                22, 16, 16, 240, 0.0, 8.0, 10),
                                        0.85, 7.5, 58.0,
                                        1.0F, 4, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_WINGS.get(),
                                        ConeAbility.MobEffectSpec.blindness(140)),
                                /* chill touch lunge */
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("chill_touch",
                                                16,  8, 14, 190, 3.0, 14.0, 9),
                                        1.25, 1.2, 0.2, 3.0,
                                        0.6F, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SOUL.get()))
                        .build(),

                CreatureDefinition.of("ice_mage", ID, RANK)
                        .band(0.5)
                        .size(0.8F, 2.0F).speed(0.28).follow(42.0)
                        .shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* piercing icicle lance */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("icicle_lance",
                                                24,  4, 18, 220, 6.0, 28.0, 10),
                                        1.5, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SHATTER.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 160, 1),
                                /* frost nova burst */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("frost_nova",
                                                24, 12, 18, 240, 5.5, 8),
                                        1.15, 5.5, 1.4F, 2,
                                        ParticleTypes.SNOWFLAKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_SHATTER.get()))
                        .build(),

                // ———— BOSS ————
                CreatureDefinition.of("skadi_queen_of_eternal_frost", ID, RANK)
                        .tier(MobTier.BOSS).band(0.8)
                        .size(1.6F, 3.0F).speed(0.29).follow(54.0)
                        .shadow("highorc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.65F, 0.35F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.FROZEN)
                        .abilities(
                                /* devastating cleave */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("winters_edge",
                                                26, 18, 20, 250, 6.5, 10),
                                        1.5, 6.5, 2.0F, 3,
                                        ParticleTypes.SNOWFLAKE, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                /* absolute zero ice storm */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("absolute_zero",
                                                32, 20, 22, 300, 0.0, 12.0, 9),
                                        1.3, 11.0, 60.0,
                                        1.4F, 4, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SHATTER.get(),
                                        ConeAbility.MobEffectSpec.slowness(260, 3)),
                                /* ice spears volley */
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("glacier_spears",
                                                26, 18, 18, 260, 8.0, 32.0, 9),
                                        1.1, 5, 2.0F, 14.0F, 4,
                                        ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SHOOT.get()),
                                /* leap into a blizzard slam */
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("eternal_blizzard",
                                                28, 16, 20, 280, 6.0, 26.0, 8),
                                        1.8, 5.0, 0.68, 2.0F,
                                        ParticleTypes.SNOWFLAKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                /* killing ground: ice hazard zone */
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground",
                                                26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.5, 0.16, 10, 12.0,
                                        ParticleTypes.SNOWFLAKE,
                                        ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                /* bulwark guard */
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark",
                                                20, 6, 14, 520, 0.0, 24.0, 5),
                                        250.0F, 0.25F, 200, 70,
                                        ParticleTypes.SNOWFLAKE,
                                        ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                /* last stand: rally with ice knights */
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand",
                                                30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("ice_knight"),
                                        3, 4.5, 0.5, 300,
                                        ParticleTypes.SNOWFLAKE,
                                        ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                /* frozen gaze: long-range ice gaze with slowness */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("frozen_gaze",
                                                26, 4, 20, 260, 6.0, 30.0, 8),
                                        1.55, ParticleTypes.SNOWFLAKE,
                                        ModSounds.FX_SHATTER.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 200, 2))
                        .build());

        // Registers the dungeon after its creatures. The four mob ids and the boss id are string
        // copies of the ids used in CreatureDefinition.of above, so renaming a creature means
        // changing both places. The French display name comes before the English one, matching the
        // order used by the other dungeon in this package. The two integers after RANK are passed
        // through unchanged to DungeonEntry.
        ContentIndex.register(new DungeonEntry(ID,
                "Royaume de Glace Éternelle", "Realm of Eternal Ice",
                RANK, 80, 108,
                List.of("ice_knight", "frost_giant", "blizzard_spirit", "ice_mage"),
                "skadi_queen_of_eternal_frost"));
    }
}
