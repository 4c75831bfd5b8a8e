/*
 * Registers the creatures of one rank-D dungeon and then records the dungeon in the content index.
 * register() hands three regular creatures and one boss to CreatureRegistry.defineAll in one call,
 * each built with CreatureDefinition's fluent builder and given its abilities as supplier lambdas.
 * It then registers a DungeonEntry whose creature and boss IDs must match the strings passed to
 * CreatureDefinition.of. The ID and RANK constants tie every definition and the entry to the same
 * dungeon and rank.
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
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * Blood Catacombs (rank D) — ghouls, bone knights and corpse crawlers, plus the domain boss
 * {@code executioner_varkas}.
 */
public final class BloodCatacombs {

    /**
     * Given as the owning dungeon to each definition below. The DungeonEntry repeats this value as
     * a literal, so both must change together to keep creatures and entry on one dungeon.
     */
    public static final String ID = "blood_catacombs";
    /**
     * Shared by all four creatures, the boss included, and by the entry, so tier rather than rank
     * is what sets the boss apart.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * Private so the class only carries the static register method and cannot be instantiated.
     */
    private BloodCatacombs() {}

    /**
     * Defines the creatures first and the dungeon entry second, so the IDs the entry lists are
     * already handed to the registry when it is added.
     */
    public static void register() {
        // Only executioner_varkas calls tier, phases (with a single value here) and
        // phaseBehaviour, so the three regular mobs keep the builder's starting tier.
        // corpse_crawler's carrion_cloud is the only cone here that passes a MobEffectSpec
        // (poison); the boss's executioners_wake passes null instead. The boss's raise_the_fallen
        // looks up blood_ghoul through CreatureRegistry.mobType inside its lambda, so that lookup
        // happens only when the supplier is invoked. It relies on blood_ghoul, defined first in
        // this same call, keeping that ID.
        CreatureRegistry.defineAll(
                // ---- Regular mobs ----
                CreatureDefinition.of("blood_ghoul", ID, RANK).band(0.45)
                        .size(0.8F, 1.8F).speed(0.30).follow(28).shadow("soldier").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rending_claws", 16, 14, 14, 170, 2.8, 10),
                                        0.7, 2.8, 0.3F, 3, ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_SWEEP.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("blood_frenzy", 12, 8, 12, 150, 3, 11, 10),
                                        1.25, 1.1, 0.16, 2.4, 0.3F, ParticleTypes.DAMAGE_INDICATOR, ModSounds.creatureVoice("undead").ambient().get()))
                        .build(),

                CreatureDefinition.of("bone_knight", ID, RANK).band(0.65)
                        .size(0.8F, 2.0F).speed(0.25).follow(26).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("shield_wall", 24, 10, 18, 220, 3.6, 9),
                                        1.35, 3.6, 1.3F, 1, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_CLANG.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("bone_lance", 20, 6, 14, 190, 3, 11, 10),
                                        1.4, 0.95, 0.12, 3.8, 0.7F, ParticleTypes.CRIT, ModSounds.creatureVoice("skeleton").hurt().get()))
                        .build(),

                CreatureDefinition.of("corpse_crawler", ID, RANK).band(0.25)
                        .size(1.0F, 0.7F).speed(0.32).follow(24).shadow("wolf").cooldown(72)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("leap_bite", 12, 10, 10, 150, 3, 11, 11),
                                        1.1, 1.8, 0.52, 0.3F, ParticleTypes.SMOKE, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("spider").step().get(), ModSounds.creatureVoice("spider").hurt().get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("carrion_cloud", 18, 12, 14, 240, 0, 5.5, 8),
                                        0.45, 5.0, 44, 0.2F, 4, ParticleTypes.SNEEZE,
                                        ModSounds.creatureVoice("insect").hurt().get(), ConeAbility.MobEffectSpec.poison(150, 1)))
                        .build(),

                // ---- Domain boss (tier BOSS, band 0.7): Executioner Varkas ----
                CreatureDefinition.of("executioner_varkas", ID, RANK).tier(MobTier.BOSS).band(0.7)
                        .size(1.3F, 2.6F).speed(0.28).follow(42).shadow("soldier").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.4F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                // Signature blade arc — AOE cleave.
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("executioners_arc", 22, 12, 18, 210, 4.4, 10),
                                        1.25, 4.4, 1.1F, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_SWEEP.get()),
                                // Blood tithe — ranged bolt that slows.
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("blood_tithe", 24, 4, 18, 250, 4, 20, 8),
                                        1.3, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_CAST.get(), MobEffects.MOVEMENT_SLOWDOWN, 120, 1),
                                // Raise the fallen: summon ghouls.
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("raise_the_fallen", 26, 6, 20, 380, 0, 24, 8),
                                        CreatureRegistry.mobType("blood_ghoul"), 3, 3.5, 8, 26.0,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                // Executioner's drop — leap smashing onto the target.
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("headsmans_drop", 26, 14, 18, 270, 5, 20, 8),
                                        1.75, 3.2, 0.6, 1.2F, ParticleTypes.SOUL, ParticleTypes.EXPLOSION,
                                        ModSounds.creatureVoice("skeleton").hurt().get(), ModSounds.FX_EXPLOSION.value()),
                                // Killing ground — damaging ground zone.
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        3.5, 0.16, 10, 12.0, ParticleTypes.SWEEP_ATTACK, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                // Executioner's wake — close cone strike.
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("executioners_wake", 20, 12, 16, 220, 0, 7.5, 8),
                                        1.2, 7.0, 58, 1.2F, 3, ParticleTypes.SWEEP_ATTACK,
                                        ModSounds.creatureVoice("skeleton").hurt().get(), null),
                                // Grim pursuit — dash toward the target.
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("grim_pursuit", 18, 10, 16, 210, 4, 18, 8),
                                        1.4, 1.4, 0.18, 3.8, 1.4F, ParticleTypes.DAMAGE_INDICATOR, ModSounds.creatureVoice("undead").ambient().get()),
                                // Cry of the fallen — wide howl.
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("cry_of_the_fallen", 22, 6, 16, 320, 0, 18, 6),
                                        6.0, 0.35, 1.2F, 260, 1, 20.0, ParticleTypes.SOUL, ModSounds.FX_CAST.get()))
                        .build()
        );

        // Lists the three regular creature IDs and passes the boss ID separately, each matching a
        // CreatureDefinition.of call above. Unlike the Abyssal Prison entry, this one uses the
        // DungeonEntry form without a trailing boolean.
        ContentIndex.register(new DungeonEntry("blood_catacombs", "Catacombes Sanglantes", "Blood Catacombs",
                RANK, 15, 30,
                List.of("blood_ghoul", "bone_knight", "corpse_crawler"),
                "executioner_varkas"));
    }
}
