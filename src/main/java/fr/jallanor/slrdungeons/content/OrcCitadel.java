/*
 * Defines the Orc Citadel's five creatures in one CreatureRegistry.defineAll call, then records a
 * DungeonEntry in ContentIndex naming the four mobs and the boss Gorak by id. Each creature is
 * configured through a fluent CreatureDefinition builder that ends in build(). Abilities are
 * passed as suppliers, so their objects, sound lookups and mob-type lookups happen only when a
 * supplier is invoked. Gorak's summon supplier looks up orc_warrior, which is defined earlier in
 * the same defineAll call. The content ids are plain strings, so the names given to
 * CreatureDefinition.of and those listed in the DungeonEntry have to be kept in step by hand.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/** Citadelle des Orcs : 4 mobs + Gorak, boss. */
public final class OrcCitadel {

    /**
     * Passed as the second argument of every CreatureDefinition.of call and as the first
     * DungeonEntry field, so one key ties the creatures and the index entry together.
     */
    public static final String ID = "orc_citadel";

    /**
     * Shared by all five definitions and by the DungeonEntry, so changing it here moves the whole
     * dungeon to another rank at once.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * Private so the class cannot be instantiated and only exposes the static register method.
     */
    private OrcCitadel() {
    }

    /**
     * Builds every creature in one defineAll call before the index entry is registered.
     * orc_warrior, orc_archer and orc_shaman call no tier(), so they keep the builder's default
     * tier, while orc_berserker is ELITE and Gorak is BOSS. Gorak is the only one given
     * phases(0.45F) and ENRAGED phase behaviour. The archer carries two VolleyAbility instances
     * that differ only in their spec and arguments. Gorak's killing_ground and bulwark specs
     * repeat the exact AbilitySpec arguments used for Drakorys in PrimordialDragonTomb, so editing
     * one spec does not change the other. Sounds come from .get() on most ModSounds fields but
     * from .value() on FX_EXPLOSION and FX_CHARGE, and each field keeps the accessor it is shown
     * with.
     */
    public static void register() {
        // ── Mobs ──
        CreatureRegistry.defineAll(
                CreatureDefinition.of("orc_warrior", ID, RANK)
                        .band(0.50).size(0.9F, 2.0F).speed(0.28).follow(28.0)
                        .shadow("orc").cooldown(60)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("overhead_cleave", 20, 10, 16, 190, 3.6, 10),
                                        1.3, 3.6, 1.0F, 1,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("war_stomp", 20, 12, 16, 220, 3.0, 12.0, 8),
                                        1.2, 3.0, 0.5, 1.1F,
                                        ParticleTypes.SMOKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_STOMP.get(), ModSounds.FX_EXPLOSION.value()))
                        .build(),
                CreatureDefinition.of("orc_berserker", ID, RANK)
                        .tier(MobTier.ELITE).band(0.60)
                        .size(1.0F, 2.2F).speed(0.32).follow(32.0)
                        .shadow("orc").cooldown(50)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("whirlwind", 18, 24, 16, 210, 4.0, 10),
                                        0.85, 4.0, 0.6F, 4,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("blood_rage", 20, 6, 16, 320, 0.0, 14.0, 7),
                                        5.0, 0.30, 0.8F, 240, 1, 14.0,
                                        ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()))
                        .build(),
                CreatureDefinition.of("orc_archer", ID, RANK)
                        .band(0.35).size(0.8F, 1.9F).speed(0.29).follow(36.0)
                        .shadow("orc").cooldown(70)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("heavy_volley", 20, 14, 16, 210, 7.0, 26.0, 10),
                                        0.9, 4, 1.7F, 11.0F, 4,
                                        ParticleTypes.CRIT, ModSounds.FX_CHARGE.value()),
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("pinning_shot", 24, 6, 16, 250, 6.0, 26.0, 7),
                                        1.6, 1, 2.2F, 3.0F, 6,
                                        ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()))
                        .build(),
                CreatureDefinition.of("orc_shaman", ID, RANK)
                        .band(0.40).size(0.8F, 1.9F).speed(0.27).follow(34.0)
                        .shadow("orc").cooldown(74)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("spirit_bolt", 20, 4, 16, 200, 5.0, 20.0, 10),
                                        1.2, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("totem_of_endurance", 24, 6, 18, 340, 0.0, 20.0, 8),
                                        6.0, 0.20, 0.5F, 280, 1, 20.0,
                                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()))
                        .build(),

                // ── Boss : Gorak, Seigneur de Guerre ──
                CreatureDefinition.of("gorak_orc_warlord", ID, RANK)
                        .tier(MobTier.BOSS).band(0.60)
                        .size(1.5F, 2.8F).speed(0.30).follow(46.0)
                        .shadow("highorc").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("warlords_cleave", 20, 16, 16, 200, 4.6, 10),
                                        1.2, 4.6, 1.3F, 2,
                                        ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("banner_of_war", 24, 6, 20, 360, 0.0, 24.0, 7),
                                        7.0, 0.35, 1.4F, 300, 1, 22.0,
                                        ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("siege_charge", 24, 10, 18, 230, 5.0, 20.0, 9),
                                        1.5, 1.3, 0.18, 3.6, 1.6F,
                                        ParticleTypes.SMOKE, ModSounds.FX_ROAR.get()),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("call_the_horde", 26, 6, 20, 420, 0.0, 26.0, 7),
                                        CreatureRegistry.mobType("orc_warrior"), 2, 4.0, 5, 26.0,
                                        ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        4.0, 0.16, 10, 12.0, ParticleTypes.SWEEP_ATTACK,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        110.0F, 0.25F, 200, 70, ParticleTypes.SWEEP_ATTACK,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("warlords_javelin", 20, 4, 16, 210, 5.0, 22.0, 8),
                                        1.3, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                                () -> new LeapAbility(
                                        AbilitySpec.rangedSpecial("warband_stomp", 22, 12, 18, 240, 4.0, 18.0, 8),
                                        1.45, 4.2, 0.55, 1.6F,
                                        ParticleTypes.SMOKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_STOMP.get(), ModSounds.FX_EXPLOSION.value()))
                        .build());

        // Runs after defineAll, with the two display names followed by the rank, the pair 25 and
        // 44, the four mob ids and the boss id. The id strings repeat those given to
        // CreatureDefinition.of above, so renaming a creature means editing both places. List.of
        // yields an unmodifiable list and rejects null elements.
        ContentIndex.register(new DungeonEntry(
                ID, "Citadelle des Orcs", "Orc Citadel", RANK, 25, 44,
                List.of("orc_warrior", "orc_berserker", "orc_archer", "orc_shaman"),
                "gorak_orc_warlord"));
    }

}
