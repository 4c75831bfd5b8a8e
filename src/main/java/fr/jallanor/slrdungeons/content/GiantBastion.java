/*
 * Defines the four creatures of the rank-B giant_bastion dungeon: three regulars with two
 * abilities each and the hrothgar_giant_king boss with eight. It then adds the dungeon to
 * ContentIndex. All four definitions go through one CreatureRegistry.defineAll call, built with
 * chained builder settings and lists of ability suppliers. After that a DungeonEntry ties the
 * dungeon id and rank to those creatures by string id. The ID and RANK constants are the only
 * state shared between the definitions and the entry.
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
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** Giants' Bastion (B) — giant warriors, archers and shamans, the Hrothgar Giant King boss. */
public final class GiantBastion {
    /**
     * Public dungeon id, passed as the owning dungeon of every creature below and as the
     * DungeonEntry id. Creatures and entry therefore always name the same dungeon.
     */
    public static final String ID = "giant_bastion";
    /**
     * Rank B is shared by all four creatures and the entry, so a creature's rank cannot differ
     * from the dungeon's.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * The private constructor keeps this static-only holder from being instantiated.
     */
    private GiantBastion() {}

    /**
     * Registers the creatures before the DungeonEntry that lists them by id, so every id the entry
     * names has already been given to the registry.
     */
    public static void register() {
        // Abilities are lambdas, so sound lookups and CreatureRegistry.mobType("giant_warrior")
        // for call_the_garrison run only when a supplier is invoked, and each call creates a fresh
        // ability. giant_shaman is the only ELITE. The boss is the only BOSS and passes two phases
        // values (0.55f, 0.25f) with ENRAGED behaviour. Its killing_ground and bulwark specs match
        // Giant's Canyon exactly, but the first GuardAbility value here is 170.0f against 110.0f
        // there. earthshatter_roar passes null as its last ConeAbility argument, where Frozen
        // Valley passes a slowness spec. Each CleaveAbility repeats the last double of its
        // meleeSpecial spec (5.2, 6.4) as its second argument.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("giant_warrior", ID, RANK)
                        .band(0.6).size(1.4f, 3.0f).speed(0.26).follow(32).shadow("highorc").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new CleaveAbility(AbilitySpec.meleeSpecial("club_sweep",
                                        26, 12, 20, 230, 5.2, 10),
                                1.5, 5.2, 2.0f, 1, ParticleTypes.SMOKE,
                                ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()), () -> new LeapAbility(AbilitySpec.rangedSpecial("ground_slam",
                                        26, 14, 20, 250, 4.0, 18.0, 9),
                                1.5, 4.4, 0.56, 1.9f, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_STOMP.get(), ModSounds.FX_EXPLOSION.value())).build(),
                CreatureDefinition.of("giant_archer", ID, RANK)
                        .band(0.5).size(1.3f, 2.9f).speed(0.25).follow(40).shadow("highorc").cooldown(74)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new VolleyAbility(AbilitySpec.rangedSpecial("log_arrow",
                                        28, 6, 20, 250, 8.0, 30.0, 10),
                                2.0, 1, 2.4f, 4.0f, 6, ParticleTypes.SMOKE,
                                ModSounds.FX_CHARGE.value()), () -> new VolleyAbility(AbilitySpec.rangedSpecial("suppressing_volley",
                                        22, 16, 18, 260, 8.0, 30.0, 8),
                                0.8, 4, 1.6f, 20.0f, 4, ParticleTypes.CRIT,
                                ModSounds.FX_SHOOT.get())).build(),
                CreatureDefinition.of("giant_shaman", ID, RANK)
                        .tier(MobTier.ELITE).band(0.55).size(1.3f, 3.0f).speed(0.25).follow(36).shadow("highorc").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new HowlAbility(AbilitySpec.rangedSpecial("stone_blessing",
                                        24, 6, 18, 340, 0.0, 20.0, 8),
                                6.5, 0.30, 1.4f, 320, 1, 20.0, ParticleTypes.SMOKE,
                                ModSounds.FX_CLANG.get()), () -> new BoltAbility(AbilitySpec.rangedSpecial("thunder_totem",
                                        26, 4, 20, 250, 6.0, 26.0, 9),
                                1.5, ParticleTypes.ELECTRIC_SPARK, ModSounds.FX_SHOCKWAVE.get())).build(),
                CreatureDefinition.of("hrothgar_giant_king", ID, RANK)
                        .tier(MobTier.BOSS).band(0.75).size(2.0f, 3.6f).speed(0.27).follow(50).shadow("highorc").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID).phases(0.55f, 0.25f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(() -> new CleaveAbility(AbilitySpec.meleeSpecial("kings_hammer",
                                        34, 12, 24, 300, 6.4, 9),
                                1.8, 6.4, 2.6f, 1, ParticleTypes.EXPLOSION,
                                ParticleTypes.SMOKE, ModSounds.FX_EXPLOSION.value()),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("avalanche",
                                        26, 4, 20, 250, 7.0, 28.0, 9),
                                1.4, ParticleTypes.SNOWFLAKE, ModSounds.FX_HEAVY_HIT.get()),
                        () -> new HowlAbility(AbilitySpec.rangedSpecial("rally_the_bastion",
                                        26, 6, 20, 380, 0.0, 26.0, 7),
                                8.0, 0.40, 2.0f, 340, 1, 24.0, ParticleTypes.SMOKE,
                                ModSounds.FX_ROAR.get()), () -> new LeapAbility(AbilitySpec.rangedSpecial("titanic_leap",
                                        28, 18, 20, 290, 6.0, 26.0, 9),
                                1.9, 5.0, 0.72, 2.2f, ParticleTypes.SMOKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(),
                                ModSounds.FX_EXPLOSION.value()), () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground",
                                        26, 80, 12, 440, 0.0, 18.0, 7),
                                4.0, 0.16, 10, 12.0, ParticleTypes.EXPLOSION,
                                ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark",
                                        20, 6, 14, 520, 0.0, 24.0, 5),
                                170.0f, 0.25f, 200, 70, ParticleTypes.EXPLOSION,
                                ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                        () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_garrison",
                                        26, 6, 20, 420, 0.0, 26.0, 7),
                                CreatureRegistry.mobType("giant_warrior"), 2, 5.0, 4, 26.0,
                                ParticleTypes.SMOKE, ModSounds.FX_ROAR.get()),
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("earthshatter_roar",
                                        28, 16, 20, 280, 0.0, 11.0, 8),
                                1.5, 10.5, 62.0, 2.4f, 3, ParticleTypes.EXPLOSION,
                                ModSounds.FX_ROAR.get(), null)).build());

        // The entry holds the French and English names, the rank, the regular creature ids and the
        // boss id last. Each string must match a CreatureDefinition.of id above, so a rename has
        // to be made in both places.
        ContentIndex.register(new DungeonEntry(ID, "Bastion des Géants", "Giants' Bastion", RANK, 52, 74,
                List.of("giant_warrior", "giant_archer", "giant_shaman"), "hrothgar_giant_king"));
    }
}
