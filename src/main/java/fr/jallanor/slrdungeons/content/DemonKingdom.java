/*
 * Declares the creatures and the dungeon entry for the demon_kingdom content at rank S. register()
 * first passes seven creature definitions to CreatureRegistry in one defineAll call, each built
 * through a chained CreatureDefinition builder that ends in build(). It then records a
 * DungeonEntry in ContentIndex that refers back to those creatures by their string ids. ID and
 * RANK are the only shared state: every definition and the entry read them, so all of them stay in
 * step.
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

/**
 * Holds only static members. Being final with a private constructor, the class is never
 * instantiated.
 */
public final class DemonKingdom {

    /**
     * Passed as the second argument of every CreatureDefinition.of call and as the first
     * DungeonEntry argument, so changing it moves all seven creatures and the entry together.
     */
    public static final String ID = "demon_kingdom";

    /**
     * One constant feeds the rank to all seven definitions and to the dungeon entry, so their
     * ranks cannot drift apart.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Blocks instantiation, so callers use only register() and the constants.
     */
    private DemonKingdom() {}

    /**
     * Must be called for this content to appear in either registry. The creatures are defined
     * before the entry is registered, so every id the entry names has already been passed to
     * CreatureRegistry by the time ContentIndex receives it.
     */
    public static void register() {
        // Every ability is passed as a lambda that calls new, so no ability object is created
        // here; a fresh one is made each time its supplier is invoked. This also defers the
        // CreatureRegistry.mobType("demon_knight") lookups in the boss's demon_army and last_stand
        // abilities to that moment, rather than while this argument list is evaluated.
        // AbilitySpec.meleeSpecial takes one fewer double than rangedSpecial, and both take the
        // ability id first. Most creatures get two abilities, demon_general_varak five and
        // baalgor_demon_king eight. Only the boss sets phases(0.50f, 0.20f) and a phase behaviour.
        // infernal_mage and hell_beast skip tier() and keep the builder's default.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("demon_knight", ID, RANK).tier(MobTier.ELITE)
                        .band(0.55).size(1.1f, 2.4f).speed(0.29).follow(36).shadow("soldier").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("infernal_guard", 22, 18, 16, 210, 5.0, 10), 1.3, 5.0, 1.6f, 3, ParticleTypes.FLAME, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("hellblade_combo", 20, 10, 16, 200, 3.0, 15.0, 10), 1.4, 1.25, 0.18, 3.6, 1.2f, ParticleTypes.FLAME, ModSounds.creatureVoice("ember").hurt().get())
                        ).build(),
                CreatureDefinition.of("greater_demon", ID, RANK).tier(MobTier.ELITE)
                        .band(0.70).size(1.5f, 3.0f).speed(0.28).follow(38).shadow("highorc").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("rending_claws", 24, 20, 18, 230, 5.6, 10), 1.35, 5.6, 1.8f, 3, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("terror_roar", 26, 6, 20, 350, 0.0, 22.0, 7), 7.5, 0.40, 1.8f, 340, 1, 22.0, ParticleTypes.FLAME, ModSounds.FX_ROAR.get())
                        ).build(),
                CreatureDefinition.of("infernal_mage", ID, RANK)
                        .band(0.50).size(0.9f, 2.2f).speed(0.28).follow(44).shadow("soldier").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("hellfire_bolt", 24, 4, 18, 220, 7.0, 30.0, 10), 1.6, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("flame_wall", 26, 16, 18, 260, 0.0, 9.0, 8), 1.2, 8.5, 55.0, 0.6f, 4, ParticleTypes.LAVA, ModSounds.FX_FIRE.get(), null)
                        ).build(),
                CreatureDefinition.of("demon_commander", ID, RANK).tier(MobTier.ELITE)
                        .band(0.75).size(1.3f, 2.7f).speed(0.30).follow(40).shadow("soldier").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("command", 24, 6, 18, 320, 0.0, 24.0, 8), 8.0, 0.45, 1.8f, 340, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("banner_charge", 22, 10, 16, 210, 4.0, 20.0, 10), 1.6, 1.35, 0.20, 4.0, 1.8f, ParticleTypes.FLAME, ModSounds.FX_ROAR.get())
                        ).build(),
                CreatureDefinition.of("hell_beast", ID, RANK)
                        .band(0.60).size(1.8f, 1.9f).speed(0.34).follow(36).shadow("bear").cooldown(56)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("molten_charge", 22, 10, 16, 200, 5.0, 22.0, 10), 1.55, 1.4, 0.20, 4.0, 2.0f, ParticleTypes.LAVA, ModSounds.FX_ROAR.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("ember_breath", 24, 16, 18, 240, 0.0, 8.5, 9), 1.1, 8.0, 50.0, 0.6f, 4, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null)
                        ).build(),
                CreatureDefinition.of("demon_general_varak", ID, RANK).tier(MobTier.MINI_BOSS)
                        .band(0.60).size(1.4f, 2.8f).speed(0.30).follow(42).shadow("soldier").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("varaks_charge", 24, 12, 18, 220, 5.0, 22.0, 10), 1.7, 1.4, 0.20, 4.2, 2.0f, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("legion_wall", 26, 14, 18, 250, 0.0, 9.0, 9), 1.3, 8.5, 60.0, 2.0f, 3, ParticleTypes.FLAME, ModSounds.FX_CLANG.get(), null),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("hellfire_arc", 26, 4, 20, 260, 7.0, 30.0, 9), 1.8, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("varaks_command", 24, 6, 18, 340, 0.0, 22.0, 7), 7.5, 0.45, 1.8f, 320, 1, 24.0, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("legion_blade", 24, 16, 18, 230, 5.6, 10), 1.6, 5.6, 2.0f, 2, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value())
                        ).build(),
                CreatureDefinition.of("baalgor_demon_king", ID, RANK).tier(MobTier.BOSS)
                        .band(0.85).size(2.0f, 3.6f).speed(0.30).follow(58).shadow("highorc").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.50f, 0.20f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("infernal_cleave", 28, 20, 22, 270, 7.5, 10), 1.6, 7.5, 2.4f, 3, ParticleTypes.FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("hellfire_pillars", 30, 4, 20, 270, 6.0, 34.0, 9), 2.0, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("demon_army", 30, 6, 22, 440, 0.0, 30.0, 9), CreatureRegistry.mobType("demon_knight"), 3, 5.0, 6, 30.0, ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("infernal_meteor", 32, 20, 22, 300, 0.0, 13.0, 8), 1.4, 12.0, 62.0, 1.4f, 4, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value(), null),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.0, 0.16, 10, 12.0, ParticleTypes.FLAME, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 330.0f, 0.25f, 200, 70, ParticleTypes.FLAME, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("demon_knight"), 4, 4.5, 0.5, 300, ParticleTypes.FLAME, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("throne_charge", 24, 14, 18, 260, 6.0, 26.0, 9), 1.75, 1.7, 0.22, 5.0, 2.6f, ParticleTypes.FLAME, ModSounds.FX_ROAR.get())
                        ).build());

        // Registers the dungeon with a French and an English display name, the shared rank and the
        // values 100 and 140. The List.of call holds the six non-boss creature ids, and the boss
        // id is passed on its own. Both repeat strings used in defineAll above, so renaming a
        // creature needs the same change here. List.of yields an immutable list and throws on null
        // elements.
        ContentIndex.register(new DungeonEntry(ID, "Royaume du Roi Démon", "Demon King's Realm", RANK, 100, 140,
                List.of("demon_knight", "greater_demon", "infernal_mage", "demon_commander", "hell_beast", "demon_general_varak"),
                "baalgor_demon_king"));
    }
}
