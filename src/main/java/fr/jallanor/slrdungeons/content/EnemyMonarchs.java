/*
 * Declares the four boss creatures of a single dungeon category and hands them to CreatureRegistry
 * in one defineAll call made from register. Each boss is assembled with the CreatureDefinition
 * builder chain, giving its body size, movement, rendering, sound profile, phase thresholds, one
 * of the four PhaseBehaviour constants and a list of ability suppliers, and is then finished with
 * build. The ability lambdas create their AbilitySpec, ability object, sound lookups and mob-type
 * lookups only when they are invoked, so none of that work runs during register itself. Apart from
 * its static constants the class keeps no state.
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
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

// Registers the four god-rank monarch bosses of the `enemy_monarchs` category
// through `defineAll`.
public final class EnemyMonarchs {

    /**
     * Category id passed as the second argument to every CreatureDefinition.of call in register,
     * so all four bosses share one category and changing it moves them all together.
     */
    public static final String ID = "enemy_monarchs";

    /**
     * Third argument to each CreatureDefinition.of call, so every boss gets this same rank and
     * none of them overrides it.
     */
    private static final DungeonRank RANK = DungeonRank.GOD;

    /**
     * Creature ids, each used exactly once as the first argument of CreatureDefinition.of inside
     * register, in the same order as they are declared here.
     */
    public static final String FROST = "monarch_of_frost";
    public static final String BEASTS = "monarch_of_beasts";
    public static final String PLAGUES = "monarch_of_plagues";
    public static final String DESTRUCTION = "monarch_of_destruction";

    // Per-monarch phase behaviour.
    private static final CreatureDefinition.PhaseBehaviour FROST_PHASE = new CreatureDefinition.PhaseBehaviour(0.18, 0.62, 0.62F, 0.9F, 1.0F);
    /**
     * Like FROST_PHASE, this takes two doubles followed by three floats and goes to exactly one
     * definition's phaseBehaviour call. Its first value, 0.28, is the largest of the four
     * constants, which otherwise range from 0.16 to 0.20.
     */
    private static final CreatureDefinition.PhaseBehaviour BEAST_PHASE = new CreatureDefinition.PhaseBehaviour(0.28, 0.60, 0.9F, 0.55F, 0.15F);
    /**
     * Used only by the plague monarch. Its first value, 0.16, is the lowest of the four constants,
     * and its second value, 0.60, matches BEAST_PHASE.
     */
    private static final CreatureDefinition.PhaseBehaviour PLAGUE_PHASE = new CreatureDefinition.PhaseBehaviour(0.16, 0.60, 0.45F, 0.78F, 0.18F);
    /**
     * Used only by the destruction monarch. It holds the extreme value in each of its last four
     * slots: 0.56 is the lowest second value, 1.0F the highest third, 0.32F the lowest fourth and
     * 0.05F the lowest fifth among the four constants.
     */
    private static final CreatureDefinition.PhaseBehaviour DESTRUCTION_PHASE = new CreatureDefinition.PhaseBehaviour(0.20, 0.56, 1.0F, 0.32F, 0.05F);

    /**
     * Private and empty so the class cannot be instantiated, since everything it offers is static.
     */
    private EnemyMonarchs() {
    }

    /**
     * Builds all four definitions and registers them in a single call. Each ability is wrapped in
     * a lambda, so calling a supplier creates a new ability object together with its spec and its
     * ModSounds and CreatureRegistry.mobType lookups, rather than sharing one object built here.
     * Frost lists seven abilities and the other three list eight each. Plagues is the only boss
     * without a RallyAbility, and Frost is the only one with a VolleyAbility.
     */
    public static void register() {
        // The arguments go in as Frost, Beasts, Plagues, Destruction. The bulwark GuardAbility has
        // the same spec and numbers in all four bosses and differs only in its particle. The
        // last_stand RallyAbility is identical apart from the mob type and its fourth value, which
        // is 0.4D for Destruction and 0.35D for the others. The id killing_ground names a
        // different ability class in each boss that uses it: a ground hazard for Beasts, a cone
        // for Plagues and a cleave for Destruction. Beasts receives one phase threshold and the
        // others receive two, each pair given in descending order. Destruction's flame-breath cone
        // passes null in the effect slot that the frost and plague cones fill. Its bolt uses the
        // shorter constructor, which has no effect arguments.
        CreatureRegistry.defineAll(
                CreatureDefinition.of(FROST, ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("skadi_queen_of_eternal_frost")
                        .band(1.0)
                        .size(1.9F, 3.6F)
                        .speed(0.30D)
                        .follow(64.0D)
                        .renderScale(1.2F)
                        .shadow("soldier")
                        .cooldown(40)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.60F, 0.30F)
                        .phaseBehaviour(FROST_PHASE)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("frozen_gaze", 22, 6, 16, 200, 0.0D, 32.0D, 9),
                                        1.45D, ParticleTypes.SNOWFLAKE, ModSounds.creatureVoice("frost").hurt().get(), MobEffects.MOVEMENT_SLOWDOWN, 100, 2),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("winters_edge", 24, 18, 18, 260, 0.0D, 10.0D, 9),
                                        1.4D, 10.0D, 55.0D, 1.6F, 3, ParticleTypes.SNOWFLAKE, ModSounds.FX_SHATTER.get(),
                                        ConeAbility.MobEffectSpec.slowness(120, 3)),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("glacier_spears", 26, 24, 20, 300, 5.0D, 30.0D, 7),
                                        1.3D, 9, 2.2F, 9.0F, 3, ParticleTypes.SNOWFLAKE, ModSounds.FX_SHATTER.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("eternal_blizzard", 28, 80, 14, 420, 0.0D, 20.0D, 7),
                                        7.0D, 0.20D, 10, 16.0D, ParticleTypes.SNOWFLAKE, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("absolute_zero", 34, 8, 26, 640, 0.0D, 14.0D, 5),
                                        12.0D, 1.1D, 1.6F, 240, 1, 30.0D, ParticleTypes.SNOWFLAKE, ModSounds.BOSS_REVEAL.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        500.0F, 0.20F, 200, 70, ParticleTypes.SNOWFLAKE, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0D, 30.0D, 4),
                                        CreatureRegistry.mobType("ice_knight"), 4, 4.5D, 0.35D, 300, ParticleTypes.SNOWFLAKE,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build(),

                CreatureDefinition.of(BEASTS, ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("fenrir_blood_moon_beast")
                        .band(1.0)
                        .size(3.4F, 3.6F)
                        .speed(0.36D)
                        .follow(64.0D)
                        .renderScale(1.15F)
                        .shadow("wolf")
                        .cooldown(36)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .phases(0.50F)
                        .phaseBehaviour(BEAST_PHASE)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("predators_mark", 20, 6, 16, 220, 0.0D, 30.0D, 8),
                                        1.4D, ParticleTypes.CRIT, ModSounds.creatureVoice("beast").ambient().get(), MobEffects.WEAKNESS, 120, 1),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("crimson_pounce", 22, 22, 20, 280, 5.0D, 24.0D, 9),
                                        1.85D, 5.5D, 0.80D, 2.4F, ParticleTypes.CRIT, ParticleTypes.SWEEP_ATTACK, ModSounds.creatureVoice("beast").ambient().get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("lunar_rampage", 16, 10, 14, 200, 4.0D, 20.0D, 10),
                                        1.6D, 1.55D, 0.20D, 4.6D, 2.0F, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("howling_maw", 20, 16, 18, 240, 6.0D, 10),
                                        1.75D, 6.0D, 2.2F, 3, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("blood_moon_howl", 30, 6, 22, 460, 0.0D, 30.0D, 7),
                                        CreatureRegistry.mobType("bloodfang_wolf"), 4, 5.0D, 8, 30.0D, ParticleTypes.CRIMSON_SPORE, ModSounds.FX_HOWL.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 60, 14, 400, 0.0D, 16.0D, 6),
                                        6.0D, 0.18D, 12, 14.0D, ParticleTypes.CRIMSON_SPORE, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        500.0F, 0.20F, 200, 70, ParticleTypes.CRIT, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0D, 30.0D, 4),
                                        CreatureRegistry.mobType("moon_stalker"), 4, 4.5D, 0.35D, 300, ParticleTypes.CRIMSON_SPORE,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build(),

                CreatureDefinition.of(PLAGUES, ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("arachne_brood_empress")
                        .band(1.0)
                        .size(3.0F, 2.4F)
                        .speed(0.31D)
                        .follow(64.0D)
                        .renderScale(1.15F)
                        .shadow("soldier")
                        .cooldown(40)
                        .sounds(CreatureDefinition.SoundProfile.SPIDER)
                        .phases(0.65F, 0.30F)
                        .phaseBehaviour(PLAGUE_PHASE)
                        .abilities(
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("venom_deluge", 26, 90, 12, 420, 0.0D, 20.0D, 9),
                                        7.5D, 0.22D, 10, 18.0D, ParticleTypes.SNEEZE, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("killing_ground", 24, 20, 18, 280, 0.0D, 11.0D, 8),
                                        1.3D, 11.0D, 60.0D, 1.2F, 4, ParticleTypes.SNEEZE, ModSounds.creatureVoice("spider").ambient().get(), new ConeAbility.MobEffectSpec(MobEffects.POISON, 140, 2)),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("silk_prison", 22, 6, 18, 240, 0.0D, 28.0D, 8),
                                        1.35D, ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("spider").ambient().get(), MobEffects.WITHER, 120, 1),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("impaling_legs", 18, 14, 16, 220, 5.5D, 10),
                                        1.8D, 5.5D, 1.8F, 3, ParticleTypes.SNEEZE, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("eight_legged_rush", 16, 10, 14, 200, 4.0D, 20.0D, 9),
                                        1.55D, 1.50D, 0.20D, 4.4D, 1.8F, ParticleTypes.SNEEZE, ModSounds.creatureVoice("spider").ambient().get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("broodmothers_drop", 24, 22, 22, 320, 5.0D, 24.0D, 7),
                                        1.90D, 6.0D, 1.0D, 2.2F, ParticleTypes.SNEEZE, ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("spider").ambient().get(), ModSounds.FX_BITE.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("hatch_the_brood", 30, 6, 22, 440, 0.0D, 30.0D, 7),
                                        CreatureRegistry.mobType("venom_spider"), 4, 5.0D, 8, 30.0D, ParticleTypes.SNEEZE, ModSounds.FX_SUMMON.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        500.0F, 0.20F, 200, 70, ParticleTypes.SNEEZE, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                        .build(),

                CreatureDefinition.of(DESTRUCTION, ID, RANK)
                        .tier(MobTier.BOSS)
                        .geometry("drakorys_the_first_flame")
                        .band(1.0)
                        .size(3.9F, 4.1F)
                        .speed(0.30D)
                        .follow(66.0D)
                        .renderScale(1.15F)
                        .shadow("bear")
                        .cooldown(38)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .phases(0.70F, 0.40F)
                        .phaseBehaviour(DESTRUCTION_PHASE)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("first_flame_breath", 26, 20, 18, 280, 0.0D, 12.0D, 9),
                                        1.5D, 12.0D, 50.0D, 2.0F, 3, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("primordial_descent", 30, 22, 24, 360, 6.0D, 28.0D, 8),
                                        2.05D, 7.0D, 1.10D, 3.0F, ParticleTypes.FLAME, ParticleTypes.EXPLOSION_EMITTER, ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("ember_rain", 28, 80, 14, 420, 0.0D, 20.0D, 7),
                                        6.5D, 0.24D, 12, 18.0D, ParticleTypes.LAVA, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("wing_cataclysm", 30, 8, 24, 520, 0.0D, 14.0D, 6),
                                        13.0D, 1.3D, 2.6F, 200, 1, 30.0D, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("primordial_roar", 22, 6, 18, 220, 0.0D, 36.0D, 8),
                                        1.7D, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("killing_ground", 22, 16, 20, 260, 6.5D, 10),
                                        1.9D, 6.5D, 2.6F, 3, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        500.0F, 0.20F, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0D, 30.0D, 4),
                                        CreatureRegistry.mobType("ember_drake"), 4, 4.5D, 0.4D, 300, ParticleTypes.FLAME,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build()
        );
    }
}
