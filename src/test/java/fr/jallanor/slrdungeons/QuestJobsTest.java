/*
 * Exercises quests and records: story steps, the gate chronicle, dungeon contracts, world quests,
 * daily and weekly goals, and the news journal. It drives them through typed commands, client
 * packets and kills, then checks translation keys, payloads and quest state. Shared static helpers
 * at the end create creatures in two ways: by the summon command, or as a dungeon spawn from the
 * creature registry. Further helpers kill them as the player and gather every translation key in
 * the chat messages the player received. The non-private helpers are visible to other tests in the
 * package. Most tests reset their quest data before and after acting, so the assertions do not
 * depend on order.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.network.ChronicleNetwork;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.StoryHandler;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Quests and records: story, chronicle, contracts, world quests, daily/weekly goals, news journal. */
class QuestJobsTest {

    /** Ten E-rank kills finish the first story quest, which pays its shards and moves the step on. */
    @Test
    void storyQuest() {
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        // Restarting puts the story at its start, so finishing the first quest moves the step to
        // 1.
        TestHost.type("/slrdungeons dev story restart");
        int points = StoryHandler.points(player);
        // Clears received messages so keysReceived only sees what the kills below produced.
        player.clearReceivedMessages();
        for (int i = 0; i < 10; i++) {
            // Ten goblin scouts, each spawned 3 blocks along x as a dungeon spawn and then killed
            // by the player.
            killAsPlayer(spawnNaturally("goblin_scout", 3));
        }
        List<String> keys = keysReceived(player);
        assertTrue(keys.contains("message.slrdungeons.story.done"), keys.toString());
        assertEquals(1, StoryHandler.step(player));
        // At least 40 more shards than the baseline, so other payments along the way do not break
        // the check.
        assertTrue(StoryHandler.points(player) >= points + 40, "the quest paid its 40 shards");
        assertTrue(TestHost.keys("/slrdungeons story").contains("message.slrdungeons.story.header"));
        TestHost.type("/slrdungeons dev story restart");
        TestHost.type("deop Dev");
    }

    /** A witnessed event tells its chapter once; only heard chapters can be replayed. */
    @Test
    void gateChronicle() {
        TestHost.type("op Dev");
        // Resetting forgets heard chapters, so red_moon cannot be played yet.
        TestHost.type("/slrdungeons dev chronicle reset");
        assertTrue(TestHost.keys("/slrdungeons chronicle play red_moon").contains("message.slrdungeons.chronicle.not_yet"));
        // The first witnessed red moon sends a Play for its chapter with replay false.
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev worldquest emit event_witnessed red_moon");
        assertTrue(sent.stream().anyMatch(p -> p instanceof ChronicleNetwork.Play play
                && play.chapter().equals("red_moon") && !play.replay()), sent.toString());
        // Emitting the same event again sends no Play at all.
        sent = TestHost.payloads("/slrdungeons dev worldquest emit event_witnessed red_moon");
        assertFalse(sent.stream().anyMatch(p -> p instanceof ChronicleNetwork.Play), "told once");
        // Once heard, the chapter can be played on request, this time with replay set.
        sent = TestHost.payloads("/slrdungeons chronicle play red_moon");
        assertTrue(sent.stream().anyMatch(p -> p instanceof ChronicleNetwork.Play play && play.replay()), sent.toString());
        TestHost.type("/slrdungeons dev chronicle reset");
        TestHost.type("deop Dev");
    }

    /** A blank contract slip rolls a contract on first use and stays in hand until it is done. */
    @Test
    void dungeonContract() {
        ServerPlayer player = TestHost.player();
        // Selecting slot 0 and putting the slip there makes the typed use command act on it.
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModItems.DUNGEON_CONTRACT.get()));
        // The first use accepts a contract and the second reports progress. The slip is still in
        // the main hand afterwards.
        assertTrue(TestHost.keys("use").contains("contract.slrdungeons.accepted"));
        assertTrue(TestHost.keys("use").contains("contract.slrdungeons.progress"));
        assertTrue(player.getMainHandItem().is(ModItems.DUNGEON_CONTRACT.get()), "an unfinished contract is kept");
        player.getInventory().setItem(0, ItemStack.EMPTY);
    }

    /** A found strange crystal opens its hidden world quest, which the quest page then lists. */
    @Test
    void worldQuests() {
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        TestHost.type("/slrdungeons dev worldquest reset");
        // Before the find, the hidden quest has status NONE.
        assertEquals(WorldQuestState.Status.NONE, WorldQuestState.of(player).status("wq_strange_crystal"));
        // Emitting item_found for the crystal must turn the quest ACTIVE.
        TestHost.type("/slrdungeons dev worldquest emit item_found slrdungeons:strange_crystal");
        assertEquals(WorldQuestState.Status.ACTIVE, WorldQuestState.of(player).status("wq_strange_crystal"));
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons worldquests");
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenWorldQuests), sent.toString());
        // The opened screen asks for its page.
        sent = TestHost.toServer(new ModNetwork.RequestWorldQuests());
        // The reply page's toString must include the quest id.
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.WorldQuestPage page
                && page.toString().contains("wq_strange_crystal")), sent.toString());
        TestHost.type("/slrdungeons dev worldquest reset");
        TestHost.type("deop Dev");
    }

    /** The daily board lists its slots, one free reroll a day, a finished quest pops up. */
    @Test
    void dailyAndWeeklyGoals() {
        TestHost.type("op Dev");
        TestHost.type("/slrdungeons dev goals reset");
        List<String> keys = TestHost.keys("/slrdungeons daily");
        // The daily board must answer with exactly 5 line keys, one per slot.
        assertEquals(5, keys.stream().filter("goals.slrdungeons.cmd.line"::equals).count(), keys.toString());
        assertTrue(keys.contains("goals.slrdungeons.cmd.reroll_ready"), keys.toString());
        // Uses the free reroll on slot 1, after which the board reports it as used.
        TestHost.type("/slrdungeons daily reroll 1");
        assertTrue(TestHost.keys("/slrdungeons daily").contains("goals.slrdungeons.cmd.reroll_used"));
        // Completing slot 1 must send a popup payload, and the board then shows that line as done.
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev goals complete 1");
        assertTrue(sent.stream().anyMatch(p -> p instanceof StatusNetwork.SystemPopup), "quest-done popup: " + sent);
        assertTrue(TestHost.keys("/slrdungeons daily").contains("goals.slrdungeons.cmd.line_done"));
        TestHost.type("/slrdungeons dev goals reset");
        TestHost.type("deop Dev");
    }

    /** A boss the hunter fells is written in their journal, which the journal command sends. */
    @Test
    void newsJournal() {
        TestHost.type("op Dev");
        int before = newsCount();
        // The boss is summoned by command 4 blocks along x and killed as the player. The journal
        // count must then grow.
        killAsPlayer(summon("goblin_chieftain_gruk", 4));
        assertTrue(newsCount() > before, "the boss kill was written in the journal");
        TestHost.type("deop Dev");
    }

    private static int newsCount() {
        // Runs the journal command, requires it to open the journal, and returns the entry count
        // of the first news page sent. If no page was sent, it returns -1.
        List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons journal");
        assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenJournal), sent.toString());
        return sent.stream().filter(p -> p instanceof ModNetwork.NewsPage).map(p -> ((ModNetwork.NewsPage) p).entries().size())
                .findFirst().orElse(-1);
    }

    static LivingEntity summon(String creature, int dx) {
        ServerPlayer player = TestHost.player();
        // Locale.ROOT keeps '.' as the decimal separator, so the command parses the coordinates,
        // each written with one decimal.
        TestHost.type(String.format(java.util.Locale.ROOT, "summon slrdungeons:%s %.1f %.1f %.1f", creature,
                player.getX() + dx, player.getY(), player.getZ()));
        LivingEntity found = null;
        // Keeps the last live entity in iteration whose type key path matches, ignoring the
        // namespace. If several match, that may not be the one just summoned.
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity instanceof LivingEntity living && living.isAlive()
                    && net.minecraft.world.entity.EntityType.getKey(entity.getType()).getPath().equals(creature)) {
                found = living;
            }
        }
        assertTrue(found != null, "summoned " + creature);
        return found;
    }

    /** A creature that enters the world as a dungeon's own spawn does (no command or egg behind it). */
    static LivingEntity spawnNaturally(String creature, int dx) {
        ServerPlayer player = TestHost.player();
        // The type comes from the creature registry and no spawn command is used. The cast below
        // expects a living type.
        Entity entity = fr.jallanor.slrdungeons.registry.CreatureRegistry.type(creature).create(TestHost.level());
        entity.moveTo(player.getX() + dx, player.getY(), player.getZ(), 0.0F, 0.0F);
        TestHost.level().addFreshEntity(entity);
        return (LivingEntity) entity;
    }

    static void killAsPlayer(LivingEntity victim) {
        ServerPlayer player = TestHost.player();
        // Hits for 10,000,000 player-attack damage credited to the player, and once more if the
        // victim survived the first hit. It must then be dead.
        victim.hurt(player.damageSources().playerAttack(player), 1.0E7F);
        if (victim.isAlive()) {
            victim.hurt(player.damageSources().playerAttack(player), 1.0E7F);
        }
        assertFalse(victim.isAlive(), "killed");
    }

    /**
     * Returns every translation key found in the player's received messages, in order.
     */
    static List<String> keysReceived(ServerPlayer player) {
        List<String> keys = new java.util.ArrayList<>();
        for (ServerPlayer.ReceivedMessage message : player.receivedMessages()) {
            collect(message.message(), keys);
        }
        return keys;
    }

    /**
     * Walks the component depth-first. A translatable component adds its key, then searches any
     * component arguments. Siblings of every component are searched as well, so keys nested inside
     * plain text are still found. Arguments that are not components add nothing.
     */
    private static void collect(net.minecraft.network.chat.Component message, List<String> keys) {
        if (message.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents translatable) {
            keys.add(translatable.getKey());
            for (Object arg : translatable.getArgs()) {
                if (arg instanceof net.minecraft.network.chat.Component inner) {
                    collect(inner, keys);
                }
            }
        }
        message.getSiblings().forEach(sibling -> collect(sibling, keys));
    }
}
