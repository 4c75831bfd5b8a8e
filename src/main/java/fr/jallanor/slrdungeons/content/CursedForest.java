/*
 * Registers the Cursed Forest dungeon's content in the same two steps as CursedDesert. Five
 * creature definitions go to CreatureRegistry.defineAll, then a DungeonEntry goes to ContentIndex
 * listing the wendigo, cursed_treant, forest_spirit and shadow_beast ids as its creatures and
 * the_hollow_king as its boss. The definitions are CreatureDefinition builder chains whose
 * abilities are lambdas that build a new ability object each time they are invoked. Compared with
 * the desert dungeon, this one also uses HowlAbility and LeapAbility, and it passes MobEffects
 * entries to BoltAbility for bolts that carry an effect. ID and RANK are shared by every
 * definition and by the entry.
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
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffects;

/**
 * Forêt Maudite (rang B) : quatre créatures et le boss "Le Roi Creux".
 */
public final class CursedForest {
    /**
     * Dungeon id given to every CreatureDefinition.of call and to the DungeonEntry. Changing it
     * moves all five creatures and the index entry to the new id together. Being public, it can be
     * read from outside the class.
     */
    public static final String ID = "cursed_forest";
    /**
     * Rank B, the same rank as CursedDesert, used for every creature and for the entry. Only
     * tier(...) and the builder values set the wendigo (ELITE) and the boss apart from the other
     * three.
     */
    private static final DungeonRank RANK = DungeonRank.B;

    /**
     * Private empty constructor: the class exposes only static members and cannot be instantiated
     * from outside.
     */
    private CursedForest() {}

    /**
     * Registers creatures before the index entry, so by the time the DungeonEntry names its
     * creature and boss ids, those ids have already been passed to CreatureRegistry. No guard
     * prevents a repeated call, so what a repeat does rests on the two registries. The boss uses
     * the same phases(0.55f, 0.25f) split as the desert boss but the BLIGHTED phase behaviour.
     */
    public static void register() {
        // Within this call, the boss's SummonAbility and RallyAbility both resolve
        // CreatureRegistry.mobType("shadow_beast"), a creature defined earlier in the same call.
        // Because that lookup sits inside a lambda, it runs only when the ability is built, not
        // during register(). branch_sweep passes null where the other cones pass a
        // ConeAbility.MobEffectSpec. root_snare and hollow_gaze use the longer BoltAbility form,
        // which takes an effect plus two ints, while spirit_bolt uses the short form. The boss's
        // killing_ground and bulwark repeat the desert boss's numbers exactly and differ only in
        // particle type.
        CreatureRegistry.defineAll(
                // Wendigo — lunge + Terror Howl
                CreatureDefinition.of("wendigo", ID, RANK).tier(MobTier.ELITE)
                        .band(0.65).size(1.4f, 2.4f).speed(0.36)
                        .follow(36).shadow("wolf").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                // Starving Lunge — lunge
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("starving_lunge", 14, 8, 12, 150,
                                        4.0, 18.0, 11),
                                        1.5, 1.5, 0.20, 3.2, 1.0f,
                                        ParticleTypes.SMOKE, ModSounds.creatureVoice("beast").ambient().get()),
                                // Terror Howl — howl around the caster
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("terror_howl", 20, 6, 16, 300,
                                        0.0, 20.0, 8),
                                        6.5, 0.4, 1.4f, 280, 1, 20.0,
                                        ParticleTypes.SMOKE, ModSounds.FX_HOWL.get()))
                        .build(),
                // Cursed Treant — root snare + branch sweep
                CreatureDefinition.of("cursed_treant", ID, RANK)
                        .band(0.6).size(1.5f, 3.0f).speed(0.22)
                        .follow(28).shadow("highorc").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.FUNGAL)
                        .abilities(
                                // Root Snare — slowness effect on a player via BoltAbility
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("root_snare", 22, 4, 18, 240,
                                        5.0, 20.0, 9),
                                        0.9, ParticleTypes.COMPOSTER, ModSounds.FX_RUBBLE.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 180, 2),
                                // Branch Sweep — wide cone without effect
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("branch_sweep", 24, 10, 18, 230,
                                        0.0, 7.0, 9),
                                        1.3, 6.5, 58, 2.0f,
                                        3, ParticleTypes.COMPOSTER, ModSounds.FX_RUBBLE.get(), null))
                        .build(),
                // Forest Spirit — ranged bolt + leap
                CreatureDefinition.of("forest_spirit", ID, RANK)
                        .band(0.4).size(0.8f, 2.0f).speed(0.31)
                        .follow(34).shadow("soldier").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                // Spirit Bolt — ranged bolt
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("spirit_bolt", 20, 4, 16, 200,
                                        5.0, 22.0, 10),
                                        1.25, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get()),
                                // Fade — leap so the spirit repositions
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("fade", 14, 10, 14, 210,
                                        4.0, 18.0, 9),
                                        1.0, 2.2, 0.62, 0.4f,
                                        ParticleTypes.SOUL, ParticleTypes.SMOKE, ModSounds.FX_SOUL.get(),
                                        ModSounds.creatureVoice("wraith").hurt().get()))
                        .build(),
                // Shadow Beast — leap + blinding cone
                CreatureDefinition.of("shadow_beast", ID, RANK)
                        .band(0.5).size(1.2f, 1.3f).speed(0.35)
                        .follow(34).shadow("wolf").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                // Shadow Pounce — leap gap-closer
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("shadow_pounce", 14, 12, 12, 170,
                                        4.0, 18.0, 11),
                                        1.4, 2.6, 0.66, 0.6f,
                                        ParticleTypes.SMOKE, ParticleTypes.SOUL,
                                        ModSounds.creatureVoice("beast").ambient().get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                // Umbral Cloak — blindness cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("umbral_cloak", 20, 12, 16, 250,
                                        0.0, 6.5, 8),
                                        0.7, 6.0, 50, 0.3f,
                                        4, ParticleTypes.SMOKE, ModSounds.FX_HOWL.get(),
                                        ConeAbility.MobEffectSpec.blindness(120)))
                        .build(),
                // Le Roi Creux — boss de la forêt
                CreatureDefinition.of("the_hollow_king", ID, RANK).tier(MobTier.BOSS)
                        .band(0.75).size(1.8f, 3.4f).speed(0.26)
                        .follow(50).shadow("highorc").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.FUNGAL)
                        .phases(0.55f, 0.25f)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                        .abilities(
                                // Hollow Reach — lunge gap-close
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("hollow_reach", 24, 10, 18, 220,
                                        4.0, 20.0, 10),
                                        1.5, 1.1, 0.14, 4.4, 1.2f,
                                        ParticleTypes.SOUL, ModSounds.FX_PULSE.get()),
                                // Withering Grove — wide poison cone
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("withering_grove", 26, 18, 20, 270,
                                        0.0, 10.0, 9),
                                        1.05, 9.5, 55, 0.6f,
                                        4, ParticleTypes.COMPOSTER, ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.poison(220, 2)),
                                // Call the Wendigos — summons Shadow Beasts
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_wendigos", 28, 6, 20, 440,
                                        0.0, 28.0, 7),
                                        CreatureRegistry.mobType("shadow_beast"),
                                        3, 4.5, 6, 28.0,
                                        ParticleTypes.SMOKE, ModSounds.FX_HOWL.get()),
                                // The Rot Nova — heavy cleave
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rot_nova", 30, 12, 22, 290,
                                        6.5, 8),
                                        1.35, 6.5, 1.7f, 2,
                                        ParticleTypes.SOUL, ParticleTypes.EXPLOSION, ModSounds.FX_SHOCKWAVE.get()),
                                // Killing Ground — ground hazard zone
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26,
                                        80, 12, 440, 0.0, 18.0, 7),
                                        4.0, 0.16, 10, 12.0,
                                        ParticleTypes.SOUL, ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                // Bulwark — self shield
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520,
                                        0.0, 24.0, 5),
                                        170f, 0.25f, 200, 70,
                                        ParticleTypes.SOUL, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                // Hollow Gaze — bolt weakness
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("hollow_gaze", 24, 4, 18, 240,
                                        6.0, 26.0, 8),
                                        1.35, ParticleTypes.SOUL, ModSounds.FX_PULSE.get(),
                                        MobEffects.WEAKNESS, 200, 1),
                                // The Grove Endures — rally Shadow Beasts
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("the_grove_endures", 28, 8, 20, 900,
                                        0.0, 28.0, 4),
                                        CreatureRegistry.mobType("shadow_beast"), 3, 4.5,
                                        0.5, 280, ParticleTypes.SOUL,
                                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                        .build());

        // The ids in the list and the boss id must match the strings given to
        // CreatureDefinition.of above, since the entry refers to creatures only by id. The list
        // follows definition order and leaves out the_hollow_king, which is passed separately as
        // the boss. Unlike CursedDesert, the first of the two numbers is 55 rather than 54, while
        // the second is 75 in both. The names are given French first, English second.
        ContentIndex.register(new DungeonEntry(ID, "Forêt Maudite", "Cursed Forest", RANK, 55, 75,
                List.of("wendigo", "cursed_treant", "forest_spirit", "shadow_beast"), "the_hollow_king"));
    }
}
