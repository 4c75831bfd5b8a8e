/*
 * Declares the Royal Necropolis content. Six creature definitions are built with
 * CreatureDefinition's fluent builder and handed together to CreatureRegistry.defineAll. One
 * DungeonEntry is then registered with ContentIndex. Every creature takes the class's ID and RANK,
 * so all of them are keyed to this dungeon and rank. Each ability is passed as a lambda that
 * constructs a new ability object whenever it is invoked, so object creation and any registry
 * lookup inside it wait until the caller runs the lambda. The entry then names the five ordinary
 * creatures and the boss by the same id strings used in the builders.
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
import net.minecraft.world.effect.MobEffects;

/**
 * Royal Necropolis, a B-rank dungeon: registers its creatures and its dungeon entry.
 */
public final class RoyalNecropolis {

    /**
     * Dungeon identifier. It is passed as the owning dungeon to every CreatureDefinition.of call
     * below and as the first DungeonEntry argument, so one string links the creatures and the
     * entry. Changing it renames the dungeon for all of them at once, because no other place in
     * this class spells it out.
     */
    public static final String ID = "royal_necropolis";
    /**
     * Single rank applied to all six creatures and to the dungeon entry. Reading this constant,
     * rather than repeating DungeonRank.B, keeps the creatures and the entry in step within this
     * class.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * Private and empty, so the class cannot be instantiated and is used only through its static
     * members.
     */
    private RoyalNecropolis() {}

    /**
     * Takes no arguments and returns nothing; its whole effect comes from two static registration
     * calls. The creatures are defined first, and the dungeon entry that refers to them by id is
     * registered second.
     */
    public static void register() {
        // All six definitions go to defineAll in a single call. Royal skeleton, necromancer and
        // soul wraith set no tier and keep the builder's default. Death_knight is ELITE,
        // tomb_herald is MINI_BOSS and king_malachar is BOSS. Only the king also sets phases(0.6f,
        // 0.3f) with ENRAGED behaviour, and he carries eight abilities against five for the herald
        // and two for each other creature. The three summon abilities look up "royal_skeleton"
        // through CreatureRegistry.mobType inside their lambdas, passing 2, 3 and 4 right after
        // the mob type. Because the lookup sits in the lambda body, it runs when the supplier is
        // invoked, not while this list is built.
        CreatureRegistry.defineAll(
                // Royal Skeleton
                CreatureDefinition.of("royal_skeleton", ID, RANK)
                        .band(0.45).size(0.7f, 2.0f).speed(0.29).follow(30).shadow("soldier")
                        .cooldown(62).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                // "Regal Thrust"
                                () -> new LungeAbility(AbilitySpec.rangedSpecial(
                                        "regal_thrust", 16, 6, 14, 170, 3.0, 12, 10), 1.35, 1.0, 0.14, 3.4,
                                        0.7f, ParticleTypes.SOUL,
                                        ModSounds.creatureVoice("skeleton").hurt().get()),
                                // "Bone Ward"
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "bone_ward", 22, 6, 16, 320, 0.0, 16, 7), 5.0, 0.25, 0.9f, 260, 1, 16,
                                        ParticleTypes.SOUL, ModSounds.creatureVoice("frost").hurt().get()))
                        .build(),

                // Death Knight (elite)
                CreatureDefinition.of("death_knight", ID, RANK)
                        .tier(MobTier.ELITE).band(0.65).size(1.0f, 2.3f).speed(0.27).follow(32).shadow("soldier")
                        .cooldown(54).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                // "Soul Cleave"
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "soul_cleave", 22, 16, 18, 210, 4.6, 10), 1.30, 4.6, 1.4f, 2,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                // "Unholy Guard"
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "unholy_guard", 24, 6, 18, 340, 0.0, 18, 7), 6.0, 0.3, 1.3f, 300, 1, 18,
                                        ParticleTypes.SOUL, ModSounds.FX_ROAR.get()))
                        .build(),

                // Necromancer
                CreatureDefinition.of("necromancer", ID, RANK)
                        .band(0.5).size(0.8f, 2.0f).speed(0.27).follow(36).shadow("soldier")
                        .cooldown(72).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // "Raise the Dead": summons royal skeletons
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "raise_dead", 26, 6, 20, 380, 0.0, 24, 9),
                                        CreatureRegistry.mobType("royal_skeleton"), 2, 3.5, 6, 24,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                // Withering bolt: inflicts weakness
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "withering_bolt", 20, 4, 16, 210, 5.0, 22, 10), 1.25,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 160, 0))
                        .build(),

                // Soul Wraith
                CreatureDefinition.of("soul_wraith", ID, RANK)
                        .band(0.4).size(0.8f, 2.0f).speed(0.33).follow(34).shadow("soldier")
                        .cooldown(64).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // "Phase Strike"
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "phase_strike", 14, 12, 12, 180, 4.0, 18, 11), 1.30, 2.4, 0.66, 0.4f,
                                        ParticleTypes.SOUL, ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.FX_SOUL.get(), ModSounds.creatureVoice("wraith").hurt().get()),
                                // Soul drain: a slowing cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "soul_drain", 22, 12, 16, 240, 0.0, 7, 8), 0.9, 6.5, 48.0, 0.2f, 4,
                                        ParticleTypes.SOUL, ModSounds.FX_SOUL.value(),
                                        ConeAbility.MobEffectSpec.slowness(140, 1)))
                        .build(),

                // Tomb Herald (mini-boss)
                CreatureDefinition.of("tomb_herald", ID, RANK)
                        .tier(MobTier.MINI_BOSS).band(0.50).size(1.1f, 2.4f).speed(0.28).follow(38).shadow("soldier")
                        .cooldown(54).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                // Herald's horn
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "heralds_horn", 22, 6, 18, 320, 0.0, 20, 8), 6.5, 0.35, 1.4f, 300,
                                        1, 20, ParticleTypes.SOUL, ModSounds.FX_HORN.value()),
                                // Grave chill
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "grave_chill", 22, 14, 16, 240, 0.0, 7.5, 9), 1.0, 7.0, 50.0, 0.4f, 4,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SOUL.value(),
                                        ConeAbility.MobEffectSpec.slowness(160, 2)),
                                // Summons 3 royal skeletons
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "summon_honour_guard", 26, 6, 20, 420, 0.0, 24, 7),
                                        CreatureRegistry.mobType("royal_skeleton"), 3, 3.5, 7, 24,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                // Bolt of judgment
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "herald_judgment", 22, 4, 16, 220, 6.0, 24, 8), 0.95,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 180, 0),
                                // Processional advance
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "processional_advance", 18, 12, 14, 210, 5.0, 20, 8), 0.9, 2.6, 0.6,
                                        0.8f, ParticleTypes.SOUL, ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.FX_HORN.value(), ModSounds.FX_SOUL.value()))
                        .build(),

                // King Malachar (boss)
                CreatureDefinition.of("king_malachar", ID, RANK)
                        .tier(MobTier.BOSS).band(0.75).size(1.5f, 3.0f).speed(0.28).follow(50).shadow("soldier")
                        .cooldown(52).sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .phases(0.6f, 0.3f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                // "Crown of Bone"
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial(
                                        "crown_of_bone", 24, 16, 18, 220, 5.2, 10), 1.35, 5.2, 1.6f, 2,
                                        ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                // Royal decree
                                () -> new HowlAbility(AbilitySpec.rangedSpecial(
                                        "royal_decree", 26, 6, 20, 360, 0.0, 26, 8), 8.0, 0.4, 1.6f, 320,
                                        1, 24, ParticleTypes.SOUL, ModSounds.FX_ROAR.get()),
                                // Summons 4 royal skeletons
                                () -> new SummonAbility(AbilitySpec.rangedSpecial(
                                        "legion_of_the_dead", 26, 6, 20, 400, 0.0, 28, 9),
                                        CreatureRegistry.mobType("royal_skeleton"), 4, 4.5, 10, 28,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
                                // "Tomb Collapse"
                                () -> new LeapAbility(AbilitySpec.rangedSpecial(
                                        "tomb_collapse", 28, 16, 20, 280, 5.0, 24, 8), 1.85, 4.4, 0.66, 1.8f,
                                        ParticleTypes.SOUL, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_SHOCKWAVE.get(), ModSounds.FX_EXPLOSION.value()),
                                // Killing ground hazard
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial(
                                        "killing_ground", 26, 80, 12, 440, 0.0, 18, 7), 4.0, 0.16, 10, 12.0,
                                        ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                // "Bulwark"
                                () -> new GuardAbility(AbilitySpec.rangedSpecial(
                                        "bulwark", 20, 6, 14, 520, 0.0, 24, 5), 170, 0.25f, 200,
                                        70, ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                // King's curse
                                () -> new BoltAbility(AbilitySpec.rangedSpecial(
                                        "kings_curse", 24, 4, 18, 240, 6.0, 26, 8), 1.5,
                                        ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 200, 1),
                                // Grave wind
                                () -> new ConeAbility(AbilitySpec.rangedSpecial(
                                        "grave_wind", 24, 14, 18, 250, 0.0, 9, 8), 1.3, 8.5, 58.0, 1.0f, 4,
                                        ParticleTypes.SOUL, ModSounds.FX_SOUL.value(),
                                        ConeAbility.MobEffectSpec.slowness(200, 2)))
                        .build()
        );

        // Registers the dungeon under ID with a French and an English display name, the shared
        // rank, and the integers 50 and 72, whose meaning is set by DungeonEntry. The list holds
        // the ids of the five non-boss creatures, and the last argument is the boss id. These
        // strings repeat the ids given to CreatureDefinition.of above, so renaming a creature
        // means editing both places. List.of yields an unmodifiable list and rejects null
        // elements.
        ContentIndex.register(new DungeonEntry(ID, "Nécropole Royale", "Royal Necropolis", RANK, 50, 72,
                List.of("royal_skeleton", "death_knight", "necromancer", "soul_wraith", "tomb_herald"),
                "king_malachar"));
    }
}
