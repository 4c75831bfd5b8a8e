/*
 * Declares the hunter-guild roster of six humanoid creatures and hands them all to
 * CreatureRegistry in a single defineAll call. Each definition is a CreatureDefinition builder
 * chain that starts from a creature id, the shared ID group and a DungeonRank, sets its stats and
 * sounds, and ends with build(). Abilities are passed as lambdas, so every time one of them is
 * invoked it constructs a fresh ability object rather than sharing one instance. Nothing happens
 * until register() is called, and the class keeps no state of its own beyond the ID constant.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import net.minecraft.core.particles.ParticleTypes;

/**
 * Ranks climb across the roster: E for the quartermaster and rookie, C for the vanguard and
 * marksman, B for the mage, and S for national_hunter, the only entry that also sets a tier
 * (MINI_BOSS).
 */
public final class HunterGuild {

    /**
     * Group key passed as the second argument of every CreatureDefinition.of call below, so all
     * six creatures share it; changing this value regroups each of them at once.
     */
    public static final String ID = "guild";

    /**
     * Private so the class cannot be instantiated; it is used only through the static register().
     */
    private HunterGuild() {
    }

    /**
     * Must be called for these creature ids to exist in CreatureRegistry; each call rebuilds the
     * same six definitions with the same ids, so what a repeated call does depends on how
     * defineAll handles ids it has already seen.
     */
    public static void register() {
        // Ability lists are per creature: guild_quartermaster declares none, the rookie, vanguard,
        // marksman and mage two each, and national_hunter five (cleave, lunge, guard, volley,
        // cone), combining the ability kinds the other members use. AbilitySpec.meleeSpecial takes
        // six numbers after its name and rangedSpecial seven, so the two are not interchangeable
        // by argument position; for example "guild_blade" is built as meleeSpecial(name, 12, 8,
        // 10, 150, 2.6, 8), while "close_in" passes one more value through rangedSpecial. The
        // arguments after each spec belong to the specific ability constructor and differ from
        // class to class.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("guild_quartermaster", ID, DungeonRank.E).band(0.2).size(0.7F, 1.9F).speed(0.22)
                        .follow(8).shadow("soldier").cooldown(200).sounds(CreatureDefinition.SoundProfile.HUMANOID).build(),

                CreatureDefinition.of("guild_rookie", ID, DungeonRank.E).band(0.25).size(0.7F, 1.9F).speed(0.30)
                        .follow(24).shadow("soldier").cooldown(60).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("guild_blade", 12, 8, 10, 150, 2.6, 8),
                                        0.9, 2.6, 0.4F, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get()),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("close_in", 14, 8, 11, 180, 2.6, 8, 10),
                                        1.0, 1.1, 0.2, 2.6, 0.3F, ParticleTypes.CLOUD, ModSounds.HUMANOID_CALL.get()))
                        .build(),

                CreatureDefinition.of("guild_vanguard", ID, DungeonRank.C).band(0.55).size(0.9F, 2.0F).speed(0.27)
                        .follow(26).shadow("soldier").cooldown(72).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("brace", 22, 6, 18, 300, 0, 0, 6), 90,
                                        0.35F, 160, 30, ParticleTypes.ENCHANTED_HIT, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("shield_sweep", 18, 12, 14, 210, 3.2, 10), 1.1, 3.2,
                                        1.1F, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_CLANG.get()))
                        .build(),

                CreatureDefinition.of("guild_marksman", ID, DungeonRank.C).band(0.45).size(0.7F, 1.9F).speed(0.31)
                        .follow(34).shadow("goblinarc").cooldown(64).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("volley", 16, 12, 13, 190, 8.0, 26.0, 9), 0.95, 3,
                                        1.7F, 8.0F, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("disengage", 18, 8, 14, 240, 5.0, 10, 8),
                                        0.6, 2.0, 0.7, 0.4F, ParticleTypes.CLOUD, ParticleTypes.CRIT,
                                        ModSounds.FX_SWEEP.get(), ModSounds.FX_HEAVY_HIT.get()))
                        .build(),

                CreatureDefinition.of("guild_mage", ID, DungeonRank.B).band(0.50).size(0.7F, 1.9F).speed(0.26)
                        .follow(32).shadow("goblinmage").cooldown(78).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("mana_bolt", 20, 14, 16, 220, 0, 22, 8),
                                        1.15, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("ward", 26, 8, 20, 420, 0, 14, 5), 10, 0,
                                        0F, 200, 0, 18, ParticleTypes.ENCHANT, ModSounds.FX_POWER_UP.get()))
                        .build(),

                CreatureDefinition.of("national_hunter", ID, DungeonRank.S).tier(MobTier.MINI_BOSS).band(0.85)
                        .size(0.9F, 2.1F).speed(0.34).follow(40).shadow("highorc").cooldown(52)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("execution", 22, 18, 16, 220, 4.0, 12), 1.45, 4.0,
                                        0.9F, 3, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("closing_step", 20, 14, 15, 260, 5.0, 16, 11), 1.3, 1.7,
                                        0.25, 3.4, 1.0F, ParticleTypes.CLOUD, ModSounds.HUMANOID_CALL.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("stand_firm", 30, 6, 22, 480, 0, 0, 5), 260, 0.3F,
                                        200, 40, ParticleTypes.ENCHANTED_HIT, ModSounds.BULWARK_RAISE.get(),
                                        ModSounds.BULWARK_BREAK.get()),
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("thrown_blades", 16, 10, 12, 190, 6.0, 20.0, 9), 1.1,
                                        3, 2.2F, 6.0F, 3, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("cross_slash", 18, 12, 14, 210, 0, 6.5, 9), 1.35, 6.0,
                                        70.0, 1.2F, 3, ParticleTypes.SWEEP_ATTACK, ModSounds.FX_SWEEP.get(), null))
                        .build());
    }
}
