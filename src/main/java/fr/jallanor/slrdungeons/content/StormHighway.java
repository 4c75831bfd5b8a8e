/*
 * Defines the five creatures of a rank A dungeon, four regular ones plus the boss
 * centaur_of_the_red_gate, and then lists the dungeon in the content index. register() is the only
 * entry point. It first passes every CreatureDefinition to CreatureRegistry.defineAll in a single
 * call, then builds a DungeonEntry that reuses the same string ids for its regular mobs and its
 * boss. The ID and RANK constants are the only shared state, and they are stamped onto every
 * definition and onto the entry. Abilities are given as suppliers, so an ability object is
 * constructed only when its lambda is invoked, and each invocation yields a new instance.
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

/**
 * Donjon de rang A : quatre creatures et le boss <b>Centaure de la Porte Rouge</b>,
 * qui a deux seuils de phase (0.65 et 0.35) et passe en comportement enrage.
 */
public final class StormHighway {

    /**
     * Owner id given as the second argument of each CreatureDefinition.of call below and as the
     * key of the DungeonEntry, so all five creatures and the index entry are linked through this
     * one value. Changing it relabels the creatures and the entry together, and because it is
     * public, other code can name this dungeon without copying the literal.
     */
    public static final String ID = "storm_highway";

    /**
     * Rank shared by all six places that need one: the five CreatureDefinition.of calls and the
     * DungeonEntry. Keeping it in one constant means a rank change cannot leave the entry and its
     * creatures disagreeing. Per-creature standing such as ELITE or BOSS is set separately through
     * tier(); the wolf, the hound and the scavenger call no tier() at all.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private constructor so the class cannot be instantiated; everything it offers is static and
     * reached through ID and register().
     */
    private StormHighway() {}

    /**
     * Runs the two registration steps in a fixed order. All creature definitions are handed over
     * first and the dungeon entry is indexed second, so by the time the entry names its mob and
     * boss ids, those definitions have already been passed to CreatureRegistry. Each call repeats
     * both steps with the same ids.
     */
    public static void register() {
        // Every definition follows the same chain: of(id, ID, RANK) starts it, numeric setters
        // such as band, size, speed, follow and cooldown tune it, sounds and shadow pick a profile
        // and a shadow name, abilities adds suppliers, and build() ends it; the boss also sets
        // phases and phaseBehaviour. Inside the boss's SummonAbility supplier,
        // CreatureRegistry.mobType("storm_wolf") is evaluated only when that lambda runs, not
        // while this argument list is assembled, and it names the first creature in this same
        // list. AbilitySpec.meleeSpecial takes a name and six numbers; rangedSpecial takes a name
        // and seven.
        CreatureRegistry.defineAll(

                // ---------------------------------------------------------
                // Storm wolf — rapide : ruee et entaille.
                // ---------------------------------------------------------
                CreatureDefinition.of("storm_wolf", ID, RANK)
                        .band(0.3).size(1.1f, 1.2f).speed(0.4).follow(34.0).shadow("wolf").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("rain_rush", 14, 8, 11, 150, 3.2, 11.0, 12),
                                        1.20, 1.25, 0.2, 3.0, 0.6f,
                                        ParticleTypes.SPLASH, ModSounds.BEAST_CALL.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("hamstring", 16, 10, 12, 170, 3.0, 10),
                                        1.0, 3.0, 0.9f, 2,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("beast").ambient().get()))
                        .build(),

                // ---------------------------------------------------------
                // Highway stalker — elite : bondit sur sa cible, puis tranche.
                // ---------------------------------------------------------
                CreatureDefinition.of("highway_stalker", ID, RANK)
                        .tier(MobTier.ELITE).band(0.55).size(0.9f, 2.1f).speed(0.32).follow(30.0).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("ambush", 20, 14, 16, 220, 4.5, 16.0, 10),
                                        1.35, 3.0, 0.62, 0.9f,
                                        ParticleTypes.SMOKE, ParticleTypes.CRIT,
                                        ModSounds.FX_ROAR.get(), ModSounds.FX_HEAVY_HIT.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("rend", 22, 12, 16, 250, 3.4, 12),
                                        1.25, 3.4, 0.5f, 3,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.FX_HEAVY_HIT.get()))
                        .build(),

                // ---------------------------------------------------------
                // Thunder hound — eclair ralentissant et salve statique en cone.
                // ---------------------------------------------------------
                CreatureDefinition.of("thunder_hound", ID, RANK)
                        .band(0.42).size(1.2f, 1.3f).speed(0.36).follow(36.0).shadow("wolf").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("arc", 18, 12, 14, 200, 0.0, 20.0, 8),
                                        1.0, ParticleTypes.ELECTRIC_SPARK,
                                        ModSounds.CENTAUR_STORM.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 60, 1),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("static_burst", 20, 10, 15, 230, 0.0, 8.0, 7),
                                        0.9, 7.0, 50.0, 0.6f, 4,
                                        ParticleTypes.ELECTRIC_SPARK,
                                        ModSounds.FX_SHOCKWAVE.get(), null))
                        .build(),

                // ---------------------------------------------------------
                // Wreck scavenger — pilleurs qui jettent la ferraille et tranchent a bout portant.
                // ---------------------------------------------------------
                CreatureDefinition.of("wreck_scavenger", ID, RANK)
                        .band(0.36).size(0.85f, 1.9f).speed(0.3).follow(26.0).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("scrap_throw", 16, 10, 13, 190, 6.0, 20.0, 9),
                                        0.85, 3, 1.5f, 10.0f, 5,
                                        ParticleTypes.CRIT, ModSounds.FX_CLANG.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("pry_bar", 18, 10, 14, 210, 3.0, 11),
                                        1.05, 3.0, 0.7f, 2,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.FX_CLANG.get()))
                        .build(),

                // =========================================================
                // BOSS — Centaure de la Porte Rouge
                // =========================================================
                CreatureDefinition.of("centaur_of_the_red_gate", ID, RANK)
                        .tier(MobTier.BOSS).band(1.00)
                        .size(2.2f, 3.2f).speed(0.34).follow(48.0).shadow("bear").cooldown(46).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .phases(0.65f, 0.35f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("highway_charge", 26, 22, 18, 260, 6.0, 24.0, 14),
                                        1.5, 2.1, 0.15, 4.0, 1.8f,
                                        ParticleTypes.SPLASH, ModSounds.CENTAUR_CHARGE.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("lance_sweep", 24, 20, 17, 240, 4.6, 14),
                                        1.4, 4.6, 1.4f, 3,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.CENTAUR_LANCE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("shockwave", 30, 24, 20, 320, 5.0, 14.0, 11),
                                        1.3, 6.0, 0.55, 2.2f,
                                        ParticleTypes.CLOUD, ParticleTypes.EXPLOSION,
                                        ModSounds.CENTAUR_CHARGE.get(), ModSounds.CENTAUR_SHOCKWAVE.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("storm_field", 34, 16, 24, 380, 0.0, 18.0, 6),
                                        5.0, 0.55, 20, 12.0,
                                        ParticleTypes.ELECTRIC_SPARK,
                                        ModSounds.CENTAUR_STORM.get(), ModSounds.FX_SHOCKWAVE.get()),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("call_the_pack", 28, 10, 22, 700, 0.0, 26.0, 4),
                                        CreatureRegistry.mobType("storm_wolf"),
                                        3, 6.0, 6, 20.0,
                                        ParticleTypes.SPLASH, ModSounds.CENTAUR_CHARGE.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("thunder_roar", 32, 6, 22, 640, 0.0, 20.0, 5),
                                        9.0, 0.5, 1.1f, 220, 1, 24.0,
                                        ParticleTypes.ELECTRIC_SPARK, ModSounds.CENTAUR_STORM.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("storm_lance", 22, 4, 18, 260, 8.0, 30.0, 8),
                                        1.4, ParticleTypes.ELECTRIC_SPARK,
                                        ModSounds.CENTAUR_STORM.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 140, 1),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("thunderhead_kick", 22, 14, 16, 250, 0.0, 8.5, 8),
                                        1.35, 8.0, 60.0, 2.0f, 3,
                                        ParticleTypes.ELECTRIC_SPARK,
                                        ModSounds.FX_SHOCKWAVE.get(), null))
                        .build());

        // Indexed after defineAll, with the French display name before the English one. The
        // regular mob list repeats four ids from the CreatureDefinition.of calls above, and the
        // boss id follows on its own after the list. Renaming a creature therefore means editing
        // its of() call and this list, and for storm_wolf also the mobType lookup in the boss
        // summon. Unlike the SunkenPalace entry, this one passes a trailing true.
        ContentIndex.register(new DungeonEntry(ID, "Autoroute de l'Orage", "Storm Highway",
                RANK, 84, 108, List.of("storm_wolf", "highway_stalker", "thunder_hound", "wreck_scavenger"),
                "centaur_of_the_red_gate", true));
    }
}
