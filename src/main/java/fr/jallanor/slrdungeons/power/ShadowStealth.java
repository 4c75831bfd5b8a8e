package fr.jallanor.slrdungeons.power;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.combat.fx.CombatFx;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.PowerNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.ParticleBatch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Shadow-step: the Monarch vanishes from every foe's eyes for a few seconds,
 * reappearing with a first strike that hits twice as hard.
 *
 * <p>Server-side the veil erases the player from the targeting of nearby mobs
 * for its whole length, and nearby players are told to treat the player as
 * veiled. The veil breaks on the Monarch's first strike — which lands doubled —
 * or on any damage the Monarch takes.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ShadowStealth {

	/** The veil's full length: 6 seconds. */
	private static final int LENGTH = 6 * 20;
	/** Multiplier on the first strike out of a shadow-step. */
	private static final float STRIKE = 2F;
	/** How far other players are told about the veil. */
	private static final double VIEWER_RANGE = 96D;
	/** How far hostiles forget us, on use and on every tick of the veil. */
	private static final double FORGET_RANGE = 48D;

	/** Veiled Monarch -> server game time the veil lifts. */
	private static final Map<UUID, Long> VEILED = new HashMap<>();
	/** Veiled Monarch -> who was told about it (the unveil only needs to reach them). */
	private static final Map<UUID, Set<UUID>> TOLD = new HashMap<>();

	private ShadowStealth() {}

	/** Full veil length in ticks — the HUD scales its countdown bar by it. */
	public static int fullLength() {
		return LENGTH;
	}

	public static int ticksLeft(ServerPlayer player) {
		Long until = player == null ? null : VEILED.get(player.getUUID());
		if (until == null) {
			return 0;
		}
		// For example, a veil used at 2000 lifts at 2120, so at 2050 left is 70.
		long left = until - player.level().getGameTime();
		// A deadline further away than a full veil is stale state, not a cloak.
		return left > 0 && left <= LENGTH ? (int) left : 0;
	}

	public static boolean veiled(ServerPlayer player) {
		return ticksLeft(player) > 0;
	}

	/** Slips the veil over the Monarch for the veil's length — server half: forget, hide, remember. */
	public static void use(ServerPlayer player, boolean free) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		// Holding is checked even when free; free skips only the seals, the cooldown check and the
		// spend.
		if (!PowerState.holds(player, ShadowPower.STEALTH)) {
			PowerState.refuse(player, "locked");
			return;
		}
		if (!free) {
			if (!PowerRules.allowed(player)) {
				PowerState.refuse(player, "sealed");
				return;
			}
			if (PowerState.cooldownLeft(player, ShadowPower.STEALTH) > 0) {
				PowerState.refuse(player, "resting");
				return;
			}
		}
		// A repeat use overwrites the deadline with a fresh 120 ticks.
		VEILED.put(player.getUUID(), level.getGameTime() + LENGTH);
		forget(level, player);
		// Tell the players nearby that the Monarch is veiled.
		hide(level, player);
		// Combat effects, when there is an audience for them.
		ParticleBatch batch = CombatFx.audience(level, player.position());
		if (batch != null) {
			// 32 steps of 0.19634 span about 6.283 radians, so the phase repeats every 32 ticks.
			double phase = (level.getGameTime() % 32L) * 0.19634D;
			CombatFx.shockwave(batch, player.position(), 1.8D);
			CombatFx.runeCircle(batch, player.position(), 0.9D, 4, phase);
			CombatFx.aftermath(batch, player.position(), 1.0D, 12);
			batch.send();
		}
		// A quick ink-like puff sells the vanishing.
		level.sendParticles(ParticleTypes.SQUID_INK, player.getX(), player.getY() + 1.0D,
			player.getZ(), 20, 0.4D, 0.8D, 0.4D, 0.02D);
		level.playSound(null, player.getX(), player.getY(), player.getZ(),
			ModSounds.FX_TELEPORT.get(), SoundSource.PLAYERS, 0.5F, 1.36F);
		if (!free) {
			PowerState.spend(player, ShadowPower.STEALTH);
		}
	}

	// ==========================================================================
	// Lifting the veil.
	// ==========================================================================

	private static void drop(ServerPlayer player) {
		// Only a veil that was actually removed sends the unveil and refreshes the HUD, so
		// repeated drops do nothing.
		if (VEILED.remove(player.getUUID()) != null) {
			unveil(player.getServer(), player.getUUID(), player.getId());
			PowerState.sendHud(player); // refresh the veil meter (now 0)
		}
	}

	/** Sends the unveil to every player still online who was told about the veil. */
	private static void unveil(@Nullable MinecraftServer server, UUID veiledId, int entityId) {
		Set<UUID> told = TOLD.remove(veiledId);
		// There is no TOLD entry when nobody was in range at use time.
		if (told == null || server == null) {
			return; // no one ever saw it, or there is no one left to tell
		}
		var draw = new PowerNetwork.StealthVeil(entityId, false);
		for (UUID viewerId : told) {
			ServerPlayer viewer = server.getPlayerList().getPlayer(viewerId);
			if (viewer != null) {
				PowerNetwork.sendVeil(viewer, draw);
			}
		}
	}

	private static void forget(ServerLevel level, ServerPlayer player) {
		for (Mob mob : level.getEntitiesOfClass(Mob.class,
			player.getBoundingBox().inflate(FORGET_RANGE),
			found -> found.getTarget() == player)) {
			mob.setTarget(null);
		}
	}

	/** Sends the veiling to every other player in range, and remembers who was told. */
	private static void hide(ServerLevel level, ServerPlayer player) {
		var veil = new PowerNetwork.StealthVeil(player.getId(), true);
		Set<UUID> told = new HashSet<>();
		for (ServerPlayer viewer : level.players()) {
			// Squared compare, strict: within 96 blocks means distanceToSqr below 9216.
			if (viewer != player && viewer.distanceToSqr(player) < VIEWER_RANGE * VIEWER_RANGE) {
				PowerNetwork.sendVeil(viewer, veil);
				told.add(viewer.getUUID());
			}
		}
		// Nobody in range leaves no entry, so unveil finds nothing to send.
		if (!told.isEmpty()) {
			TOLD.computeIfAbsent(player.getUUID(), key -> new HashSet<>()).addAll(told);
		}
	}

	// ==========================================================================
	// Veil breaks on the first strike — and that strike hits twice as hard.
	// ==========================================================================

	/** HIGH priority: the doubling applies before later damage handlers run. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onIncomingDamage(LivingIncomingDamageEvent event) {
		// Cheap exit for every damage event while nobody is veiled.
		if (VEILED.isEmpty()) {
			return;
		}
		// Strike out of the veil: double it, then unveil.
		if (event.getSource().getEntity() instanceof ServerPlayer striker
			&& event.getEntity() != striker && veiled(striker)) {
			// For example, a 6-point hit lands as 12.
			event.setAmount(event.getAmount() * STRIKE);
			if (striker.level() instanceof ServerLevel level) {
				// A slash from the striker's facing onto the victim.
				if (event.getEntity() instanceof LivingEntity struck) {
					ParticleBatch batch = CombatFx.audience(level, struck.position());
					if (batch != null) {
						CombatFx.slash(batch, struck.position().add(0D, struck.getBbHeight() * 0.6D, 0D),
							Math.toRadians(striker.getYRot()), 1.1D, Math.max(1.6D, struck.getBbWidth() * 2.2D));
						CombatFx.strike(batch, struck, null, true, (level.getGameTime() % 32L) * 0.19634D);
						batch.send();
					}
				}
				level.playSound(null, striker.getX(), striker.getY(), striker.getZ(),
					ModSounds.FX_SWEEP.get(), SoundSource.PLAYERS, 0.8F, 0.86F);
			}
			// Stealth-strike quests hear the blow: dungeon mob id, or the entity type otherwise.
			String struck = event.getEntity() instanceof DungeonMobEntity creature
				? creature.definition().id()
				: BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString();
			QuestSignals.emit(striker, "stealth_strike", struck);
			drop(striker);
			// Returning here means this event ends only the striker's veil.
			return;
		}
		// Any damage the veiled Monarch takes breaks the veil too.
		if (event.getEntity() instanceof ServerPlayer struck && veiled(struck)) {
			drop(struck);
		}
	}

	@SubscribeEvent
	public static void onServerTick(ServerTickEvent.Post event) {
		if (VEILED.isEmpty()) {
			return;
		}
		MinecraftServer server = event.getServer();
		// Iterates a copy because drop and the remove below edit VEILED inside the loop.
		for (UUID id : Map.copyOf(VEILED).keySet()) {
			ServerPlayer player = server.getPlayerList().getPlayer(id);
			if (player == null || !player.isAlive()) {
				// A veiled Monarch who is gone or dead is swept from every client
				// (-1 when the player is no longer online).
				VEILED.remove(id);
				// Sends -1 as the entity id when the player is no longer online.
				unveil(server, id, player == null ? -1 : player.getId());
				continue;
			}
			if (ticksLeft(player) <= 0) {
				drop(player);
				continue;
			}
			if (player.level() instanceof ServerLevel level) {
				// Clearing targets every tick keeps mobs that re-acquire the player from holding
				// on.
				forget(level, player);
			}
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		UUID id = event.getEntity().getUUID();
		// Unveils if either map still has the leaver, so watchers are told even when only TOLD
		// remains.
		if (VEILED.remove(id) != null || TOLD.containsKey(id)) {
			unveil(event.getEntity().getServer(), id, event.getEntity().getId());
		}
		// The leaving player no longer needs to hear about anyone else's veil.
		TOLD.values().forEach(told -> told.remove(id));
	}

	@SubscribeEvent
	public static void onServerStopping(ServerStoppingEvent event) {
		VEILED.clear();
		TOLD.clear();
	}
}
