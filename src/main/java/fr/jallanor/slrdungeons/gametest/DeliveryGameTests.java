package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.QuestSignals;
import fr.jallanor.slrdungeons.social.Deliveries;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A parcel carries its quest signal through a save, waits for a hunter
 * who is not there, and raises the signal when it is paid.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class DeliveryGameTests {

    /** What the signal tap heard, keyed by hunter. */
    private static final Map<UUID, List<String>> HEARD = new ConcurrentHashMap<>();
    /**
     * Guards listen() so the tap is registered once, however many tests call it. A second
     * registration would record each signal twice and break the exact-list check below.
     */
    private static final AtomicBoolean LISTENING = new AtomicBoolean();

    private DeliveryGameTests() {}

    /** Listen once, for every test. The tap stays for the world's life;
     * each test reads what it heard against its own hunter. */
    private static void listen() {
        // Only the first caller wins the compare-and-set and registers the tap.
        if (LISTENING.compareAndSet(false, true)) {
            QuestSignals.listen((hunter, signal, subject, amount) -> {
                // Only event_won signals are kept; any other signal a hunter raises never reaches
                // HEARD.
                if ("event_won".equals(signal)) {
                    // computeIfAbsent keeps a single list per hunter, created on his first heard
                    // signal.
                    HEARD.computeIfAbsent(hunter.getUUID(), id -> new CopyOnWriteArrayList<>()).add(subject);
                }
            });
        }
    }

    /** The parcel sent when an invasion was won while the fighter was away. */
    private static Deliveries.Parcel wonAway() {
        // Built anew on each call, so every deliver below gets its own parcel. It names the
        // event_won signal with the subject invasion, which the tests read back.
        return new Deliveries.Parcel(0, List.of(),
                null, "message.slrdungeons.event.invasion.won_away", List.of("#dungeon.slrdungeons.grey_fang_cave"),
                "event_won", "invasion");
    }

    /** A won event for a hunter nobody can see waits for him; a parcel
     * paid to a hunter standing here is heard by the signal tap. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void aWinOwedToAnAbsentFighterKeepsItsSignal(GameTestHelper helper) {
        // Must run before any parcel is paid, or the paid parcel's signal goes unheard.
        listen();
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The signal and its subject survive a save.
            RegistryAccess registries = helper.getLevel().registryAccess();
            // A round trip through NBT; the signal and its subject must come back unchanged.
            CompoundTag saved = Deliveries.writeParcel(wonAway(), registries);
            Deliveries.Parcel read = Deliveries.readParcel(saved, registries);
            helper.assertValueEqual(read.signal(), "event_won", "the signal a saved parcel carries");
            helper.assertValueEqual(read.signalSubject(), "invasion", "the signal's subject after a save");
            // A parcel written before signals travelled carries none.
            saved.remove("signal");
            saved.remove("signal_subject");
            helper.assertTrue(Deliveries.readParcel(saved, registries).signal() == null,
                    "a parcel saved before signals travelled read back carrying one");

            // A random UUID matches no player on the server, so the parcel cannot be paid and must
            // wait.
            UUID away = UUID.randomUUID();
            helper.assertFalse(Deliveries.deliver(helper.getLevel().getServer(), away, wonAway()),
                    "a parcel for a hunter nobody can see was paid on the spot");
            // Exactly one is waiting, since the fresh UUID had nothing queued before.
            helper.assertValueEqual(Deliveries.waiting(helper.getLevel().getServer(), away), 1,
                    "parcels waiting for the absent fighter");

            helper.assertTrue(Deliveries.deliver(helper.getLevel().getServer(), hunter.getUUID(), wonAway()),
                    "a parcel for a hunter standing here was not paid");
            // The exact list also proves the signal was heard once. The empty default makes a
            // missing entry fail the comparison instead of throwing.
            helper.assertValueEqual(HEARD.getOrDefault(hunter.getUUID(), List.of()), List.of("invasion"),
                    "what the paid parcel said for the hunter");
        }, hunter);
    }
}
