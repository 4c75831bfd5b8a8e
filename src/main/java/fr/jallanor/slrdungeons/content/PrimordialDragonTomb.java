/*
 * Defines the Primordial Dragon Tomb's six creatures in one CreatureRegistry.defineAll call, then
 * records a DungeonEntry in ContentIndex listing the five non-boss ids and the boss Drakorys.
 * Every creature is built with the fluent CreatureDefinition builder, and every ability is a
 * supplier lambda, so ability objects, sound lookups and mob-type lookups are evaluated only when
 * the supplier is called. Drakorys's last_stand supplier looks up ancient_drake, which is the
 * first definition in the same defineAll call. The creature ids are repeated as plain strings in
 * the index entry, so the two sets of names have to match by hand.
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

/**
 * Tombeau du Dragon Primordial — donjon S. 5 variantes + Drakorys, boss.
 */
public final class PrimordialDragonTomb {

    /**
     * Passed as the second argument of every CreatureDefinition.of call and as the first
     * DungeonEntry field, linking each creature to this dungeon's index entry.
     */
    public static final String ID = "primordial_dragon_tomb";

    /**
     * Rank S is shared by all six definitions and by the DungeonEntry, so changing it here moves
     * every creature and the index entry together.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private so the class cannot be instantiated and only offers the static register method.
     */
    private PrimordialDragonTomb() {
    }

    /**
     * ancient_drake and dragon_guardian are ELITE, twin_ancient_wyverns is MINI_BOSS and Drakorys
     * is BOSS, while elder_dragonkin and flame_wyrm call no tier() and keep the builder's default.
     * Drakorys takes two phase values, given highest first, with INFERNAL behaviour. Every
     * ConeAbility here passes null as its last argument. Its killing_ground and bulwark specs
     * repeat Gorak's AbilitySpec arguments in OrcCitadel exactly, and only the first ability
     * argument (5.0 against 4.0, 330.0F against 110.0F) and the particle differ. elder_strike
     * takes its sound from ModSounds.creatureVoice("ember").hurt() rather than an FX field.
     */
    public static void register() {
        // ── Ancient Drake ──
        CreatureRegistry.defineAll(
                CreatureDefinition.of("ancient_drake", ID, RANK)
                        .tier(MobTier.ELITE).band(0.65)
                        .size(2.0F, 2.0F).speed(0.31).follow(38.0)
                        .shadow("bear").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("ancient_breath", 26, 20, 20, 250, 0.0, 10.0, 10),
                                        1.25, 9.5, 50.0, 0.8F, 4,
                                        ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("wing_slam", 24, 14, 18, 230, 5.6, 9),
                                        1.3, 5.6, 2.2F, 2,
                                        ParticleTypes.CLOUD, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()))
                        .build(),

                // ── Dragon Guardian ──
                CreatureDefinition.of("dragon_guardian", ID, RANK)
                        .tier(MobTier.ELITE).band(0.70)
                        .size(1.3F, 2.8F).speed(0.27).follow(36.0)
                        .shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("guardian_cleave", 26, 18, 20, 240, 5.8, 10),
                                        1.5, 5.8, 2.0F, 2,
                                        ParticleTypes.FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("scale_ward", 26, 6, 20, 350, 0.0, 20.0, 7),
                                        7.0, 0.40, 1.6F, 340, 1, 20.0,
                                        ParticleTypes.FLAME, ModSounds.FX_ROAR.get()))
                        .build(),

                // ── Elder Dragonkin ──
                CreatureDefinition.of("elder_dragonkin", ID, RANK)
                        .band(0.60).size(1.1F, 2.5F).speed(0.30).follow(36.0)
                        .shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("elder_strike", 22, 10, 16, 210, 4.0, 18.0, 10),
                                        1.55, 1.3, 0.18, 3.8, 1.4F,
                                        ParticleTypes.FLAME,
                                        ModSounds.creatureVoice("ember").hurt().get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("roar_of_ages", 26, 6, 20, 350, 0.0, 22.0, 7),
                                        7.5, 0.40, 1.8F, 340, 1, 22.0,
                                        ParticleTypes.FLAME, ModSounds.FX_ROAR.get()))
                        .build(),

                // ── Flame Wyrm ──
                CreatureDefinition.of("flame_wyrm", ID, RANK)
                        .band(0.55).size(1.8F, 1.2F).speed(0.33).follow(34.0)
                        .shadow("wolf").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new BurrowAbility(
                                        AbilitySpec.rangedSpecial("burrow_flame", 22, 14, 16, 260, 4.0, 24.0, 10),
                                        1.7, 4.0, 2.4, 1.4F,
                                        ParticleTypes.FLAME, ModSounds.FX_RUBBLE.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("coil_crush", 24, 18, 18, 230, 5.2, 9),
                                        1.3, 5.2, 2.0F, 3,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()))
                        .build(),

                // ── Twin Ancient Wyverns : mini-boss ──
                CreatureDefinition.of("twin_ancient_wyverns", ID, RANK)
                        .tier(MobTier.MINI_BOSS).band(0.70)
                        .size(2.2F, 2.6F).speed(0.35).follow(44.0)
                        .shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("paired_dive", 18, 16, 14, 200, 6.0, 28.0, 10),
                                        1.7, 3.6, 0.78, 1.6F,
                                        ParticleTypes.CLOUD, ParticleTypes.FLAME,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("crossfire_breath", 26, 20, 18, 260, 0.0, 10.0, 9),
                                        1.3, 9.5, 58.0, 1.0F, 4,
                                        ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("shared_fury", 24, 6, 18, 340, 0.0, 22.0, 8),
                                        7.5, 0.40, 1.8F, 340, 1, 22.0,
                                        ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("twin_tailrake", 22, 16, 18, 230, 5.5, 10),
                                        1.5, 5.5, 2.0F, 2,
                                        ParticleTypes.CLOUD, ParticleTypes.CRIT, ModSounds.FX_BITE.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("wyvern_flare", 26, 4, 20, 260, 7.0, 30.0, 8),
                                        1.6, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()))
                        .build(),

                // ── Boss : Drakorys ──
                CreatureDefinition.of("drakorys_the_first_flame", ID, RANK)
                        .tier(MobTier.BOSS).band(0.95)
                        .size(3.4F, 3.6F).speed(0.29).follow(60.0)
                        .shadow("bear").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .phases(0.60F, 0.30F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("first_flame_breath", 34, 24, 22, 310, 0.0, 14.0, 10),
                                        1.5, 13.0, 55.0, 1.0F, 4,
                                        ParticleTypes.LAVA, ModSounds.FX_ROAR.get(), null),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("wing_cataclysm", 28, 18, 20, 270, 0.0, 11.0, 9),
                                        1.1, 10.5, 68.0, 3.4F, 4,
                                        ParticleTypes.CLOUD, ModSounds.FX_WINGS.get(), null),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("ember_rain", 30, 4, 22, 280, 8.0, 36.0, 9),
                                        2.2, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("primordial_roar", 30, 18, 22, 290, 8.5, 9),
                                        1.5, 8.5, 3.0F, 2,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.0, 0.16, 10, 12.0, ParticleTypes.LAVA,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        330.0F, 0.25F, 200, 70, ParticleTypes.LAVA,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("ancient_drake"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.LAVA, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("primordial_descent", 28, 18, 22, 320, 7.0, 30.0, 8),
                                        1.8, 6.5, 0.85, 2.6F,
                                        ParticleTypes.LAVA, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()))
                        .build());

        // Registered only after every creature above has been passed to defineAll. It takes the
        // French and English display names, then the rank, the pair 104 and 150, the five non-boss
        // ids in definition order and the boss id. Each string must match an id given to
        // CreatureDefinition.of above, so renaming or adding a creature means updating this list
        // as well. List.of yields an unmodifiable list that rejects null elements, so an entry
        // cannot be left empty as null.
        ContentIndex.register(new DungeonEntry(
                ID, "Tombeau du Dragon Primordial", "Tomb of the Primordial Dragon", RANK, 104, 150,
                List.of("ancient_drake", "dragon_guardian", "elder_dragonkin", "flame_wyrm", "twin_ancient_wyverns"),
                "drakorys_the_first_flame"));
    }

}
