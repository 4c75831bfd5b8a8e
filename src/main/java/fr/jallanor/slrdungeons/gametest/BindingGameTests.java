package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.dungeon.OfflineInstances;
import fr.jallanor.slrdungeons.dungeon.access.DungeonBinding;

import java.util.UUID;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The dungeon binding on a server.
 *
 * <p>The first test checks that the bound instance and the adrift clock survive the
 * player clone made on an End return. The second checks that a hunter who logged out
 * inside an instance protects it until they log back in.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class BindingGameTests {

    /**
     * Persistent-data keys written to the old player and read back from the new one.
     */
    private static final String INSTANCE = "slr_dungeon_instance";
    private static final String ADRIFT_SINCE = "slrdungeons_binding_adrift_since";

    private BindingGameTests() {}

    /** Both halves of a clone, read after it. */
    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void anEndReturnKeepsTheDungeonBinding(GameTestHelper helper) {
        // Two separate mock players stand for the entity before the clone and the one that
        // replaces it.
        ServerPlayer before = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        ServerPlayer after = GameTestSupport.mockHunter(helper, GameType.SURVIVAL,
                GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The instance the hunter is bound to, and the adrift clock against it.
            String instance = UUID.randomUUID().toString();
            before.getPersistentData().putString(INSTANCE, instance);
            // Nonzero, so a value that was not carried over reads back as getLong's default of 0
            // and fails the check.
            before.getPersistentData().putLong(ADRIFT_SINCE, 1234L);

            // wasDeath is false, as for a return from the End rather than a respawn.
            DungeonBinding.onPlayerCloned(new PlayerEvent.Clone(after, before, false));

            helper.assertValueEqual(after.getPersistentData().getString(INSTANCE), instance,
                    "the instance a hunter came back from the End bound to");
            helper.assertValueEqual(after.getPersistentData().getLong(ADRIFT_SINCE), 1234L,
                    "the adrift clock across the End's clone");
        }, before, after);
    }

    /**
     * A hunter who logged off inside an instance keeps it protected from the sweep, and
     * their login hands it back.
     */
    @GameTest(template = "gametest/platform")
    public static void aLogoutInsideProtectsTheInstanceUntilLogin(GameTestHelper helper) {
        // Built directly rather than taken from the level, so the emptiness check does not depend
        // on what the world has recorded.
        OfflineInstances data = new OfflineInstances();
        UUID hunter = UUID.randomUUID();
        UUID instance = UUID.randomUUID();

        helper.assertTrue(data.protectedInstances().isEmpty(),
                "a fresh record already protects something");
        data.record(hunter, instance);
        helper.assertTrue(data.protectedInstances().contains(instance),
                "a hunter who logged off inside protects nothing");
        // The login: the claim on the instance is over.
        data.forget(hunter);
        helper.assertTrue(data.protectedInstances().isEmpty(),
                "a login did not hand the instance back to the sweep");
        // Everything above is synchronous, so the test can succeed at once without waiting for
        // ticks.
        helper.succeed();
    }
}
