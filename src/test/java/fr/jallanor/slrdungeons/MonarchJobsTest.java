/*
 * Tests what the System and the Monarch give a player, mostly through operator dev commands and
 * packets sent to the server as the test player. Before each test the player is made operator,
 * moved to the fixed spot (X, Z), healed and has its job value cleared. After each test the
 * legion, Monarch identity, authority, heart and court are cleared, and the job value is zeroed.
 * Dungeon mobs within 64 blocks of the spot are discarded and operator rights are removed, so
 * state does not leak between tests. Shadow summoning and the companion mod's player variables
 * come from ShadowJobsTest helpers.
 */
package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.compat.solocraft.MonarchJobGuard;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.armour.MonarchArmour;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.PowerNetwork;
import fr.jallanor.slrdungeons.network.SystemEvolutionNetwork;
import fr.jallanor.slrdungeons.power.ShadowPower;
import fr.jallanor.slrdungeons.power.SovereignGrasp;
import fr.jallanor.slrdungeons.progress.MonarchCourt;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.SkillHandler;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemTier;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * What the System and the Monarch give a hunter (shadow powers,
 * the identity and its job guard, court powers and their perks, skills, authority, evolution, the
 * Black Heart).
 */
class MonarchJobsTest {

    private static final double X = 600.5;
    private static final double Z = 600.5;

    @BeforeEach
    void setUp() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("op Dev");
        dev.moveTo(X, 0, Z, 0f, 0f);
        dev.setHealth(dev.getMaxHealth());
        ShadowJobsTest.soloCraft().JOB = 0.0;
    }

    @AfterEach
    void tearDown() {
        TestHost.type("/slrdungeons legion all dismiss");
        TestHost.type("/slrdungeons dev monarch forget Dev");
        TestHost.type("/slrdungeons dev authority revoke");
        TestHost.type("/slrdungeons dev heart revoke");
        TestHost.type("/slrdungeons dev court clear");
        ShadowJobsTest.soloCraft().JOB = 0.0;
        for (Entity entity : TestHost.level().getAllEntities()) {
            // Compares squared distances, so 64 * 64 means within 64 blocks of the test spot.
            if (entity instanceof DungeonMobEntity && entity.distanceToSqr(X, 0, Z) < 64 * 64) {
                entity.discard();
            }
        }
        TestHost.type("deop Dev");
    }

    /** Gives the player enough System investment for the AWAKENED tier (2 shadow slots). */
    private static void awaken() {
        ServerPlayer dev = TestHost.player();
        // Each pass funds one court point and spends it on vitality, repeating until the System
        // tier reaches AWAKENED.
        while (SystemEvolution.tier(dev).ordinal() < SystemTier.AWAKENED.ordinal()) {
            TestHost.type("/slrdungeons dev court fund 1");
            TestHost.type("/slrdungeons dev skill vitality");
        }
    }

    @Test
    void sovereignGraspHoldsACreatureWhileTheKeyIsDown() {
        ShadowJobsTest.summon("goblin_fighter", 3);
        TestHost.ticks(20);
        // With no authority the key press must not start a grasp. The key is then released so the
        // next press starts fresh.
        TestHost.sendToServer(new PowerNetwork.PowerKey(ShadowPower.GRASP.ordinal(), true));
        assertFalse(SovereignGrasp.holding(TestHost.player()), "a hunter without the Monarch tier cannot grasp");
        TestHost.sendToServer(new PowerNetwork.PowerKey(ShadowPower.GRASP.ordinal(), false));

        // After authority is granted and 20 ticks pass, key down starts holding and key up ends
        // it.
        TestHost.type("/slrdungeons dev authority grant");
        TestHost.ticks(20);
        TestHost.sendToServer(new PowerNetwork.PowerKey(ShadowPower.GRASP.ordinal(), true));
        assertTrue(SovereignGrasp.holding(TestHost.player()), "the Monarch grasps the creature");
        TestHost.sendToServer(new PowerNetwork.PowerKey(ShadowPower.GRASP.ordinal(), false));
        assertFalse(SovereignGrasp.holding(TestHost.player()), "released with the key");
    }

    @Test
    void monarchJobGuardGivesTheJobBack() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("gamerule slrKeepMonarchJob true");
        // Job 1 with empty vessel fields and the shadow monarch tag in persistent data make the
        // player look like the Shadow Monarch to the guard.
        ShadowJobsTest.soloCraft().JOB = 1.0;
        ShadowJobsTest.soloCraft().vesselType = "";
        ShadowJobsTest.soloCraft().vesselIdentity = "";
        dev.getPersistentData().put("sololeveling_shadow_monarch", new net.minecraft.nbt.CompoundTag());
        // The guard waits 10 s after login before acting, then looks every 5 s: enough ticks for both,
        // even when this test runs first on a fresh server.
        TestHost.ticks(20 * 10 + 100 + 10);
        assertTrue(MonarchJobGuard.remembers(dev), "seen as the Shadow Monarch");
        ShadowJobsTest.soloCraft().JOB = 0.0;
        // The 101 ticks wait is just over one 5-second (100-tick) look, enough for the guard to
        // put the job back to 1.
        TestHost.ticks(101);
        assertEquals(1.0, ShadowJobsTest.soloCraft().JOB, 0.0, "the job is given back");
    }

    @Test
    void monarchCourtPowerTakenFromTheScreen() {
        TestHost.type("/slrdungeons dev authority grant");
        TestHost.type("/slrdungeons dev court fund 3");
        // Points are read after funding, so the test can check that taking the power cost exactly
        // its listed price.
        int points = SkillHandler.points(TestHost.player());
        TestHost.sendToServer(new ModNetwork.TakePower(MonarchPower.SHADOW_TITHE.id()));
        assertTrue(MonarchCourt.holds(TestHost.player(), MonarchPower.SHADOW_TITHE), "power taken");
        assertEquals(points - MonarchPower.SHADOW_TITHE.cost(), SkillHandler.points(TestHost.player()), "points spent");
    }

    @Test
    void shadowTitheHealsTheMonarchWhenHisShadowsHit() {
        ServerPlayer dev = TestHost.player();
        dev.moveTo(X, 0, Z, 0f, 0f);
        ShadowJobsTest.soloCraft().JOB = 1.0;
        // Shadow storage and MP are set high enough for a shadow to be called out.
        ShadowJobsTest.soloCraft().shadowstorage = 20;
        ShadowJobsTest.soloCraft().MP = 1000;
        TestHost.type("/slrdungeons dev authority grant");
        TestHost.type("/slrdungeons dev court fund 3");
        TestHost.type("/slrdungeons dev court take shadow_tithe");
        DungeonShadowEntity shadow = ShadowJobsTest.out(ShadowJobsTest.rosterId("goblin_fighter"));
        DungeonMobEntity target = ShadowJobsTest.summon("goblin_chieftain_gruk", 4);
        dev.setHealth(5f);
        // Deals 20 mob_attack damage to the target with the shadow as the attacker, which is what
        // the tithe reacts to.
        TestHost.type("damage " + target.getUUID() + " 20 mob_attack by " + shadow.getUUID());
        // Health was set to 5 just before, so anything above it shows the tithe healed the
        // Monarch.
        assertTrue(dev.getHealth() > 5f, "healed by the shadow's hit: " + dev.getHealth());
    }

    @Test
    void skillPointSpentFromTheScreen() {
        ServerPlayer dev = TestHost.player();
        TestHost.type("/slrdungeons dev court fund 1");
        int level = SkillHandler.levelOf(dev, Skill.HASTE);
        TestHost.sendToServer(new ModNetwork.SpendSkill(Skill.HASTE.id()));
        // Before authority is held, the spend packet must leave the skill level unchanged.
        assertEquals(level, SkillHandler.levelOf(dev, Skill.HASTE), "the screen is only for System holders");
        TestHost.type("/slrdungeons dev authority grant");
        // The grant is given two ticks to take effect before the packet is sent again.
        TestHost.ticks(2);
        TestHost.sendToServer(new ModNetwork.SpendSkill(Skill.HASTE.id()));
        assertEquals(level + 1, SkillHandler.levelOf(dev, Skill.HASTE));
    }

    @Test
    void systemAuthorityRaisesHealthUntilRevoked() {
        ServerPlayer dev = TestHost.player();
        float before = dev.getMaxHealth();
        assertTrue(TestHost.keys("/slrdungeons dev authority grant").contains("message.slrdungeons.authority.taken"));
        // The wait of 41 ticks lets the health bonus apply, and the same wait after revoking lets
        // it go.
        TestHost.ticks(41);
        assertTrue(SystemAuthority.held(dev));
        assertTrue(dev.getMaxHealth() > before, "authority health bonus");
        TestHost.type("/slrdungeons dev authority revoke");
        TestHost.ticks(41);
        assertFalse(SystemAuthority.held(dev));
        // Max health must return to its starting value within 0.001.
        assertEquals(before, dev.getMaxHealth(), 0.001);
    }

    @Test
    void systemEvolutionReachesAwakenedAndTellsTheClient() {
        // Collects every payload sent to the client while awakening and the 41-tick wait run.
        List<CustomPacketPayload> sent = TestHost.clientbound(() -> {
            awaken();
            TestHost.ticks(41);
        });
        assertTrue(SystemEvolution.tier(TestHost.player()).ordinal() >= SystemTier.AWAKENED.ordinal());
        assertTrue(sent.stream().anyMatch(p -> p instanceof SystemEvolutionNetwork.EvolutionState), sent.toString());
    }

    /** A Monarch piece worn with a right click but bound to nobody is taken off, as it answers to another. */
    @Test
    void anUnboundMonarchPieceIsTakenOff() {
        ServerPlayer dev = TestHost.player();
        dev.getInventory().clearContent();
        dev.getInventory().selected = 0;
        TestHost.type("give Dev slrdungeons:monarch_helmet");
        // Using the helmet from slot 0 equips it on the head.
        TestHost.type("use");
        assertTrue(MonarchArmour.isPiece(dev.getItemBySlot(EquipmentSlot.HEAD)), "the right click did not wear it");
        dev.clearReceivedMessages();
        // One tick later the unbound piece is taken off, a not_yours message is sent, and the
        // piece goes back to the main hand.
        TestHost.ticks(1);
        assertTrue(TestHost.receivedKeys().contains("message.slrdungeons.plate.not_yours"));
        assertTrue(dev.getItemBySlot(EquipmentSlot.HEAD).isEmpty() && MonarchArmour.isPiece(dev.getMainHandItem()));
        dev.getInventory().clearContent();
    }

    @Test
    void blackHeartRaisesHealthAndRefusesAFatalBlow() {
        ServerPlayer dev = TestHost.player();
        float before = dev.getMaxHealth();
        TestHost.type("/slrdungeons dev heart grant");
        TestHost.type("/slrdungeons dev heart wake");
        TestHost.ticks(20);
        assertTrue(dev.getMaxHealth() > before, "heart health bonus: " + dev.getMaxHealth());
        // A generic 1000 hit far exceeds max health, so the player lives only if the heart refuses
        // it.
        TestHost.type("damage Dev 1000 generic");
        assertTrue(dev.isAlive(), "the heart refused the killing blow");
        TestHost.type("/slrdungeons dev heart revoke");
        // Once revoked, the heart command answers with the "none" key alone.
        assertEquals(List.of("message.slrdungeons.heart.none"), TestHost.keys("/slrdungeons heart"));
    }
}
