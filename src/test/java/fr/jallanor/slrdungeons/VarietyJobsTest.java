/*
 * Checks gate affixes, rescues and run ratings by building the scene directly: gates are summoned
 * and bound through SoloCraft's gate handler, and bosses are spawned from the mod's creature
 * registry. Results are read as translation keys from the messages the hunter received, so each
 * test clears those messages just before the step it judges. Every test begins with a living,
 * full-health player because the world is shared, and each finally block leaves the dungeon,
 * discards what it spawned and restores the rule, operator rights or position it changed.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffixes;
import fr.jallanor.slrdungeons.dungeon.variety.Rescues;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.solocraft.dungeon.DatapackDungeonGateHandler;
import net.solocraft.dungeon.ProceduralDungeonRank;
import net.solocraft.entity.DatapackGateEntity;
import net.solocraft.procedures.DungeonDimensionPlayerLeavesDimensionProcedure;

/** Gate affixes, rescues and the run rating. */
class VarietyJobsTest {

    @BeforeEach
    void livingHunter() {
        // A hunter killed by an earlier test is respawned and healed before each test.
        TestHost.alivePlayer();
    }

    /**
     * Reads keys from the player's received messages without clearing them, so a test clears first
     * and then reads only what its action produced.
     */
    private static List<String> keys(ServerPlayer player) {
        List<String> keys = new ArrayList<>();
        for (ServerPlayer.ReceivedMessage received : player.receivedMessages()) {
            collect(received.message(), keys);
        }
        return keys;
    }

    /**
     * Unlike TestHost's collector this walks siblings only, so a key passed as an argument of a
     * translatable message is not listed.
     */
    private static void collect(Component message, List<String> keys) {
        if (message.getContents() instanceof TranslatableContents translatable) {
            keys.add(translatable.getKey());
        }
        message.getSiblings().forEach(sibling -> collect(sibling, keys));
    }

    /** At a 100% rule, the first click on a gate to our dungeon stamps an affix and tells the hunter of it. */
    @Test
    void firstGateClickRollsAndShowsAffixes() {
        ServerPlayer hunter = TestHost.player();
        // Takes the first D-rank dungeon that is not a red gate; orElseThrow fails the test if the
        // content index holds none.
        DungeonEntry d = ContentIndex.dungeonList().stream()
                .filter(e -> e.rank() == DungeonRank.D && !e.redGate()).findFirst().orElseThrow();
        // At 100 percent the first click must roll an affix, so an empty result is a failure and
        // not bad luck.
        TestHost.type("gamerule slrGateModifierPercent 100");
        DatapackGateEntity gate = TestHost.gate(hunter.getX(), hunter.getY(), hunter.getZ() + 3);
        try {
            // Binding points the gate at the mod's dungeon; the gate carries no affix until its
            // first click.
            DatapackDungeonGateHandler.bind(gate, SlrDungeons.id(d.id()), ProceduralDungeonRank.D);
            assertTrue(GateAffixes.ofGate(gate).isEmpty());
            // Cleared here so the keys checked below come only from the click.
            hunter.clearReceivedMessages();
            hunter.interactOn(gate, InteractionHand.MAIN_HAND);
            assertFalse(GateAffixes.ofGate(gate).isEmpty(), "a D gate at 100% rolled no affix");
            assertTrue(keys(hunter).contains("message.slrdungeons.affix.gate"), "affix not shown: " + keys(hunter));
        } finally {
            // The rule goes back to 35 for later tests, and the hunter is brought out in case the
            // click took them into the run.
            TestHost.type("gamerule slrGateModifierPercent 35");
            DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter);
            gate.discard();
        }
    }

    /** A wounded hunter found in a run and led out through its exit is rescued. */
    @Test
    void aWoundedHunterLedOutIsRescued() {
        ServerPlayer hunter = TestHost.player();
        TestHost.type("op Dev");
        DatapackGateEntity gate = TestHost.gate(hunter.getX(), hunter.getY(), hunter.getZ() + 3);
        try {
            DatapackDungeonGateHandler.bind(gate, SlrDungeons.id("goblin_ruins"), ProceduralDungeonRank.E);
            // The console's interact verb sends the hunter through the gate, so the rescue verb
            // below places the wounded hunter inside this run.
            TestHost.type("interact " + gate.getStringUUID());
            TestHost.type("/slrdungeons dev variety rescue");
            // Looks within 16 blocks of the hunter for a mob that Rescues accepts; get(0) throws
            // if none was placed.
            Mob rookie = hunter.serverLevel().getEntitiesOfClass(Mob.class, hunter.getBoundingBox().inflate(16),
                    Rescues::isRescue).get(0);
            // Interacting with the rookie must succeed, which is what has the hunter lead them.
            assertEquals(InteractionResult.SUCCESS, hunter.interactOn(rookie, InteractionHand.MAIN_HAND));
            hunter.clearReceivedMessages();
            // Leaving through the exit with the rookie led must succeed and must produce the
            // rescue message.
            assertTrue(DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter));
            assertTrue(keys(hunter).contains("message.slrdungeons.rescue.done"), "not rescued: " + keys(hunter));
        } finally {
            // The finally block exits again so a failed assertion cannot leave the hunter inside
            // the run.
            DungeonDimensionPlayerLeavesDimensionProcedure.emergencyExit(hunter);
            gate.discard();
            TestHost.type("deop Dev");
        }
    }

    /** A hunter who fells the boss of a run in a dungeon is graded. */
    @Test
    void clearingARunIsRated() {
        ServerPlayer hunter = TestHost.player();
        ServerLevel home = hunter.serverLevel();
        // The hunter's position and level are saved so the finally block can send them home.
        double x = hunter.getX(), y = hunter.getY(), z = hunter.getZ();
        ServerLevel dungeon = TestHost.dungeonLevel();
        // Uses the first E-rank boss in the creature registry; orElseThrow fails the test if there
        // is none.
        String bossId = CreatureRegistry.all().stream()
                .filter(c -> c.rank() == DungeonRank.E && c.tier() == MobTier.BOSS).findFirst().orElseThrow().id();
        hunter.teleportTo(dungeon, 100.5, 64, 100.5, 0, 0);
        DungeonMobEntity boss = (DungeonMobEntity) CreatureRegistry.type(bossId)
                .spawn(dungeon, new BlockPos(103, 64, 100), MobSpawnType.SPAWN_EGG);
        try {
            hunter.clearReceivedMessages();
            // A million points of player-attack damage kills the boss in one hit, crediting the
            // hunter.
            boss.hurt(hunter.damageSources().playerAttack(hunter), 1_000_000);
            assertFalse(boss.isAlive());
            // The rating is only read after 200 ticks have run, so it may arrive on any tick after
            // the kill up to then.
            TestHost.ticks(200);
            assertTrue(keys(hunter).contains("message.slrdungeons.rating.header"), "no rating: " + keys(hunter));
            assertTrue(keys(hunter).contains("message.slrdungeons.rating.grade"));
        } finally {
            // Discarding the boss covers the case where the kill assertion failed and it still
            // stands.
            boss.discard();
            hunter.teleportTo(home, x, y, z, 0, 0);
        }
    }
}
