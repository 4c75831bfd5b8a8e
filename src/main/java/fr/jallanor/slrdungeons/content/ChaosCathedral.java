/*
 * Registers the Chaos Cathedral dungeon: six creature definitions go to the creature registry in a
 * single defineAll call, and then one dungeon entry is added to the content index, naming five of
 * them as the roster and archbishop_veyron as the boss. Every definition and the entry are tagged
 * with the ID and RANK constants, so the creatures and the dungeon share one identity and rank.
 * Abilities are supplied as lambdas, so each ability object, with the mob-type and sound lookups
 * it contains, is created only when its supplier is invoked. The same ability classes and several
 * identical boss ability specs appear in BloodMoonForest, but each is written out separately here.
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
import net.minecraft.world.effect.MobEffects;

/** La Cathédrale du Chaos : 2 mobs communs, 2 élites, 1 mini-boss, 1 boss. */
public final class ChaosCathedral {

    /**
     * Public dungeon id used as the owner of all six creature definitions and as the
     * DungeonEntry's first field. Changing it re-files every creature and the index entry together
     * under the new string.
     */
    public static final String ID = "chaos_cathedral";

    /**
     * Rank shared by all six definitions and the dungeon entry. One edit here changes the
     * creatures and the dungeon together.
     */
    private static final DungeonRank RANK = DungeonRank.A;

    /**
     * Empty private constructor; the class exposes only a constant and the static register method,
     * so no instance is ever created.
     */
    private ChaosCathedral() {}

    /**
     * Order matters for the index: the creatures are defined first, then the entry that names them
     * by plain id strings, which must match the ids passed to CreatureDefinition.of exactly.
     */
    public static void register() {
        // chaos_knight and fallen_paladin are ELITE, choir_of_ruin is MINI_BOSS with five ability
        // suppliers, and archbishop_veyron is BOSS with eight. corrupted_priest and chaos_hound
        // call no tier, so they keep the builder's default. Only the boss sets phases and
        // phaseBehaviour (VOID). BoltAbility appears in two forms: unholy_word passes WEAKNESS
        // with two numbers, while hymn_of_ash and unmaking omit the effect. The boss's
        // summon_the_faithless names corrupted_priest and its last_stand names chaos_knight. Both
        // lookups sit inside lambdas, so they run when each supplier is invoked, not while these
        // arguments are built.
        CreatureRegistry.defineAll(
            CreatureDefinition.of("chaos_knight", ID, RANK)
                .tier(MobTier.ELITE).band(0.60).size(1.0f, 2.3f)
                .speed(0.30).follow(34).shadow("soldier").cooldown(52)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(() -> new CleaveAbility(
                    AbilitySpec.meleeSpecial("warping_cleave", 20, 18, 16, 210, 4.8, 10),
                    1.30, 4.8, 1.4f, 3, ParticleTypes.PORTAL,
                    ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                    () -> new HowlAbility(
                        AbilitySpec.rangedSpecial("chaos_ward", 22, 6, 18, 330, 0.0, 18, 7),
                        6.0, 0.35, 1.4f, 300, 1, 18, ParticleTypes.PORTAL,
                        ModSounds.FX_CAST.get()))
                .build(),
            CreatureDefinition.of("corrupted_priest", ID, RANK)
                .band(0.45).size(0.8f, 2.0f).speed(0.28).follow(38).shadow("soldier")
                .cooldown(70).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(() -> new BoltAbility(
                    AbilitySpec.rangedSpecial("unholy_word", 22, 4, 18, 210, 6.0, 26, 10),
                    1.35, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get(),
                    MobEffects.WEAKNESS, 180, 0),
                    () -> new ConeAbility(
                        AbilitySpec.rangedSpecial("blight_aura", 24, 14, 18, 250, 0.0, 8, 8),
                        1.0, 7.5, 50.0, 0.4f, 4,
                        ParticleTypes.SOUL, ModSounds.FX_SUMMON.get(),
                        ConeAbility.MobEffectSpec.poison(200, 1)))
                .build(),
            CreatureDefinition.of("chaos_hound", ID, RANK)
                .band(0.40).size(1.2f, 1.3f).speed(0.37).follow(34).shadow("wolf")
                .cooldown(54).sounds(CreatureDefinition.SoundProfile.BEAST)
                .abilities(() -> new LeapAbility(
                    AbilitySpec.rangedSpecial("rift_pounce", 14, 12, 12, 160, 5.0, 22, 11),
                    1.4, 2.8, 0.70, 0.8f, ParticleTypes.PORTAL,
                    ParticleTypes.REVERSE_PORTAL,
                    ModSounds.creatureVoice("beast").ambient().get(), ModSounds.FX_EXPLOSION.value()),
                    () -> new CleaveAbility(
                        AbilitySpec.meleeSpecial("frenzy", 16, 20, 14, 190, 3.6, 10),
                        0.80, 3.6, 0.4f, 4, ParticleTypes.PORTAL,
                        ParticleTypes.CRIT, ModSounds.creatureVoice("beast").hurt().get()))
                .build(),
            CreatureDefinition.of("fallen_paladin", ID, RANK)
                .tier(MobTier.ELITE).band(0.65).size(1.1f, 2.4f)
                .speed(0.27).follow(34).shadow("soldier").cooldown(54)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(() -> new LungeAbility(
                    AbilitySpec.rangedSpecial("broken_oath", 22, 10, 16, 200, 4.0, 16, 10),
                    1.5, 1.25, 0.18, 3.6, 1.4f, ParticleTypes.END_ROD,
                    ModSounds.FX_SWEEP.get()),
                    () -> new CleaveAbility(
                        AbilitySpec.meleeSpecial("tainted_judgement", 28, 12, 20, 250, 5.4, 9),
                        1.5, 5.4, 1.8f, 1, ParticleTypes.END_ROD,
                        ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()))
                .build(),
            CreatureDefinition.of("choir_of_ruin", ID, RANK)
                .tier(MobTier.MINI_BOSS).band(0.55).size(1.2f, 2.5f)
                .speed(0.28).follow(40).shadow("soldier").cooldown(52)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                .abilities(() -> new ConeAbility(
                    AbilitySpec.rangedSpecial("dissonance", 24, 16, 18, 240, 0.0, 9, 9),
                    1.1, 8.5, 55.0, 0.5f, 4,
                    ParticleTypes.NOTE, ModSounds.FX_CAST.get(),
                    ConeAbility.MobEffectSpec.blindness(140)),
                    () -> new BoltAbility(
                        AbilitySpec.rangedSpecial("hymn_of_ash", 24, 4, 18, 240, 6.0, 26, 9),
                        1.5, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get()),
                    () -> new CleaveAbility(
                        AbilitySpec.meleeSpecial("discordant_blast", 26, 12, 20, 260, 5.5, 8),
                        1.35, 5.5, 1.8f, 2, ParticleTypes.NOTE,
                        ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                    () -> new HowlAbility(
                        AbilitySpec.rangedSpecial("chorus_of_wailing", 22, 6, 18, 320, 0.0, 18, 6),
                        6.5, 0.40, 1.6f, 300, 1, 18, ParticleTypes.NOTE,
                        ModSounds.FX_CAST.get()),
                    () -> new LungeAbility(
                        AbilitySpec.rangedSpecial("discordant_rush", 20, 10, 16, 220, 4.0, 18, 9),
                        1.3, 1.35, 0.18, 3.8, 1.6f, ParticleTypes.NOTE,
                        ModSounds.FX_CAST.get()))
                .build(),
            CreatureDefinition.of("archbishop_veyron", ID, RANK)
                .tier(MobTier.BOSS).band(0.70).size(1.6f, 3.0f)
                .speed(0.29).follow(52).shadow("soldier").cooldown(50)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID).phases(0.65f, 0.35f)
                .phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
                .abilities(
                    () -> new ConeAbility(
                        AbilitySpec.rangedSpecial("heretics_sermon", 28, 18, 20, 270, 0.0, 11, 9),
                        1.2, 10.0, 58.0, 0.6f, 4, ParticleTypes.SOUL_FIRE_FLAME,
                        ModSounds.FX_CAST.get(),
                        ConeAbility.MobEffectSpec.poison(240, 2)),
                    () -> new CleaveAbility(
                        AbilitySpec.meleeSpecial("chaos_cross", 26, 16, 20, 250, 6.0, 10),
                        1.4, 6.0, 1.8f, 2, ParticleTypes.PORTAL,
                        ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                    () -> new SummonAbility(
                        AbilitySpec.rangedSpecial("summon_the_faithless", 28, 6, 20, 420, 0.0, 28, 8),
                        CreatureRegistry.mobType("corrupted_priest"),
                        3, 4.5, 6, 28.0, ParticleTypes.SOUL,
                        ModSounds.FX_SUMMON.get()),
                    () -> new BoltAbility(
                        AbilitySpec.rangedSpecial("unmaking", 34, 4, 22, 320, 6.0, 30, 8),
                        2.0, ParticleTypes.REVERSE_PORTAL,
                        ModSounds.FX_SHOCKWAVE.get()),
                    () -> new GroundHazardAbility(
                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18, 7),
                        4.5, 0.16, 10, 12.0, ParticleTypes.SOUL_FIRE_FLAME,
                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                    () -> new GuardAbility(
                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24, 5),
                        250.0f, 0.25f, 200, 70, ParticleTypes.SOUL_FIRE_FLAME,
                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                    () -> new RallyAbility(
                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30, 4),
                        CreatureRegistry.mobType("chaos_knight"),
                        3, 4.5, 0.5, 300, ParticleTypes.SOUL_FIRE_FLAME,
                        ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()),
                    () -> new LungeAbility(
                        AbilitySpec.rangedSpecial("zealous_charge", 24, 12, 18, 260, 6.0, 26, 8),
                        1.7, 1.5, 0.20, 4.4, 2.0f, ParticleTypes.SOUL_FIRE_FLAME,
                        ModSounds.FX_CAST.get()))
                .build());

        // The entry gives the French and English titles, RANK, two numbers, a five-id roster and
        // the boss id. Every id matches a definition above. Unlike BloodMoonForest, no trailing
        // boolean is passed, so the shorter DungeonEntry constructor is used. The boss's
        // killing_ground, bulwark and last_stand specs repeat the Blood Moon boss's arguments as
        // separate literals, so retuning one boss leaves the other unchanged.
        ContentIndex.register(new DungeonEntry(ID, "Cathédrale du Chaos",
            "Cathedral of Chaos", RANK, 70, 96,
            List.of("chaos_knight", "corrupted_priest", "chaos_hound", "fallen_paladin", "choir_of_ruin"),
            "archbishop_veyron"));
    }
}
