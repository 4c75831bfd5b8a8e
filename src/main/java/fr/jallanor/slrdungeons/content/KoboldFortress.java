/*
 * Registers the content of one rank D dungeon in two ordered steps, both inside register. First, a
 * single CreatureRegistry.defineAll call defines three regular kobold creatures and one boss, each
 * tagged with ID and RANK. Then a ContentIndex entry ties those creature ids to the dungeon. Every
 * ability is given as a lambda, so each call of it constructs a fresh ability object, and nothing
 * beyond those lambdas is built until the supplier runs. The class holds no mutable state, so its
 * only use is calling register.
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
 * Kobold Fortress — a Rank D kobold stronghold. Shield warriors, spearmen and a
 * shaman, led by Kargan the Red Fang, who becomes enraged below 45% health.
 */
public final class KoboldFortress {

    /**
     * Shared key that links each creature definition and the ContentIndex entry to this dungeon;
     * changing it moves all four creatures and the entry to the new key together.
     */
    public static final String ID = "kobold_fortress";

    /**
     * Single rank passed both to every creature definition and to the dungeon entry, so the
     * creatures and the dungeon cannot disagree on rank.
     */
    private static final DungeonRank RANK = DungeonRank.D;

    /**
     * Private and empty so that no instance can be created; every member is static.
     */
    private KoboldFortress() {
    }

    /**
     * Defines the creatures first and registers the dungeon entry second, so by the time the entry
     * is built every creature id it names has already been passed to defineAll. Each call repeats
     * both registrations, so it is meant to run once wherever the mod sets up its content.
     */
    public static void register() {
        // Only kargan_the_red_fang is given tier BOSS, and only it uses phases(0.45f) with ENRAGED
        // behaviour, which matches the class comment's enrage below 45% health. Its
        // call_the_garrison summon looks up the kobold_warrior mob type inside its lambda. That
        // lookup is therefore deferred until the supplier runs and does not happen while
        // defineAll's arguments are being built, before kobold_warrior is defined. The three
        // shadow names ("goblin", "goblinmage", "orc") and the sound profiles are passed as plain
        // values and are not checked in this class.
        CreatureRegistry.defineAll(
                CreatureDefinition.of("kobold_warrior", ID, RANK)
                        .band(0.45).size(0.7f, 1.5f).speed(0.29).follow(26).shadow("goblin")
                        .cooldown(62).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("shield_charge", 16, 8, 12, 160, 3, 10, 10),
                                        1.2, 1.0, 0.16, 2.6, 1f, ParticleTypes.CRIT, ModSounds.FX_CLANG.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("rally_cry", 20, 6, 16, 300, 0, 16, 7),
                                        5.0, 0.25, 0.7f, 200, 0, 16, ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()))
                        .build(),
                CreatureDefinition.of("kobold_spearman", ID, RANK)
                        .band(0.55).size(0.7f, 1.6f).speed(0.27).follow(28).shadow("goblin")
                        .cooldown(66).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new LungeAbility(AbilitySpec.rangedSpecial("spear_thrust", 18, 6, 14, 170, 3, 11, 10),
                                        1.3, 0.9, 0.1, 4.0, 0.6f, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("phalanx_sweep", 20, 8, 16, 210, 0, 5, 8),
                                        1.0, 4.5, 50, 1.0f, 3, ParticleTypes.SWEEP_ATTACK, ModSounds.FX_SWEEP.get(), null))
                        .build(),
                CreatureDefinition.of("kobold_shaman", ID, RANK)
                        .band(0.35).size(0.6f, 1.4f).speed(0.28).follow(32).shadow("goblinmage")
                        .cooldown(72).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new BoltAbility(AbilitySpec.rangedSpecial("ember_bolt", 20, 4, 14, 190, 5, 18, 10),
                                        1.15, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("totem_of_fury", 24, 6, 18, 340, 0, 18, 7),
                                        5.5, 0.2, 0.5f, 240, 0, 18, ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()))
                        .build(),
                CreatureDefinition.of("kargan_the_red_fang", ID, RANK)
                        .tier(MobTier.BOSS).band(0.55).size(1.3f, 2.5f).speed(0.30).follow(42).shadow("orc")
                        .cooldown(56).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.ENRAGED)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("red_fang_cleave", 20, 14, 16, 200, 4, 10),
                                        1.15, 4.0, 1.0f, 2, ParticleTypes.SWEEP_ATTACK, ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("warhorn", 24, 6, 18, 360, 0, 22, 7),
                                        6.0, 0.35, 1.2f, 260, 0, 20, ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("ember_wall", 26, 4, 18, 250, 5, 22, 8),
                                        1.35, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(),
                                        MobEffects.MOVEMENT_SLOWDOWN, 100, 1),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("fortress_quake", 24, 14, 18, 260, 5, 18, 8),
                                        1.6, 3.4, 0.58, 1.2f, ParticleTypes.SMOKE, ParticleTypes.EXPLOSION,
                                        ModSounds.FX_ROAR.get(), ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        3.5, 0.16, 10, 12, ParticleTypes.SWEEP_ATTACK,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("fangs_line", 20, 10, 16, 220, 0, 6, 8),
                                        1.2, 5.5, 55, 1.4f, 3, ParticleTypes.SWEEP_ATTACK, ModSounds.FX_SWEEP.get(), null),
                                () -> new LungeAbility(AbilitySpec.rangedSpecial("red_fang_charge", 18, 8, 14, 200, 4, 16, 9),
                                        1.45, 1.3, 0.18, 3.6, 1.6f, ParticleTypes.CRIT, ModSounds.FX_ROAR.get()),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("call_the_garrison", 24, 6, 18, 400, 0, 24, 6),
                                        CreatureRegistry.mobType("kobold_warrior"), 2, 4.0, 5, 24,
                                        ParticleTypes.ANGRY_VILLAGER, ModSounds.FX_ROAR.get()))
                        .build());

        // Gives the dungeon its id, a French and an English display name, and the shared rank,
        // followed by two numeric settings. The regular mob list must use the exact ids defined
        // above, "kobold_warrior", "kobold_spearman" and "kobold_shaman", and the last argument
        // must match the boss defined as "kargan_the_red_fang". If a creature is renamed in
        // defineAll without updating these strings, the entry will point to an id that this class
        // never defines.
        ContentIndex.register(new DungeonEntry(ID, "Forteresse Kobold", "Kobold Fortress",
                RANK, 10, 26,
                List.of("kobold_warrior", "kobold_spearman", "kobold_shaman"),
                "kargan_the_red_fang"));
    }
}
