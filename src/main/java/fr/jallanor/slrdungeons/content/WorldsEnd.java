/*
 * Defines the seven creatures of one S-rank dungeon and registers them with the dungeon's index
 * entry. register() builds six mob definitions through private factory methods and the boss
 * inline, hands all seven to CreatureRegistry.defineAll in one call, then records a DungeonEntry
 * in ContentIndex naming the six mob ids and the boss id. Every definition shares ID and RANK.
 * Each ability is given as a supplier lambda, so its object, and any CreatureRegistry.mobType
 * lookup inside it, is built only when that supplier is invoked. Three abilities look up creature
 * types of this dungeon by id.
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
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffects;

/** S-rank dungeon: Fin du Monde — catalog mobs + ultimates, Azraël boss. */
public final class WorldsEnd {

	/**
	 * Dungeon id passed to every CreatureDefinition.of here and to the DungeonEntry, which ties
	 * all seven creatures to this one dungeon.
	 */
	public static final String ID = "worlds_end";
	/**
	 * One rank shared by all seven definitions and the index entry, so changing it moves mobs and
	 * boss together.
	 */
	private static final DungeonRank RANK = DungeonRank.S;

	/**
	 * The class has only static members, and the private constructor keeps it from being
	 * instantiated.
	 */
	private WorldsEnd() {}

	/**
	 * Creatures are registered first and the index entry second. The index refers to creatures
	 * only by id strings, so each string in its list must match an id passed to
	 * CreatureDefinition.of here. Otherwise the entry names a creature this dungeon never defined.
	 */
	public static void register() {
		// The boss is the only definition built inline and the only one with phases(...) and a
		// phaseBehaviour. Its apocalypse_rain and last_stand suppliers resolve world_eater_spawn
		// and apocalypse_knight, and both of those are defined in this same call. Like
		// void_demon's collapse, its void_collapse cone passes null as the last argument.
		CreatureRegistry.defineAll(
				/* Regular mobs */
				apocalypseKnight(), voidDemon(), chaosBeast(), worldEaterSpawn(),
				/* Caster + named mini-bosses */
				cataclysmMage(), theFourHarbingers(),
				/* Ultimate boss */
				CreatureDefinition.of("azrael_the_world_eater", ID, RANK).tier(MobTier.BOSS).band(1.0).size(2.4F, 4.0F)
						.speed(0.31).follow(64.0).shadow("highorc").cooldown(46)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.phases(0.7F, 0.4F, 0.15F).phaseBehaviour(CreatureDefinition.PhaseBehaviour.VOID)
						.abilities(
								() -> new CleaveAbility(
										AbilitySpec.meleeSpecial("reality_cleaver", 28, 22, 22, 270, 8.0, 10),
										1.65, 8.0, 2.6F, 3, ParticleTypes.REVERSE_PORTAL,
										ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new ConeAbility(
										AbilitySpec.rangedSpecial("void_collapse", 32, 20, 22, 300, 0, 13.0, 9),
										1.35, 12.5, 65, 3.4F, 4, ParticleTypes.PORTAL,
										ModSounds.FX_SHOCKWAVE.get(), null),
								() -> new BoltAbility(
										AbilitySpec.rangedSpecial("world_devourer", 36, 4, 24, 330, 8.0, 38.0, 9),
										2.5, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_SHOCKWAVE.get()),
								() -> new SummonAbility(
										AbilitySpec.rangedSpecial("apocalypse_rain", 30, 6, 22, 440, 0, 32.0, 8),
										CreatureRegistry.mobType("world_eater_spawn"), 4, 5.5, 8, 32.0,
										ParticleTypes.PORTAL, ModSounds.FX_SUMMON.get()),
								() -> new LeapAbility(
										AbilitySpec.rangedSpecial("rift_walk", 18, 16, 16, 220, 8.0, 34.0, 9),
										1.8, 4.6, 0.82, 2.0F, ParticleTypes.PORTAL,
										ParticleTypes.REVERSE_PORTAL, ModSounds.FX_TELEPORT.get(),
										ModSounds.FX_EXPLOSION.value()),
								/* Signature capstone — huge single strike */
								() -> new CleaveAbility(
										AbilitySpec.meleeSpecial("final_cataclysm", 40, 16, 26, 400, 10.0, 6),
										2.0, 10.0, 3.2F, 2, ParticleTypes.REVERSE_PORTAL,
										ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								/* Killing field ground hazard with cast and pulse sounds */
								() -> new GroundHazardAbility(
										AbilitySpec.rangedSpecial("killing_ground", 26, 80, 12, 440, 0, 18.0, 7),
										5.0, 0.16, 10, 12.0, ParticleTypes.REVERSE_PORTAL,
										ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
								/* Damage-absorbing bulwark */
								() -> new GuardAbility(
										AbilitySpec.rangedSpecial("bulwark", 20, 6, 14, 520, 0, 24.0, 5),
										330F, 0.25F, 200, 70, ParticleTypes.REVERSE_PORTAL,
										ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
								/* Last stand — rallies apocalypse knights */
								() -> new RallyAbility(
										AbilitySpec.rangedSpecial("last_stand", 30, 8, 22, 900, 0, 30.0, 4),
										CreatureRegistry.mobType("apocalypse_knight"), 4, 4.5, 0.5, 300,
										ParticleTypes.REVERSE_PORTAL, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
						.build());

		// Lists the six non-boss ids in the same order as the defineAll call and names the boss
		// separately. The two display names and the numbers 110 and 160 go to DungeonEntry
		// unchanged.
		ContentIndex.register(new DungeonEntry(ID, "Fin du Monde", "World's End", RANK, 110, 160,
				List.of("apocalypse_knight", "void_demon", "chaos_beast", "world_eater_spawn",
						"cataclysm_mage", "the_four_harbingers"),
				"azrael_the_world_eater"));
	}

	/**
	 * Elite melee mob that pairs a cleave with a howl. Its id is the type the boss's last_stand
	 * rally looks up, so renaming it means changing that lookup and the index list as well.
	 */
	private static CreatureDefinition apocalypseKnight() {
		return CreatureDefinition.of("apocalypse_knight", ID, RANK).tier(MobTier.ELITE).band(0.75)
				.size(1.3F, 2.8F).speed(0.30).follow(40.0).shadow("soldier").cooldown(50)
				.sounds(CreatureDefinition.SoundProfile.HUMANOID)
				/* Armored brute */
				.abilities(
						() -> new CleaveAbility(
								AbilitySpec.meleeSpecial("ending_cleave", 26, 20, 20, 250, 6.5, 10), 1.55, 6.5,
								2.0F, 3, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION,
								ModSounds.FX_EXPLOSION.value()),
						() -> new HowlAbility(
								AbilitySpec.rangedSpecial("doom_guard", 26, 6, 20, 350, 0, 22.0, 7),
								7.5, 0.45, 1.8F, 340, 1, 22.0,
								ParticleTypes.SOUL, ModSounds.FX_ROAR.get()))
				.build();
	}

	/**
	 * Elite with a cleave and a cone. Its collapse cone passes null as the last argument, where
	 * the mage and the harbingers pass an effect spec.
	 */
	private static CreatureDefinition voidDemon() {
		return CreatureDefinition.of("void_demon", ID, RANK).tier(MobTier.ELITE).band(0.80)
				.size(1.5F, 3.0F).speed(0.31).follow(42.0).shadow("highorc").cooldown(50)
				.sounds(CreatureDefinition.SoundProfile.HUMANOID)
				/* Void horror — signature collapse cone + shattering cleave */
				.abilities(
						() -> new CleaveAbility(
								AbilitySpec.meleeSpecial("void_rend", 26, 20, 20, 250, 6.8, 10), 1.6, 6.8, 2.2F,
								3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
						() -> new ConeAbility(
								AbilitySpec.rangedSpecial("collapse", 30, 18, 22, 290, 0, 11.0, 9),
								1.3, 10.5, 62, 3.0F, 4, ParticleTypes.REVERSE_PORTAL,
								ModSounds.FX_ROAR.get(), null))
				.build();
	}

	/**
	 * Sets no tier(), as worldEaterSpawn and cataclysmMage also do, so these three get whatever
	 * tier the builder applies by default. It is the only creature here with the BEAST sound
	 * profile.
	 */
	private static CreatureDefinition chaosBeast() {
		return CreatureDefinition.of("chaos_beast", ID, RANK).band(0.70).size(2.2F, 2.2F)
				.speed(0.35).follow(40.0).shadow("bear").cooldown(54)
				.sounds(CreatureDefinition.SoundProfile.BEAST)
				/* Chaotic brute — chaos maul strike + warp charge */
				.abilities(
						() -> new CleaveAbility(
								AbilitySpec.meleeSpecial("chaos_maul", 24, 20, 18, 230, 6.0, 10), 1.4, 6.0, 2.0F,
								3, ParticleTypes.PORTAL, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()),
						() -> new LungeAbility(
								AbilitySpec.rangedSpecial("warp_charge", 22, 12, 16, 210, 6.0, 26.0, 10),
								1.7, 1.5, 0.22, 4.2, 2.2F, ParticleTypes.PORTAL, ModSounds.FX_ROAR.get()))
				.build();
	}

	/**
	 * Its spawn_split supplier looks up its own id, so it summons more of its own type. The boss's
	 * apocalypse_rain summons the same type but passes 4 in the argument where this passes 2. It
	 * is the only creature with the SLIME profile, and its summon sound also comes from the
	 * "slime" creature voice.
	 */
	private static CreatureDefinition worldEaterSpawn() {
		return CreatureDefinition.of("world_eater_spawn", ID, RANK).band(0.65).size(1.6F, 1.8F)
				.speed(0.29).follow(34.0).shadow("wolf").cooldown(58)
				.sounds(CreatureDefinition.SoundProfile.SLIME)
				/* Its cleave is a devouring bite; spawn split summons more of its own kind */
				.abilities(
						() -> new CleaveAbility(
								AbilitySpec.meleeSpecial("devour", 22, 22, 18, 230, 5.4, 10), 1.2, 5.4, 1.4F, 4,
								ParticleTypes.PORTAL, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_BITE.get()),
						() -> new SummonAbility(
								AbilitySpec.rangedSpecial("spawn_split", 28, 6, 20, 420, 0, 26.0, 7),
								CreatureRegistry.mobType("world_eater_spawn"), 2, 4.0, 6, 26.0, ParticleTypes.PORTAL,
								ModSounds.creatureVoice("slime").ambient().get()))
				.build();
	}

	/**
	 * Unlike the other five mobs, neither of its abilities is built from meleeSpecial. Its
	 * cooldown of 68 is the longest of any definition here, and its rift_storm cone applies
	 * slowness(220, 2).
	 */
	private static CreatureDefinition cataclysmMage() {
		return CreatureDefinition.of("cataclysm_mage", ID, RANK).band(0.70).size(1.0F, 2.4F)
				.speed(0.28).follow(46.0).shadow("soldier").cooldown(68)
				.sounds(CreatureDefinition.SoundProfile.HUMANOID)
				/* Cataclysm caster — rift bolt + rift cone that applies slowness */
				.abilities(
						() -> new BoltAbility(
								AbilitySpec.rangedSpecial("cataclysm_bolt", 26, 4, 20, 240, 8.0, 34.0, 10),
								1.9, ParticleTypes.REVERSE_PORTAL, ModSounds.FX_CAST.get()),
						() -> new ConeAbility(
								AbilitySpec.rangedSpecial("rift_storm", 30, 18, 20, 280, 0, 11.0, 9),
								1.3, 10.5, 58, 1.2F, 4, ParticleTypes.PORTAL, ModSounds.FX_ROAR.get(),
								ConeAbility.MobEffectSpec.slowness(220, 2)))
				.build();
	}

	/**
	 * Mini-boss with five abilities, more than any other mob and second only to the boss's nine.
	 * Its cooldown of 44 is the shortest here. It is the only definition whose bolt passes a
	 * MobEffects entry (WEAKNESS, 260, 1), and its cone applies poison(260, 2).
	 */
	private static CreatureDefinition theFourHarbingers() {
		return CreatureDefinition.of("the_four_harbingers", ID, RANK).tier(MobTier.MINI_BOSS).band(0.80)
				.size(1.8F, 3.2F).speed(0.31).follow(46.0).shadow("highorc").cooldown(44)
				.sounds(CreatureDefinition.SoundProfile.HUMANOID)
				/* The four together, one menace — every archetype: cone (famine) + lunge (war) +
				 * targeted bolt (plague) + detonating cleave (death) + long convergence howl. */
				.abilities(
						() -> new ConeAbility(
								AbilitySpec.rangedSpecial("famines_touch", 26, 18, 18, 260, 0, 10.0, 9),
								1.3, 9.5, 58, 0.8F, 4, ParticleTypes.SOUL, ModSounds.FX_ROAR.get(),
								ConeAbility.MobEffectSpec.poison(260, 2)),
						() -> new LungeAbility(
								AbilitySpec.rangedSpecial("wars_advance", 22, 12, 16, 220, 5.0, 24.0, 10),
								1.75, 1.45, 0.22, 4.4, 2.2F, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_ROAR.get()),
						() -> new BoltAbility(
								AbilitySpec.rangedSpecial("plague_cloud", 28, 4, 20, 270, 7.0, 32.0, 9),
								1.9, ParticleTypes.SNEEZE, ModSounds.FX_CAST.get(), MobEffects.WEAKNESS, 260, 1),
						() -> new CleaveAbility(
								AbilitySpec.meleeSpecial("deaths_mark", 30, 18, 22, 290, 7.0, 9), 1.6, 7.0, 2.4F,
								2, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
						() -> new HowlAbility(
								AbilitySpec.rangedSpecial("harbingers_convergence", 28, 6, 20, 380, 0, 24.0, 6),
								8.5, 0.5, 2.0F, 360, 2, 24.0,
								ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SHOCKWAVE.get()))
				.build();
	}
}
