/*
 * Defines the two creatures of the S-rank Jeju group, a plain white_ant and an elite winged_ant,
 * and hands them to CreatureRegistry in one call from register(). Each creature is built with the
 * CreatureDefinition fluent builder and carries two abilities supplied as lambdas.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;

/** S-Rank — Jeju Swarm: a colony of insects. */
public final class JejuSwarm {

    /**
     * Group key passed as the second argument to both CreatureDefinition.of calls, so every
     * creature here is filed under the same key; changing it moves both at once.
     */
    public static final String ID = "jeju";

    /** Crystal drop chance. */
    public static final double CRYSTAL_CHANCE = 0.02;

    /**
     * Shared rank for both definitions; only the winged_ant also calls tier(), so the white_ant
     * sets no tier of its own.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private so the class is never instantiated; it exposes only static members.
     */
    private JejuSwarm() {
    }

    /** Registers the Jeju Swarm creature catalogue. */
    public static void register() {
        // Both definitions are fully built, each ending in build(), before defineAll runs. Because
        // each ability is a lambda, its constructor and its ModSounds lookups, such as
        // INSECT_CALL.get(), run only when the supplier is invoked, not when register() executes.
        // Each invocation yields a fresh ability object.
        CreatureRegistry.defineAll(

                CreatureDefinition.of("white_ant", ID, RANK).band(0.2)
                        .size(0.9f, 0.8f).speed(0.36).follow(20).shadow("goblin").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                // lunges to close the distance
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("skitter", 10, 5, 8, 110, 2.5, 7.0, 12),
                                        1.1, 0.9, 0.14, 2.0, 0.20f, ParticleTypes.CRIT, ModSounds.INSECT_CALL.get()),
                                // frontal mandible cleave
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("mandibles", 12, 8, 10, 150, 2.6, 8),
                                        0.8, 2.6, 0.25f, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.creatureVoice("spider").hurt().get()))
                        .build(),

                CreatureDefinition.of("winged_ant", ID, RANK).tier(MobTier.ELITE).band(0.45)
                        .size(1.1f, 1.0f).speed(0.34).follow(32).shadow("goblinarc").cooldown(64)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                // dives onto the player
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("dive", 16, 10, 12, 190, 4.0, 15.0, 11),
                                        1.3, 2.6, 0.55, 0.7f, ParticleTypes.CLOUD, ParticleTypes.CRIT,
                                        ModSounds.WINGED_CALL.get(), ModSounds.WINGED_HURT.get()),
                                // corrosive acid fan
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("acid_spray", 20, 8, 14, 240, 0.0, 9.0, 7),
                                        0.9, 8.0, 40.0, 0.3f, 4, ParticleTypes.SNEEZE, ModSounds.FX_SHOOT.get(), null))
                        .build());
    }
}
