/*
 * Tests the combat feel against a live server through TestHost. Each test turns the dodge, parry
 * and damage-number game rules on, heals the dev player and puts them at rest at a fixed spot.
 * Most tests then summon a dungeon creature a set distance along +Z with summonInFront and send
 * the client packets FeelNetwork defines. They read back the player's health and motion, the
 * creature's motion, the packets sent to the client, or the translation keys a dev verb answers
 * with. After each test the creature is discarded, feel preferences go back to all on and Dev is
 * deopped, so a test that switched numbers off does not leave them off.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The combat feel (dodge roll, parry and posture, damage numbers, the feel dev verbs). */
class FeelJobsTest {

    /**
     * Set only by tests that summon. JUnit makes a new instance per test by default, so it starts
     * null in tests that summon nothing.
     */
    private DungeonMobEntity creature;

    @BeforeEach
    void standStill() {
        ServerPlayer dev = TestHost.player();
        // The gamerule and summon lines need operator rights; cleanUp takes them back with deop.
        TestHost.type("op Dev");
        TestHost.type("gamerule slrDodgeRoll true");
        TestHost.type("gamerule slrParry true");
        TestHost.type("gamerule slrDamageNumbers true");
        // Full health gives every health comparison a known start, whatever damage an earlier test
        // left.
        dev.setHealth(dev.getMaxHealth());
        // Stand on the floor of a spot of our own, facing south (+Z), where the creatures are put.
        dev.moveTo(200.5, 0, 200.5, 0f, 0f);
        // Motion is zeroed so the dodge tests read velocity the roll added, not leftover movement;
        // the rule-off test expects x to stay at exactly 0.
        dev.setDeltaMovement(0, 0, 0);
    }

    @AfterEach
    void cleanUp() {
        // Null when the test summoned nothing, as in dodgeRollRuleOffRefusesTheRoll.
        if (creature != null) {
            creature.discard();
        }
        // The damage-number test sends FeelPrefs(false, true, true) to stop dealt numbers; this
        // puts all three flags back on.
        TestHost.sendToServer(new FeelNetwork.FeelPrefs(true, true, true));
        TestHost.type("deop Dev");
    }

    /** Summons a creature {@code dz} blocks in front of the player and returns it. */
    static DungeonMobEntity summonInFront(String id, double dz) {
        ServerPlayer dev = TestHost.player();
        // Locale.ROOT keeps the decimal point a dot under any default locale. For example, a
        // player at 200.5, 0, 200.5 with dz 1.5 gives "summon slrdungeons:goblin_fighter 200.50
        // 0.00 202.00".
        TestHost.type(String.format(java.util.Locale.ROOT, "summon slrdungeons:%s %.2f %.2f %.2f",
                id, dev.getX(), dev.getY(), dev.getZ() + dz));
        DungeonMobEntity found = null;
        // Matches on definition id and on Z within 0.01 of the target. If several match, such as a
        // survivor from an earlier test at the same spot, the highest entity id wins, and the game
        // hands out ids in increasing order.
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity instanceof DungeonMobEntity mob && mob.isAlive() && mob.definition().id().equals(id)
                    && Math.abs(mob.getZ() - (dev.getZ() + dz)) < 0.01 && (found == null || mob.getId() > found.getId())) {
                found = mob;
            }
        }
        assertTrue(found != null, "summoned " + id);
        return found;
    }

    private void hitBy(Entity attacker, float amount) {
        // Clearing the hurt cooldown lets back-to-back calls each land instead of being soaked up
        // by the previous blow's immunity frames.
        TestHost.player().invulnerableTime = 0;
        // Naming the creature's UUID as the source makes the blow come from that creature, which
        // the parry needs to push it back.
        TestHost.type("damage Dev " + amount + " mob_attack by " + attacker.getUUID());
    }

    @Test
    void dodgeRollAvoidsBlowsForItsWindow() {
        ServerPlayer dev = TestHost.player();
        creature = summonInFront("goblin_fighter", 1.5);
        TestHost.ticks(30);
        // clientbound collects the packets sent to the client while the request runs. Direction
        // (1, 0) rolls east, so x velocity above 0.5 shows the roll.
        List<CustomPacketPayload> sent = TestHost.clientbound(
                () -> TestHost.sendToServer(new FeelNetwork.DodgeRequest(1f, 0f)));
        assertTrue(dev.getDeltaMovement().x > 0.5, "rolled east: " + dev.getDeltaMovement());
        assertTrue(sent.stream().anyMatch(p -> p instanceof FeelNetwork.DodgeFx), "dodge fx sent: " + sent);
        float before = dev.getHealth();
        // This blow comes right after the roll, inside its window; the one after ten more ticks
        // falls outside.
        hitBy(creature, 4f);
        assertEquals(before, dev.getHealth(), 0.001, "a blow inside the roll is avoided");
        TestHost.ticks(10);
        before = dev.getHealth();
        hitBy(creature, 4f);
        assertTrue(dev.getHealth() < before, "a blow after the window lands");
    }

    @Test
    void dodgeRollRuleOffRefusesTheRoll() {
        ServerPlayer dev = TestHost.player();
        TestHost.ticks(30);
        TestHost.type("gamerule slrDodgeRoll false");
        // Cleared so the only messages read are the answer to this one request.
        dev.clearReceivedMessages();
        dev.setDeltaMovement(0, 0, 0);
        TestHost.sendToServer(new FeelNetwork.DodgeRequest(1f, 0f));
        assertEquals(0.0, dev.getDeltaMovement().x, 0.001, "no roll with the rule off");
        List<String> keys = new java.util.ArrayList<>();
        // Non-translatable messages map to "", so only real keys can match the refusal key.
        dev.receivedMessages().forEach(m -> keys.add(
                m.message().getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t
                        ? t.getKey() : ""));
        assertTrue(keys.contains("message.slrdungeons.feel.dodge_off"), keys.toString());
    }

    @Test
    void parryTurnsAsideOneFrontalBlowAndStaggers() {
        ServerPlayer dev = TestHost.player();
        creature = summonInFront("goblin_fighter", 1.5);
        TestHost.ticks(40);
        TestHost.sendToServer(new FeelNetwork.ParryRequest());
        float before = dev.getHealth();
        // The goblin's shield-bash lunge may still be carrying it forward; the push is read from rest.
        creature.setDeltaMovement(0, 0, 0);
        hitBy(creature, 3f);
        assertEquals(before, dev.getHealth(), 0.001, "the frontal blow is parried");
        // The creature stands on the player's +Z side, so being pushed back shows as positive Z
        // velocity.
        assertTrue(creature.getDeltaMovement().z > 0.3, "the parried creature is pushed back: " + creature.getDeltaMovement());
        // A second blow straight after the first, with no new ParryRequest, must hurt.
        hitBy(creature, 3f);
        assertTrue(dev.getHealth() < before, "one raise parries one blow only");
    }

    @Test
    void damageNumbersReachTheHunterUnlessSwitchedOff() {
        creature = summonInFront("goblin_fighter", 1.5);
        TestHost.ticks(20);
        List<CustomPacketPayload> sent = TestHost.clientbound(() -> {
            TestHost.type("damage " + creature.getUUID() + " 2 player_attack by Dev");
            // The tick runs inside the capture, so number packets the server sends during that
            // tick are counted too.
            TestHost.ticks(1);
        });
        assertTrue(dealtNumbers(sent) > 0, "a dealt number was sent: " + sent);

        // The first flag off stops dealt numbers only; the cooldown reset and 20 ticks let the
        // second blow land as a fresh hit.
        TestHost.sendToServer(new FeelNetwork.FeelPrefs(false, true, true));
        creature.invulnerableTime = 0;
        TestHost.ticks(20);
        sent = TestHost.clientbound(() -> {
            TestHost.type("damage " + creature.getUUID() + " 2 player_attack by Dev");
            TestHost.ticks(1);
        });
        assertEquals(0, dealtNumbers(sent), "numbers switched off: " + sent);
    }

    /**
     * Flattens the entries of every FeelNumbers packet and counts those of kind 0, the kind this
     * test reads as dealt damage.
     */
    private static long dealtNumbers(List<CustomPacketPayload> sent) {
        return sent.stream().filter(p -> p instanceof FeelNetwork.FeelNumbers)
                .flatMap(p -> ((FeelNetwork.FeelNumbers) p).entries().stream())
                .filter(n -> n.kind() == 0).count();
    }

    @Test
    void feelDevVerbsBreakAPostureAndDeathblow() {
        creature = summonInFront("goblin_chieftain_gruk", 3);
        // Before any posture break the first key answered must be not_broken; subList(0, 1) also
        // fails the test if nothing was answered.
        assertEquals(List.of("message.slrdungeons.dev.feel.not_broken"),
                TestHost.keys("/slrdungeons dev deathblow").subList(0, 1));
        assertTrue(TestHost.keys("/slrdungeons dev posture 100").contains("message.slrdungeons.dev.feel.posture_broken"));
        assertTrue(creature.postureBroken(), "posture broken");
        float before = creature.getHealth();
        assertTrue(TestHost.keys("/slrdungeons dev deathblow").contains("message.slrdungeons.dev.feel.deathblow"));
        // A deathblow that kills outright leaves health unreadable as a drop, so death also
        // counts.
        assertTrue(creature.getHealth() < before || !creature.isAlive(), "the deathblow struck");
        // The parry verb is only checked to answer with some key.
        assertFalse(TestHost.keys("/slrdungeons dev parry").isEmpty());
    }
}
