/*
 * Declares the rank-E infested mine dungeon: four creature definitions handed to
 * CreatureRegistry.defineAll in one call, then a DungeonEntry naming three of them as regular mobs
 * and the fourth as boss. Each definition is a CreatureDefinition builder chain ended by build().
 * Abilities are given as suppliers, each of which constructs a new ability object on every
 * invocation. Only the boss, Skara, gets a tier() call, a phase threshold (one, at 0.50) and a
 * phase behaviour (BLIGHTED). The shared ID and RANK constants keep the creatures and the entry on
 * the same dungeon id and rank.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.BurrowAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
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
 * Contenu « La Mine Infestée » (rang E) : créatures et entrée de donjon.
 *
 * <p>Non-boss : petite araignée, foreur qui s'enterre, mineur infesté. Boss : <b>la mère de couvée
 * Skara</b>, avec un changement de phase à 50% des PV.
 */
public final class InfestedMine {

    /**
     * Dungeon id, reused as the second argument to each CreatureDefinition.of call and as the
     * DungeonEntry id, so the four creatures and the entry receive the same string. The creature
     * ids and ability ids are independent literals and do not derive from it, so changing this
     * value leaves them as they are.
     */
    public static final String ID = "infested_mine";

    /**
     * Rank E for all four creatures and the entry, where InfernalWarzone uses rank S. Tier is set
     * separately through the builder. Here only Skara calls tier(MobTier.BOSS); the spiderling,
     * crawler and miner make no tier() call.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * Private, empty constructor: the final class has only static members, so no instance can be
     * created from outside.
     */
    private InfestedMine() {
    }

    /**
     * Defines the creatures first and registers the dungeon entry second. Skara's brood_call
     * summon looks up CreatureRegistry.mobType("cave_spiderling") inside its supplier, so the
     * lookup waits until the supplier runs, and the spiderling it names is defined in this same
     * call. The two BoltAbility spits pass MobEffects.MOVEMENT_SLOWDOWN with two integers. Both
     * cones pass ConeAbility.MobEffectSpec.poison where InfernalWarzone's cones pass null. Skara's
     * killing_ground has the same AbilitySpec arguments as Malthor's ability of that name. It
     * differs only in the first number after the spec (3.0 against 5.0) and in the particle.
     */
    public static void register() {
        // ---- Créatures ----------------------------------------------------------
        CreatureRegistry.defineAll(
                // Petite araignée : crache de la toile et bondit.
                CreatureDefinition.of("cave_spiderling", ID, RANK).band(0.1)
                        .size(0.7F, 0.5F).speed(0.33).follow(20.0).shadow("wolf").cooldown(80)
                        .sounds(CreatureDefinition.SoundProfile.SPIDER)
                        .abilities(() -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("web_spit", 16, 4, 12, 190, 4.0, 14.0, 9),
                                        0.4, ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 100, 1),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("wall_drop", 14, 10, 10, 170, 3.0, 10.0, 8),
                                        1.2, 1.8, 0.5, 0.3F,
                                        ParticleTypes.ITEM_COBWEB, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("spider").step().get(),
                                        ModSounds.creatureVoice("spider").hurt().get()))
                        .build(),

                // Foreur chitineux : s'enterre et ressort violemment.
                CreatureDefinition.of("mine_crawler", ID, RANK).band(0.4)
                        .size(0.9F, 0.7F).speed(0.28).follow(22.0).shadow("wolf").cooldown(75)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(() -> new BurrowAbility(
                                        AbilitySpec.rangedSpecial("rock_burrow", 16, 10, 14, 250, 3.0, 18.0, 8),
                                        1.4, 2.5, 2.0, 0.4F,
                                        ParticleTypes.SMOKE, ModSounds.FX_RUBBLE.get(), ModSounds.FX_RUBBLE.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("chitin_slam", 16, 10, 14, 180, 2.8, 9),
                                        1.1, 2.8, 0.6F, 1, ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR,
                                        ModSounds.FX_HEAVY_HIT.get()))
                        .build(),

                // Mineur infesté : coup de pic, toux de spores empoisonnées.
                CreatureDefinition.of("infested_miner", ID, RANK).band(0.65)
                        .size(0.7F, 1.8F).speed(0.26).follow(24.0).shadow("soldier").cooldown(65)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("pickaxe_swing", 18, 8, 14, 170, 3.0, 10),
                                        1.35, 3.0, 0.55F, 1, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("spore_cough", 18, 12, 14, 230, 0.0, 5.5, 7),
                                        0.5, 5.0, 38.0, 0.1F, 4,
                                        ParticleTypes.SNEEZE, ModSounds.creatureVoice("undead").ambient().get(),
                                        ConeAbility.MobEffectSpec.poison(100, 0)))
                        .build(),

                // ---- Boss : la mère de couvée Skara (phase à 50%) ----
                CreatureDefinition.of("broodmother_skara", ID, RANK).tier(MobTier.BOSS).band(0.55)
                        .size(2.1F, 1.4F).speed(0.30).follow(40.0).shadow("wolf").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.SPIDER)
                        .phases(0.50F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                        .abilities(() -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("web_prison", 22, 4, 16, 260, 4.0, 20.0, 9),
                                        0.6, ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 140, 2),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("venom_spray", 20, 14, 16, 240, 0.0, 7.0, 9),
                                        0.85, 6.5, 42.0, 0.3F, 4,
                                        ParticleTypes.SNEEZE, ModSounds.creatureVoice("spider").hurt().get(),
                                        ConeAbility.MobEffectSpec.poison(140, 1)),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("brood_call", 26, 6, 20, 400, 0.0, 24.0, 7),
                                        CreatureRegistry.mobType("cave_spiderling"), 3, 3.5, 8, 26.0,
                                        ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("carapace_slam", 18, 12, 16, 200, 4.0, 8),
                                        1.05, 4.0, 1.0F, 2, ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR,
                                        ModSounds.FX_CLANG.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        3.0, 0.16, 10, 12.0, ParticleTypes.ITEM_COBWEB,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("ambush_drop", 16, 12, 12, 220, 3.5, 14.0, 8),
                                        0.95, 2.4, 0.55, 0.5F, ParticleTypes.ITEM_COBWEB, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("spider").step().get(),
                                        ModSounds.creatureVoice("spider").hurt().get()),
                                () -> new BurrowAbility(
                                        AbilitySpec.rangedSpecial("tunnel_strike", 18, 12, 14, 280, 3.5, 20.0, 7),
                                        1.0, 2.8, 2.2, 0.5F, ParticleTypes.SMOKE,
                                        ModSounds.FX_RUBBLE.get(), ModSounds.FX_RUBBLE.get()),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("silk_lash", 16, 8, 14, 200, 3.0, 14.0, 8),
                                        0.9, 1.15, 0.16, 3.4, 0.8F, ParticleTypes.ITEM_COBWEB,
                                        ModSounds.creatureVoice("spider").ambient().get()))
                        .build()
        );

        // Registers the mine after its creatures. The arguments follow the same order as
        // InfernalWarzone's entry: id, French and English names, rank, two integers, the regular
        // mob ids, then the boss id. There is no trailing boolean, so a constructor taking one
        // argument fewer is used. The three ids repeat literals from the definitions above, and
        // Skara's id stands alone as the boss rather than in the list. Renaming any creature
        // therefore needs both places updated.
        ContentIndex.register(new DungeonEntry(ID, "Mine Infestée", "Infested Mine", RANK, 5, 15,
                List.of("cave_spiderling", "mine_crawler", "infested_miner"),
                "broodmother_skara"));
    }
}
