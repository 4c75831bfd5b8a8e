/*
 * Declares the Temple of the Fallen God dungeon, with the same two-step pattern as the ice realm.
 * A static register call first hands four mob definitions and one boss definition to
 * CreatureRegistry.defineAll, then records a DungeonEntry in ContentIndex that lists those
 * creatures by id. The ID and RANK constants link each creature and the entry to this dungeon. The
 * boss reuses one regular mob, fallen_apostle, as the creature type for both its summon and its
 * rally abilities.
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
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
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
 * Temple du Dieu Déchu, boss Asterion the Fallen Saint, Rank A.
 * Four mobs: fallen apostle, divine construct, corrupted angel, temple executioner.
 */
public final class FallenGodTemple {

    /**
     * Dungeon key given to every CreatureDefinition.of call and to the DungeonEntry. It is public,
     * so other code can refer to this dungeon without copying the literal.
     */
    public static final String ID = "fallen_god_temple";
    /**
     * Rank shared by all five creatures and the DungeonEntry. Editing it changes the whole temple
     * at once.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Private constructor so the class is never instantiated; it is only a holder for the static
     * register method and constants.
     */
    private FallenGodTemple() {}

    /**
     * Order matters within this method: creature definitions are submitted first, and the dungeon
     * entry that refers to them by id follows. Nothing in the shown body prevents a repeated call
     * from submitting the same definitions and entry again.
     */
    public static void register() {
        // Five definitions are passed together, four mobs then the boss, each finished with
        // build(). Each ability is a supplier lambda, so its constructor, its sound get or value
        // calls and any CreatureRegistry.mobType lookup run each time the supplier is invoked, not
        // when this line executes. fallen_apostle and temple_executioner skip tier and so keep the
        // builder's default. BoltAbility appears in two forms: some calls add a MobEffect plus two
        // integers, as in the executioner's silence bolt. radiant_lash and saints_wrath pass null
        // in the last ConeAbility slot, where black_halo passes a MobEffectSpec.
        CreatureRegistry.defineAll(
                // ———— MOBS ————
                CreatureDefinition.of("fallen_apostle", ID, RANK)
                        .band(0.5)
                        .size(0.9F, 2.1F).speed(0.29).follow(38.0)
                        .shadow("soldier").cooldown(62)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* broken prayer bolt */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("broken_prayer",
                                                22, 4, 18, 210, 6.0, 26.0, 10),
                                        1.45, ParticleTypes.END_ROD,
                                        ModSounds.FX_CAST.get()),
                                /* cone of radiant lash */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("radiant_lash",
                                                24, 14, 18, 250, 0.0, 8.0, 8),
                                        1.1, 7.5, 50.0,
                                        0.6F, 4, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get(),
                                        null))
                        .build(),

                CreatureDefinition.of("divine_construct", ID, RANK)
                        .tier(MobTier.ELITE).band(0.65)
                        .size(1.2F, 2.6F).speed(0.24).follow(34.0)
                        .shadow("highorc").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                /* mechanical judgement beam */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("judgement_beam",
                                                32, 4, 22, 280, 6.0, 30.0, 10),
                                        2.0, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()),
                                /* aegis howl */
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("aegis",
                                                26, 6, 20, 360, 0.0, 18.0, 7),
                                        6.5, 0.35, 1.6F, 340,
                                        1, 18.0, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()))
                        .build(),

                CreatureDefinition.of("corrupted_angel", ID, RANK)
                        .tier(MobTier.ELITE).band(0.7)
                        .size(1.8F, 2.6F).speed(0.33).follow(40.0)
                        .shadow("highorc").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.WINGED)
                        .abilities(
                                /* dive-leap with fallen wings */
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("fallen_wings",
                                                18, 16, 16, 200, 6.0, 26.0, 10),
                                        1.6, 3.4, 0.76, 1.4F,
                                        ParticleTypes.SOUL, ParticleTypes.END_ROD,
                                        ModSounds.FX_WINGS.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                /* black halo cone: blindness */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("black_halo",
                                                26, 16, 18, 260, 0.0, 9.0, 9),
                                        1.2, 8.5, 55.0, 0.8F, 4,
                                        ParticleTypes.SOUL_FIRE_FLAME,
                                        ModSounds.FX_ROAR.get(),
                                        ConeAbility.MobEffectSpec.blindness(160)))
                        .build(),

                CreatureDefinition.of("temple_executioner", ID, RANK)
                        .band(0.6)
                        .size(1.1F, 2.4F).speed(0.28).follow(34.0)
                        .shadow("soldier").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                /* sanctified axe chop */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("sanctified_axe",
                                                28, 12, 20, 250, 5.4, 10),
                                        1.55, 5.4, 1.8F, 1,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                /* silencing bolt: weakness */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("silence",
                                                26, 4, 18, 260, 5.0, 24.0, 8),
                                        1.1, ParticleTypes.SOUL,
                                        ModSounds.FX_CAST.get(),
                                        MobEffects.WEAKNESS, 220, 1))
                        .build(),

                // ———— BOSS ————
                CreatureDefinition.of("asterion_the_fallen_saint", ID, RANK)
                        .tier(MobTier.BOSS).band(0.85)
                        .size(1.7F, 3.2F).speed(0.29).follow(54.0)
                        .shadow("highorc").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.70F, 0.40F, 0.15F)
                        .phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                /* devastating saint's verdict */
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("saints_verdict",
                                                28, 18, 20, 260, 7.0, 10),
                                        1.55, 7.0, 2.2F, 3,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_EXPLOSION.value()),
                                /* pillar of light bolt */
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("pillar_of_light",
                                                34, 4, 22, 300, 6.0, 32.0, 9),
                                        2.2, ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get()),
                                /* choir of the fallen: summons fallen apostles */
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("choir_of_the_fallen",
                                                28, 6, 20, 420, 0.0, 28.0, 8),
                                        CreatureRegistry.mobType("fallen_apostle"),
                                        4, 4.5, 8, 28.0,
                                        ParticleTypes.SOUL,
                                        ModSounds.FX_SUMMON.get()),
                                /* dive leap with a huge crater slam */
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("descent",
                                                30, 18, 20, 290, 6.0, 28.0, 8),
                                        1.9, 5.2, 0.74, 2.0F,
                                        ParticleTypes.END_ROD, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_WINGS.get(),
                                        ModSounds.FX_EXPLOSION.value()),
                                /* killing ground: judgement hazard zone */
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground",
                                                26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.5, 0.16, 10, 12.0,
                                        ParticleTypes.END_ROD,
                                        ModSounds.KILLING_GROUND_CAST.get(),
                                        ModSounds.KILLING_GROUND_PULSE.get()),
                                /* bulwark guard */
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark",
                                                20, 6, 14, 520, 0.0, 24.0, 5),
                                        250.0F, 0.25F, 200, 70,
                                        ParticleTypes.END_ROD,
                                        ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                /* last stand: rally with fallen apostles */
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand",
                                                30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("fallen_apostle"),
                                        3, 4.5, 0.5, 300,
                                        ParticleTypes.END_ROD,
                                        ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()),
                                /* saint's wrath cone */
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("saints_wrath",
                                                28, 18, 20, 280, 0.0, 11.0, 8),
                                        1.6, 10.5, 58.0, 1.4F, 4,
                                        ParticleTypes.END_ROD,
                                        ModSounds.FX_POWER_UP.get(),
                                        null))
                        .build());

        // Adds the temple to ContentIndex once its creatures are defined. The listed mob ids and
        // the boss id repeat the strings from CreatureDefinition.of above, so a rename must be
        // made in both places. The boss's killing_ground, bulwark and last_stand abilities use the
        // same AbilitySpec numbers as the ice realm boss. Only their particles differ, along with
        // the rallied mob type, which is fallen_apostle here and ice_knight there. The two
        // integers after RANK are handed to DungeonEntry as they are.
        ContentIndex.register(new DungeonEntry(ID,
                "Temple du Dieu Déchu", "Temple of the Fallen God",
                RANK, 82, 110,
                List.of("fallen_apostle", "divine_construct", "corrupted_angel", "temple_executioner"),
                "asterion_the_fallen_saint"));
    }
}
