/*
 * Registers the Spider Realm dungeon: five creature definitions and one dungeon index entry, all
 * stamped with the same id and rank C. Each definition runs through the CreatureDefinition builder
 * chain (size, speed, follow range, sound profile, abilities) and ends with build(). The five
 * results go to CreatureRegistry in a single defineAll call. Abilities are passed as lambdas
 * rather than objects, so every supplier call yields a new ability instance with its own fields.
 * Nothing runs until register() is called; after the creatures, ContentIndex gets an entry that
 * lists the four non-boss creatures and the boss by id.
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
import net.minecraft.world.effect.MobEffects;

/** The Spider Realm — a venom den of spiders, hunters, silk, venom clouds and a swarm of
 * spiderlings. The boss is the Arachne Brood-Empress, a broodmother with a phase turn. */
public final class SpiderRealm {

    /**
     * Dungeon key passed as the second argument of every CreatureDefinition.of call and as the
     * first field of the DungeonEntry, so it ties each creature here to this dungeon. Being
     * public, it lets other code name the dungeon without repeating the literal string. Changing
     * it changes the key for all five creatures and the entry at once.
     */
    public static final String ID = "spider_realm";
    /**
     * One rank, C, shared by every creature and by the dungeon entry; each of them reads this
     * constant, so changing the realm's rank is a one-line edit. Tier is set apart from rank:
     * armored_spider adds ELITE and the empress adds BOSS, while the other three set no tier.
     */
    private static final DungeonRank RANK = DungeonRank.C;

    /**
     * Private and empty: the class holds only static members, so it is never instantiated, and
     * register() is its one public method.
     */
    private SpiderRealm() {}

    /**
     * Builds all definitions in a single varargs call to defineAll, then registers the dungeon
     * entry, in that order. Each ability constructor gets an AbilitySpec (a string key followed by
     * numeric arguments) plus particles and sounds. Sound lookups such as
     * ModSounds.creatureVoice("spider").hurt().get() sit inside the lambdas, so they are resolved
     * when a supplier runs, not while this method runs. The same holds for
     * CreatureRegistry.mobType("spiderling") in the empress's summon, which names the spiderling
     * defined in this same call. The empress carries eight abilities; each other creature carries
     * two, and all five use the SPIDER sound profile.
     */
    public static void register() {
        // ---- venom_spider (normal) — quick, fragile
        CreatureRegistry.defineAll(CreatureDefinition
                .of("venom_spider", ID, RANK).band(0.40)
                .size(1.2F, 0.9F).speed(0.31).follow(28.0).shadow("wolf").cooldown(64)
                .sounds(CreatureDefinition.SoundProfile.SPIDER)
                .abilities(
                        () -> new LungeAbility(
                                AbilitySpec.rangedSpecial("venom_bite", 14, 8, 12, 160, 2.5, 10.0, 11),
                                1.2, 1.05, 0.16, 2.6, 0.30F,
                                ParticleTypes.CRIT, ModSounds.creatureVoice("spider").ambient().get()),
                        () -> new BoltAbility(
                                AbilitySpec.rangedSpecial("web_shot", 18, 4, 14, 210, 4.0, 16.0, 9),
                                0.6, ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").hurt().get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 130, 1))
                .build(),

        // ---- armored_spider (elite) — slow, tanky
        CreatureDefinition.of("armored_spider", ID, RANK).tier(MobTier.ELITE).band(0.55)
                .size(1.5F, 1.2F).speed(0.27).follow(30.0).shadow("wolf").cooldown(56)
                .sounds(CreatureDefinition.SoundProfile.SPIDER)
                .abilities(
                        () -> new LungeAbility(
                                AbilitySpec.rangedSpecial("carapace_charge", 20, 10, 16, 200, 4.0, 14.0, 10),
                                1.35, 1.2, 0.14, 3.2, 1.5F,
                                ParticleTypes.CRIT, ModSounds.FX_HEAVY_HIT.get()),
                        () -> new CleaveAbility(
                                AbilitySpec.meleeSpecial("spike_burst", 22, 10, 18, 230, 4.2, 9),
                                1.1, 4.2, 1.2F, 1,
                                ParticleTypes.CRIT, ParticleTypes.EXPLOSION,
                                ModSounds.creatureVoice("spider").hurt().get()))
                .build(),

        // ---- web_hunter (normal) — snares and leaps from above
        CreatureDefinition.of("web_hunter", ID, RANK).band(0.50)
                .size(1.2F, 1.0F).speed(0.33).follow(32.0).shadow("wolf").cooldown(66)
                .sounds(CreatureDefinition.SoundProfile.SPIDER)
                .abilities(
                        () -> new BoltAbility(
                                AbilitySpec.rangedSpecial("snare_pull", 20, 4, 14, 230, 5.0, 18.0, 9),
                                0.7, ParticleTypes.ITEM_COBWEB, ModSounds.FX_CLANG.get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 160, 2),
                        () -> new LeapAbility(
                                AbilitySpec.rangedSpecial("ceiling_ambush", 16, 12, 12, 190, 4.0, 16.0, 10),
                                1.35, 2.4, 0.62, 0.5F,
                                ParticleTypes.ITEM_COBWEB, ParticleTypes.CRIT,
                                ModSounds.creatureVoice("spider").step().get(),
                                ModSounds.creatureVoice("spider").hurt().get()))
                .build(),

        // ---- spiderling (normal) — swarm fodder
        CreatureDefinition.of("spiderling", ID, RANK).band(0.10)
                .size(0.8F, 0.6F).speed(0.36).follow(24.0).shadow("wolf").cooldown(72)
                .sounds(CreatureDefinition.SoundProfile.SPIDER)
                .abilities(
                        () -> new LungeAbility(
                                AbilitySpec.rangedSpecial("swarm_bite", 8, 5, 8, 110, 2.0, 8.0, 12),
                                0.85, 1.15, 0.14, 1.8, 0.10F,
                                null, ModSounds.creatureVoice("spider").step().get()),
                        () -> new ConeAbility(
                                AbilitySpec.rangedSpecial("skitter_spray", 14, 8, 12, 200, 0.0, 4.5, 8),
                                0.4, 4.0, 46.0, 0.15F, 4,
                                ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get(),
                                ConeAbility.MobEffectSpec.slowness(90, 1)))
                .build(),

        // ---- Arachne Brood-Empress (BOSS) — a broodmother with a phase turn at half health
        CreatureDefinition.of("arachne_brood_empress", ID, RANK).tier(MobTier.BOSS).band(0.65)
                .size(2.6F, 2.0F).speed(0.30).follow(46.0).shadow("bear").cooldown(54)
                .sounds(CreatureDefinition.SoundProfile.SPIDER)
                .phases(0.50F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.BLIGHTED)
                .abilities(
                        () -> new BoltAbility( // silk bolt that slows its target
                                AbilitySpec.rangedSpecial("silk_prison", 26, 4, 18, 270, 5.0, 24.0, 8),
                                0.9, ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get(),
                                MobEffects.MOVEMENT_SLOWDOWN, 180, 3),
                        () -> new ConeAbility( // pour poison across the frontline
                                AbilitySpec.rangedSpecial("venom_deluge", 22, 18, 18, 250, 0.0, 9.0, 9),
                                0.9, 8.5, 52.0, 0.4F, 4,
                                ParticleTypes.ITEM_SLIME, ModSounds.creatureVoice("spider").hurt().get(),
                                ConeAbility.MobEffectSpec.poison(200, 1)),
                        () -> new SummonAbility( // hatching the brood into the arena
                                AbilitySpec.rangedSpecial("hatch_the_brood", 26, 6, 20, 380, 0.0, 26.0, 8),
                                CreatureRegistry.mobType("spiderling"), 4, 4.0, 10, 26.0,
                                ParticleTypes.ITEM_COBWEB, ModSounds.creatureVoice("spider").ambient().get()),
                        () -> new CleaveAbility( // sweeping her spear-legs across the line
                                AbilitySpec.meleeSpecial("impaling_legs", 20, 14, 18, 210, 5.0, 10),
                                1.15, 5.0, 1.2F, 2,
                                ParticleTypes.CRIT, ParticleTypes.DAMAGE_INDICATOR,
                                ModSounds.creatureVoice("spider").hurt().get()),
                        () -> new GroundHazardAbility( // the killing web: a lingering hazard zone
                                AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7),
                                4.0, 0.16, 10, 12.0, ParticleTypes.ITEM_COBWEB,
                                ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
                        () -> new GuardAbility( // the egg-case: a guard that soaks blows until broken
                                AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5),
                                110.0F, 0.25F, 200, 70,
                                ParticleTypes.ITEM_COBWEB, ModSounds.BULWARK_RAISE.get(),
                                ModSounds.BULWARK_BREAK.get()),
                        () -> new LeapAbility( // dropping from above onto a target
                                AbilitySpec.rangedSpecial("broodmothers_drop", 18, 14, 16, 240, 4.5, 20.0, 8),
                                1.05, 3.6, 0.70, 1.0F,
                                ParticleTypes.ITEM_COBWEB, ParticleTypes.CRIT,
                                ModSounds.creatureVoice("spider").step().get(),
                                ModSounds.creatureVoice("spider").hurt().get()),
                        () -> new LungeAbility( // charging into the formation
                                AbilitySpec.rangedSpecial("eight_legged_rush", 18, 10, 16, 220, 4.0, 18.0, 8),
                                1.0, 1.30, 0.16, 3.6, 1.2F,
                                ParticleTypes.CRIT, ModSounds.creatureVoice("spider").ambient().get()))
                .build());

        // The fourth argument reuses RANK and the first reuses ID, so the entry agrees with the
        // creatures above. The list and the final string repeat, as literals, the ids given to
        // CreatureDefinition.of: venom_spider, armored_spider, web_hunter and spiderling in the
        // list, and arachne_brood_empress alone as the last argument. Renaming a creature
        // therefore means editing both its definition and this entry. The two title strings are a
        // French name and an English name for the same realm.
        ContentIndex.register(new DungeonEntry(
                ID, "Royaume des Araignées", "Spider Realm", RANK,
                26, 46,
                List.of("venom_spider", "armored_spider", "web_hunter", "spiderling"),
                "arachne_brood_empress"));
    }
}
