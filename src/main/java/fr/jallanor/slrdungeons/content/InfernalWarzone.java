/*
 * Declares the rank-S infernal warzone dungeon from one static register() call: first its creature
 * definitions, then the dungeon entry that names them. Each creature is a CreatureDefinition
 * builder chain ended by build(), and all eight are handed together to CreatureRegistry.defineAll.
 * Abilities are given as supplier lambdas, so each supplier invocation builds a new ability object
 * instead of sharing one. After the creatures, a DungeonEntry lists the seven non-boss ids and
 * gives the boss id separately. The class holds no mutable state, and the ID and RANK constants
 * tie every definition and the entry to this dungeon.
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
import fr.jallanor.slrdungeons.combat.ability.common.VolleyAbility;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;

/**
 * Contenu « Le Champ de Guerre Infernal » (rang S) : créatures et entrée de donjon.
 *
 * <p>Non-boss : légionnaires, berserker, archer au feu, sorcier, bête infernale, puis deux
 * mini-boss (le centurion démoniaque et le général Razkar).
 *
 * <p>Boss : <b>Malthor, seigneur de la légion infernale</b>. Il change de phase à 55% puis 20% via
 * {@link CreatureDefinition#phases} + {@link CreatureDefinition.PhaseBehaviour#INFERNAL}.
 */
public final class InfernalWarzone {

    /**
     * Dungeon id, passed as the second argument of every CreatureDefinition.of call here and as
     * the first argument of the DungeonEntry, so all eight creatures and the entry receive the
     * identical string. Because it is public, other classes can read it as well. Changing its
     * value changes the id that all of these registrations get at once. The creature ids and
     * ability ids are separate literals and are not derived from it, so they stay unchanged.
     */
    public static final String ID = "infernal_warzone";

    /**
     * Rank S, given to each of the eight CreatureDefinition.of calls and to the DungeonEntry, so
     * the creatures and their dungeon share one rank as long as no call swaps in a literal. Tier
     * is a separate builder setting and varies despite the shared rank. The berserker calls
     * tier(MobTier.ELITE), the centurion and Razkar call MINI_BOSS, and Malthor calls BOSS. The
     * legionnaire, archer, warlock and hell beast make no tier() call and take whatever the
     * builder does without one.
     */
    private static final DungeonRank RANK = DungeonRank.S;

    /**
     * Private and empty so that this final class, whose members are all static, cannot be
     * instantiated. It is used only through ID and register().
     */
    private InfernalWarzone() {
    }

    /**
     * Runs two steps in order: one CreatureRegistry.defineAll call with eight built definitions,
     * then ContentIndex.register with the entry naming them. Lookups by id sit inside supplier
     * lambdas, so they run only when the supplier is invoked, not while defineAll's arguments are
     * built. Examples are mobType("infernal_legionnaire") for the warlock's summon_imps and
     * Malthor's last_stand, and mobType("demon_berserker") for last_legion. All of the ids they
     * name are defined in this same call. The five regular mobs carry two abilities each, each
     * mini-boss carries five, and Malthor carries eight. Razkar's barrage_zone reuses the
     * KILLING_GROUND cast and pulse sounds of Malthor's killing_ground.
     */
    public static void register() {
        // ---- Créatures ----------------------------------------------------------
        CreatureRegistry.defineAll(
                // Fantassin de bataille : lance de rang.
                CreatureDefinition.of("infernal_legionnaire", ID, RANK).band(0.65)
                        .size(1.0F, 2.3F).speed(0.29).follow(36.0).shadow("soldier").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("legion_thrust", 20, 8, 14, 190, 3.0, 16.0, 10),
                                        1.45, 1.2, 0.16, 4.0, 1.2F,
                                        ParticleTypes.FLAME,
                                        ModSounds.creatureVoice("ember").hurt().get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("shield_wall", 24, 10, 18, 230, 0.0, 6.0, 9),
                                        1.2, 5.5, 60.0, 2.2F, 3, ParticleTypes.FLAME, ModSounds.FX_CLANG.get(), null))
                        .build(),

                // Berserker démoniaque : vitesse, frappe tournante.
                CreatureDefinition.of("demon_berserker", ID, RANK).tier(MobTier.ELITE).band(0.75)
                        .size(1.2F, 2.6F).speed(0.34).follow(38.0).shadow("soldier").cooldown(48)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("whirling_rage", 20, 28, 18, 240, 5.4, 10),
                                        0.95, 5.4, 0.8F, 5, ParticleTypes.FLAME,
                                        ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("blood_frenzy", 22, 6, 16, 320, 0.0, 18.0, 8),
                                        6.5, 0.4, 1.2F, 320, 2, 18.0, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()))
                        .build(),

                // Archer au feu : volée ardente, tir suppressif.
                CreatureDefinition.of("hellfire_archer", ID, RANK).band(0.6)
                        .size(0.9F, 2.2F).speed(0.30).follow(46.0).shadow("soldier").cooldown(68)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("hellfire_volley", 24, 16, 18, 240, 8.0, 34.0, 10),
                                        1.1, 5, 2.0F, 13.0F, 4, ParticleTypes.FLAME,
                                        ModSounds.FX_CHARGE.value()),
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("suppression", 28, 6, 20, 270, 7.0, 34.0, 7),
                                        2.0, 1, 2.6F, 3.0F, 6, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()))
                        .build(),

                // Sorcier infernal : trait de soufre, convocation de légionnaires.
                CreatureDefinition.of("infernal_warlock", ID, RANK).band(0.7)
                        .size(1.0F, 2.4F).speed(0.28).follow(46.0).shadow("soldier").cooldown(66)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("brimstone_bolt", 26, 4, 20, 240, 8.0, 34.0, 10),
                                        1.9, ParticleTypes.LAVA, ModSounds.FX_SHOOT.get()),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("summon_imps", 28, 6, 20, 420, 0.0, 28.0, 8),
                                        CreatureRegistry.mobType("infernal_legionnaire"), 3, 4.5, 7, 28.0,
                                        ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()))
                        .build(),

                // Bête infernale : lourde charge, souffle de feu en cône.
                CreatureDefinition.of("hell_beast_rg", ID, RANK).band(0.7)
                        .size(2.0F, 2.1F).speed(0.35).follow(38.0).shadow("bear").cooldown(54)
                        .sounds(CreatureDefinition.SoundProfile.BEAST)
                        .abilities(() -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("molten_charge", 22, 12, 16, 210, 6.0, 26.0, 10),
                                        1.7, 1.5, 0.22, 4.2, 2.2F,
                                        ParticleTypes.LAVA, ModSounds.FX_ROAR.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("ember_breath", 26, 18, 18, 250, 0.0, 9.5, 9),
                                        1.25, 9.0, 52.0, 0.8F, 4, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get(), null))
                        .build(),

                // Mini-boss : le centurion démoniaque. Formation en cône, mur de piques, cor de
                // ralliement, volée de pila, frappe au glaive.
                CreatureDefinition.of("demon_centurion", ID, RANK).tier(MobTier.MINI_BOSS).band(0.72)
                        .size(1.4F, 2.9F).speed(0.30).follow(44.0).shadow("soldier").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("centurion_formation", 26, 14, 18, 250, 0.0, 8.0, 9),
                                        1.4, 7.5, 62.0, 2.4F, 3, ParticleTypes.FLAME,
                                        ModSounds.FX_CLANG.get(), null),
                                () -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("pike_wall", 26, 10, 18, 250, 4.0, 22.0, 10),
                                        1.8, 1.3, 0.18, 4.6, 1.8F,
                                        ParticleTypes.FLAME, ModSounds.FX_SWEEP.get()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("rallying_horn", 24, 6, 18, 340, 0.0, 24.0, 8),
                                        8.0, 0.45, 1.8F, 340, 1, 24.0, ParticleTypes.FLAME,
                                        ModSounds.FX_HORN.value()),
                                () -> new VolleyAbility(
                                        AbilitySpec.rangedSpecial("pila_volley", 22, 16, 18, 250, 7.0, 28.0, 8),
                                        1.2, 3, 1.9F, 8.0F, 5, ParticleTypes.FLAME, ModSounds.FX_SHOOT.get()),
                                () -> new CleaveAbility(
                                        AbilitySpec.meleeSpecial("gladius_strike", 20, 16, 16, 210, 5.2, 10),
                                        1.5, 5.2, 1.8F, 2, ParticleTypes.FLAME,
                                        ParticleTypes.CRIT, ModSounds.FX_SWEEP.get()))
                        .build(),

                // Mini-boss : le général Razkar. Avancée, appel d'artillerie, commandement,
                // zone de barrage et balayage conique.
                CreatureDefinition.of("general_razkar", ID, RANK).tier(MobTier.MINI_BOSS).band(0.85)
                        .size(1.6F, 3.1F).speed(0.31).follow(48.0).shadow("soldier").cooldown(44)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .abilities(() -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("razkars_advance", 24, 12, 18, 230, 5.0, 26.0, 10),
                                        1.9, 1.5, 0.22, 4.6, 2.4F,
                                        ParticleTypes.LAVA, ModSounds.FX_ROAR.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("artillery_call", 30, 4, 22, 290, 8.0, 36.0, 9),
                                        2.1, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("iron_command", 26, 6, 20, 360, 0.0, 26.0, 8),
                                        8.5, 0.5, 2.0F, 360, 1, 26.0, ParticleTypes.FLAME, ModSounds.FX_ROAR.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("barrage_zone", 26, 60, 14, 400, 0.0, 20.0, 6),
                                        4.5, 0.17, 10, 12.0, ParticleTypes.LAVA,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("iron_sweep", 24, 14, 18, 260, 0.0, 8.5, 8),
                                        1.5, 8.0, 58.0, 2.2F, 3, ParticleTypes.LAVA, ModSounds.FX_CLANG.get(), null))
                        .build(),

                // ---- Boss : Malthor, seigneur de la légion infernale (phases à 55% puis 20%) ----
                CreatureDefinition.of("malthor_lord_of_the_infernal_legion", ID, RANK).tier(MobTier.BOSS).band(0.95)
                        .size(2.2F, 3.8F).speed(0.31).follow(60.0).shadow("highorc").cooldown(46)
                        .sounds(CreatureDefinition.SoundProfile.HUMANOID)
                        .phases(0.55F, 0.20F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.INFERNAL)
                        .abilities(() -> new LungeAbility(
                                        AbilitySpec.rangedSpecial("legion_charge", 28, 14, 20, 270, 6.0, 30.0, 10),
                                        2.0, 1.6, 0.24, 5.0, 2.8F,
                                        ParticleTypes.LAVA, ModSounds.FX_ROAR.get()),
                                () -> new BoltAbility(
                                        AbilitySpec.rangedSpecial("infernal_artillery", 32, 4, 22, 300, 9.0, 38.0, 9),
                                        2.3, ParticleTypes.LAVA, ModSounds.FX_EXPLOSION.value()),
                                () -> new HowlAbility(
                                        AbilitySpec.rangedSpecial("demon_banner", 28, 6, 22, 400, 0.0, 28.0, 8),
                                        9.5, 0.5, 2.2F, 380, 2, 28.0, ParticleTypes.FLAME, ModSounds.FX_HORN.value()),
                                () -> new ConeAbility(
                                        AbilitySpec.rangedSpecial("hellstorm", 34, 22, 24, 320, 0.0, 14.0, 9),
                                        1.5, 13.0, 65.0, 1.8F, 4, ParticleTypes.LAVA, ModSounds.FX_SHOCKWAVE.get(), null),
                                () -> new SummonAbility(
                                        AbilitySpec.rangedSpecial("last_legion", 30, 6, 22, 460, 0.0, 32.0, 7),
                                        CreatureRegistry.mobType("demon_berserker"), 3, 5.5, 5, 32.0,
                                        ParticleTypes.FLAME, ModSounds.FX_SUMMON.get()),
                                () -> new GroundHazardAbility(
                                        AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                        5.0, 0.16, 10, 12.0, ParticleTypes.LAVA,
                                        ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                                () -> new GuardAbility(
                                        AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                        330.0F, 0.25F, 200, 70, ParticleTypes.LAVA,
                                        ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
                                () -> new RallyAbility(
                                        AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4),
                                        CreatureRegistry.mobType("infernal_legionnaire"), 4, 4.5, 0.5, 300,
                                        ParticleTypes.LAVA, ModSounds.LAST_STAND_SEAL.get(),
                                        ModSounds.LAST_STAND_RELEASE.get()))
                        .build()
        );

        // Registers the dungeon after its creatures. After the id come the French and English
        // names and the rank, then two integers and a trailing true, which are passed as written.
        // The list holds the seven non-boss ids in definition order, both mini-bosses included,
        // while Malthor's id goes in its own argument. These strings repeat the ids given to
        // CreatureDefinition.of above with no shared constant, so renaming a creature means
        // editing both places. Unlike InfestedMine's entry, this call passes a final boolean, so
        // it uses a constructor taking one more argument.
        ContentIndex.register(new DungeonEntry(ID, "Champ de Guerre Infernal", "Infernal Warzone", RANK, 135, 160,
                List.of("infernal_legionnaire", "demon_berserker", "hellfire_archer", "infernal_warlock",
                        "hell_beast_rg", "demon_centurion", "general_razkar"),
                "malthor_lord_of_the_infernal_legion", true));
    }
}
