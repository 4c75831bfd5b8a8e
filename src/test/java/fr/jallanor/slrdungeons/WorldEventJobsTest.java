/*
 * Covers world events: shrines rising near the hunter, the Hwang Dongsoo encounter, the dev event
 * verbs and famous hunters answering a high-rank gate break. Tests drive them through server
 * ticks, dev commands and direct calls such as Shrines.raise and FamousHunters.maybeAnswer, then
 * check shrine state, event state, translation keys and clientbound payloads. Outcomes that may
 * take several tries are retried in bounded loops. The shared player's ranking, level, operator
 * rights and quest state are restored when a test ends.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.content.FamousHunters;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.world.event.HwangDongsoo;
import fr.jallanor.slrdungeons.world.shrine.ShrineKind;
import fr.jallanor.slrdungeons.world.shrine.Shrines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.solocraft.network.SololevelingModVariables;

/** Shrines, Hwang Dongsoo, the world-event dev verbs and the famous hunters. */
class WorldEventJobsTest {

    /**
     * The ids of every shrine in the overworld, used as a snapshot so a test can tell which
     * shrines are new.
     */
    private static Set<Integer> shrineIds() {
        Set<Integer> ids = new HashSet<>();
        Shrines.all(TestHost.level()).forEach(shrine -> ids.add(shrine.id));
        return ids;
    }

    /** A hunter seen long enough gets a shrine raised nearby, with its core standing. */
    @Test
    void shrines() {
        // The shrine rule is switched on in case an earlier test left it off.
        TestHost.type("gamerule slrShrines true");
        Set<Integer> before = shrineIds();
        Shrines.Shrine risen = null;
        // Up to 12 rounds of 600 ticks, 7,200 ticks in all, wait for a new shrine; the loop stops
        // at the first round that finds one.
        for (int round = 0; round < 12 && risen == null; round++) {
            TestHost.ticks(600);
            risen = Shrines.all(TestHost.level()).stream()
                    .filter(shrine -> !before.contains(shrine.id)).findFirst().orElse(null);
        }
        assertNotNull(risen, "no shrine rose near the hunter");
        // distSqr gives a squared block distance, so its root is taken before the range check.
        double away = Math.sqrt(risen.centre.distSqr(TestHost.player().blockPosition()));
        // A new shrine must stand between 40 and 130 blocks from the hunter; for example a squared
        // distance of 3,600 gives 60 and passes.
        assertTrue(away >= 40 && away <= 130, "shrine at " + away);
        // The core is found by its entity type id anywhere within 12 blocks of the shrine's
        // centre.
        List<Entity> cores = TestHost.level().getEntities((Entity) null, new AABB(risen.centre).inflate(12),
                entity -> EntityType.getKey(entity.getType()).equals(SlrDungeons.id("shrine_core")));
        assertFalse(cores.isEmpty(), "shrine has no core");
        // A newly risen shrine must start in the dormant state.
        assertEquals(Shrines.State.DORMANT, risen.state());
    }

    /** Called, he kneels, the hunter spares him and is paid; a choice with nobody kneeling is refused. */
    @Test
    void hwangDongsoo() {
        TestHost.type("op Dev");
        // Resetting Dongsoo first makes sure nobody is kneeling, so sparing is refused with the
        // no-choice key.
        TestHost.type("/slrdungeons dev dongsoo reset");
        assertTrue(TestHost.keys("/slrdungeons dongsoo spare").contains("message.slrdungeons.dongsoo.no_choice"));
        assertTrue(TestHost.keys("/slrdungeons dev dongsoo call").contains("message.slrdungeons.dev.dongsoo.called"));
        assertNotNull(HwangDongsoo.dongsoo(TestHost.player()), "Dongsoo not on the field");
        // The dev verb forces him to kneel, which is what makes the spare choice available.
        TestHost.type("/slrdungeons dev dongsoo kneel");
        assertTrue(HwangDongsoo.kneeling(TestHost.player()));
        List<String> keys = TestHost.keys("/slrdungeons dongsoo spare");
        assertTrue(keys.contains("message.slrdungeons.dongsoo.spared"), keys.toString());
        assertTrue(keys.contains("message.slrdungeons.dongsoo.paid"), keys.toString());
        // Sparing ends the encounter with the outcome spared and leaves it inactive.
        assertEquals("spared", HwangDongsoo.ended(TestHost.player()));
        assertFalse(HwangDongsoo.active(TestHost.player()));
        TestHost.type("/slrdungeons dev dongsoo reset");
        TestHost.type("deop Dev");
    }

    /** The dev event verbs list and awaken a standing shrine, and refuse an unknown id. */
    @Test
    void worldEventDevCommands() {
        ServerLevel level = TestHost.level();
        // The shrine is raised 600 blocks off on both x and z from the player, on the surface
        // height that the heightmap gives for that column.
        BlockPos at = TestHost.player().blockPosition().offset(-600, 0, 600);
        at = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at);
        // Shrines.raise returns null when it cannot place the shrine, which the next line turns
        // into a failure.
        Shrines.Shrine shrine = Shrines.raise(level, Shrines.data(level), TestHost.player(), ShrineKind.WARDEN, at);
        assertNotNull(shrine, "shrine could not be raised");
        TestHost.type("op Dev");
        assertTrue(TestHost.keys("/slrdungeons dev event status").contains("message.slrdungeons.dev.event.status.shrines"));
        assertTrue(TestHost.keys("/slrdungeons dev event shrine").contains("message.slrdungeons.dev.event.shrine.line"));
        // 999999 serves as an id no shrine has, so awaken must answer with the unknown key.
        assertTrue(TestHost.keys("/slrdungeons dev event shrine awaken 999999")
                .contains("message.slrdungeons.dev.event.shrine.unknown"));
        List<String> keys = TestHost.keys("/slrdungeons dev event shrine awaken " + shrine.id);
        assertTrue(keys.contains("message.slrdungeons.dev.event.shrine.awakened"), keys.toString());
        // Awakening through the dev verb moves this shrine from dormant to awake.
        assertEquals(Shrines.State.AWAKE, shrine.state());
        TestHost.type("deop Dev");
    }

    /** A famous hunter answers a high-rank break, tells hunters near it, and his board opens with a FAMOUS quest. */
    @Test
    void famousHunters() {
        ServerLevel level = TestHost.level();
        BlockPos gate = TestHost.player().blockPosition().offset(8, 0, 0);
        SololevelingModVariables.PlayerVariables vars = ShadowJobsTest.soloCraft();
        // The hunter's SoloCraft ranking and level are saved here and put back in the finally
        // block.
        String ranking = vars.ranking;
        double was = vars.Level;
        vars.ranking = "S";
        vars.Level = 120;
        TestHost.type("op Dev");
        // Reset the world quests so the board opened later starts from a known state.
        TestHost.type("/slrdungeons dev worldquest reset");
        // Cleared so that receivedKeys below lists only what the answer sent.
        TestHost.player().clearReceivedMessages();
        List<Entity> landed = List.of();
        try {
            // maybeAnswer is tried up to 40 times, stopping once an entity carrying the
            // famous-hunter tag stands within 16 blocks of the gate.
            for (int i = 0; i < 40 && landed.isEmpty(); i++) {
                FamousHunters.maybeAnswer(level, gate, DungeonRank.S);
                landed = level.getEntities((Entity) null, new AABB(gate).inflate(16),
                        entity -> entity.getPersistentData().getBoolean(FamousHunters.TAG));
            }
            assertFalse(landed.isEmpty(), "no famous hunter answered");
            List<String> keys = TestHost.receivedKeys();
            assertTrue(keys.contains("message.slrdungeons.famous_hunter.answered"), keys.toString());
            assertTrue(keys.contains("message.slrdungeons.worldquest.famous"), keys.toString());
            // Clicking the first hunter that landed must open the world quest board with the giver
            // famous.
            List<CustomPacketPayload> sent = TestHost.payloads("/slrdungeons dev click " + landed.get(0).getUUID());
            assertTrue(sent.stream().anyMatch(p -> p instanceof ModNetwork.OpenWorldQuests open
                    && open.giver().equals("famous")), sent.toString());
        } finally {
            // The landed hunters are discarded, and rank, level and quests restored, even when an
            // assertion failed.
            landed.forEach(Entity::discard);
            vars.ranking = ranking;
            vars.Level = was;
            TestHost.type("/slrdungeons dev worldquest reset");
            TestHost.type("deop Dev");
        }
    }
}
