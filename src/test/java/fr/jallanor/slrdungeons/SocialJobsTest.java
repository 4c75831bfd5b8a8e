/*
 * Exercises duels, raids, bounties, leaderboards and cinematics on the running test server, mostly
 * by typing commands as the player Dev and comparing the translation keys of the replies. Tests
 * that bring in a second player, through a Main.Session login or the console's login command,
 * remove that player in a finally block. The duel tests also teleport Dev home if the duel changed
 * their dimension or moved them more than one block, so later tests find the server as before. Dev
 * is made an op only around dev subcommands and deopped afterwards.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.duel.DuelRatings;
import fr.jallanor.slrdungeons.duel.Duels;
import fr.jallanor.slrdungeons.social.bounty.Bounties;
import fr.jallanor.slrdungeons.story.StoryHandler;
import net.minecraft.server.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Duels, raids, bounties, leaderboards and cinematics. */
class SocialJobsTest {

    /** A challenge reaches a second hunter, who accepts; the duel runs until stopped. */
    @Test
    void duels() {
        ServerPlayer dev = TestHost.player();
        // The starting position is kept so the finally block can return Dev there.
        Vec3 home = dev.position();
        TestHost.type("op Dev");
        ByteArrayOutputStream rivalOut = new ByteArrayOutputStream();
        // The second player's console output goes to rivalOut as UTF-8 with autoflush, so its side
        // of the exchange appears in the failure message.
        Main.Session rival = Main.Session.login(TestHost.server(), "Rival", new PrintStream(rivalOut, true, StandardCharsets.UTF_8));
        try {
            // Challenging oneself must be refused before the real challenge is sent.
            assertTrue(TestHost.keys("/slrdungeons duel Dev").contains("message.slrdungeons.duel.cannot.self"));
            List<String> keys = TestHost.keys("/slrdungeons duel Rival");
            assertTrue(keys.contains("message.slrdungeons.duel.sent"), keys.toString());
            rival.handle("/slrdungeons duel accept");
            // Flushing pushes the rival's output before the assertion reads rivalOut.
            rival.flush();
            assertTrue(Duels.engaged(dev) && Duels.engaged(rival.player()), rivalOut.toString(StandardCharsets.UTF_8));
            // The duel runs for 40 ticks, is stopped by the dev command, and is given 5 ticks
            // before Dev must be free.
            TestHost.ticks(40);
            TestHost.type("/slrdungeons dev duel stop");
            TestHost.ticks(5);
            assertFalse(Duels.engaged(dev));
        } finally {
            TestHost.server().getPlayerList().remove(rival.player());
            // The teleport runs only when Dev changed dimension or moved more than one block from
            // home.
            if (dev.level() != TestHost.level() || dev.position().distanceTo(home) > 1) {
                dev.teleportTo(TestHost.level(), home.x, home.y, home.z, 0F, 0F);
            }
            TestHost.type("deop Dev");
        }
    }

    /** Two hunters at the console fight a duel out; the winner's rating rises and the board lists both. */
    @Test
    void duelIsFoughtAndRated() {
        ServerPlayer dev = TestHost.alivePlayer();
        Vec3 home = dev.position();
        TestHost.type("login Bob");
        ServerPlayer bob = TestHost.server().getPlayerList().getPlayerByName("Bob");
        DuelRatings ratings = DuelRatings.get(TestHost.server());
        int before = ratings.rating(dev.getUUID());
        try {
            TestHost.type("as Bob /slrdungeons duel Dev");
            TestHost.type("/slrdungeons duel accept");
            // Waiting the countdown plus 20 ticks lets the fight begin; the 30 damage to Bob must
            // then end the duel with Dev winning within 60 ticks.
            TestHost.ticks(Duels.COUNTDOWN_TICKS + 20);
            TestHost.type("damage Bob 30");
            TestHost.ticks(60);
            assertFalse(Duels.engaged(dev));
            assertTrue(ratings.rating(dev.getUUID()) > before, "the winner's rating did not rise");
            String board = TestHost.type("/slrdungeons top duels");
            assertTrue(board.contains("Dev") && board.contains("Bob"), board);
        } finally {
            TestHost.server().getPlayerList().remove(TestHost.server().getPlayerList().getPlayer(bob.getUUID()));
            if (dev.level() != TestHost.level() || dev.position().distanceTo(home) > 1) {
                dev.teleportTo(TestHost.level(), home.x, home.y, home.z, 0F, 0F);
            }
        }
    }

    /** A forced raid is called, the status shows its warning then its fight, and stop ends it. */
    @Test
    void raids() {
        TestHost.type("op Dev");
        try {
            // A stop first clears any raid left from elsewhere; at the end the first stop must
            // report stopped and the second none, showing the raid ended.
            TestHost.type("/slrdungeons dev social raid stop");
            List<String> started = TestHost.keys("/slrdungeons dev social raid start 1 force");
            assertFalse(started.isEmpty(), "raid start said nothing");
            assertTrue(TestHost.keys("/slrdungeons raid").contains("message.slrdungeons.social.raid.status.warning"));
            // The tick output is kept for the failure message; the fight status may appear in
            // either the raw text or the keys.
            String waited = TestHost.ticks(60);
            String status = TestHost.type("/slrdungeons raid");
            assertTrue(status.contains("message.slrdungeons.social.raid.status.fight") || TestHost.keys("/slrdungeons raid")
                    .contains("message.slrdungeons.social.raid.status.fight"), waited + status);
            assertTrue(TestHost.keys("/slrdungeons dev social raid stop").contains("message.slrdungeons.dev.social.raid.stopped"));
            assertTrue(TestHost.keys("/slrdungeons dev social raid stop").contains("message.slrdungeons.dev.social.raid.none"));
        } finally {
            TestHost.type("/slrdungeons dev social raid stop");
            TestHost.type("deop Dev");
        }
    }

    /** Posting a bounty escrows the points and lists it; cancelling refunds; bad targets are refused. */
    @Test
    void bounties() {
        ServerPlayer player = TestHost.player();
        TestHost.type("op Dev");
        // The points are granted under op, and Dev is deopped before posting.
        TestHost.type("/slrdungeons dev story points 500");
        TestHost.type("deop Dev");
        assertTrue(TestHost.keys("/slrdungeons bounty post no_such_thing 50")
                .contains("message.slrdungeons.social.bounty.unknown_target"));
        int before = StoryHandler.points(player);
        List<String> keys = TestHost.keys("/slrdungeons bounty post camp 50");
        assertTrue(keys.contains("message.slrdungeons.social.bounty.posted_self"), keys.toString());
        assertEquals(before - 50, StoryHandler.points(player));
        // The open bounty with the highest id is taken as the one just posted; the inner stream
        // recomputes that maximum for every bounty it filters.
        Bounties.Bounty mine = Bounties.open(TestHost.server()).stream()
                .filter(b -> b.id() == Bounties.open(TestHost.server()).stream().mapToInt(Bounties.Bounty::id).max().orElse(-1))
                .findFirst().orElseThrow();
        assertFalse(TestHost.keys("/slrdungeons bounty list").contains("message.slrdungeons.social.bounty.empty"));
        TestHost.type("/slrdungeons bounty cancel " + mine.id());
        // Cancelling must refund the 50 escrowed points, bringing the balance back to its value
        // before posting.
        assertEquals(before, StoryHandler.points(player));
    }

    /** A bounty is paid to the other hunter who fells its boss. */
    @Test
    void bountyIsPaidToAnotherHunter() {
        ServerPlayer dev = TestHost.alivePlayer();
        TestHost.type("login Hunter");
        try {
            TestHost.type("op Hunter");
            TestHost.type("as Hunter /slrdungeons dev story points 500");
            // Hunter posts on a boss type; the key is posted here, where Dev's own post in the
            // previous test answered posted_self.
            List<String> keys = TestHost.keys("as Hunter /slrdungeons bounty post alpha_grey_fang 50");
            assertTrue(keys.contains("message.slrdungeons.social.bounty.posted"), keys.toString());
            net.minecraft.world.entity.Entity boss = TestHost.summon("slrdungeons:alpha_grey_fang",
                    dev.getX() + 3, dev.getY(), dev.getZ());
            // Dev kills the boss summoned 3 blocks east, and the payout key must appear in the
            // reply to Dev's damage command.
            keys = TestHost.keys("damage " + boss.getUUID() + " 100000 player_attack by Dev");
            assertTrue(keys.contains("message.slrdungeons.social.bounty.paid"), keys.toString());
        } finally {
            TestHost.server().getPlayerList().remove(TestHost.server().getPlayerList().getPlayerByName("Hunter"));
        }
    }

    /** A recorded result shows on its board; an unknown board is refused. */
    @Test
    void leaderboards() {
        TestHost.type("op Dev");
        // The dev command records a tower result for Ghostclimber, which the public board must
        // then list.
        TestHost.type("/slrdungeons dev social board tower Ghostclimber 777");
        TestHost.type("deop Dev");
        String board = TestHost.type("/slrdungeons top tower");
        assertTrue(board.contains("Ghostclimber"), board);
        assertTrue(TestHost.keys("/slrdungeons top tower").contains("message.slrdungeons.social.top.value.tower"));
        assertTrue(TestHost.keys("/slrdungeons top nowhere").contains("message.slrdungeons.social.top.unknown"));
    }

    /** A hunter who turned cinematics off is refused a scene; turned back on, it plays. */
    @Test
    void cinematics() {
        ServerPlayer player = TestHost.player();
        TestHost.type("op Dev");
        try {
            // With cinematics off, wants must be false and the dev clear scene must be refused.
            TestHost.type("/slrdungeons cinematics off");
            assertFalse(Cinematics.wants(player));
            assertTrue(TestHost.keys("/slrdungeons dev cinematic clear").contains("message.slrdungeons.cinematics.dev.refused"));
            assertTrue(TestHost.keys("/slrdungeons cinematics on").contains("message.slrdungeons.cinematics.on"));
            List<String> keys = TestHost.keys("/slrdungeons dev cinematic clear");
            assertTrue(keys.contains("message.slrdungeons.cinematics.dev.played"), keys.toString());
        } finally {
            TestHost.type("/slrdungeons cinematics on");
            // Cinematics are turned back on and 200 ticks are given for the scene played above to
            // run before Dev is deopped.
            TestHost.ticks(200);
            TestHost.type("deop Dev");
        }
    }
}
