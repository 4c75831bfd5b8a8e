package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.dungeon.runtime.DungeonInstanceSavedData;
import net.solocraft.dungeon.runtime.DungeonSiteAllocator;
import net.solocraft.entity.DatapackGateEntity;

/** Jobs 12-17: gates seeded near hunters, their look, their sites, rank access, bindings and instance upkeep. */
class GateJobsTest {

    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /** A gate placed by hand (as with SoloCraft's gate egg), so it keeps the dungeon it is bound to. */
    private static DatapackGateEntity gate(double x, double z) {
        DatapackGateEntity gate = (DatapackGateEntity) TestHost.summon("sololeveling:datapack_gate", x, 64, z);
        DatapackDungeonGateHandler.initializeSpawn(gate, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG);
        return gate;
    }

    private static DungeonEntry ours(DungeonRank rank, boolean red) {
        return ContentIndex.dungeonList().stream().filter(d -> d.rank() == rank && d.redGate() == red)
                .findFirst().orElseThrow();
    }

    private static Set<UUID> gates() {
        return TestHost.level().getEntitiesOfClass(DatapackGateEntity.class,
                TestHost.player().getBoundingBox().inflate(1000)).stream().map(Entity::getUUID).collect(Collectors.toSet());
    }

    /** Job 12: with seeding on, the world keeps opening gates to our dungeons near the hunter. */
    @Test
    void gatesAreSeededNearTheHunter() {
        Set<UUID> before = gates();
        TestHost.type("gamerule slrGateMinutes 1");
        try {
            TestHost.ticks(12_000);
        } finally {
            TestHost.type("gamerule slrGateMinutes 8");
        }
        List<DatapackGateEntity> seeded = TestHost.level().getEntitiesOfClass(DatapackGateEntity.class,
                TestHost.player().getBoundingBox().inflate(1000), g -> !before.contains(g.getUUID()));
        assertFalse(seeded.isEmpty(), "no gate seeded in 10 minutes at one a minute");
        assertTrue(seeded.stream().anyMatch(g -> DatapackDungeonGateHandler.binding(g)
                .map(id -> id.getNamespace().equals("slrdungeons")).orElse(false)), "seeded gates lead elsewhere");
        seeded.forEach(Entity::discard);
    }

    /** Job 13: a gate gets the vortex texture, and red once it leads to one of our Red Gates. */
    @Test
    void gateLooksMatchTheirDungeon() {
        DatapackGateEntity gate = gate(-200, 200);
        assertEquals("portalgate2", gate.getTexture());
        DungeonEntry red = ours(DungeonRank.A, true);
        DatapackDungeonGateHandler.bind(gate, SlrDungeons.id(red.id()), ProceduralDungeonRank.A);
        TestHost.ticks(200);
        assertEquals("portalgatered", gate.getTexture());
        gate.discard();
    }

    /** Job 14: a gate that is killed hands its booked dungeon site back to the pool. */
    @Test
    void removedGateGivesItsSiteBack() {
        DatapackGateEntity gate = gate(-210, 200);
        BlockPos site = DungeonSiteAllocator.claim(TestHost.level(), "sololeveling:gates", gate.getUUID());
        gate.kill();
        TestHost.ticks(30);
        assertTrue(gate.isRemoved());
        UUID next = UUID.randomUUID();
        try {
            assertEquals(site, DungeonSiteAllocator.claim(TestHost.level(), "sololeveling:gates", next));
        } finally {
            DungeonSiteAllocator.release(TestHost.level(), "sololeveling:gates", next);
        }
    }

    /** Job 15: an E-rank hunter is turned away from an S gate, but may enter one rank above their own. */
    @Test
    void rankGateTurnsAwayUnderRankedHunters() {
        ServerPlayer hunter = TestHost.player();
        DatapackGateEntity high = gate(hunter.getX() + 2, hunter.getZ());
        DatapackDungeonGateHandler.bind(high, SlrDungeons.id(ours(DungeonRank.S, false).id()), ProceduralDungeonRank.S);
        hunter.clearReceivedMessages();
        hunter.interactOn(high, InteractionHand.MAIN_HAND);
        assertTrue(keysSent(hunter).contains("message.slrdungeons.gate.rank"), "not turned away: " + keysSent(hunter));
        high.discard();

        DatapackGateEntity near = gate(hunter.getX() - 2, hunter.getZ());
        DatapackDungeonGateHandler.bind(near, SlrDungeons.id(ours(DungeonRank.D, false).id()), ProceduralDungeonRank.D);
        hunter.clearReceivedMessages();
        hunter.interactOn(near, InteractionHand.MAIN_HAND);
        assertFalse(keysSent(hunter).contains("message.slrdungeons.gate.rank"), "a D gate refused an E hunter");
        near.discard();
    }

    private static List<String> keysSent(ServerPlayer player) {
        return player.receivedMessages().stream().map(m -> m.message().getContents())
                .filter(c -> c instanceof net.minecraft.network.chat.contents.TranslatableContents)
                .map(c -> ((net.minecraft.network.chat.contents.TranslatableContents) c).getKey()).toList();
    }

    /** Job 16: a hunter still bound to a dungeon while standing in the overworld is released after the grace. */
    @Test
    void staleBindingIsReleased() {
        ServerPlayer hunter = TestHost.player();
        hunter.getPersistentData().putString("slr_dungeon_instance", UUID.randomUUID().toString());
        hunter.clearReceivedMessages();
        TestHost.ticks(300);
        assertEquals("", hunter.getPersistentData().getString("slr_dungeon_instance"), "binding kept");
        assertTrue(keysSent(hunter).contains("message.slrdungeons.gate.unbound"), "release not told");
    }

    /** Job 17: the sweep drops cleared empty instances and long-abandoned ones, and keeps a fresh one. */
    @Test
    void housekeepingPrunesDeadInstances() {
        var level = TestHost.level();
        DungeonInstanceSavedData data = DungeonInstanceSavedData.get(TestHost.server());
        long now = level.getGameTime();
        var done = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now, 5, false));
        done.setCompleted(true);
        var abandoned = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now - 200_000, 5, false));
        abandoned.occupiedVolumes().add(new DungeonInstanceSavedData.Bounds(new BlockPos(900_000, 0, 900_000),
                new BlockPos(900_050, 40, 900_050)));
        var fresh = data.add(new DungeonInstanceSavedData.Instance(UUID.randomUUID(), SlrDungeons.id("goblin_ruins"),
                level.dimension(), now, 5, false));
        fresh.addParticipant(UUID.randomUUID());
        TestHost.ticks(6_001);
        assertTrue(data.getInstance(done.id()).isEmpty(), "completed empty instance kept");
        assertTrue(data.getInstance(abandoned.id()).isEmpty(), "abandoned instance kept");
        assertNotEquals(java.util.Optional.empty(), data.getInstance(fresh.id()), "fresh instance pruned");
        data.remove(fresh.id());
    }
}
