/*
 * Defines the four creatures of the rank-D frozen_valley dungeon, then records the dungeon in the
 * content index. register() passes one built CreatureDefinition per creature to
 * CreatureRegistry.defineAll. Each definition is set up by chained builder calls and ends with a
 * list of ability suppliers. A DungeonEntry then refers back to those creatures by string id. The
 * ID and RANK constants are the only shared state, and every definition and the entry reuse them,
 * so the whole dungeon carries one id and one rank.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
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

/** Frozen Valley (D) — frost predators, revenants, archers and the Frostmaw boss. */
public final class FrozenValley {
    /**
     * Public id of the dungeon. Every CreatureDefinition below takes it as its owning dungeon, and
     * the DungeonEntry takes it as its own id, so changing it here moves the creatures and the
     * entry together.
     */
    public static final String ID = "frozen_valley";
    /**
     * Rank D is applied to all four creatures and to the DungeonEntry, so keeping it in one
     * constant keeps each creature's rank the same as its dungeon's.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * The private constructor means the class is never instantiated; it only holds static members.
     */
    private FrozenValley() {}

    /**
     * Creatures are defined first and the entry is registered second. By the time the entry names
     * frost_wolf, ice_revenant, frozen_archer and frostmaw, all four have already gone to the
     * registry in the single defineAll call.
     */
    public static void register() {
        // Each ability is given as a lambda, so none of its body runs here. The ability objects,
        // the ModSounds lookups and, for call_the_pack, CreatureRegistry.mobType("frost_wolf") are
        // evaluated only when a supplier is invoked, and every invocation builds a new instance.
        // Only frostmaw calls tier(MobTier.BOSS), sets a single phases value and uses the FROZEN
        // phase behaviour; the other three creatures get two abilities each and the boss gets
        // eight. Each CleaveAbility repeats the last double of its meleeSpecial spec (3.4 for
        // shatter_guard, 4.6 for frozen_maw) as its second argument, so tuning one means tuning
        // both.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("frost_wolf", ID, RANK)
                        .band(0.5).size(1.0f, 1.1f).speed(0.34).follow(28).shadow("wolf").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("frost_rush",
                                        14, 6, 12, 150, 3.0, 11.0, 11),
                                1.3, 1.05, 0.18, 2.6, 0.4f, ParticleTypes.SNOWFLAKE,
                                ModSounds.creatureVoice("beast").ambient().get()), () -> new HowlAbility(AbilitySpec.rangedSpecial("chilling_howl",
                                        22, 6, 16, 320, 0.0, 18.0, 7),
                                5.5, 0.30, 0.9f, 220, 0, 18.0, ParticleTypes.SNOWFLAKE,
                                ModSounds.FX_HOWL.get())).build(),
                CreatureDefinition.of("ice_revenant", ID, RANK)
                        .band(0.6).size(0.8f, 2.0f).speed(0.25).follow(26).shadow("soldier").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("frozen_grasp",
                                        20, 8, 14, 180, 2.0, 8.0, 10),
                                1.3, 0.75, 0.12, 2.6, 0.5f, ParticleTypes.SNOWFLAKE,
                                ModSounds.creatureVoice("undead").ambient().get()), () -> new CleaveAbility(AbilitySpec.meleeSpecial("shatter_guard",
                                        22, 10, 18, 210, 3.4, 8),
                                1.25, 3.4, 1.0f, 1, ParticleTypes.ITEM_SNOWBALL,
                                ParticleTypes.CRIT, ModSounds.FX_SHATTER.get())).build(),
                CreatureDefinition.of("frozen_archer", ID, RANK)
                        .band(0.4).size(0.6f, 1.9f).speed(0.28).follow(34).shadow("soldier").cooldown(72)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(() -> new VolleyAbility(AbilitySpec.rangedSpecial("icicle_shot",
                                        18, 12, 14, 200, 6.0, 24.0, 10),
                                0.9, 3, 1.6f, 9.0f, 5, ParticleTypes.SNOWFLAKE,
                                ModSounds.FX_CHARGE.value()), () -> new BoltAbility(AbilitySpec.rangedSpecial("frostbite_shot",
                                        22, 4, 16, 240, 5.0, 20.0, 8),
                                0.8, ParticleTypes.SNOWFLAKE, ModSounds.FX_SHOOT.get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 140, 1)).build(),
                CreatureDefinition.of("frostmaw", ID, RANK)
                        .tier(MobTier.BOSS).band(0.65).size(2.2f, 2.2f).speed(0.31).follow(44).shadow("bear").cooldown(57)
                        .sounds(CreatureDefinition.SoundProfile.BEAST).phases(0.45f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.FROZEN)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("glacial_charge",
                                        22, 8, 16, 190, 4.0, 16.0, 10),
                                1.5, 1.25, 0.18, 3.4, 1.3f, ParticleTypes.SNOWFLAKE,
                                ModSounds.FX_ROAR.get()), () -> new HowlAbility(AbilitySpec.rangedSpecial("blizzard_roar",
                                        24, 6, 20, 360, 0.0, 22.0, 7),
                                6.5, 0.40, 1.5f, 260, 0, 20.0, ParticleTypes.SNOWFLAKE,
                                ModSounds.creatureVoice("frost").hurt().get()), () -> new ConeAbility(AbilitySpec.rangedSpecial("ice_spikes",
                                        24, 14, 18, 250, 0.0, 8.5, 9),
                                1.0, 8.0, 42.0, 0.8f, 4, ParticleTypes.ITEM_SNOWBALL,
                                ModSounds.FX_SHATTER.get(), ConeAbility.MobEffectSpec.slowness(140, 2)),
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("permafrost_slam",
                                        24, 16, 18, 270, 5.0, 20.0, 8),
                                1.7, 3.6, 0.6, 1.3f, ParticleTypes.SNOWFLAKE,
                                ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(),
                                ModSounds.FX_EXPLOSION.value()), () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground",
                                        26, 80, 12, 440, 0.0, 18.0, 7),
                                3.5, 0.16, 10, 12.0, ParticleTypes.SNOWFLAKE,
                                ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("frozen_maw",
                                        20, 14, 16, 200, 4.6, 10),
                                1.4, 4.6, 1.6f, 1, ParticleTypes.SNOWFLAKE,
                                ParticleTypes.CRIT, ModSounds.creatureVoice("frost").ambient().get()),
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("frost_breath",
                                        20, 6, 16, 230, 5.0, 20.0, 8),
                                1.3, ParticleTypes.SNOWFLAKE, ModSounds.FX_ROAR.get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 160, 1),
                        () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_pack",
                                        24, 6, 18, 380, 0.0, 24.0, 6),
                                CreatureRegistry.mobType("frost_wolf"), 2, 4.0, 5, 24.0,
                                ParticleTypes.SNOWFLAKE, ModSounds.FX_HOWL.get())).build());

        // The entry carries the dungeon name in French and in English, the shared rank, the three
        // regular creature ids and the boss id last. These strings repeat the ids given to
        // CreatureDefinition.of above, so renaming a creature means editing it both there and
        // here.
        ContentIndex.register(new DungeonEntry(ID, "Vallée Gelée", "Frozen Valley", RANK, 13, 30,
                List.of("frost_wolf", "ice_revenant", "frozen_archer"), "frostmaw"));
    }
}
