/*
 * Exercises the mod's chat commands through the test host. Typed lines come back either as printed
 * output or, through TestHost.keys, as the translation keys of the replies. Operator-only commands
 * run after "op Dev", and "deop Dev" follows in finally, so later tests meet a plain player.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import net.minecraft.world.phys.AABB;

/** The dev authoring suite and the player information commands. */
class CommandJobsTest {

    @BeforeEach
    void livingHunter() {
        TestHost.alivePlayer();
    }

    /** An operator's {@code dev mob} puts the named creature, at the asked level, in front of them. */
    @Test
    void devMobSpawnsTheNamedCreature() {
        TestHost.type("op Dev");
        try {
            AABB around = TestHost.player().getBoundingBox().inflate(8);
            // Counts the archers already nearby, so the check below measures only what this
            // command added.
            int before = TestHost.level().getEntitiesOfClass(DungeonMobEntity.class, around,
                    mob -> mob.definition().id().equals("goblin_archer")).size();
            // Two new archers are expected within eight blocks, matching the command's last
            // argument.
            assertEquals(List.of("commands.slrdungeons.spawned"), TestHost.keys("/slrdungeons dev mob goblin_archer 12 2"));
            List<DungeonMobEntity> spawned = TestHost.level().getEntitiesOfClass(DungeonMobEntity.class, around,
                    mob -> mob.definition().id().equals("goblin_archer"));
            assertEquals(before + 2, spawned.size());
            // An unknown creature id must be answered with its own key instead of spawning
            // anything.
            assertEquals(List.of("commands.slrdungeons.unknown_creature"), TestHost.keys("/slrdungeons dev mob no_such_thing"));
            spawned.forEach(DungeonMobEntity::discard);
        } finally {
            TestHost.type("deop Dev");
        }
    }

    /** A revived hunter is the one the next command reaches, so a second revive finds them alive. */
    @Test
    void aSecondReviveFindsTheHunterAlive() {
        TestHost.type("op Dev");
        try {
            // The first revive must find the hunter dead. The second reaches the same revived
            // hunter and must report them alive.
            TestHost.type("kill Dev");
            assertTrue(TestHost.type("/slrdungeons dev revive").contains("[chat] revived"));
            assertTrue(TestHost.type("/slrdungeons dev revive").contains("[chat] alive already"));
        } finally {
            TestHost.type("deop Dev");
        }
    }

    /** Each information command answers a plain player with the mod's own lines. */
    @Test
    void infoCommandsAnswerAPlainPlayer() {
        // Dev is dropped to a plain player first, so each command is checked without operator
        // rights.
        TestHost.type("deop Dev");
        Map<String, String> firstKey = Map.of(
                "points", "message.slrdungeons.command.points",
                "story", "message.slrdungeons.story.header",
                "artifacts", "message.slrdungeons.artifact",
                "heart", "message.slrdungeons.heart",
                "jeju", "message.slrdungeons.jeju.info",
                "gateinfo", "message.slrdungeons.gate",
                "floor", "message.slrdungeons.floor",
                "gate who", "message.slrdungeons.gate");
        firstKey.forEach((command, key) -> {
            List<String> keys = TestHost.keys("/slrdungeons " + command);
            assertFalse(keys.isEmpty(), command + " said nothing");
            // Only the first reply's key is checked, and only as a prefix, so a command may answer
            // with more lines or with a longer key under the same stem.
            assertTrue(keys.get(0).startsWith(key), command + " answered " + keys);
        });
        for (String literal : List.of("skills", "yard")) {
            String out = TestHost.type("/slrdungeons " + literal);
            // These two commands have no single expected key. The check only asks for some chat
            // reply that has neither the "Unknown" nor the "Incorrect" text of a rejected command.
            assertTrue(out.contains("[chat]") && !out.contains("Unknown") && !out.contains("Incorrect"), out);
        }
    }
}
