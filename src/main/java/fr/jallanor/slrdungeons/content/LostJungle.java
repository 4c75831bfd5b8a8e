/*
 * Declares one D-rank dungeon with four creatures: three regular ones and a boss. register passes
 * the four CreatureDefinition builders to CreatureRegistry in one defineAll call. Each carries
 * size, speed, follow range, shadow, cooldown, a sound profile and ability factories. It then
 * registers a DungeonEntry that lists the three regular creatures by id and names the ape as boss.
 * ID and RANK are shared by every definition and the entry, and ModContent.bootstrap calls
 * register during its first run.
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
 * D-rank dungeon: jungle beasts, tribal hunters and the ancient ape.
 */
public final class LostJungle {
    /**
     * Public dungeon id. It is the owner argument of each CreatureDefinition.of call and the first
     * DungeonEntry field, so changing it relabels the four creatures and the entry at once.
     */
    public static final String ID = "lost_jungle";
    /**
     * A single private constant applies rank D to each of the four definitions and to the
     * DungeonEntry.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * Private and empty, so the class serves only to hold register and its constants.
     */
    private LostJungle() {
    }

    /**
     * Works in two ordered steps: the creature definitions go to CreatureRegistry, then the
     * DungeonEntry that refers to them by id goes to ContentIndex. Each call builds new objects,
     * so a repeat call would hand them over again. Its one call comes from ModContent.bootstrap.
     */
    public static void register() {
        // Abilities are lambdas that build a new ability object each time they are called, so
        // ModSounds lookups such as creatureVoice("beast").hurt() run only then. Only the ape sets
        // a tier (BOSS), one phase threshold of 0.45F with ENRAGED behaviour, and eight abilities;
        // the other three keep the builder's default tier. Its killing_ground has the same id and
        // AbilitySpec numbers as the Legion of the Dead emperor's. It differs only in the first
        // following number (3.5 against 5.0) and its particle. thorn_sweep passes null where
        // snare_net passes a slowness MobEffectSpec.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("jungle_stalker", ID, RANK)
                        .band(0.5).size(1.0F, 1.1F).speed(0.35).follow(30).shadow("wolf").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "ambush_pounce", 14, 12, 12, 170, 4.0, 14, 11), 1.4, 2.2, 0.6, 0.6F,
                                        ParticleTypes.COMPOSTER, ParticleTypes.CRIT, ModSounds.creatureVoice("beast").hurt().get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "rending_dash", 12, 6, 10, 150, 3.0, 10, 10), 1.2, 1.15, 0.16, 2.4, 0.3F,
                                        ParticleTypes.CRIT, ModSounds.creatureVoice("beast").ambient().get())
                        ).build(),
                CreatureDefinition.of("thorn_beast", ID, RANK)
                        .band(0.6).size(1.3F, 1.4F).speed(0.27).follow(26).shadow("bear").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial(
                                        "thorn_volley", 20, 12, 16, 220, 5.0, 18, 9), 0.75, 4, 1.3F, 16.0F, 4,
                                        ParticleTypes.COMPOSTER, ModSounds.FX_RUBBLE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "bramble_charge", 20, 8, 16, 200, 3.0, 13, 10), 1.4, 1.1, 0.16, 3.0, 1.1F,
                                        ParticleTypes.COMPOSTER, ModSounds.FX_ROAR.get())
                        ).build(),
                CreatureDefinition.of("tribal_hunter", ID, RANK)
                        .band(0.4).size(0.7F, 1.8F).speed(0.3).follow(34).shadow("soldier").cooldown(72)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "poison_dart", 18, 4, 14, 200, 5.0, 20, 10), 0.7,
                                        ParticleTypes.SNEEZE, ModSounds.FX_SHOOT.get(),
                                        MobEffects.POISON, 150, 1),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "snare_net", 20, 8, 16, 250, 0.0, 6.5, 8), 0.4, 6, 40, 0.2F, 4,
                                        ParticleTypes.ITEM_COBWEB, ModSounds.FX_CLANG.get(),
                                        ConeAbility.MobEffectSpec.slowness(140, 2))
                        ).build(),
                CreatureDefinition.of("the_ancient_ape", ID, RANK)
                        .tier(MobTier.BOSS).band(0.75)
                        .size(1.6F, 2.9F).speed(0.3).follow(44).shadow("highorc").cooldown(55)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .phases(0.45F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "ground_pound", 24, 10, 20, 220, 5.0, 10), 1.3, 5.0, 1.5F, 1,
                                        ParticleTypes.EXPLOSION, ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "boulder_throw", 24, 4, 18, 240, 6.0, 24, 9), 1.45,
                                        ParticleTypes.SMOKE, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "beat_the_chest", 22, 6, 18, 350, 0.0, 20, 7), 6.0, 0.35, 1.6F, 260, 0,
                                        20.0, ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "canopy_leap", 26, 16, 18, 270, 6.0, 24, 9), 1.8, 3.8, 0.72, 1.5F,
                                        ParticleTypes.COMPOSTER, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground", 26, 80, 12, 440, 0.0, 18, 7), 3.5, 0.16, 10, 12.0,
                                        ParticleTypes.EXPLOSION, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "silverback_charge", 20, 10, 16, 210, 5.0, 20, 9), 1.5, 1.5, 0.2, 4.0, 2.0F,
                                        ParticleTypes.SMOKE, ModSounds.FX_ROAR.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "thorn_sweep", 20, 12, 16, 230, 0.0, 7, 8), 1.25, 6.5, 58, 1.6F, 3,
                                        ParticleTypes.COMPOSTER, ModSounds.FX_RUBBLE.get(), null),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial(
                                        "vine_barrage", 18, 14, 16, 220, 6.0, 22, 8), 0.9, 3, 1.5F, 14.0F, 4,
                                        ParticleTypes.COMPOSTER, ModSounds.FX_HEAVY_HIT.get())
                        ).build());

        // Runs after defineAll, so the entry comes after the creatures it names. The three listed
        // ids and the boss id repeat the strings given to CreatureDefinition.of above and must be
        // renamed together. The boss stays out of the list and is passed on its own. The display
        // names come French first, then English, followed by the rank and the values 16 and 30, as
        // DungeonEntry defines them.
        ContentIndex.register(new DungeonEntry(
                ID, "Jungle Perdue", "Lost Jungle",
                RANK, 16, 30,
                List.of("jungle_stalker", "thorn_beast", "tribal_hunter"),
                "the_ancient_ape"));
    }
}
