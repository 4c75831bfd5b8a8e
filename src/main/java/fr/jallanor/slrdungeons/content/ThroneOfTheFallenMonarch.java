/*
 * Declares one rank S dungeon: nine creature definitions and the dungeon entry that groups them.
 * register first hands every definition to CreatureRegistry in a single defineAll call, then
 * publishes a DungeonEntry to ContentIndex that names eight of those creatures plus a separate
 * boss by their string ids. ID and RANK are passed to every definition and to the entry. Abilities
 * are given as suppliers, so each creature's ability objects are built only when the registry
 * invokes them. Two summoning abilities look up other creatures of this dungeon by id when those
 * suppliers run.
 */
package fr.jallanor.slrdungeons.content;

import static fr.jallanor.slrdungeons.combat.ability.AbilitySpec.meleeSpecial;
import static fr.jallanor.slrdungeons.combat.ability.AbilitySpec.rangedSpecial;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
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
 * Throne of the Fallen Monarch — Rank S dungeon: its creatures and its
 * dungeon entry.
 */
public final class ThroneOfTheFallenMonarch {

	/**
	 * Passed as the second argument of every CreatureDefinition.of call and as the first argument
	 * of the DungeonEntry, so every creature here and the entry share the same dungeon id.
	 * Renaming it changes all of them together.
	 */
	public static final String ID = "throne_of_the_fallen_monarch";
	/**
	 * Shared by all nine definitions and the dungeon entry, so changing it re-ranks the whole
	 * dungeon at once rather than one creature.
	 */
	private static final DungeonRank RANK = DungeonRank.S;

	/**
	 * Private and empty, so the class cannot be instantiated and is used only through its static
	 * members.
	 */
	private ThroneOfTheFallenMonarch() {
	}

	/**
	 * Performs both registrations in a fixed order. All creatures go to CreatureRegistry before
	 * the DungeonEntry is built, so every id the entry names has already been passed to defineAll
	 * earlier in the same call. Nothing guards against a second call, so calling it twice repeats
	 * both registrations.
	 */
	public static void register() {
		// Each ability is wrapped in a lambda, so a new ability object is constructed on every
		// invocation of its supplier and no instance is shared between calls. The mobType lookups
		// inside the summon and rally lambdas likewise run only when their supplier is invoked,
		// not while this list is being built. As a result, fallen_commander's summon can name
		// corrupted_knight, and the boss's summon and rally can name fallen_royal_guard, both of
		// which are defined earlier in this same call. Creatures with no tier call keep the
		// builder's default tier. Only the boss sets phases and a phase behaviour.
		CreatureRegistry.defineAll(
				CreatureDefinition.of("fallen_royal_guard", ID, RANK).tier(MobTier.ELITE).band(0.80)
						.size(1.2f, 2.7f).speed(0.290).follow(40).shadow("soldier").cooldown(50)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new ConeAbility(rangedSpecial("guards_bulwark", 26, 12, 20, 250, 0.0, 7.0, 9), 1.5, 6.5, 62.0, 2.4f, 3, ParticleTypes.END_ROD, ModSounds.FX_CLANG.get(), null),
								() -> new LungeAbility(rangedSpecial("royal_thrust", 24, 10, 18, 230, 4.0, 20.0, 10), 1.8, 1.35, 0.20, 4.6, 1.8f, ParticleTypes.END_ROD, ModSounds.FX_SWEEP.get()))
						.build(),
				CreatureDefinition.of("corrupted_knight", ID, RANK).band(0.70)
						.size(1.1f, 2.5f).speed(0.300).follow(38).shadow("soldier").cooldown(54)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new CleaveAbility(meleeSpecial("tainted_cleave", 26, 20, 20, 250, 6.2, 10), 1.55, 6.2, 2.0f, 3, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new HowlAbility(rangedSpecial("corrupt_guard", 26, 6, 20, 350, 0.0, 22.0, 7), 7.5, 0.45, 1.8f, 340, 1, 22.0, ParticleTypes.SOUL, ModSounds.FX_ROAR.get()))
						.build(),
				CreatureDefinition.of("monarchs_beast", ID, RANK).tier(MobTier.ELITE).band(0.85)
						.size(2.4f, 2.6f).speed(0.340).follow(42).shadow("bear").cooldown(48)
						.sounds(CreatureDefinition.SoundProfile.BEAST)
						.abilities(
								() -> new CleaveAbility(meleeSpecial("sovereign_maul", 26, 22, 20, 260, 6.8, 10), 1.6, 6.8, 2.4f, 3, ParticleTypes.DAMAGE_INDICATOR, ParticleTypes.EXPLOSION, ModSounds.FX_HEAVY_HIT.get()),
								() -> new HowlAbility(rangedSpecial("terror_roar", 26, 6, 20, 360, 0.0, 26.0, 8), 9.0, 0.50, 2.2f, 360, 1, 26.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_ROAR.get()))
						.build(),
				CreatureDefinition.of("fallen_mage", ID, RANK).band(0.75)
						.size(1.0f, 2.4f).speed(0.280).follow(48).shadow("soldier").cooldown(66)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new BoltAbility(rangedSpecial("fallen_bolt", 26, 4, 20, 240, 8.0, 36.0, 10), 2.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_CAST.get()),
								() -> new HowlAbility(rangedSpecial("crimson_ward", 26, 6, 20, 360, 0.0, 22.0, 7), 7.5, 0.40, 1.8f, 340, 1, 22.0, ParticleTypes.DAMAGE_INDICATOR, ModSounds.FX_POWER_UP.get()))
						.build(),
				CreatureDefinition.of("royal_executioner", ID, RANK).band(0.80)
						.size(1.3f, 2.8f).speed(0.300).follow(40).shadow("soldier").cooldown(52)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new CleaveAbility(meleeSpecial("executioners_drop", 32, 14, 22, 290, 6.5, 10), 1.85, 6.5, 2.6f, 1, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new BoltAbility(rangedSpecial("silencing_blow", 28, 4, 20, 270, 6.0, 28.0, 8), 1.5, ParticleTypes.SOUL, ModSounds.FX_CAST.get(), MobEffects.WEAKNESS, 260, 1))
						.build(),
				CreatureDefinition.of("fallen_commander", ID, RANK).tier(MobTier.MINI_BOSS).band(0.78)
						.size(1.5f, 3.0f).speed(0.310).follow(46).shadow("soldier").cooldown(46)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new HowlAbility(rangedSpecial("commanders_order", 26, 6, 20, 350, 0.0, 26.0, 8), 9.0, 0.50, 2.0f, 360, 1, 26.0, ParticleTypes.END_ROD, ModSounds.FX_HORN.value()),
								() -> new LungeAbility(rangedSpecial("broken_banner", 26, 12, 18, 250, 5.0, 24.0, 10), 1.9, 1.45, 0.22, 4.6, 2.2f, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_ROAR.get()),
								() -> new SummonAbility(rangedSpecial("rally_the_fallen", 30, 6, 22, 440, 0.0, 30.0, 7), CreatureRegistry.mobType("corrupted_knight"), 3, 5.0, 6, 30.0, ParticleTypes.SOUL, ModSounds.FX_SUMMON.get()),
								() -> new VolleyAbility(rangedSpecial("volley_of_javelins", 24, 16, 18, 260, 6.0, 26.0, 9), 1.1, 4, 2.0f, 8.0f, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()),
								() -> new CleaveAbility(meleeSpecial("banner_sweep", 24, 18, 18, 240, 5.8, 10), 1.6, 5.8, 2.0f, 2, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()))
						.build(),

				// Valgor — cleave, slowing chain bolt, cone, leap and a lingering ground hazard.
				CreatureDefinition.of("valgor_the_royal_executioner", ID, RANK)
						.tier(MobTier.MINI_BOSS).band(0.85)
						.size(1.7f, 3.2f).speed(0.300).follow(48).shadow("highorc").cooldown(44)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new CleaveAbility(meleeSpecial("headsmans_arc", 32, 18, 22, 300, 7.2, 10), 1.90, 7.2, 2.8f, 2, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new BoltAbility(rangedSpecial("chain_drag", 28, 4, 20, 270, 6.0, 30.0, 9), 1.8, ParticleTypes.SOUL, ModSounds.FX_CLANG.get(), MobEffects.MOVEMENT_SLOWDOWN, 240, 3),
								() -> new ConeAbility(rangedSpecial("final_sentence", 34, 18, 22, 310, 0.0, 11.0, 8), 1.6, 10.5, 60.0, 2.0f, 4, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SHOCKWAVE.get(), null),
								() -> new LeapAbility(rangedSpecial("executioners_descent", 26, 16, 20, 320, 6.0, 26.0, 9), 1.7, 6.5, 0.7, 2.4f, ParticleTypes.SOUL_FIRE_FLAME, ParticleTypes.EXPLOSION, ModSounds.FX_ROAR.get(), ModSounds.FX_EXPLOSION.value()),
								() -> new GroundHazardAbility(rangedSpecial("condemned_ground", 24, 60, 14, 380, 0.0, 16.0, 6), 4.5, 0.18, 10, 10.0, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.LAST_STAND_SEAL.get(), ModSounds.KILLING_GROUND_PULSE.get()))
						.build(),

				// Nerak — charge, shield cone, war horn, volley and a circle cleave.
				CreatureDefinition.of("nerak_the_fallen_general", ID, RANK)
						.tier(MobTier.MINI_BOSS).band(0.88)
						.size(1.8f, 3.3f).speed(0.310).follow(50).shadow("highorc").cooldown(44)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.abilities(
								() -> new LungeAbility(rangedSpecial("neraks_charge", 26, 14, 18, 250, 6.0, 28.0, 10), 2.0, 1.6, 0.24, 5.0, 2.6f, ParticleTypes.END_ROD, ModSounds.FX_ROAR.get()),
								() -> new ConeAbility(rangedSpecial("shield_line", 28, 14, 20, 260, 0.0, 9.0, 9), 1.5, 8.5, 65.0, 2.6f, 3, ParticleTypes.END_ROD, ModSounds.FX_CLANG.get(), null),
								() -> new HowlAbility(rangedSpecial("war_horn", 26, 6, 20, 360, 0.0, 28.0, 8), 9.5, 0.50, 2.2f, 380, 2, 28.0, ParticleTypes.END_ROD, ModSounds.FX_HORN.value()),
								() -> new VolleyAbility(rangedSpecial("general_volley", 24, 16, 18, 260, 8.0, 30.0, 8), 1.15, 4, 2.1f, 9.0f, 4, ParticleTypes.CRIT, ModSounds.FX_SHOOT.get()),
								() -> new CleaveAbility(meleeSpecial("generals_circle", 22, 18, 18, 230, 5.5, 10), 1.7, 5.5, 2.2f, 2, ParticleTypes.END_ROD, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()))
						.build(),

				// --- Boss ---
				CreatureDefinition.of("aetheryn_the_fallen_sovereign", ID, RANK).tier(MobTier.BOSS)
						.band(1.0)
						.size(2.4f, 4.0f).speed(0.320).follow(64).shadow("highorc").cooldown(44)
						.sounds(CreatureDefinition.SoundProfile.HUMANOID)
						.phases(0.65f, 0.30f)
						.phaseBehaviour(CreatureDefinition.PhaseBehaviour.RADIANT)
						.abilities(
								() -> new CleaveAbility(meleeSpecial("sovereign_cleave", 28, 22, 22, 280, 8.0, 10), 1.4, 8.0, 2.6f, 3, ParticleTypes.END_ROD, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new LungeAbility(rangedSpecial("royal_rush", 20, 14, 16, 230, 6.0, 32.0, 10), 1.3, 1.8, 0.24, 5.0, 2.8f, ParticleTypes.END_ROD, ModSounds.FX_ROAR.get()),
								() -> new VolleyAbility(rangedSpecial("fallen_blades", 28, 20, 20, 280, 6.0, 34.0, 9), 0.9, 6, 2.2f, 15.0f, 3, ParticleTypes.SOUL_FIRE_FLAME, ModSounds.FX_SHOOT.get()),
								() -> new BoltAbility(rangedSpecial("kings_judgment", 34, 4, 24, 320, 7.0, 38.0, 9), 1.45, ParticleTypes.END_ROD, ModSounds.FX_SHOCKWAVE.get()),
								() -> new SummonAbility(rangedSpecial("royal_guard", 30, 6, 22, 440, 0.0, 32.0, 8), CreatureRegistry.mobType("fallen_royal_guard"), 3, 5.5, 6, 32.0, ParticleTypes.END_ROD, ModSounds.FX_SUMMON.get()),
								() -> new CleaveAbility(meleeSpecial("sovereigns_end", 40, 16, 26, 420, 11.0, 6), 1.6, 11.0, 3.4f, 2, ParticleTypes.END_ROD, ParticleTypes.EXPLOSION, ModSounds.FX_EXPLOSION.value()),
								() -> new GroundHazardAbility(rangedSpecial("killing_ground", 26, 80, 12, 440, 0.0, 18.0, 7), 5.0, 0.16, 10, 12.0, ParticleTypes.END_ROD, ModSounds.KILLING_GROUND_CAST.get(), ModSounds.KILLING_GROUND_PULSE.get()),
								() -> new GuardAbility(rangedSpecial("bulwark", 20, 6, 14, 520, 0.0, 24.0, 5), 330.0f, 0.25f, 200, 70, ParticleTypes.END_ROD, ModSounds.BULWARK_RAISE.get(), ModSounds.BULWARK_BREAK.get()),
								() -> new RallyAbility(rangedSpecial("last_stand", 30, 8, 22, 900, 0.0, 30.0, 4), CreatureRegistry.mobType("fallen_royal_guard"), 4, 4.5, 0.5, 300, ParticleTypes.END_ROD, ModSounds.LAST_STAND_SEAL.get(), ModSounds.LAST_STAND_RELEASE.get()))
						.build());

		// The member list holds eight ids, and the boss id is passed as its own argument rather
		// than as part of that list. Each of the eight matches a definition above:
		// fallen_royal_guard, corrupted_knight, monarchs_beast, fallen_mage, royal_executioner,
		// fallen_commander, valgor_the_royal_executioner and nerak_the_fallen_general. Together
		// with aetheryn_the_fallen_sovereign, they cover all nine definitions. The entry carries
		// two display names, one French and one English, after the shared ID.
		ContentIndex.register(new DungeonEntry(ID, "Trône du Monarque Déchu", "Throne of the Fallen Monarch",
				RANK, 165, 180,
				List.of("fallen_royal_guard", "corrupted_knight", "monarchs_beast", "fallen_mage",
						"royal_executioner", "fallen_commander", "valgor_the_royal_executioner", "nerak_the_fallen_general"),
				"aetheryn_the_fallen_sovereign", true));
	}
}
