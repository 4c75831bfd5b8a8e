/*
 * Defines the four creatures of the rank-C giant_canyon dungeon, then registers the dungeon entry
 * that lists them. register() sends three regular creatures, each with two abilities, and the
 * gromm_the_mountain_breaker boss, with eight, to CreatureRegistry.defineAll in one call. It then
 * adds a DungeonEntry that refers to those creatures by string id. Each definition is a chain of
 * builder calls ending in build(). The ID and RANK constants are shared by every definition and by
 * the entry.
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
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** Giant's Canyon (C) — rock brutes, canyon beasts and stone warriors, Gromm the Mountain-Breaker boss. */
public final class GiantCanyon {
    /**
     * Public dungeon id, used as each creature's owning dungeon and as the DungeonEntry id, so one
     * edit here changes both.
     */
    public static final String ID = "giant_canyon";
    /**
     * Rank C applies to all four creatures and to the entry, keeping their ranks identical.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * The private constructor prevents instances of this class, which only has static members.
     */
    private GiantCanyon() {}

    /**
     * Creatures come first and the DungeonEntry second, so the boss and regular ids the entry
     * names are already defined when it is registered.
     */
    public static void register() {
        // Every ability sits in a lambda, so constructing it and reading its sounds wait until the
        // supplier is called, and each call yields a new object. canyon_beast is the only ELITE.
        // Gromm is the only BOSS, with a single phases value (0.45f) and ENRAGED behaviour. Unlike
        // the other two bosses, it has no SummonAbility. Its bulwark uses 110.0f where Giants'
        // Bastion uses 170.0f, and shattering_wave passes null as its last ConeAbility argument.
        // Each CleaveAbility repeats the last double of its meleeSpecial spec (4.2, 5.0, 4.4, 6.0)
        // as its second argument, so the two values are edited together.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("rock_brute", ID, RANK)
                        .band(0.55).size(1.1f, 2.3f).speed(0.25).follow(28).shadow("orc").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new CleaveAbility(AbilitySpec.meleeSpecial("boulder_smash",
                                        24, 10, 20, 220, 4.2, 10),
                                1.45, 4.2, 1.6f, 1, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()), () -> new HowlAbility(AbilitySpec.rangedSpecial("stone_skin",
                                        22, 6, 18, 340, 0.0, 14.0, 7),
                                5.0, 0.25, 1.2f, 260, 1, 14.0, ParticleTypes.SMOKE,
                                ModSounds.FX_CLANG.get())).build(),
                CreatureDefinition.of("canyon_beast", ID, RANK)
                        .tier(MobTier.ELITE).band(0.6).size(1.7f, 1.7f).speed(0.32).follow(34).shadow("bear").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("canyon_charge",
                                        22, 10, 16, 200, 5.0, 20.0, 10),
                                1.5, 1.35, 0.18, 3.6, 1.8f, ParticleTypes.SMOKE,
                                ModSounds.FX_ROAR.get()), () -> new CleaveAbility(AbilitySpec.meleeSpecial("rockslide",
                                        24, 14, 18, 240, 5.0, 9),
                                1.15, 5.0, 1.4f, 2, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_RUBBLE.get())).build(),
                CreatureDefinition.of("stone_warrior", ID, RANK)
                        .band(0.65).size(1.0f, 2.4f).speed(0.24).follow(28).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(() -> new CleaveAbility(AbilitySpec.meleeSpecial("granite_cleave",
                                        26, 10, 20, 230, 4.4, 10),
                                1.5, 4.4, 1.5f, 1, ParticleTypes.SMOKE,
                                ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()), () -> new LeapAbility(AbilitySpec.rangedSpecial("tremor",
                                        24, 12, 18, 250, 4.0, 14.0, 8),
                                1.3, 4.0, 0.50, 1.4f, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_STOMP.get(), ModSounds.FX_EXPLOSION.value())).build(),
                CreatureDefinition.of("gromm_the_mountain_breaker", ID, RANK)
                        .tier(MobTier.BOSS).band(0.7).size(1.8f, 3.2f).speed(0.27).follow(48).shadow("highorc").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID).phases(0.45f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(() -> new CleaveAbility(AbilitySpec.meleeSpecial("mountain_breaker",
                                        34, 10, 24, 300, 6.0, 8),
                                1.7, 6.0, 2.2f, 1, ParticleTypes.EXPLOSION,
                                ParticleTypes.SMOKE, ModSounds.FX_EXPLOSION.value()),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("rock_hail",
                                        24, 4, 18, 230, 6.0, 26.0, 9),
                                1.35, ParticleTypes.SMOKE, ModSounds.FX_HEAVY_HIT.get()),
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("seismic_stomp",
                                        26, 14, 20, 260, 4.0, 20.0, 9),
                                1.55, 5.0, 0.62, 1.8f, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_STOMP.get(),
                                ModSounds.FX_EXPLOSION.value()), () -> new LungeAbility(AbilitySpec.rangedSpecial("cliff_toss",
                                        24, 10, 18, 240, 4.0, 18.0, 8),
                                1.4, 1.25, 0.20, 3.4, 2.4f, ParticleTypes.SMOKE,
                                ModSounds.FX_ROAR.get()), () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground",
                                        26, 80, 12, 440, 0.0, 18.0, 7),
                                4.0, 0.16, 10, 12.0, ParticleTypes.EXPLOSION,
                                ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark",
                                        20, 6, 14, 520, 0.0, 24.0, 5),
                                110.0f, 0.25f, 200, 70, ParticleTypes.EXPLOSION,
                                ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("shattering_wave",
                                        28, 16, 20, 260, 0.0, 10.0, 8),
                                1.5, 9.5, 60.0, 1.8f, 4, ParticleTypes.EXPLOSION,
                                ModSounds.FX_HEAVY_HIT.get(), null),
                        () -> new HowlAbility(AbilitySpec.rangedSpecial("canyon_quake",
                                        30, 8, 22, 380, 0.0, 20.0, 6),
                                8.0, 0.40, 2.0f, 320, 1, 22.0, ParticleTypes.SMOKE,
                                ModSounds.FX_CLANG.get())).build());

        // The entry gives the French and English names, the rank, the three regular ids and the
        // boss id last. These strings duplicate the ids in CreatureDefinition.of above, so
        // renaming a creature needs both places changed.
        ContentIndex.register(new DungeonEntry(ID, "Canyon du Géant", "Giant's Canyon", RANK, 32, 50,
                List.of("rock_brute", "canyon_beast", "stone_warrior"), "gromm_the_mountain_breaker"));
    }
}
