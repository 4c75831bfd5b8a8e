/*
 * Defines the Infernal Forge dungeon: five fire-themed creatures are registered through
 * CreatureRegistry.defineAll, then a DungeonEntry is added to ContentIndex that lists four of them
 * as the regular roster and ignaroth_the_forgemaster as the boss. The entry refers to the
 * creatures only by their string ids, which match those defined just above it in the same method.
 * Every creature and the entry share the ID and RANK constants. Each ability is supplied as a
 * lambda, so a new ability instance is built every time the lambda is invoked.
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

/**
 * Final with a private constructor; it holds only static constants and the single register() entry
 * point.
 */
public final class InfernalForge {

    /**
     * Serves both as the group argument of each CreatureDefinition.of call and as the first
     * argument of the DungeonEntry, which links the creatures to the dungeon they belong to.
     */
    public static final String ID = "infernal_forge";
    /**
     * Rank B is applied to all five creatures and to the dungeon entry. Tier is set separately on
     * each creature (ELITE for infernal_smith, BOSS for ignaroth_the_forgemaster), so changing
     * this constant re-ranks the whole dungeon without touching any tier.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * Prevents instantiation.
     */
    private InfernalForge() {
    }

    /**
     * Defines the creatures first and registers the dungeon entry afterwards, so every id named in
     * the entry has been handed to CreatureRegistry by the time ContentIndex receives it.
     */
    public static void register() {
        // Only ignaroth_the_forgemaster sets phases(0.55F, 0.25F) and PhaseBehaviour.INFERNAL, and
        // with eight ability lambdas it carries the largest kit, while each of the other four
        // creatures has two. Its slag_storm SummonAbility calls
        // CreatureRegistry.mobType("flame_elemental") inside the lambda, so that lookup is
        // deferred until the ability is constructed instead of running while this argument list is
        // evaluated; the flame_elemental definition in this same call supplies that id. Sound
        // profiles differ by creature: HUMANOID for three of them, BEAST for lava_hound and SLIME
        // for flame_elemental.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("magma_soldier", ID, RANK).band(0.45).size(0.8F, 2.0F).speed(0.28).follow(30)
                        .shadow("soldier").cooldown(62).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("molten_strike", 16, 8, 14, 170, 3.0, 12, 10), 1.3,
                                        1.05, 0.16, 2.8, 0.8F, ParticleTypes.FLAME,
                                        ModSounds.creatureVoice("ember").hurt().get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("heat_haze", 20, 12, 16, 230, 0, 6.5, 8), 0.9, 6.0,
                                        46.0, 0.3F, 4, ParticleTypes.FLAME, ModSounds.FX_FIRE.get(), null))
                        .build(),

                CreatureDefinition.of("infernal_smith", ID, RANK).tier(MobTier.ELITE).band(0.60).size(1.1F, 2.3F)
                        .speed(0.25).follow(30).shadow("soldier").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("hammer_fall", 26, 10, 20, 230, 4.6, 10), 1.55, 4.6,
                                        1.8F, 1, ParticleTypes.LAVA, ParticleTypes.EXPLOSION, ModSounds.FX_CLANG.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("forge_weapon", 24, 6, 18, 340, 0, 18, 7), 5.5, 0.3,
                                        1.0F, 300, 1, 18, ParticleTypes.FLAME, ModSounds.FX_CLANG.get()))
                        .build(),

                CreatureDefinition.of("lava_hound", ID, RANK).band(0.50).size(1.2F, 1.2F).speed(0.35).follow(32)
                        .shadow("wolf").cooldown(58).sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("ember_pounce", 14, 12, 12, 170, 4.0, 16, 11), 1.35,
                                        2.4, 0.62, 0.6F, ParticleTypes.FLAME, ParticleTypes.LAVA,
                                        ModSounds.creatureVoice("beast").ambient().get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("magma_burst", 20, 10, 16, 210, 3.6, 9), 1.15, 3.6, 1.0F,
                                        2, ParticleTypes.LAVA, ParticleTypes.FLAME, ModSounds.FX_POWER_DOWN.get()))
                        .build(),

                CreatureDefinition.of("flame_elemental", ID, RANK).band(0.40).size(1.0F, 1.4F).speed(0.27).follow(32)
                        .shadow("wolf").cooldown(66).sounds(CreatureDefinition.SoundProfile.SLIME)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("fire_nova", 22, 14, 18, 240, 5.0, 9), 1.05, 5.0,
                                        1.2F, 2, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_SHOOT.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("cinder_lance", 18, 4, 14, 200, 5.0, 20, 10),
                                        1.25, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()))
                        .build(),

                CreatureDefinition.of("ignaroth_the_forgemaster", ID, RANK).tier(MobTier.BOSS).band(0.70)
                        .size(1.7F, 3.0F).speed(0.27).follow(48).shadow("highorc").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID).phases(0.55F, 0.25F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("forgemasters_hammer", 30, 12, 22, 260, 5.4, 10), 1.6,
                                        5.4, 2.2F, 1, ParticleTypes.LAVA, ParticleTypes.EXPLOSION, ModSounds.FX_CLANG.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("molten_wave", 24, 18, 18, 250, 0, 10, 9), 1.15, 9.5,
                                        55.0, 1.0F, 4, ParticleTypes.LAVA, ModSounds.FX_FIRE.get(), null),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("anvil_drop", 26, 16, 20, 270, 5.0, 22, 9), 1.75, 4.2,
                                        0.64, 1.8F, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_CLANG.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("slag_storm", 26, 6, 20, 400, 0, 26, 8),
                                        CreatureRegistry.mobType("flame_elemental"), 3, 4.0, 7, 26.0,
                                        ParticleTypes.FLAME, ModSounds.creatureVoice("ember").ambient().get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7), 4.0,
                                        0.16, 10, 12.0, ParticleTypes.LAVA, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24, 5), 170, 0.25F,
                                        200, 70, ParticleTypes.LAVA, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("molten_lance", 24, 4, 18, 240, 6, 26, 8),
                                        1.5, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("temper_the_legion", 24, 6, 18, 360, 0, 20, 6), 6.5,
                                        0.35, 1.6F, 320, 1, 24, ParticleTypes.LAVA, ModSounds.FX_CLANG.get()))
                        .build());

        // The two strings are a French and an English name for the dungeon. The list holds the
        // four non-boss creature ids and the last argument holds the boss id, all matching
        // definitions made above, so renaming a creature means updating both places. List.of
        // produces an unmodifiable list and rejects null elements.
        ContentIndex.register(new DungeonEntry(ID, "Forge Infernale", "Infernal Forge", RANK, 48, 70,
                List.of("magma_soldier", "infernal_smith", "lava_hound", "flame_elemental"),
                "ignaroth_the_forgemaster"));
    }
}
