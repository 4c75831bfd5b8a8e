/*
 * Declares the creatures of the rank A Dragon Realm dungeon, then publishes the dungeon itself.
 * register() passes four regular creatures and the boss Vaelgor to CreatureRegistry.defineAll in a
 * single call, each built by a CreatureDefinition builder chain ending in build(). It then indexes
 * a DungeonEntry that lists the regulars and the boss by id. Only the two constants are held as
 * state, and all the work happens inside register().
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

/**
 * Donjon de rang A : Royaume des Dragons. Drakes, guerriers draconiques, mages
 * de feu et wyvernes, sous la domination de Vaelgor, le dragon cramoisi.
 */
public final class DragonRealm {

    /**
     * Dungeon key passed as the second argument of every CreatureDefinition.of below and as the
     * entry's key. It is kept apart from the creature ids, which are the first argument of each
     * of() call.
     */
    public static final String ID = "dragon_realm";
    /**
     * Single rank applied to every creature and to the dungeon entry, so the creatures and the
     * dungeon that lists them always share it.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private constructor: the class only serves as the holder of the static register() entry
     * point.
     */
    private DragonRealm() {}

    /**
     * Definitions are registered first and the dungeon entry last, so the ids the entry names have
     * already reached CreatureRegistry by the time ContentIndex receives them.
     */
    public static void register() {
        // Abilities are supplied as lambdas, so each supplier call creates a new ability object,
        // and lookups inside it run only when it is invoked. These include Vaelgor's
        // CreatureRegistry.mobType("drake") for last_stand and the ModSounds calls. Every
        // ConeAbility here passes null as its last argument, the slot where the prison's
        // cell_collapse passes a slowness MobEffectSpec. Vaelgor's killing_ground, bulwark and
        // last_stand reuse the prison warden's numeric arguments, differing only in flame
        // particles and the rallied creature. Only dragonkin_warrior (ELITE) and Vaelgor (BOSS)
        // call tier(), and only Vaelgor sets phases and a phase behaviour.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("drake", ID, RANK)
                        .band(0.50).size(1.6F, 1.6F).speed(0.31).follow(34D).shadow("wolf").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("fire_breath", 22, 16, 18, 230, 0.0D, 8.5D, 10),
                                        1.0D, 8.0D, 48.0D, 0.4F, 4, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("wing_buffet", 20, 8, 16, 220, 0.0D, 6.0D, 8),
                                        0.7D, 5.5D, 55.0D, 2.4F, 3, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get(), null))
                        .build(),
                CreatureDefinition.of("dragonkin_warrior", ID, RANK)
                        .tier(MobTier.ELITE)
                        .band(0.60).size(1.1F, 2.4F).speed(0.29).follow(34D).shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("scaled_cleave", 22, 18, 16, 210, 4.8D, 10),
                                        1.3D, 4.8D, 1.4F, 3,
                                        ParticleTypes.FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("dragon_roar", 24, 6, 18, 340, 0.0D, 20.0D, 7),
                                        6.5D, 0.4D, 1.5F, 300, 1, 20.0D,
                                        ParticleTypes.FLAME, ModSounds.FX_ROAR.get()))
                        .build(),
                CreatureDefinition.of("dragon_mage", ID, RANK)
                        .band(0.45).size(0.9F, 2.1F).speed(0.28).follow(40D).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("flame_lance", 24, 4, 18, 220, 6.0D, 28.0D, 10),
                                        1.5D, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("scale_ward", 24, 6, 18, 340, 0.0D, 18.0D, 7),
                                        6.0D, 0.3D, 1.2F, 300, 1, 18.0D,
                                        ParticleTypes.FLAME, ModSounds.FX_CAST.get()))
                        .build(),
                CreatureDefinition.of("wyvern", ID, RANK)
                        .band(0.55).size(1.8F, 2.0F).speed(0.35).follow(38D).shadow("soldier").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("dive_rake", 16, 14, 14, 180, 5.0D, 24.0D, 11),
                                        1.5D, 3.0D, 0.72D, 1.2F,
                                        ParticleTypes.CLOUD, ParticleTypes.CRIT, ModSounds.FX_WINGS.get(),
                                        ModSounds.FX_BITE.get()),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("tail_sting", 18, 8, 14, 200, 3.0D, 14.0D, 9),
                                        1.4D, 1.2D, 0.2D, 3.4D, 1.0F,
                                        ParticleTypes.CRIT, ModSounds.creatureVoice("winged").hurt().get()))
                        .build(),
                CreatureDefinition.of("vaelgor_crimson_dragon", ID, RANK)
                        .tier(MobTier.BOSS)
                        .band(0.80).size(3.0F, 3.2F).speed(0.30).follow(56D).shadow("bear").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.BEAST).phases(0.65F, 0.35F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("crimson_breath", 30, 22, 20, 280, 0.0D, 12.0D, 10),
                                        1.3D, 11.0D, 52.0D, 0.8F, 4, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("wing_storm", 24, 14, 18, 250, 0.0D, 9.0D, 9),
                                        0.9D, 8.5D, 65.0D, 3.0F, 4, ParticleTypes.CLOUD, ModSounds.FX_WINGS.get(), null),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("meteor_fall", 30, 4, 20, 270, 8.0D, 32.0D, 9),
                                        1.9D, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("tail_crush", 24, 16, 20, 240, 7.0D, 9),
                                        1.4D, 7.0D, 2.4F, 2,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0D, 18.0D, 7),
                                        4.5D, 0.16D, 10, 12D, ParticleTypes.FLAME,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0D, 24.0D, 5),
                                        250F, 0.25F, 200, 70, ParticleTypes.FLAME,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0D, 30.0D, 4),
                                        CreatureRegistry.mobType("drake"), 3, 4.5D, 0.5D, 300,
                                        ParticleTypes.FLAME, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("wyrms_descent", 26, 18, 20, 300, 7.0D, 30.0D, 8),
                                        1.6D, 5.5D, 0.85D, 2.4F,
                                        ParticleTypes.FLAME, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(), ModSounds.FX_EXPLOSION.value()))
                        .build());

        // The roster list and the boss id are plain strings that must match the ids given to
        // CreatureDefinition.of above. Renaming the drake also means updating Vaelgor's
        // mobType("drake") lookup. The French and English display names are passed side by side,
        // and the two integers are forwarded to DungeonEntry unchanged.
        ContentIndex.register(new DungeonEntry(ID, "Royaume des Dragons", "Dragon Realm", RANK, 72, 100,
                List.of("drake", "dragonkin_warrior", "dragon_mage", "wyvern"), "vaelgor_crimson_dragon"));
    }

}
