/*
 * Covers progression around the same operator player: ascension, titles and their display, kill
 * XP, the chat rank badge, the Codex and rewards waiting for inventory room. setUp grants op,
 * moves the player to the fixed point (700.5, 0, 700.5) and saves the ranking string from
 * ShadowJobsTest.soloCraft(). tearDown puts that ranking back, discards dungeon mobs near the
 * point and revokes op. Tests write and read that object's ranking, Xp and Level fields directly,
 * so without the saved ranking one test's rank would carry into the next.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.Ascension;
import fr.jallanor.slrdungeons.progress.AscensionHandler;
import fr.jallanor.slrdungeons.progress.Title;
import fr.jallanor.slrdungeons.progress.TitleHandler;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.event.EventHooks;

/** Ascension, titles and their display, kill XP, the chat rank badge, the Codex, waiting rewards. */
class ProgressJobsTest {

    /**
     * The block-centre coordinates (.5) where the player stands and near which cleanup looks for
     * mobs.
     */
    private static final double X = 700.5;
    private static final double Z = 700.5;

    /**
     * Ranking saved before each test and restored after it.
     */
    private String ranking;

    @BeforeEach
    void setUp() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("op Dev");
        dev.moveTo(X, 0, Z, 0f, 0f);
        ranking = ShadowJobsTest.soloCraft().ranking;
    }

    @AfterEach
    void tearDown() {
        ShadowJobsTest.soloCraft().ranking = ranking;
        for (Entity entity : TestHost.level().getAllEntities()) {
            // A squared distance under 64 × 64 = 4096 means within 64 blocks of the fixed point.
            if (entity instanceof DungeonMobEntity && entity.distanceToSqr(X, 0, Z) < 64 * 64) {
                entity.discard();
            }
        }
        TestHost.type("deop Dev");
    }

    @Test
    void ascensionClimbsToSRankOnTheLicence() {
        ServerPlayer dev = TestHost.player();
        // After rank S is set, 101 ticks pass so ascension can catch up. The rung must reach at
        // least S_RANK.
        ShadowJobsTest.soloCraft().ranking = "S";
        TestHost.ticks(101);
        assertTrue(AscensionHandler.of(dev).ordinal() >= Ascension.S_RANK.ordinal(), "rung " + AscensionHandler.of(dev));
        // Dropping the licence back to E must not lower the rung already reached.
        ShadowJobsTest.soloCraft().ranking = "E";
        TestHost.ticks(101);
        assertTrue(AscensionHandler.of(dev).ordinal() >= Ascension.S_RANK.ordinal(), "rungs are never lost");
    }

    @Test
    void titleWornGivesItsBonus() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("/slrdungeons dev title storm_rider");
        assertTrue(TitleHandler.earned(dev).contains(Title.STORM_RIDER));
        // Read right after the grant, and only used in the failure message.
        double speed = dev.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        TestHost.type("/slrdungeons title clear");
        // The base speed with no title worn. The later check must beat it.
        double bare = dev.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED);
        TestHost.type("/slrdungeons title storm_rider");
        assertEquals(Title.STORM_RIDER, TitleHandler.worn(dev));
        assertTrue(dev.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.MOVEMENT_SPEED) > bare,
                "the worn title's bonus (" + speed + ")");
        TestHost.type("/slrdungeons title clear");
    }

    /** Bare title answers from the titles earned and marks the worn one; the title display leaves that node alone. */
    @Test
    void bareTitleNamesTheWornTitle() {
        TestHost.type("/slrdungeons dev title storm_rider");
        TestHost.type("/slrdungeons title storm_rider");
        // The bare command's reply marks the worn title with a leading " > ".
        String said = TestHost.type("/slrdungeons title");
        TestHost.type("/slrdungeons title clear");
        assertTrue(said.contains(" > Storm Rider"), said);
    }

    @Test
    void titleDisplayWearsAGrantedHunterTitle() {
        ServerPlayer dev = TestHost.player();
        // A title the player was never granted is refused with the not-owned key.
        assertTrue(TestHost.keys("/slrdungeons title wear t2_unowned").contains("message.slrdungeons.social.title.not_owned"));
        TestHost.type("/slrdungeons dev social title grant Dev t2_tester");
        assertTrue(HunterTitles.has(dev, "t2_tester"));
        assertTrue(TestHost.keys("/slrdungeons title wear t2_tester").contains("message.slrdungeons.social.title.worn"));
        assertEquals("t2_tester", HunterTitles.shown(dev));
        // The keys from a chat line include the title's translation key when the name carries it.
        assertTrue(TestHost.keys("say hi").contains("title.slrdungeons.t2_tester"), "the chat name shows no title");
        TestHost.type("/slrdungeons title hide");
        // After hide, shown may be null or empty. Null is mapped to "" so either passes.
        assertEquals("", HunterTitles.shown(dev) == null ? "" : HunterTitles.shown(dev));
    }

    @Test
    void killXpIsPaidForEarnedKillsOnly() {
        ServerPlayer dev = TestHost.player();
        // XP baseline. A summon made by command must leave it unchanged, within a 0.0001 tolerance
        // for doubles.
        double xp = ShadowJobsTest.soloCraft().Xp;
        kill(ShadowJobsTest.summon("goblin_fighter", 2));
        assertEquals(xp, ShadowJobsTest.soloCraft().Xp, 0.0001, "a commanded summon pays nothing");

        DungeonMobEntity wild = (DungeonMobEntity) BuiltInRegistries.ENTITY_TYPE
                .get(SlrDungeons.id("goblin_fighter")).create(TestHost.level());
        wild.moveTo(X, 0, Z + 2, 0f, 0f);
        // SoloCraft gives creatures met in the open world their level.
        net.solocraft.dungeon.runtime.DungeonLevelHelper.setEntityLevel(wild, 10);
        // Finishes the spawn as NATURAL, with no extra spawn data, so the mob counts as wild
        // rather than summoned.
        EventHooks.finalizeMobSpawn(wild, TestHost.level(), TestHost.level().getCurrentDifficultyAt(wild.blockPosition()),
                MobSpawnType.NATURAL, null);
        TestHost.level().addFreshEntity(wild);
        // The level is kept too, because the assertion below passes if either XP or level rose.
        double levelBefore = ShadowJobsTest.soloCraft().Level;
        kill(wild);
        assertTrue(ShadowJobsTest.soloCraft().Xp > xp || ShadowJobsTest.soloCraft().Level > levelBefore,
                "a wild kill pays XP");
    }

    private static void kill(Entity victim) {
        // The vanilla damage command deals 10000 player_attack damage attributed to the test
        // player, so the kill is credited to them.
        TestHost.type("damage " + victim.getUUID() + " 10000 player_attack by Dev");
    }

    /** A chat line reaches another player with the speaker's rank badge, unless the rule turns it off. */
    @Test
    void chatCarriesTheRankBadge() {
        // Rank B makes the expected badge "[B]".
        ShadowJobsTest.soloCraft().ranking = "B";
        // A second player logs in so that someone else hears the chat line.
        TestHost.type("login Bob");
        try {
            String heard = TestHost.type("say hello");
            // The line as the second player hears it must carry the badge between the name and the
            // text.
            assertTrue(heard.contains("[Bob] [chat] <Dev> [B] hello"), heard);
            TestHost.type("gamerule slrChatRank false");
            heard = TestHost.type("say hello");
            assertTrue(heard.contains("[Bob] [chat] <Dev> hello"), heard);
        } finally {
            TestHost.type("gamerule slrChatRank true");
            // Removes the second player in finally, so a failed assertion does not leave them
            // online.
            TestHost.server().getPlayerList().remove(TestHost.server().getPlayerList().getPlayerByName("Bob"));
        }
    }

    @Test
    void codexPagePaysOnceAndShowsOnItsScreen() {
        // Clears paid pages so the first codex claim below is paid.
        TestHost.type("/slrdungeons dev goals unpay");
        List<String> paid = TestHost.keys("/slrdungeons dev goals codex blood_catacombs");
        assertTrue(paid.contains("goals.slrdungeons.codex.page_done"), paid.toString());
        assertFalse(TestHost.keys("/slrdungeons dev goals codex blood_catacombs").contains("goals.slrdungeons.codex.page_done"),
                "a page is paid once");
        // Captures what the server sends back while the Codex request is handled.
        List<CustomPacketPayload> sent = TestHost.clientbound(() -> TestHost.sendToServer(new ModNetwork.RequestCodex()));
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.CodexPage page
                && page.entries().stream().anyMatch(e -> e.toString().contains("blood_catacombs"))), sent.toString());
    }

    @Test
    void pendingRewardWaitsForRoomInTheInventory() {
        ServerPlayer dev = TestHost.player();
        var inventory = dev.getInventory();
        // Slots 0 to 35 are filled with full stacks of 64 arrows each, leaving no room for a
        // reward.
        for (int slot = 0; slot < 36; slot++) {
            inventory.setItem(slot, new ItemStack(Items.ARROW, 64));
        }
        TestHost.type("/slrdungeons dev goals unpay");
        List<String> keys = TestHost.keys("/slrdungeons dev goals codex chaos_cathedral");
        // With no room, the reward is held back and the waiting key is sent.
        assertTrue(keys.contains("message.slrdungeons.reward.waiting"), keys.toString());
        for (int slot = 0; slot < 36; slot++) {
            inventory.setItem(slot, ItemStack.EMPTY);
        }
        // After the inventory is emptied, 41 ticks pass for the waiting reward to be handed over.
        TestHost.ticks(41);
        boolean delivered = false;
        for (int slot = 0; slot < 36; slot++) {
            // Any non-empty slot among the 36 counts as the delivery.
            delivered |= !inventory.getItem(slot).isEmpty();
        }
        assertTrue(delivered, "the waiting reward was handed over");
        for (int slot = 0; slot < 36; slot++) {
            inventory.setItem(slot, ItemStack.EMPTY);
        }
    }
}
