/*
 * Registers the Cursed Desert dungeon's content: register() first hands five creature definitions
 * to CreatureRegistry.defineAll, then records a DungeonEntry in ContentIndex. That entry names
 * four of the creatures as the dungeon's creature list and the fifth as its boss. Each definition
 * is a CreatureDefinition builder chain ending in build(), and its abilities are lambdas that
 * construct ability objects only when they are invoked. The ID and RANK constants tie every
 * definition and the index entry to one dungeon id and one rank. Nothing is registered until a
 * caller invokes register().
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
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;

/**
 * Désert Maudit (rang B) : quatre créatures et le boss Pharaon Akhmen.
 */
public final class CursedDesert {
    /**
     * Dungeon id passed as the second argument to every CreatureDefinition.of call below and as
     * the first argument of the DungeonEntry. All five creatures and the index entry therefore
     * carry this one value, and changing it moves all of them together. Being public, it can be
     * read from outside the class.
     */
    public static final String ID = "cursed_desert";
    /**
     * Rank shared by every creature definition and by the DungeonEntry; no creature here gets a
     * rank of its own. The creatures differ instead through tier(...), which only sand_elemental
     * (ELITE) and pharaoh_akhmen (BOSS) set, and through their own builder values.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * Private empty constructor: the class holds only static members and is not instantiated here;
     * callers use register() and ID directly.
     */
    private CursedDesert() {}

    /**
     * Performs both registration steps in a fixed order: the creatures go to CreatureRegistry
     * first, then the dungeon entry goes to ContentIndex, which refers to them only by id string.
     * The method has no guard of its own, so whether a second call is harmless depends on how
     * CreatureRegistry.defineAll and ContentIndex.register treat ids they already hold.
     */
    public static void register() {
        // Every definition follows one pattern: CreatureDefinition.of(id, ID, RANK), an optional
        // tier(...), a run of builder values, then abilities(...) given as lambdas. Because each
        // ability is wrapped in () -> new ..., its ModSounds .get()/.value() lookups and the
        // boss's CreatureRegistry.mobType("mummy_warrior") calls run only when the lambda is
        // invoked, not while register() builds this list. Each invocation yields a new ability
        // object. rangedSpecial takes a name and seven numbers, and meleeSpecial takes a name and
        // five. Only the boss adds phases(0.55f, 0.25f) and the RADIANT phase behaviour.
        CreatureRegistry.defineAll(
                // Sand Assassin — burrow + lunge
                CreatureDefinition.of("sand_assassin", ID, RANK)
                        .band(0.45).size(0.7f, 1.9f).speed(0.34)
                        .follow(32).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("sand_step", 14, 10, 12, 200,
                                        3.0, 18.0, 10),
                                        1.5, 2.6, 1.8, 0.4f,
                                        ParticleTypes.CLOUD, ModSounds.FX_RUBBLE.get(), ModSounds.FX_RUBBLE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("poisoned_kris", 12, 6, 12, 160,
                                        2.5, 10.0, 11),
                                        1.35, 1.2, 0.16, 2.4, 0.30f,
                                        ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()))
                        .build(),
                // Mummy Warrior — grasping lunge + slowing curse
                CreatureDefinition.of("mummy_warrior", ID, RANK)
                        .band(0.55).size(0.8f, 2.1f).speed(0.25)
                        .follow(30).shadow("soldier").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("bandage_grasp", 20, 8, 16, 190,
                                        2.5, 11.0, 10),
                                        1.3, 0.8, 0.12, 3.0, 0.50f,
                                        ParticleTypes.CLOUD, ModSounds.creatureVoice("undead").ambient().get()),
                                // Curse touch — slowness cone in front of the caster
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("curse_touch", 22, 12, 16, 250,
                                        0.0, 6.5, 8),
                                        0.9, 6.0, 46, 0.30f,
                                        4, ParticleTypes.SOUL,
                                        ModSounds.creatureVoice("undead").hurt().get(),
                                        ConeAbility.MobEffectSpec.slowness(170, 2)))
                        .build(),
                // Scarab Swarm — devouring cleave + burrow
                CreatureDefinition.of("scarab_swarm", ID, RANK)
                        .band(0.20).size(1.0f, 0.6f).speed(0.37)
                        .follow(26).shadow("wolf").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.INSECT)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("devour", 14, 20, 14, 190,
                                        2.8, 11),
                                        0.6, 2.8, 0.20f, 4,
                                        ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR,
                                        ModSounds.creatureVoice("insect").hurt().get()),
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("burrow_swarm", 14, 10, 12, 220,
                                        3.0, 16.0, 9),
                                        1.1, 3.0, 1.6, 0.30f,
                                        ParticleTypes.CLOUD, ModSounds.FX_RUBBLE.get(),
                                        ModSounds.FX_RUBBLE.get()))
                        .build(),
                // Sand Elemental — blinding sandstorm cone + grinding cleave
                CreatureDefinition.of("sand_elemental", ID, RANK).tier(MobTier.ELITE)
                        .band(0.6).size(1.4f, 2.0f).speed(0.28)
                        .follow(34).shadow("bear").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.SLIME)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("sandstorm", 22, 18, 18, 240,
                                        0.0, 9.0, 10),
                                        0.95, 8.5, 55, 1.2f,
                                        4, ParticleTypes.CLOUD, ModSounds.FX_RUBBLE.get(),
                                        ConeAbility.MobEffectSpec.blindness(120)),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("grinding_vortex", 22, 18, 18,
                                        240, 4.8, 9),
                                        0.95, 4.8, 1.0f, 3,
                                        ParticleTypes.CLOUD, ParticleTypes.EXPLOSION, ModSounds.FX_RUBBLE.get()))
                        .build(),
                // Pharaoh Akhmen — boss, summons Mummy Warriors
                CreatureDefinition.of("pharaoh_akhmen", ID, RANK).tier(MobTier.BOSS)
                        .band(0.75).size(1.5f, 3.0f).speed(0.28)
                        .follow(50).shadow("soldier").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.55f, 0.25f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                // Scepter of Ages — bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("scepter_of_ages", 26, 4, 20, 250,
                                        5.0, 26.0, 10),
                                        1.6, ParticleTypes.END_ROD, ModSounds.FX_CAST.get()),
                                // Sandstorm prison — slowness cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("sandstorm_prison", 28, 16, 20, 270,
                                        0.0, 10.0, 8),
                                        1.0, 9.5, 58, 0.8f,
                                        4, ParticleTypes.CLOUD, ModSounds.FX_RUBBLE.get(),
                                        ConeAbility.MobEffectSpec.slowness(200, 3)),
                                // Awaken the Guard — summon Mummy Warriors
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("awaken_the_guard", 26, 6, 20, 400,
                                        0.0, 26.0, 8),
                                        CreatureRegistry.mobType("mummy_warrior"),
                                        3, 4.0, 7, 26.0,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                // Curse of the Sands — cleave
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("curse_of_the_sands", 30,
                                        12, 22, 290, 6.0, 8),
                                        1.4, 6.0, 1.6f, 2,
                                        ParticleTypes.CLOUD, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                // Killing Ground — ground hazard zone
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26,
                                        80, 12, 440, 0.0, 18.0, 7),
                                        4.0, 0.16, 10, 12.0,
                                        ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                // Bulwark — shield on self
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520,
                                        0.0, 24.0, 5),
                                        170f, 0.25f, 200, 70,
                                        ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                // Sepulcher Rise — burrow + emerge
                                () -> new BurrowAbility(AbilitySpec.rangedSpecial("sepulcher_rise", 20, 14, 18, 300,
                                        5.0, 28.0, 8),
                                        1.45, 4.0, 2.8, 1.6f,
                                        ParticleTypes.CLOUD, ModSounds.FX_RUBBLE.get(),
                                        ModSounds.FX_RUBBLE.get()),
                                // The Eternal Vigil — rally Mummy Warriors
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("eternal_vigil", 26, 8, 20, 900,
                                        0.0, 26.0, 4),
                                        CreatureRegistry.mobType("mummy_warrior"), 3, 4.0,
                                        0.5, 280, ParticleTypes.SOUL,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build());

        // The creature ids in the list and the boss id are plain strings that must match the ids
        // passed to CreatureDefinition.of above. Renaming one in only one place leaves the entry
        // naming an id this class does not define. The list holds the four non-boss creatures in
        // definition order, and pharaoh_akhmen is passed separately as the boss. The two names are
        // the dungeon's French name followed by its English name.
        ContentIndex.register(new DungeonEntry(ID, "Désert Maudit", "Cursed Desert", RANK, 54, 75,
                List.of("sand_assassin", "mummy_warrior", "scarab_swarm", "sand_elemental"), "pharaoh_akhmen"));
    }
}
