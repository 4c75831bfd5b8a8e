package fr.jallanor.slrdungeons.compat.solocraft;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Renumbers SoloCraft's legacy packet ids by packet class name, so they no
 * longer depend on the order the packets happen to be registered in.
 *
 * <p>
 * The table is rebuilt once loading is complete. Only the numbering changes,
 * so a client and a server cannot number the same packet differently.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD)
public final class LegacyChannelOrder {

	private static final String MOD = "net.solocraft.SololevelingMod";

	private static final String HANDLER = "PACKET_HANDLER";

	/** Components of SoloCraft's packet registration record. */
	private static final int COMPONENTS = 6;

	private LegacyChannelOrder() {
	}

	@SubscribeEvent
	public static void onLoadComplete(FMLLoadCompleteEvent event) {
		// enqueueWork runs the renumbering on the main thread rather than a parallel loading
		// thread.
		event.enqueueWork(LegacyChannelOrder::renumber);
	}

	/**
	 * @return how many packets were renumbered, or {@code -1} if the table could
	 *         not be read and was left as SoloCraft registered it
	 */
	public static int renumber() {
		try {
			Object channel = LegacyChannelOrder.channel();
			Map<Object, Object> byId = channel == null ? null : LegacyChannelOrder.map(channel, "byId");
			Map<Object, Object> byType = channel == null ? null : LegacyChannelOrder.map(channel, "byType");
			// An empty table is also refused, because a constructor is taken from the first
			// registration below.
			if (byId == null || byType == null || byId.isEmpty()) {
				SlrLog.warn("SoloCraft's packet table could not be read, so its numbering is left alone."
						+ " A client and a server that number it differently drop each other on login.");
				return -1;
			}

			List<Object> registrations = new ArrayList<>(byId.values());
			// Ids depend only on which packet classes exist, not on the order they were
			// registered. For example, B then A registered as 0 and 1 become A=0 and B=1 on both
			// sides.
			registrations.sort(Comparator.comparing(entry -> type(entry).getName()));

			// Every registration is assumed to be the same record, so the first one's constructor
			// builds them all.
			Constructor<?> constructor = canonical(registrations.get(0).getClass());
			constructor.setAccessible(true);

			// Both new maps are filled before the live ones are touched, so a failure inside the
			// loop leaves the table as registered.
			final Map<Object, Object> numberedById = new HashMap<>();
			final Map<Object, Object> numberedByType = new HashMap<>();
			for (int id = 0; id < registrations.size(); id++) {
				Object before = registrations.get(id);
				// The arguments follow the record's component order: id, type, encoder, decoder,
				// consumer, direction.
				Object after = constructor.newInstance(
						id, type(before), read(before, "encoder"), read(before, "decoder"),
						read(before, "consumer"), read(before, "direction"));
				numberedById.put(id, after);
				numberedByType.put(type(before), after);
			}

			// The maps are cleared and refilled rather than replaced, because the channel keeps
			// these same map objects.
			byId.clear();
			byId.putAll(numberedById);
			byType.clear();
			byType.putAll(numberedByType);

			SlrLog.info("SoloCraft's {} legacy packets renumbered by name, so a client and a server"
					+ " cannot disagree about which is which", numberedById.size());
			return numberedById.size();
		} catch (ReflectiveOperationException | RuntimeException problem) {
			// the table stays as SoloCraft registered it
			SlrLog.warn("SoloCraft's packet table was left alone ({})."
					+ " If a client is dropped on login with 'Invalid tag id', this is why.", problem.toString());
			return -1;
		}
	}

	/**
	 * SoloCraft's packet table, id to packet class name, ordered by id; empty if
	 * it could not be read.
	 */
	public static TreeMap<Integer, String> table() {
		TreeMap<Integer, String> found = new TreeMap<>();
		try {
			Object channel = LegacyChannelOrder.channel();
			Map<Object, Object> byId = channel == null ? null : LegacyChannelOrder.map(channel, "byId");
			if (byId == null) {
				return found;
			}
			for (Map.Entry<Object, Object> entry : byId.entrySet()) {
				// The cast assumes the table's keys are Integer ids; anything else is caught below
				// and gives a partial table.
				found.put((Integer) entry.getKey(), type(entry.getValue()).getName());
			}
		} catch (ReflectiveOperationException | RuntimeException problem) {
			SlrLog.debug("could not read SoloCraft's packet table: {}", problem.toString());
		}
		return found;
	}

	private static Object channel() throws ReflectiveOperationException {
		Class<?> mod = Class.forName(MOD);
		Field field = mod.getDeclaredField(HANDLER);
		field.setAccessible(true);
		return field.get(null);
	}

	@SuppressWarnings("unchecked")
	private static Map<Object, Object> map(Object channel, String name) throws ReflectiveOperationException {
		Field field = channel.getClass().getDeclaredField(name);
		field.setAccessible(true);
		Object value = field.get(channel);
		return value instanceof Map ? (Map<Object, Object>) value : null;
	}

	private static Class<?> type(Object registration) {
		return (Class<?>) read(registration, "type");
	}

	private static Object read(Object registration, String component) {
		try {
			Field field = registration.getClass().getDeclaredField(component);
			field.setAccessible(true);
			return field.get(registration);
		} catch (ReflectiveOperationException problem) {
			// Thrown as a RuntimeException, so both callers' catch blocks cover a missing
			// component.
			throw new IllegalStateException("SoloCraft's registration has no " + component, problem);
		}
	}

	private static Constructor<?> canonical(Class<?> record) {
		Constructor<?>[] all = record.getDeclaredConstructors();
		// Exactly one constructor with six parameters is accepted; anything else stops the
		// renumbering.
		if (all.length != 1 || all[0].getParameterCount() != LegacyChannelOrder.COMPONENTS) {
			throw new IllegalStateException("SoloCraft's registration is not the record this expects ("
					+ all.length + " constructor(s))");
		}
		return all[0];
	}
}
