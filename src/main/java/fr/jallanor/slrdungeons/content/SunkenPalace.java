/*
 * Sets up a rank C dungeon whose register() hands four creature definitions, three regular mobs
 * and the boss nerath_tide_guardian, to CreatureRegistry.defineAll in one batch. It then adds a
 * DungeonEntry for them to ContentIndex. The ID and RANK constants are copied into every
 * definition and into the entry, which keeps them consistent. Abilities are lambdas that build new
 * objects when invoked, so the drowned_guard type used by the boss's summon is looked up only when
 * that supplier runs.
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
 * Donjon de rang C : trois creatures et le boss {@code nerath_tide_guardian},
 * qui a un seuil de phase (0.45) et passe en comportement fige.
 * Il invoque des {@code drowned_guard} avec {@code summon_the_drowned}.
 */
public final class SunkenPalace {

    /**
     * Owner id written into each of the four CreatureDefinition.of calls and into the
     * DungeonEntry, so every creature here and the index entry share one dungeon key. A change
     * here relabels them all together; the public modifier lets other code name the dungeon
     * without copying the literal.
     */
    public static final String ID = "sunken_palace";

    /**
     * Single rank for the five places that take one: the four definitions and the entry. Tier is
     * independent of it: coral_warrior is ELITE and nerath_tide_guardian is BOSS through tier(),
     * while drowned_guard and abyssal_fish call no tier() and keep whatever default
     * CreatureDefinition gives.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * Private constructor so the class cannot be instantiated; it exposes only the static ID and
     * register().
     */
    private SunkenPalace() {}

    /**
     * Defines the creatures before indexing the dungeon, so the ids the entry lists have already
     * been handed to CreatureRegistry. Each call performs both steps again with the same ids.
     */
    public static void register() {
        // Builder chains have the same shape as in the storm dungeon: of(), then numeric and
        // profile setters, then abilities() with suppliers, then build(). Only the boss sets
        // phases and phaseBehaviour. It carries eight abilities, including the GuardAbility and
        // GroundHazardAbility kinds that no other creature in this list uses. Its SummonAbility
        // resolves CreatureRegistry.mobType("drowned_guard") inside the lambda, which ties the
        // boss to the first definition of this same call. Sounds come from ModSounds constants
        // through get(), from creatureVoice("aquatic") with hurt() or ambient(), or, for
        // pressure_crush, through FX_EXPLOSION.value().
        CreatureRegistry.defineAll(

                // ---------------------------------------------------------
                // Drowned guard — les sentinelles du palais : coup de trident et remous en cone.
                // ---------------------------------------------------------
                CreatureDefinition.of("drowned_guard", ID, RANK)
                        .band(0.50).size(0.8f, 2.0f).speed(0.27).follow(30.0).shadow("soldier").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("trident_thrust", 18, 6, 14, 180, 3.0, 12.0, 10),
                                        1.35, 0.95, 0.12, 3.8, 0.8f,
                                        ParticleTypes.BUBBLE, ModSounds.creatureVoice("aquatic").hurt().get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("undertow", 20, 10, 16, 230, 0.0, 6.5, 8),
                                        0.8, 6.0, 45.0, 2.0f, 3,
                                        ParticleTypes.BUBBLE_COLUMN_UP, ModSounds.FX_HUM.get(), null))
                        .build(),

                // ---------------------------------------------------------
                // Abyssal fish — creatures du gouffre qui se ruent et ralentissent leurs proies.
                // ---------------------------------------------------------
                CreatureDefinition.of("abyssal_fish", ID, RANK)
                        .band(0.20).size(1.1f, 0.8f).speed(0.34).follow(26.0).shadow("wolf").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("frenzy_bite", 10, 6, 10, 130, 2.5, 10.0, 12),
                                        1.0, 1.2, 0.16, 2.2, 0.2f,
                                        ParticleTypes.BUBBLE, ModSounds.creatureVoice("aquatic").hurt().get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("lure_light", 20, 4, 14, 240, 5.0, 18.0, 8),
                                        0.7, ParticleTypes.GLOW,
                                        ModSounds.creatureVoice("aquatic").ambient().get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 120, 1))
                        .build(),

                // ---------------------------------------------------------
                // Coral warrior — elite : lame de corail et renfort.
                // ---------------------------------------------------------
                CreatureDefinition.of("coral_warrior", ID, RANK)
                        .tier(MobTier.ELITE).band(0.60).size(1.0f, 2.2f).speed(0.26).follow(30.0).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("coral_blade", 20, 14, 16, 200, 4.2, 10),
                                        1.25, 4.2, 1.2f, 2,
                                        ParticleTypes.BUBBLE, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("reef_armour", 24, 6, 18, 340, 0.0, 16.0, 7),
                                        5.5, 0.3, 1.2f, 260, 1, 16.0,
                                        ParticleTypes.BUBBLE_POP, ModSounds.FX_POWER_UP.get()))
                        .build(),

                // =========================================================
                // BOSS — Gardien des marees de Nerath
                // =========================================================
                CreatureDefinition.of("nerath_tide_guardian", ID, RANK)
                        .tier(MobTier.BOSS).band(0.65)
                        .size(1.5f, 2.8f).speed(0.28).follow(46.0).shadow("highorc").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.FROZEN)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("tidal_slam", 22, 12, 18, 210, 5.0, 10),
                                        1.25, 5.0, 2.0f, 1,
                                        ParticleTypes.SPLASH, ParticleTypes.EXPLOSION, ModSounds.FX_HUM.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("whirlpool", 24, 16, 18, 250, 0.0, 9.0, 9),
                                        0.85, 8.5, 60.0, 2.6f, 4,
                                        ParticleTypes.BUBBLE_COLUMN_UP, ModSounds.FX_HUM.get(), null),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("summon_the_drowned", 26, 6, 20, 400, 0.0, 26.0, 8),
                                        CreatureRegistry.mobType("drowned_guard"),
                                        3, 4.0, 7, 26.0,
                                        ParticleTypes.BUBBLE, ModSounds.FX_POWER_UP.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("pressure_crush", 26, 14, 18, 270, 5.0, 22.0, 8),
                                        1.7, 3.6, 0.6, 1.4f,
                                        ParticleTypes.BUBBLE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_HUM.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.0, 0.16, 10, 12.0,
                                        ParticleTypes.SPLASH,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        110f, 0.25f, 200, 70,
                                        ParticleTypes.SPLASH,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("tide_call", 22, 4, 16, 220, 5.0, 24.0, 8),
                                        1.4, ParticleTypes.GLOW,
                                        ModSounds.creatureVoice("aquatic").ambient().get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 160, 1),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("reef_ward", 24, 6, 18, 340, 0.0, 18.0, 6),
                                        6.0, 0.4, 1.6f, 300, 1, 20.0,
                                        ParticleTypes.BUBBLE_POP, ModSounds.FX_POWER_UP.get()))
                        .build());

        // Indexed once the creatures are defined, with the French display name first and the
        // English one second. The mob list repeats the three regular ids used in the of() calls
        // above, and the boss id is passed after it on its own. Renaming drowned_guard therefore
        // means editing this list and also the boss's mobType lookup. This call uses the
        // DungeonEntry constructor without the trailing boolean that the StormHighway entry
        // passes.
        ContentIndex.register(new DungeonEntry(ID, "Palais Englouti", "Sunken Palace",
                RANK, 30, 50, List.of("drowned_guard", "abyssal_fish", "coral_warrior"),
                "nerath_tide_guardian"));
    }
}
