/*
 * Registers the Blood Moon Forest dungeon in two steps: five creature definitions are built and
 * passed to the creature registry in a single call, and then a dungeon entry is added to the
 * content index. The entry lists four of those creatures as its roster and the fifth as its boss.
 * Every definition and the entry carry the same ID and RANK constants, which is what ties the
 * creatures to this dungeon. Each ability is given as a supplier lambda, so the ability object and
 * the sound and mob-type lookups inside it are only built when a supplier is invoked, not when
 * register runs. Nothing here runs until register is called.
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
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/** La Forêt de la Lune Sanglante : 2 mobs communs, 1 élite, 1 mini-boss, 1 boss. */
public final class BloodMoonForest {

    /**
     * Dungeon id passed as the owner of each of the five creature definitions and as the first
     * field of the DungeonEntry. It is public, so other code can name this dungeon by the same
     * string. Renaming it moves all five creatures and the index entry to the new id together.
     */
    public static final String ID = "blood_moon_forest";

    /**
     * One rank shared by every creature definition and by the dungeon entry, so editing it here
     * keeps the creatures and their dungeon on the same rank.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private and empty: the class has only constants and a static method, so it is never
     * instantiated.
     */
    private BloodMoonForest() {}

    /**
     * Defines the creatures first and registers the dungeon entry second. The entry refers to the
     * creatures only by id strings, so the roster list and boss id below must spell exactly the
     * ids given to CreatureDefinition.of.
     */
    public static void register() {
        // Each chain starts from CreatureDefinition.of(id, ID, RANK), applies its tuning, and ends
        // in build(). bloodfang_wolf and moon_stalker set no tier and keep the builder's default.
        // The wendigo is ELITE, the executioner MINI_BOSS with five ability suppliers, and fenrir
        // BOSS with eight. Only the boss calls phases and phaseBehaviour (ENRAGED). Every ability
        // lambda constructs a new object on each call, so no ability instance is shared between
        // calls. The boss's last_stand looks up the bloodfang_wolf mob type inside its lambda, so
        // that lookup runs only when the supplier is invoked, never while this argument list is
        // being built.
        CreatureRegistry.defineAll(
            CreatureDefinition.of("bloodfang_wolf", ID, RANK).band(0.6).size(1.4f, 1.5f)
                .speed(0.37).follow(36).shadow("wolf").cooldown(52)
                .sounds(CreatureDefinition.SoundProfile.BEAST)
                .abilities(() -> new LungeAbility(
                    AbilitySpec.rangedSpecial("blood_rush", 14, 8, 12, 150, 4.0, 20, 11),
                    1.5, 1.45, 0.20, 3.4, 1.0f, ParticleTypes.DAMAGE_INDICATOR,
                    ModSounds.creatureVoice("beast").ambient().get()),
                    () -> new HowlAbility(
                        AbilitySpec.rangedSpecial("pack_hunt", 22, 6, 16, 300, 0.0, 22, 8),
                        7.0, 0.4, 1.2f, 320, 1, 22, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.FX_HOWL.get()))
                .build(),
            CreatureDefinition.of("crimson_wendigo", ID, RANK).tier(MobTier.ELITE).band(0.7)
                .size(1.6f, 2.6f).speed(0.35).follow(38).shadow("wolf").cooldown(50)
                .sounds(CreatureDefinition.SoundProfile.BEAST)
                .abilities(() -> new CleaveAbility(
                    AbilitySpec.meleeSpecial("blood_claw", 22, 20, 18, 220, 5.4, 10),
                    1.45, 5.4, 1.6f, 3, ParticleTypes.DAMAGE_INDICATOR,
                    ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()),
                    () -> new LungeAbility(
                        AbilitySpec.rangedSpecial("screaming_charge", 22, 12, 16, 210, 5.0, 24, 10),
                        1.7, 1.5, 0.22, 4.0, 2.0f, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.FX_ROAR.get()))
                .build(),
            CreatureDefinition.of("moon_stalker", ID, RANK).band(0.65).size(1.3f, 1.6f)
                .speed(0.38).follow(38).shadow("wolf").cooldown(50)
                .sounds(CreatureDefinition.SoundProfile.BEAST)
                .abilities(() -> new LeapAbility(
                    AbilitySpec.rangedSpecial("shadow_leap", 14, 14, 12, 170, 6.0, 26, 11),
                    1.5, 3.0, 0.78, 0.9f, ParticleTypes.SMOKE,
                    ParticleTypes.DAMAGE_INDICATOR,
                    ModSounds.creatureVoice("beast").ambient().get(),
                    ModSounds.FX_EXPLOSION.value()),
                    () -> new ConeAbility(
                        AbilitySpec.rangedSpecial("crimson_ambush", 20, 14, 16, 240, 0.0, 8, 9),
                        1.0, 7.5, 52.0, 0.5f, 4,
                        ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_HOWL.get(),
                        ConeAbility.MobEffectSpec.blindness(140)))
                .build(),
            CreatureDefinition.of("blood_moon_executioner", ID, RANK)
                .tier(MobTier.MINI_BOSS).band(0.7).size(1.4f, 2.8f)
                .speed(0.31).follow(42).shadow("soldier").cooldown(48)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(() -> new CleaveAbility(
                    AbilitySpec.meleeSpecial("crimson_arc", 26, 18, 20, 250, 6.0, 10),
                    1.55, 6.0, 2.0f, 3, ParticleTypes.DAMAGE_INDICATOR,
                    ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                    () -> new LungeAbility(
                        AbilitySpec.rangedSpecial("moonlit_execution", 28, 10, 20, 270, 5.0, 22, 9),
                        1.9, 1.4, 0.20, 4.2, 2.2f, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.FX_SWEEP.get()),
                    () -> new HowlAbility(
                        AbilitySpec.rangedSpecial("blood_tithe", 24, 6, 18, 340, 0.0, 22, 8),
                        7.5, 0.45, 1.8f, 340, 1, 22, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.FX_ROAR.get()),
                    () -> new BoltAbility(
                        AbilitySpec.rangedSpecial("crimson_brand", 24, 4, 18, 240, 6.0, 28, 8),
                        1.5, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.creatureVoice("beast").ambient().get(),
                        MobEffects.MOVEMENT_SLOWDOWN, 200, 1),
                    () -> new ConeAbility(
                        AbilitySpec.rangedSpecial("harvest_sweep", 24, 14, 18, 250, 0.0, 8, 8),
                        1.4, 7.5, 58.0, 1.6f, 3,
                        ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_SWEEP.get(), null))
                .build(),
            CreatureDefinition.of("fenrir_blood_moon_beast", ID, RANK)
                .tier(MobTier.BOSS).band(0.85).size(3.0f, 3.2f)
                .speed(0.34).follow(56).shadow("bear").cooldown(46)
                .sounds(CreatureDefinition.SoundProfile.BEAST).phases(0.50f, 0.20f)
                .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                .abilities(
                    () -> new LeapAbility(
                        AbilitySpec.rangedSpecial("crimson_pounce", 24, 18, 18, 250, 6.0, 28, 10),
                        1.9, 4.6, 0.80, 2.0f, ParticleTypes.DAMAGE_INDICATOR,
                        ParticleTypes.EXPLOSION, ModSounds.FX_HOWL.get(),
                        ModSounds.FX_EXPLOSION.value()),
                    () -> new HowlAbility(
                        AbilitySpec.rangedSpecial("blood_moon_howl", 26, 6, 20, 360, 0.0, 26, 9),
                        9.0, 0.50, 2.2f, 360, 1, 26, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.FX_HOWL.get()),
                    () -> new BoltAbility(
                        AbilitySpec.rangedSpecial("predators_mark", 28, 4, 20, 280, 6.0, 32, 8),
                        1.8, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.creatureVoice("beast").ambient().get(),
                        MobEffects.MOVEMENT_SLOWDOWN, 220, 1),
                    () -> new CleaveAbility(
                        AbilitySpec.meleeSpecial("lunar_rampage", 24, 26, 20, 280, 7.0, 9),
                        1.35, 7.0, 2.0f, 5, ParticleTypes.DAMAGE_INDICATOR,
                        ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()),
                    () -> new GroundHazardAbility(
                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18, 7),
                        4.5, 0.16, 10, 12.0, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                    () -> new GuardAbility(
                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24, 5),
                        250.0f, 0.25f, 200, 70, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                    () -> new RallyAbility(
                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30, 4),
                        CreatureRegistry.mobType("bloodfang_wolf"),
                        3, 4.5, 0.5, 300, ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                    () -> new ConeAbility(
                        AbilitySpec.rangedSpecial("howling_maw", 22, 16, 18, 260, 0.0, 9, 8),
                        1.5, 8.5, 55.0, 1.6f, 3,
                        ParticleTypes.DAMAGE_INDICATOR,
                        ModSounds.creatureVoice("beast").ambient().get(), null))
                .build());

        // Registered after defineAll so the dungeon is indexed once its creatures have been handed
        // over. The arguments give the French and English titles, RANK, two numbers, the
        // four-creature roster, the boss id and a trailing true. ChaosCathedral uses the
        // constructor form without that boolean.
        ContentIndex.register(new DungeonEntry(ID, "Forêt de la Lune Sanglante",
            "Blood Moon Forest", RANK, 90, 110,
            List.of("bloodfang_wolf", "crimson_wendigo", "moon_stalker", "blood_moon_executioner"),
            "fenrir_blood_moon_beast", true));
    }
}
