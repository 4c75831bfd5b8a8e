/*
 * Declares the four creatures of the E-rank sewer dungeon and lists the dungeon in the content
 * index. register() builds each creature with the CreatureDefinition builder, passes all four to
 * CreatureRegistry.defineAll, then registers a DungeonEntry with three regular creature ids and
 * the_bloated_one as the boss. Abilities are suppliers, so their sound, effect and mob-type
 * lookups are deferred until a supplier is invoked. The structure mirrors the citadel's
 * register(), differing only in creatures, numbers and effects.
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffects;

/**
 * The <b>Corrupted Sewers</b> (E): sewer slimes, rot rats, a toxic crawler,
 * and the Bloated One (slime, boss).
 */
public final class CorruptedSewers {
    /**
     * Used as the dungeon argument of each CreatureDefinition.of call and as the DungeonEntry id,
     * so all four creatures and the index entry share it.
     */
    public static final String ID = "corrupted_sewers";

    /**
     * Shared by the four definitions and the index entry. Only the boss sets a tier, so the three
     * other creatures keep whatever the builder uses when tier() is never called.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * The private constructor blocks instantiation, because the class holds only static members.
     */
    private CorruptedSewers() {
    }

    /** Registers the creatures and indexes the dungeon. */
    public static void register() {
        // The Bloated One is the only creature with a tier, phases (a single value, 0.45F, where
        // the citadel boss passes two) and the BLIGHTED behaviour, and it carries eight abilities.
        // Poison appears in two forms: ConeAbility.MobEffectSpec.poison(...) on rot_rat and the
        // boss, and MobEffects.POISON with two extra numbers passed to BoltAbility on
        // toxic_crawler and the boss. Its spawn_slimes summon resolves sewer_slime through
        // CreatureRegistry.mobType inside the lambda, so the lookup runs only when that supplier
        // is called. The killing_ground spec matches the citadel boss's, with 3.0 here instead of
        // 5.0 and slime particles.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("sewer_slime", ID, RANK)
                        .band(0.3).size(0.9F, 0.9F).speed(0.24)
                        .follow(18).shadow("wolf").cooldown(75)
                        .sounds(CreatureDefinition.SoundProfile.SLIME)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("corrosive_splash",
                                        16, 10, 14, 190, 2.6, 10), 0.9, 2.6, 0.4F, 2,
                                        ParticleTypes.ITEM_SLIME, ParticleTypes.SNEEZE,
                                        ModSounds.FX_BITE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("split_lunge",
                                        14, 8, 12, 170, 2.5, 9.0, 8), 1.1, 0.9, 0.32, 2.2, 0.3F,
                                        ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("slime").step().get())
                        ).build(),

                CreatureDefinition.of("rot_rat", ID, RANK)
                        .band(0.1).size(0.6F, 0.5F).speed(0.36)
                        .follow(18).shadow("wolf").cooldown(80)
                        .sounds(CreatureDefinition.SoundProfile.VERMIN)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("swarm_rush",
                                        8, 5, 8, 110, 2.0, 8.0, 12), 0.85, 1.1, 0.14, 1.8, 0.1F,
                                        null, ModSounds.creatureVoice("vermin").ambient().get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("plague_breath",
                                        16, 10, 14, 250, 0.0, 4.5, 7), 0.3, 4.0, 40.0, 0.1F, 5,
                                        ParticleTypes.SNEEZE, ModSounds.FX_BITE.get(),
                                        ConeAbility.MobEffectSpec.poison(120, 0))
                        ).build(),

                CreatureDefinition.of("toxic_crawler", ID, RANK)
                        .band(0.5).size(0.9F, 0.7F).speed(0.29)
                        .follow(24).shadow("wolf").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("acid_spit",
                                        18, 4, 14, 200, 4.0, 15.0, 9), 0.75, ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("spider").ambient().get(),
                                        MobEffects.POISON, 120, 0),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("cling_drain",
                                        16, 14, 12, 180, 2.4, 8), 0.6, 2.4, 0.2F, 3,
                                        ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR,
                                        ModSounds.creatureVoice("insect").hurt().get())
                        ).build(),

                CreatureDefinition.of("the_bloated_one", ID, RANK)
                        .tier(MobTier.BOSS).band(0.7).size(2.2F, 2.2F).speed(0.22)
                        .follow(38).shadow("bear").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.SLIME)
                        .phases(0.45F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("bile_burst",
                                        20, 12, 18, 210, 4.5, 10), 1.0, 4.5, 1.1F, 2,
                                        ParticleTypes.ITEM_SLIME, ParticleTypes.SNEEZE,
                                        ModSounds.FX_BITE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("toxic_tide",
                                        22, 16, 16, 250, 0.0, 8.0, 9), 0.8, 7.5, 48.0, 0.4F, 4,
                                        ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("slime").ambient().get(),
                                        ConeAbility.MobEffectSpec.poison(160, 1)),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("spawn_slimes",
                                        24, 6, 20, 400, 0.0, 22.0, 7),
                                        CreatureRegistry.mobType("sewer_slime"), 3, 3.0, 7, 24.0,
                                        ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("slime").ambient().get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("crushing_roll",
                                        24, 10, 18, 230, 5.0, 18.0, 8), 1.35, 1.15, 0.12, 3.0,
                                        1.2F, ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("slime").step().get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground",
                                                26, 80, 12, 440, 0.0, 18.0, 7), 3.0, 0.16, 10, 12.0,
                                        ParticleTypes.ITEM_SLIME, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("acid_geyser",
                                        20, 4, 16, 220, 5.0, 20.0, 8), 1.0, ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("spider").ambient().get(),
                                        MobEffects.POISON, 160, 1),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("reeking_burst",
                                        22, 6, 18, 340, 0.0, 16.0, 6), 6.0, 0.35, 1.2F, 200, 1,
                                        18.0, ParticleTypes.ITEM_SLIME,
                                        ModSounds.creatureVoice("slime").ambient().get()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("acid_spray",
                                        18, 14, 14, 200, 6.0, 20.0, 8), 0.55, 4, 1.3F, 14.0F, 4,
                                        ParticleTypes.ITEM_SLIME, ModSounds.FX_BITE.get())
                        ).build()
        );

        // Carries the id, French and English names, rank, two numeric settings, the three non-boss
        // ids and the boss id. Every string must match an id defined above. The boss is passed
        // outside the List.of, whose result is immutable and null-free.
        ContentIndex.register(new DungeonEntry(ID, "Égouts Corrompus", "Corrupted Sewers",
                RANK, 6, 15,
                List.of("sewer_slime", "rot_rat", "toxic_crawler"), "the_bloated_one"));
    }
}
