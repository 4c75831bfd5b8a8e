/*
 * Checks the player's kit against the live test server, using TestHost commands, packets and
 * ticks, plus the boss summon-and-kill helpers from QuestJobsTest. Most tests empty the inventory,
 * put the item in slot 0 and select that slot, so the "use" and "useon" commands act on it.
 * Afterwards they clear the inventory, put rules back and undo any operator grant they made. The
 * private helpers at the end scan every entity in the main level, either to count live gates, to
 * find a ground item matching a predicate, or to discard all item entities.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.Attrition;
import fr.jallanor.slrdungeons.loot.artifact.ArtifactItem;
import fr.jallanor.slrdungeons.loot.rune.RuneSkill;
import fr.jallanor.slrdungeons.loot.upgrade.ItemUpgrades;
import fr.jallanor.slrdungeons.loot.upgrade.UpgradeRules;
import fr.jallanor.slrdungeons.network.UpgradeNetwork;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;
import fr.jallanor.slrdungeons.registry.ModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.solocraft.SololevelingMod;
import net.solocraft.network.AbilityCastMessage;
import net.solocraft.network.SololevelingModVariables;
import net.solocraft.util.VesselManager;

/** The hunter's kit: runes, artifacts, relics, signals, ward, forge, sigils, consumables, horn, notebook. */
class ItemJobsTest {

    /** An A-rank boss felled by a hunter drops runes (rate raised by rule) and says so. */
    @Test
    void runeDrops() {
        // The rule is set back to 100 right after the kill and before the asserts, so a failing
        // assert does not leave the rate raised.
        TestHost.type("gamerule slrRunePercent 100000");
        TestHost.player().clearReceivedMessages();
        QuestJobsTest.killAsPlayer(QuestJobsTest.summon("archbishop_veyron", 5));
        TestHost.type("gamerule slrRunePercent 100");
        assertTrue(QuestJobsTest.keysReceived(TestHost.player()).contains("message.slrdungeons.rune.dropped"));
        // Any item whose registry path starts with "rune_" counts as a rune.
        assertTrue(groundHas(stack -> BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().startsWith("rune_")),
                "a rune lies by the boss");
        // Discards every item entity in the level, so later drop tests do not find this boss's
        // loot.
        clearDrops();
    }

    /** An A-rank boss felled by a hunter may drop an artifact piece (always, with the rate raised). */
    @Test
    void artifactDrops() {
        TestHost.type("gamerule slrArtifactPercent 1000");
        QuestJobsTest.killAsPlayer(QuestJobsTest.summon("archbishop_veyron", 5));
        TestHost.type("gamerule slrArtifactPercent 100");
        assertTrue(groundHas(stack -> stack.getItem() instanceof ArtifactItem), "an artifact piece dropped");
        clearDrops();
    }

    /** A carried Iron Will relic raises max health; dropping it takes the bonus away. */
    @Test
    void relics() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        // Empties the inventory and waits 40 ticks, so that any relic bonus has lapsed before the
        // base value is read.
        TestHost.ticks(40);
        double base = player.getAttributeValue(Attributes.MAX_HEALTH);
        player.getInventory().add(new ItemStack(ModItems.relic(fr.jallanor.slrdungeons.loot.hunter.Relic.IRON_WILL)));
        TestHost.ticks(40);
        // Iron Will adds exactly 4 max health (two hearts) once the 40-tick wait has let it apply.
        assertEquals(base + 4.0, player.getAttributeValue(Attributes.MAX_HEALTH), 1.0E-6);
        player.getInventory().clearContent();
        TestHost.ticks(40);
        // With the relic gone, max health must be back at the base after another 40 ticks.
        assertEquals(base, player.getAttributeValue(Attributes.MAX_HEALTH), 1.0E-6);
    }

    /** Picking up a strange crystal signals the find, which opens its hidden world quest. */
    @Test
    void hunterItemSignals() {
        // Operator rights are needed for the world quest dev commands.
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        // Resets world quests first, so the quest can only be active because of this pickup.
        TestHost.type("/slrdungeons dev worldquest reset");
        ItemEntity crystal = new ItemEntity(TestHost.level(), player.getX(), player.getY(), player.getZ(),
                new ItemStack(ModItems.STRANGE_CRYSTAL.get()));
        // Clearing the pickup delay lets playerTouch pick the crystal up at once, as a real pickup
        // would.
        crystal.setNoPickUpDelay();
        TestHost.level().addFreshEntity(crystal);
        crystal.playerTouch(player);
        assertEquals(WorldQuestState.Status.ACTIVE, WorldQuestState.of(player).status("wq_strange_crystal"));
        // Resets the quests again and empties the inventory so other tests start without the
        // crystal or the open quest.
        TestHost.type("/slrdungeons dev worldquest reset");
        player.getInventory().clearContent();
        TestHost.type("deop Dev");
    }

    /** A carried ward turns a lethal blow, is spent, and the hunter lives. */
    @Test
    void huntersWard() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.setHealth(player.getMaxHealth());
        player.getInventory().add(new ItemStack(ModItems.HUNTERS_WARD.get()));
        player.clearReceivedMessages();
        // A hit of 1000 is far above the player's maximum health, so only the ward can keep the
        // player alive.
        TestHost.type("damage Dev 1000");
        assertTrue(player.isAlive(), "the ward held");
        assertEquals(0, player.getInventory().countItem(ModItems.HUNTERS_WARD.get()), "the ward is spent");
        assertTrue(QuestJobsTest.keysReceived(player).contains("message.slrdungeons.ward.spent"));
        // Removes every effect and refills health so the next test starts unhurt.
        player.removeAllEffects();
        player.setHealth(player.getMaxHealth());
    }

    /** At an anvil the forge offers an upgrade; paid for, it raises the held relic's level. */
    @Test
    void systemForge() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModItems.relic(fr.jallanor.slrdungeons.loot.hunter.Relic.FROST_EYE)));
        // Without an anvil nearby, the forge command answers only with the refusal key.
        assertTrue(TestHost.keys("/slrdungeons forge").contains("message.slrdungeons.upgrade.refused.anvil"));
        BlockPos anvil = player.blockPosition().east();
        TestHost.type("setblock " + anvil.getX() + " " + anvil.getY() + " " + anvil.getZ() + " minecraft:anvil");
        try {
            // With the anvil one block east, the same command sends a ForgeOffer payload to the
            // client.
            assertTrue(TestHost.payloads("/slrdungeons forge").stream().anyMatch(p -> p instanceof UpgradeNetwork.ForgeOffer));
            String id = BuiltInRegistries.ITEM.getKey(player.getMainHandItem().getItem()).toString();
            // A ForgeAttempt for the held item made with no materials must come back as a result
            // whose reason ends in "missing", leaving the level at 0.
            List<CustomPacketPayload> sent = TestHost.toServer(new UpgradeNetwork.ForgeAttempt(0, 0, id));
            assertTrue(sent.stream().anyMatch(p -> p instanceof UpgradeNetwork.ForgeResult r && r.reason().endsWith("missing")), sent.toString());
            assertEquals(0, ItemUpgrades.level(player.getMainHandItem()));

            // Turning failure off makes a paid attempt succeed for certain.
            TestHost.type("gamerule slrUpgradeFailure false");
            // Gives exactly the materials the +1 cost lists, skipping any with a count of 0.
            UpgradeRules.Cost cost = UpgradeRules.cost(1);
            for (UpgradeRules.Material material : UpgradeRules.Material.values()) {
                if (cost.count(material) > 0) {
                    player.getInventory().add(new ItemStack(ItemUpgrades.item(material), cost.count(material)));
                }
            }
            // Sets the player's levels to exactly the cost's experience levels.
            player.experienceLevel = cost.xpLevels();
            TestHost.ticks(30);
            TestHost.toServer(new UpgradeNetwork.ForgeAttempt(0, 0, id));
            assertEquals(1, ItemUpgrades.level(player.getMainHandItem()), "upgraded to +1");
            // The gate essence count falling to 0 shows the materials were taken.
            assertEquals(0, player.getInventory().countItem(ModItems.GATE_ESSENCE.get()), "the materials were paid");
        } finally {
            TestHost.type("gamerule slrUpgradeFailure true");
            // Flag 3 removes the anvil with neighbour updates and tells clients. The rule goes
            // back to true and the inventory is emptied.
            TestHost.level().setBlock(anvil, Blocks.AIR.defaultBlockState(), 3);
            player.getInventory().clearContent();
        }
    }

    /** A gate sigil used on the ground opens a gate there and is spent; a red sigil opens a red gate. */
    @Test
    void gateSigils() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        // Aims at the block one below the player's feet and three blocks off on x and z, so the
        // sigil is used on the ground's top face.
        BlockPos ground = player.blockPosition().offset(3, -1, 3);
        int before = gates().size();
        player.getInventory().setItem(0, new ItemStack(ModItems.GATE_SIGIL.get()));
        // The command's output is kept so a failed assert shows what the command said.
        String out = TestHost.type("useon " + ground.getX() + " " + ground.getY() + " " + ground.getZ() + " up");
        assertEquals(before + 1, gates().size(), "a gate opened: " + out);
        assertTrue(player.getMainHandItem().isEmpty(), "the sigil is spent");

        player.getInventory().setItem(0, new ItemStack(ModItems.RED_GATE_SIGIL.get()));
        // The red gate opens four blocks further along z so the two gates do not share a spot.
        TestHost.type("useon " + ground.getX() + " " + ground.getY() + " " + (ground.getZ() + 4) + " up");
        List<Entity> gates = gates();
        assertEquals(before + 2, gates.size(), "a red gate opened");
        assertTrue(gates.stream().anyMatch(g -> g.getPersistentData().getBoolean("slrdungeons_red_gate")), "marked red");
        // Discards every live gate in the level, including any that were there before this test.
        gates.forEach(Entity::discard);
        player.getInventory().clearContent();
    }

    /** A healing draught mends attrition and is drunk; unhurt, it is kept. Mana draught is kept at full mana. */
    @Test
    void consumables() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        // Mending first leaves no attrition, so the draught must refuse with the "unhurt" key and
        // keep both draughts.
        Attrition.mend(player);
        player.getInventory().setItem(0, new ItemStack(ModItems.HEALING_DRAUGHT.get(), 2));
        assertTrue(TestHost.keys("use").contains("message.slrdungeons.draught.unhurt"));
        assertEquals(2, player.getMainHandItem().getCount(), "kept when unhurt");
        Attrition.wound(player, DungeonRank.S, false, 40.0F);
        double depth = Attrition.depth(player);
        assertTrue(depth > 0, "wounded");
        // The wounded player drinks, and the attrition depth must drop below the recorded value.
        assertTrue(TestHost.keys("use").contains("message.slrdungeons.draught.mended"));
        assertTrue(Attrition.depth(player) < depth, "mended");
        assertEquals(1, player.getMainHandItem().getCount(), "one drunk");
        // Clears the attrition and the inventory so later tests start unhurt.
        Attrition.mend(player);
        player.getInventory().clearContent();
    }

    /** Once SoloCraft's awakening has given the player a job, the awakening stone grants experience. */
    @Test
    void awakeningStoneAfterTheAwakening() {
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModItems.AWAKENING_STONE.get()));
        // Gives the player job 1 through the vessel manager, which counts as the awakening the
        // stone waits for.
        VesselManager.assignPlayer(player, VesselManager.definitionForJob(1), true);
        assertTrue(TestHost.keys("use").contains("message.slrdungeons.awakening_stone.granted"));
        assertTrue(player.getMainHandItem().isEmpty(), "the stone is spent");
        // Undoes the job directly on the player variables, then makes the mod forget the Monarch
        // identity.
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        vars.Player = false;
        vars.JOB = 0;
        vars.vesselType = "";
        TestHost.type("/slrdungeons dev monarch forget Dev");
        TestHost.type("deop Dev");
    }

    /** A used rune teaches its skill, and SoloCraft's ability key then runs the rune's executor. */
    @Test
    void runeTeachesItsSkillAndTheAbilityKeyCastsIt() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModItems.runeFor(RuneSkill.BULWARK)));
        // Sets MP to 100 so the cast has mana to spend.
        SololevelingModVariables.of(player).MP = 100;
        TestHost.type("use");
        assertTrue(player.getMainHandItem().isEmpty(), "the rune is spent on learning");
        // Builds an ability cast packet and hands it to the player's connection, as if the client
        // had pressed the ability key.
        SololevelingMod.PACKET_HANDLER.packet(new AbilityCastMessage()).handle(player.connection);
        assertTrue(player.hasEffect(MobEffects.DAMAGE_RESISTANCE), "Bulwark's resistance is on");
    }

    /** The Red Moon idol is answered only in a young night; the horn calls an invasion or says why not. */
    @Test
    void hornAndIdol() {
        TestHost.type("op Dev");
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        // Stops any running red moon and sets day, so the first use must be refused.
        TestHost.type("/slrdungeons dev event redmoon stop");
        TestHost.type("time set day");
        player.getInventory().setItem(0, new ItemStack(ModItems.RED_MOON_IDOL.get()));
        List<String> keys = TestHost.keys("use");
        assertTrue(keys.contains("message.slrdungeons.red_moon_idol.not_night"), keys.toString());
        assertEquals(1, player.getMainHandItem().getCount(), "not spent when refused");
        // Time 13000 falls early in the night, which the idol answers.
        TestHost.type("time set 13000");
        keys = TestHost.keys("use");
        assertTrue(keys.contains("message.slrdungeons.red_moon_idol.heard"), keys.toString());
        assertTrue(player.getMainHandItem().isEmpty(), "spent once answered");
        TestHost.type("/slrdungeons dev event redmoon stop");
        TestHost.type("time set day");

        player.getInventory().setItem(0, new ItemStack(ModItems.HUNTERS_HORN.get()));
        keys = TestHost.keys("use");
        // Whether the horn is heard depends on the world at the time. Both outcomes pass, provided
        // a heard horn is spent and an unheard one is kept.
        if (keys.contains("message.slrdungeons.hunters_horn.heard")) {
            assertTrue(player.getMainHandItem().isEmpty(), "an answered horn is spent");
        } else {
            assertTrue(keys.contains("message.slrdungeons.hunters_horn.unheard"), keys.toString());
            assertEquals(1, player.getMainHandItem().getCount(), "an unanswered horn is kept");
        }
        // Stops any invasion the horn began, empties the inventory and removes operator rights.
        TestHost.type("/slrdungeons dev event invasion stop");
        player.getInventory().clearContent();
        TestHost.type("deop Dev");
    }

    /** The Archivist's notebook lists the chronicle, as the command does, and is never spent. */
    @Test
    void archivistNotebook() {
        ServerPlayer player = TestHost.player();
        player.getInventory().clearContent();
        player.getInventory().selected = 0;
        player.getInventory().setItem(0, new ItemStack(ModItems.ARCHIVIST_NOTEBOOK.get()));
        assertTrue(TestHost.keys("use").contains("message.slrdungeons.chronicle.contents"));
        assertFalse(player.getMainHandItem().isEmpty(), "the notebook is kept");
        player.getInventory().clearContent();
    }

    /**
     * Matches gates by registry id string and keeps only live ones.
     */
    private static List<Entity> gates() {
        List<Entity> gates = new java.util.ArrayList<>();
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity.isAlive() && net.minecraft.world.entity.EntityType.getKey(entity.getType()).toString()
                    .equals("sololeveling:datapack_gate")) {
                gates.add(entity);
            }
        }
        return gates;
    }

    private static boolean groundHas(java.util.function.Predicate<ItemStack> what) {
        for (Entity entity : TestHost.level().getAllEntities()) {
            // Returns at the first live item entity whose stack passes the predicate.
            if (entity instanceof ItemEntity item && item.isAlive() && what.test(item.getItem())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Discards every item entity in the level, not only those this test made.
     */
    private static void clearDrops() {
        for (Entity entity : TestHost.level().getAllEntities()) {
            if (entity instanceof ItemEntity) {
                entity.discard();
            }
        }
    }
}
