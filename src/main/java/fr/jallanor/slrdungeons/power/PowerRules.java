package fr.jallanor.slrdungeons.power;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;

/**
 * The seals on the Shadow Monarch's powers.
 *
 * <p>Any context-specific reason a shadow power must not fire is answered
 * here, instead of scattering state checks through each power's own code.</p>
 *
 * <p>A seal is a blocker predicate. Any blocker that matches the Monarch
 * seals all of the Monarch's powers for that moment. Nothing is permanent:
 * the seal ends the instant the predicate stops matching. A predicate that
 * throws is a malformed seal, not a sealed Monarch — it is skipped and
 * recorded once, never consulted as an answer.</p>
 */
public final class PowerRules {

	/**
	 * Copy-on-write, so block() may add a seal while allowed() is iterating.
	 */
	private static final List<Predicate<ServerPlayer>> BLOCKERS = new CopyOnWriteArrayList<>();
	/** Blockers whose failure has already been recorded — a broken seal warns once. */
	private static final Set<Predicate<ServerPlayer>> COMPLAINED = ConcurrentHashMap.newKeySet();

	private PowerRules() {}

	/** Registers a seal: a predicate that, while true for a Monarch, blocks every Monarch power. */
	public static void block(Predicate<ServerPlayer> blocked) {
		// A null seal is dropped silently.
		if (blocked != null) {
			BLOCKERS.add(blocked);
		}
	}

	/** Whether no seal bars this Monarch from using a power at this instant. */
	public static boolean allowed(ServerPlayer player) {
		// Spectators, dead and removed players are refused before any seal runs, so blockers never
		// see them.
		if (player == null || player.isSpectator() || !player.isAlive()
			|| player.isRemoved()) {
			return false;
		}
		for (Predicate<ServerPlayer> blocked : BLOCKERS) {
			try {
				if (blocked.test(player)) {
					return false;
				}
			} catch (RuntimeException problem) {
				// Keyed by predicate instance. The failing seal is still skipped on every call;
				// only the warning happens once.
				if (COMPLAINED.add(blocked)) {
					SlrLog.warn("a shadow power rule failed and was ignored: {}", problem.toString());
				}
			}
		}
		return true;
	}
}
