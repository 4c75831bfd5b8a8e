/*
 * Defines the rank-E crypt dungeon. Three regular creatures and one boss are passed to
 * CreatureRegistry in a single defineAll call. A DungeonEntry is then registered with
 * ContentIndex, and it lists those creatures by their string ids. Each creature is a builder chain
 * keyed by ID and RANK, with its abilities supplied as lambdas that are turned into objects later.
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

/**
 * <h1>Crypte Oubliée</h1>
 * A crypt guarded by the dead. Levels 6-15.
 */
public final class ForgottenCrypt {
    /**
     * Given to every CreatureDefinition.of call and to the DungeonEntry, so the four creatures and
     * the index entry all point to the same dungeon id.
     */
    public static final String ID = "forgotten_crypt";
    /**
     * Rank E applies to every creature here and to the entry. It is the same rank object that each
     * builder and the DungeonEntry constructor receive.
     */
    private static final DungeonRank RANK = DungeonRank.E;

    /**
     * The class is a holder for static registration code only, so its constructor is never called.
     */
    private ForgottenCrypt() {
    }

    /**
     * Defines the creatures before registering the entry that names them. Both steps read ID and
     * RANK, so those fields must stay constant.
     */
    public static void register() {
        // The ability lambdas defer both object construction and sound lookups, including each
        // ModSounds.creatureVoice(...) chain, until a supplier is invoked. Only crypt_guardian
        // sets a tier, BOSS, along with phases(0.4f) and ENRAGED behaviour; the other three keep
        // the builder's default tier. The boss's killing_ground uses the same AbilitySpec
        // arguments as the library boss's ability of that name. Its next arguments differ only in
        // the first number (3.0 here against 4.0 there) and in its SOUL particle.
        CreatureRegistry.defineAll(
                /* Volleying skeleton pack. */
                CreatureDefinition.of("ancient_skeleton", ID, RANK).band(0.45).size(0.6f, 1.9f).speed(0.28).follow(28)
                        .shadow("soldier").cooldown(70).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("bone_throw", 16, 8, 12, 180, 5, 18, 9), 0.8, 2, 1.3f, 9f, 5, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("rattling_guard", 20, 6, 16, 320, 0, 14, 6), 4.5, 0.20, 0.6f, 180, 0, 14, ParticleTypes.SOUL, ModSounds.creatureVoice("frost").hurt().get())
                        ).build(),
                /* Shambling melee sentry. */
                CreatureDefinition.of("crypt_walker", ID, RANK).band(0.6).size(0.7f, 1.9f).speed(0.24).follow(26)
                        .shadow("soldier").cooldown(65).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("grasping_reach", 20, 8, 14, 180, 2, 7, 10), 1.25, 0.70, 0.12, 2.4, 0.4f, ParticleTypes.SOUL, ModSounds.creatureVoice("undead").ambient().get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("death_lurch", 22, 8, 18, 200, 3, 8), 1.3, 3, 0.7f, 1, ParticleTypes.SOUL, ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get())
                        ).build(),
                /* Flighty harasser - dives, then blinds. */
                CreatureDefinition.of("grave_bat", ID, RANK).band(0.05).size(0.6f, 0.7f).speed(0.38).follow(20)
                        .shadow("soldier").cooldown(85).sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("dive_bite", 10, 8, 8, 130, 3, 12, 11), 1.0, 1.4, 0.55, 0.2f, ParticleTypes.SMOKE, ParticleTypes.CRIT, ModSounds.FX_WINGS.get(), ModSounds.creatureVoice("winged").hurt().get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("screech", 16, 8, 14, 260, 0, 6, 7), 0.3, 5.5, 45, 0.2f, 4, ParticleTypes.NOTE, ModSounds.creatureVoice("winged").ambient().get(), ConeAbility.MobEffectSpec.blindness(90))
                        ).build(),
                /* Boss - the crypt's warden of the dead. */
                CreatureDefinition.of("crypt_guardian", ID, RANK).tier(MobTier.BOSS).band(0.65).size(1.4f, 2.6f).speed(0.27).follow(40)
                        .shadow("soldier").cooldown(60).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.4f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("tomb_slam", 22, 14, 16, 240, 4, 16, 9), 1.5, 3.0, 0.55, 1.0f, ParticleTypes.SOUL, ParticleTypes.EXPLOSION, ModSounds.creatureVoice("frost").hurt().get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("bone_storm", 24, 20, 16, 280, 4, 24, 8), 0.65, 6, 1.4f, 14f, 3, ParticleTypes.SOUL, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("guardians_vigil", 22, 6, 18, 360, 0, 18, 6), 5.5, 0.30, 1.0f, 240, 0, 18, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_ROAR.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("sepulchre_quake", 26, 10, 20, 260, 5.5, 8), 1.05, 5.5, 1.2f, 1, ParticleTypes.SOUL, ParticleTypes.EXPLOSION, ModSounds.FX_SHOCKWAVE.get()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        3.0, 0.16, 10, 12, ParticleTypes.SOUL, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("grave_screech", 18, 10, 16, 280, 0, 7, 7), 0.5, 6.5, 50, 0.3f, 4, ParticleTypes.NOTE, ModSounds.FX_ROAR.get(), ConeAbility.MobEffectSpec.blindness(120)),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("sepulchre_charge", 18, 8, 14, 200, 3, 14, 8), 1.3, 1.2, 0.16, 3.2, 1.0f, ParticleTypes.SOUL, ModSounds.creatureVoice("undead").ambient().get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("soul_lance", 20, 4, 16, 230, 5, 20, 8), 1.1, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SHOCKWAVE.get())
                        ).build()
        );

        // "ancient_skeleton", "crypt_walker" and "grave_bat" are the three non-boss definitions
        // above, and "crypt_guardian" is the one built with MobTier.BOSS. The arguments 6 and 15
        // repeat the level range in the class comment. Each string must match a
        // CreatureDefinition.of name exactly.
        ContentIndex.register(new DungeonEntry(ID, "Crypte Oubliée", "Forgotten Crypt", RANK, 6, 15,
                List.of("ancient_skeleton", "crypt_walker", "grave_bat"), "crypt_guardian"));
    }
}
