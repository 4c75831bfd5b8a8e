/*
 * Registers the content of one dungeon: five creature definitions, each with its own combat
 * abilities, and then an index entry that ties them together. Every definition is built by a
 * fluent chain that starts from CreatureDefinition.of with this class's ID and RANK and ends in
 * build(). All five are handed to CreatureRegistry in one defineAll call. ContentIndex then
 * receives a DungeonEntry that names the four regular creatures and the boss by the same string
 * ids, so the two steps must agree on every name.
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
import fr.jallanor.slrdungeons.combat.ability.common.SummonAbility;
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.effect.MobEffects;

/**
 * <h1>Bibliothèque Interdite</h1>
 * A library of cursed scholars animated by ink, runes and stolen knowledge. Levels 28-48.
 */
public final class ForbiddenLibrary {
    /**
     * Passed as the owning dungeon to every CreatureDefinition.of call below and as the first
     * argument of the DungeonEntry. Changing this one value moves all five creatures and the entry
     * together.
     */
    public static final String ID = "forbidden_library";
    /**
     * The single rank shared by all five definitions and by the dungeon entry. A creature in this
     * dungeon cannot carry a different rank without editing its chain directly.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * The class holds only static members and the register method, so it is never instantiated.
     */
    private ForbiddenLibrary() {
    }

    /**
     * Runs two steps in a fixed order: the creatures are defined first, then the dungeon entry
     * that refers to them by name is registered. Nothing here guards against a second call, so
     * whether calling it twice is harmful depends on the two registries.
     */
    public static void register() {
        // Each ability is given as a lambda, so its constructor only runs when the registry
        // invokes the supplier, and every invocation builds a fresh ability object. The same delay
        // covers the ModSounds lookups and the boss's CreatureRegistry.mobType("living_book")
        // call, which is why that lookup can name a creature defined in this same call. Three
        // chains never call tier() and so keep the builder's default tier. The boss chain adds
        // phases and a phase behaviour and carries eight abilities, where each other creature has
        // two.
        CreatureRegistry.defineAll(
                /* Ink caster - ink lash + madness. */
                CreatureDefinition.of("possessed_scholar", ID, RANK).band(0.35).size(0.7f, 1.9f).speed(0.28).follow(34)
                        .shadow("soldier").cooldown(70).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("ink_lash", 18, 4, 14, 190, 4, 18, 10), 1.1, ParticleTypes.SQUID_INK, ModSounds.FX_CAST.get()),
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("maddening_whisper", 22, 10, 16, 250, 0, 6.5, 8), 0.4, 6.0, 48, 0.2f, 4, ParticleTypes.ENCHANT, ModSounds.FX_CAST.get(), ConeAbility.MobEffectSpec.blindness(110))
                        ).build(),
                /* Elite construct - rune barrages. */
                CreatureDefinition.of("arcane_construct", ID, RANK).tier(MobTier.ELITE).band(0.6).size(1.1f, 2.4f).speed(0.24).follow(32).shadow("soldier").cooldown(58)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("rune_beam", 28, 4, 20, 240, 5, 24, 10), 1.7, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("barrier_field", 24, 6, 18, 340, 0, 14, 7), 5.5, 0.3, 1.4f, 260, 1, 16, ParticleTypes.ENCHANT, ModSounds.FX_POWER_UP.get())
                        ).build(),
                /* Pack fodder - animated books that swarm with page storms. */
                CreatureDefinition.of("living_book", ID, RANK).band(0.2).size(0.8f, 0.8f).speed(0.3).follow(26)
                        .shadow("wolf").cooldown(68).sounds(CreatureDefinition.SoundProfile.SLIME)
                        .abilities(
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("page_storm", 18, 14, 14, 210, 4, 16, 10), 0.6, 4, 1.2f, 18f, 4, ParticleTypes.ENCHANT, ModSounds.FX_PAGE.get()),
                                () -> new LeapAbility(AbilitySpec.rangedSpecial("bite_of_words", 12, 10, 10, 160, 2.5, 10, 10), 1.15, 1.8, 0.55, 0.3f, ParticleTypes.ENCHANT, ParticleTypes.CRIT, ModSounds.FX_PAGE.get(), ModSounds.FX_PAGE.get())
                        ).build(),
                /* Tank - slowed wards and heavy glyph slams. */
                CreatureDefinition.of("rune_guardian", ID, RANK).band(0.65).size(1.0f, 2.2f).speed(0.25).follow(28).shadow("soldier").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.SKELETAL)
                        .abilities(
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("glyph_slam", 22, 12, 18, 210, 4, 10), 1.3, 4, 1.3f, 1, ParticleTypes.ENCHANT, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("sigil_ward", 24, 4, 16, 250, 4, 18, 8), 1.0, ParticleTypes.END_ROD, ModSounds.FX_CAST.get(), MobEffects.MOVEMENT_SLOWDOWN, 140, 1)
                        ).build(),
                /* Library boss - ground hazards, a guard and summoned tomes. */
                CreatureDefinition.of("the_archivist", ID, RANK).tier(MobTier.BOSS).band(0.7).size(1.4f, 2.7f).speed(0.27).follow(48).shadow("highorc")
                        .cooldown(56).sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.45f).phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
                        .abilities(
                                () -> new ConeAbility(AbilitySpec.rangedSpecial("forbidden_verse", 24, 16, 18, 250, 0, 9, 9), 1.0, 8.5, 50, 0.5f, 4, ParticleTypes.ENCHANT, ModSounds.FX_CAST.get(), ConeAbility.MobEffectSpec.blindness(120)),
                                () -> new BoltAbility(AbilitySpec.rangedSpecial("rune_cage", 26, 4, 18, 260, 5, 26, 8), 1.2, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP.get(), MobEffects.MOVEMENT_SLOWDOWN, 180, 2),
                                () -> new SummonAbility(AbilitySpec.rangedSpecial("summon_tomes", 26, 6, 20, 400, 0, 26, 8), CreatureRegistry.mobType("living_book"), 4, 4.0, 9, 26.0, ParticleTypes.ENCHANT, ModSounds.FX_PAGE.get()),
                                () -> new CleaveAbility(AbilitySpec.meleeSpecial("erasure", 34, 10, 22, 300, 6.5, 7), 1.5, 6.5, 1.6f, 1, ParticleTypes.END_ROD, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
                                () -> new GroundHazardAbility(AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18, 7),
                                        4.0, 0.16, 10, 12, ParticleTypes.ENCHANT, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24, 5), 110f, 0.25f, 200, 70, ParticleTypes.ENCHANT, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new VolleyAbility(AbilitySpec.rangedSpecial("storm_of_pages", 22, 16, 16, 240, 6, 24, 8), 0.9, 4, 1.6f, 16f, 4, ParticleTypes.ENCHANT, ModSounds.FX_PAGE.get()),
                                () -> new HowlAbility(AbilitySpec.rangedSpecial("silence_the_hall", 24, 6, 18, 340, 0, 18, 6), 6.0, 0.35, 1.4f, 300, 1, 20, ParticleTypes.ENCHANT, ModSounds.FX_POWER_UP.get())
                        ).build()
        );

        // The list holds exactly the four definitions without tier(MobTier.BOSS), and
        // "the_archivist" is passed on its own as the boss. The arguments 28 and 48 match the
        // level range in the class comment. Renaming any creature above requires the same change
        // to its string here, because the entry refers to creatures only by these ids.
        ContentIndex.register(new DungeonEntry(ID, "Bibliothèque Interdite", "Forbidden Library", RANK, 28, 48,
                List.of("possessed_scholar", "arcane_construct", "living_book", "rune_guardian"), "the_archivist"));
    }
}
