/*
 * Registers one elite creature, bellion, at NATIONAL rank through a single
 * CreatureRegistry.defineAll call with two ability suppliers. Unlike the other content classes, it
 * adds no entry to ContentIndex.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;

/** L'Ancienne Armee : un seul elite, sans entree de donjon dans l'index. */
public final class OldArmy {

    /**
     * Passed with RANK to CreatureDefinition.of as bellion's owning key.
     */
    public static final String ID = "old_army";

    /**
     * Used only for bellion's definition.
     */
    private static final DungeonRank RANK = DungeonRank.NATIONAL;

    /**
     * Private so the class serves only as a holder for the static register method.
     */
    private OldArmy() {
    }

    /**
     * Abilities are lambdas, so each supplier call builds a fresh ability and resolves its
     * ModSounds entry then, not during register.
     */
    public static void register() {
        // ── Elite ──
        CreatureRegistry.defineAll(
                CreatureDefinition.of("bellion", ID, RANK)
                        .tier(MobTier.ELITE).band(0.90)
                        .size(1.0F, 2.9F).speed(0.30).follow(40.0)
                        .shadow("soldier").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("marshal_cleave", 22, 16, 18, 200, 5.2, 10),
                                        1.45, 5.2, 1.6F, 2,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("marshal_command", 24, 6, 18, 320, 0.0, 18.0, 7),
                                        6.0, 0.30, 1.3F, 300, 1, 18.0,
                                        ParticleTypes.SOUL, ModSounds.FX_ROAR.get()))
                        .build());
    }

}
