/*
 * Registers the content of one dungeon of rank GOD. Five creature definitions are built with
 * CreatureDefinition's fluent builder and handed together to one CreatureRegistry.defineAll call:
 * four companions, then a boss. A DungeonEntry is then added to ContentIndex with the dungeon id,
 * its two display names, the level bounds 300 and 330, the companion ids and the boss id. Each
 * ability is passed as a supplier lambda, so the ability object is only built when the registry
 * invokes that supplier. The string ids in the entry must match the names given to
 * CreatureDefinition.of.
 */
package fr.jallanor.slrdungeons.content;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.combat.ability.AbilitySpec;
import fr.jallanor.slrdungeons.combat.ability.common.BoltAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CleaveAbility;
import fr.jallanor.slrdungeons.combat.ability.common.ConeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.CreatureSignatureAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GroundHazardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.GuardAbility;
import fr.jallanor.slrdungeons.combat.ability.common.HowlAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LeapAbility;
import fr.jallanor.slrdungeons.combat.ability.common.LungeAbility;
import fr.jallanor.slrdungeons.combat.ability.common.PatternSequenceAbility;
import fr.jallanor.slrdungeons.combat.ability.common.RallyAbility;
import fr.jallanor.slrdungeons.combat.ability.common.SequencePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SignaturePattern;
import fr.jallanor.slrdungeons.combat.ability.common.SovereignAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvent;

/**
 * Dungeon GOD (L300-330) — « Le Fragment de Lumière Éclatante » : quatre créatures et leur boss.
 */
public final class TheBrilliantFragment {

    /**
     * Dungeon key passed as the first argument of the DungeonEntry. The five CreatureDefinition.of
     * calls repeat the same text as a literal instead of reading this constant. If this value is
     * renamed, those five literals must be changed with it, or the creatures and the index entry
     * will no longer carry the same key.
     */
    public static final String ID = "the_brilliant_fragment";
    /**
     * Single rank shared by all five creature definitions and by the DungeonEntry. Changing it
     * moves every creature and the dungeon to the new rank together. The 300 to 330 level bounds
     * in the entry are written separately and do not follow from it.
     */
    private static final DungeonRank RANK = DungeonRank.GOD;

    /**
     * Private and empty so the class cannot be instantiated; all of its content goes through the
     * static register method.
     */
    private TheBrilliantFragment() {}

    /**
     * Builds every definition and registers it in two steps: creatures first through defineAll,
     * then the index entry. The tiers scale along the list: band goes 0.4, 0.5, 0.65, 0.72, 0.9
     * and cooldown 66, 62, 48, 44, 44. The first GuardAbility float is 120 for the construct, 320
     * for the mini-boss and 400 for the boss, while its other arguments stay equal. Only the boss
     * sets phases (0.75, 0.5, 0.25) and a phase behaviour. Its RallyAbility looks up the
     * light_bearer mob type inside its lambda, so that lookup happens when the supplier runs, not
     * during this method.
     */
    public static void register() {
        // ===================================================================================================
        // A. Les compagnons
        // ===================================================================================================

        // ---- light_bearer
        CreatureRegistry.defineAll(CreatureDefinition.of("light_bearer", "the_brilliant_fragment", RANK)
                .geometry("light_bearer").band(0.4)
                .size(1.1F, 2.5F)
                .speed(0.30D).follow(48.0D).renderScale(1.06F)
                .shadow("soldier").cooldown(66)
                .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                // Variété : une salve (éventail), un surge (triade), la lance (ligne) — + le bolt et la volée.
                .abilities(
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_light_bearer_echo", 36, 44, 30, 480, 0, 8.0D, 7),
                                SequencePattern.FAN, 8.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_light_bearer_surge", 36, 48, 30, 560, 0, 18.0D, 7),
                                SequencePattern.TRIAD, 7.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new CreatureSignatureAbility(
                                AbilitySpec.rangedSpecial("signature_light_bearer", 36, 8, 28, 360, 0, 10.0D, 9),
                                SignaturePattern.LINE, 10.0D, 0.6, ParticleTypes.END_ROD),
                        // BOLT : une flèche de lumière vers le joueur.
                        () -> new BoltAbility(AbilitySpec.rangedSpecial("light_arrow", 24, 4, 18, 240, 5.0D, 28.0D, 10),
                                1.6, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                        // Flèches perçantes : une volée.
                        () -> new VolleyAbility(AbilitySpec.rangedSpecial("piercing_volley", 22, 18, 16, 270, 6.0D, 32.0D, 9),
                                1.25, 4, 2.0F, 3.5F, 4, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()))
                .build(),

                // ---- unbroken_construct
                CreatureDefinition.of("unbroken_construct", "the_brilliant_fragment", RANK)
                .geometry("unbroken_construct").band(0.5)
                .size(1.4F, 2.8F)
                .speed(0.24D).follow(38.0D).renderScale(1.06F)
                .shadow("highorc").cooldown(62)
                .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                // Variété : un surge, un éventail, un anneau — + le cône sanctifié et la barrière.
                .abilities(
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_unbroken_construct_echo", 36, 40, 30, 480, 0, 7.0D, 7),
                                SequencePattern.SURGE, 7.0D, 0.32, ParticleTypes.GLOW),
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_unbroken_construct_surge", 36, 44, 30, 560, 0, 8.0D, 7),
                                SequencePattern.FAN, 8.0D, 0.32, ParticleTypes.GLOW),
                        () -> new CreatureSignatureAbility(
                                AbilitySpec.rangedSpecial("signature_unbroken_construct", 40, 8, 28, 360, 0, 6.0D, 9),
                                SignaturePattern.RING, 6.0D, 0.6, ParticleTypes.GLOW),
                        // CÔNE : le rayon sanctifié.
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("sanctified_beam", 28, 18, 20, 290, 0, 12.0D, 9),
                                1.4, 11.5D, 62.0D, 2.4F, 4, ParticleTypes.GLOW, ModSounds.FX_POWER_UP.get(), null),
                        // BARRIÈRE : enceinte défensive
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("aegis_field", 20, 6, 14, 520, 0, 24.0D, 5),
                                120.0F, 0.25F, 200, 70, ParticleTypes.END_ROD,
                                ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                .build(),

                // ---- fragment_seraph (ELITE)
                CreatureDefinition.of("fragment_seraph", "the_brilliant_fragment", RANK)
                .tier(MobTier.ELITE)
                .geometry("fragment_seraph").band(0.65)
                .size(2.3F, 3.0F)
                .speed(0.33D).follow(44.0D).renderScale(1.06F)
                .shadow("highorc").cooldown(48)
                .sounds(CreatureDefinition.SoundProfile.WINGED)
                // Variété : un éventail, un surge et le souffle (breath).
                .abilities(
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_fragment_seraph_echo", 36, 44, 30, 480, 0, 8.0D, 7),
                                SequencePattern.FAN, 8.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_fragment_seraph_surge", 36, 40, 30, 560, 0, 7.0D, 7),
                                SequencePattern.SURGE, 7.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new CreatureSignatureAbility(
                                AbilitySpec.rangedSpecial("signature_fragment_seraph", 36, 8, 28, 360, 0, 7.0D, 9),
                                SignaturePattern.BREATH, 7.0D, 0.6, ParticleTypes.END_ROD),
                        // Toucher corrupteur : frappe au contact
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("corrupting_touch", 26, 16, 20, 260, 6.5D, 10),
                                1.55, 6.5D, 2.2F, 3, ParticleTypes.END_ROD, ParticleTypes.GLOW, ModSounds.FX_EXPLOSION.value()),
                        // Halo noir : zone au sol
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("black_halo", 26, 80, 12, 440, 0, 18.0D, 7),
                                5.5, 0.16, 10, 13.0D, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(),
                                ModSounds.KILLING_GROUND_PULSE.get()))
                .build(),

                // ---- the_two_that_kept_it (MINI-BOSS)
                CreatureDefinition.of("the_two_that_kept_it", "the_brilliant_fragment", RANK)
                .tier(MobTier.MINI_BOSS)
                .geometry("the_two_that_kept_it").band(0.72)
                .size(2.5F, 3.1F)
                .speed(0.34D).follow(46.0D).renderScale(1.06F)
                .shadow("highorc").cooldown(44)
                .sounds(CreatureDefinition.SoundProfile.WINGED)
                // Variété : une croix, une triade, la signature en croix.
                .abilities(
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_the_two_that_kept_it_echo", 36, 32, 30, 480, 0, 7.0D, 7),
                                SequencePattern.CROSS, 7.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_the_two_that_kept_it_surge", 36, 48, 30, 560, 0, 18.0D, 7),
                                SequencePattern.TRIAD, 7.0D, 0.32, ParticleTypes.END_ROD),
                        () -> new CreatureSignatureAbility(
                                AbilitySpec.rangedSpecial("signature_the_two_that_kept_it", 44, 8, 28, 400, 0, 6.5D, 9),
                                SignaturePattern.CROSS, 6.5D, 0.75, ParticleTypes.END_ROD),
                        // Frappe jumelle au contact
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("twin_judgment", 26, 16, 20, 260, 6.5D, 10),
                                1.55, 6.5D, 2.2F, 3, ParticleTypes.END_ROD, ParticleTypes.GLOW, ModSounds.FX_EXPLOSION.value()),
                        // Descente : un bond
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("twin_descent", 22, 14, 16, 260, 6.0D, 26.0D, 9),
                                1.5, 3.6D, 0.9, 1.4F, ParticleTypes.END_ROD, ParticleTypes.GLOW,
                                ModSounds.FX_POWER_UP.get(), ModSounds.FX_EXPLOSION.value()),
                        // Assaut coordonné : une charge
                        () -> new LungeAbility(AbilitySpec.rangedSpecial("paired_strike", 18, 10, 14, 210, 4.0D, 20.0D, 10),
                                1.5, 1.45D, 0.2, 4.4D, 1.8F, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                        // RIPOSTE MIROIR : le cône
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("mirrored_strike", 28, 18, 20, 290, 0.0D, 12.0D, 9),
                                1.4, 11.5D, 62.0D, 2.4F, 4, ParticleTypes.GLOW, ModSounds.FX_POWER_UP.get(), null),
                        // BARRIÈRE : enceinte défensive partagée
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("shared_halo", 20, 6, 14, 520, 0, 24.0D, 5),
                                320.0F, 0.25F, 200, 70, ParticleTypes.END_ROD,
                                ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()))
                .build(),

                // ===================================================================================================
                // B. Le boss
                // ===================================================================================================

                // ---- the_light_that_remembers (BOSS)
                CreatureDefinition.of("the_light_that_remembers", "the_brilliant_fragment", RANK)
                .tier(MobTier.BOSS)
                .geometry("the_light_that_remembers").band(0.9)
                .size(2.8F, 3.9F)
                .speed(0.32D).follow(62.0D).renderScale(1.06F)
                .shadow("highorc").cooldown(44)
                .sounds(CreatureDefinition.SoundProfile.WINGED)
                .phases(0.75F, 0.5F, 0.25F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                // Variété : une triade puis un surge, puis le jugement souverain.
                .abilities(
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_the_light_that_remembers_echo", 44, 48, 30, 480, 0, 18.0D, 7),
                                SequencePattern.TRIAD, 9.0D, 0.4, ParticleTypes.END_ROD),
                        () -> new PatternSequenceAbility(
                                AbilitySpec.rangedSpecial("signature_the_light_that_remembers_surge", 44, 40, 30, 560, 0, 9.0D, 7),
                                SequencePattern.SURGE, 9.0D, 0.4, ParticleTypes.END_ROD),
                        // ORDRE : le jugement souverain
                        () -> new SovereignAbility(AbilitySpec.rangedSpecial("sovereign_judgment", 48, 44, 32, 560, 0, 10.0D, 12),
                                ParticleTypes.END_ROD),
                        // Jugement déchu : frappe au contact
                        () -> new CleaveAbility(AbilitySpec.meleeSpecial("fallen_judgement", 26, 16, 20, 260, 6.5D, 10),
                                1.55, 6.5D, 2.2F, 3, ParticleTypes.END_ROD, ParticleTypes.GLOW, ModSounds.FX_EXPLOSION.value()),
                        // Rayon d'ascension : le cône
                        () -> new ConeAbility(AbilitySpec.rangedSpecial("ascension_beam", 28, 18, 20, 290, 0.0D, 12.0D, 9),
                                1.4, 11.5D, 62.0D, 2.4F, 4, ParticleTypes.GLOW, ModSounds.FX_POWER_UP.get(), null),
                        // Courroux descendant : un bond
                        () -> new LeapAbility(AbilitySpec.rangedSpecial("descending_wrath", 22, 14, 16, 260, 6.0D, 26.0D, 9),
                                1.5, 3.6D, 0.9, 1.4F, ParticleTypes.END_ROD, ParticleTypes.GLOW,
                                ModSounds.FX_POWER_UP.get(), ModSounds.FX_EXPLOSION.value()),
                        // Chute des cieux : zone au sol
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("heavens_fall", 26, 80, 12, 440, 0, 18.0D, 7),
                                5.5, 0.16, 10, 13.0D, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(),
                                ModSounds.KILLING_GROUND_PULSE.get()),
                        // CHŒUR DE CORRUPTION : un hurlement
                        () -> new HowlAbility(AbilitySpec.rangedSpecial("choir_of_corruption", 24, 6, 18, 340, 0.0D, 22.0D, 6),
                                7.5D, 0.50D, 1.8F, 300, 1, 24.0D, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                        // Zone de mise à mort : zone au sol
                        () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18.0D, 7),
                                5.5, 0.16, 10, 13.0D, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(),
                                ModSounds.KILLING_GROUND_PULSE.get()),
                        // BARRIÈRE : le bouclier
                        () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24.0D, 5),
                                400.0F, 0.25F, 200, 70, ParticleTypes.END_ROD,
                                ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                        // RALLIEMENT : rallie des light_bearer
                        () -> new RallyAbility(AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0, 30.0D, 4),
                                CreatureRegistry.mobType("light_bearer"), 4, 4.5D, 0.5, 300,
                                ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
                .build());

        // ===================================================================================================
        // C. Donjon + index
        // ===================================================================================================

        ContentIndex.register(new DungeonEntry(ID, "Le Fragment de Lumière Éclatante", "The Fragment of Brilliant Light",
                RANK, 300, 330,
                List.of("light_bearer", "unbroken_construct", "fragment_seraph", "the_two_that_kept_it"),
                "the_light_that_remembers"));
    }
}
