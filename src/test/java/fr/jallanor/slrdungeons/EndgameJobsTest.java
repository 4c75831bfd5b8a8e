package fr.jallanor.slrdungeons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import fr.jallanor.slrdungeons.cinematic.BossArrival;
import fr.jallanor.slrdungeons.endgame.monarch.EnemyMonarch;
import fr.jallanor.slrdungeons.endgame.monarch.MonarchSummons;
import fr.jallanor.slrdungeons.endgame.prestige.Prestige;
import fr.jallanor.slrdungeons.endgame.tower.EndlessTower;
import fr.jallanor.slrdungeons.exam.BossRush;
import fr.jallanor.slrdungeons.exam.LicenceExam;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;
import net.minecraft.locale.Language;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Licence exam, boss rush, endless tower, prestige, enemy monarchs, statue trial. */
class EndgameJobsTest {

    private Vec3 home;

    @BeforeEach
    void opAndRemember() {
        TestHost.type("op Dev");
        // The tower's and arenas' creatures can kill the hunter during a test's ticks: start each test alive.
        home = TestHost.alivePlayer().position();
    }

    /** Arenas send the hunter away: bring them back where they stood so other tests find them there. */
    @AfterEach
    void comeBack() {
        ServerPlayer player = TestHost.player();
        if (player.level() != TestHost.level() || player.position().distanceTo(home) > 1) {
            player.teleportTo(TestHost.level(), home.x, home.y, home.z, 0F, 0F);
        }
        TestHost.type("deop Dev");
    }

    /** A sat exam runs until the hunter leaves; leaving with no exam is refused. */
    @Test
    void licenceExam() {
        TestHost.type("/slrdungeons dev exam cooldown");
        assertTrue(TestHost.keys("/slrdungeons exam leave").contains("message.slrdungeons.exam.cannot.not_in_exam"));
        List<String> keys = TestHost.keys("/slrdungeons dev exam start E");
        assertTrue(keys.contains("message.slrdungeons.exam.started"), keys.toString());
        assertTrue(LicenceExam.inExam(TestHost.player()));
        TestHost.ticks(60);
        assertTrue(TestHost.keys("/slrdungeons exam leave").contains("message.slrdungeons.exam.left_done"));
        assertFalse(LicenceExam.inExam(TestHost.player()));
        TestHost.type("/slrdungeons dev exam cooldown");
    }

    /** A boss rush starts for a known rank and stops; an unknown rank word is named back. */
    @Test
    void bossRush() {
        assertTrue(TestHost.keys("/slrdungeons bossrush Q").contains("message.slrdungeons.bossrush.unknown_rank"));
        List<String> keys = TestHost.keys("/slrdungeons dev bossrush start E");
        assertTrue(keys.contains("message.slrdungeons.bossrush.started"), keys.toString());
        assertTrue(BossRush.inRush(TestHost.player()));
        TestHost.ticks(60);
        assertTrue(TestHost.keys("/slrdungeons dev bossrush stop").contains("message.slrdungeons.bossrush.stopped"));
        assertFalse(BossRush.inRush(TestHost.player()));
    }

    /** A tower run starts at a floor and stops; leaving with no run is refused. */
    @Test
    void endlessTower() {
        assertTrue(TestHost.keys("/slrdungeons tower leave").contains("message.slrdungeons.tower.cannot.not_in_run"));
        List<String> keys = TestHost.keys("/slrdungeons dev endgame tower 3");
        assertTrue(keys.contains("message.slrdungeons.tower.started"), keys.toString());
        assertTrue(EndlessTower.inRun(TestHost.player()));
        TestHost.ticks(60);
        TestHost.type("/slrdungeons dev endgame tower stop");
        assertFalse(EndlessTower.inRun(TestHost.player()));
    }

    /** An unfinished campaign refuses prestige; a forced prestige counts one and raises max health. */
    @Test
    void prestige() {
        ServerPlayer player = TestHost.player();
        TestHost.type("/slrdungeons dev endgame prestige set 0");
        if (!fr.jallanor.slrdungeons.story.StoryHandler.finished(player)) {
            assertTrue(TestHost.keys("/slrdungeons prestige").contains("message.slrdungeons.prestige.refused.campaign"));
        }
        double health = player.getMaxHealth();
        List<String> keys = TestHost.keys("/slrdungeons dev endgame prestige force");
        assertTrue(keys.contains("message.slrdungeons.prestige.done"), keys.toString());
        assertEquals(1, Prestige.count(player));
        assertTrue(player.getMaxHealth() > health, health + " -> " + player.getMaxHealth());
        TestHost.type("/slrdungeons dev endgame prestige set 0");
        assertEquals(health, player.getMaxHealth(), 1e-6);
    }

    /** A summoned enemy monarch is announced, lands after the warning and withdraws on stop. */
    @Test
    void enemyMonarchs() {
        TestHost.type("/slrdungeons dev endgame monarch stop");
        assertTrue(TestHost.keys("/slrdungeons dev endgame monarch nobody").contains("message.slrdungeons.monarch.dev.unknown"));
        List<String> keys = TestHost.keys("/slrdungeons dev endgame monarch frost 1");
        assertTrue(keys.contains("message.slrdungeons.monarch.dev.started"), keys.toString());
        assertTrue(MonarchSummons.underway(TestHost.level()));
        TestHost.ticks(80);
        boolean landed = false;
        for (Entity entity : TestHost.level().getAllEntities()) {
            landed |= entity.isAlive() && EntityType.getKey(entity.getType()).equals(SlrDungeons.id("monarch_of_frost"));
        }
        assertTrue(landed, "the Monarch of Frost never came");
        assertTrue(TestHost.keys("/slrdungeons dev endgame monarch stop").contains("message.slrdungeons.monarch.dev.stopped"));
        assertFalse(MonarchSummons.underway(TestHost.level()));
    }

    /** Every enemy Monarch's fall, and every power the court sells, is told in words, not keys. */
    @Test
    void monarchsAndPowersHaveTheirWords() {
        try {
            for (EnemyMonarch monarch : EnemyMonarch.values()) {
                for (String key : TestHost.keys("/slrdungeons dev endgame monarch reward " + monarch.id())) {
                    assertTrue(Language.getInstance().has(key), key);
                }
            }
        } finally {
            TestHost.type("/slrdungeons dev endgame monarch forget");
        }
        for (MonarchPower power : MonarchPower.values()) {
            for (String key : List.of(power.nameKey(), power.tellKey(), power.lineKey())) {
                assertTrue(Language.getInstance().has(key), key);
            }
        }
    }

    /** A blow on a summoned Monarch is held within its band, and its blow on the hunter lifts to the floor. */
    @Test
    void enemyMonarchFightRunsThroughItsDominion() {
        ServerPlayer player = TestHost.player();
        TestHost.type("/slrdungeons dev endgame monarch stop");
        TestHost.type("/slrdungeons dev endgame monarch frost 1");
        Mob monarch = null;
        for (int i = 0; i < 20 && monarch == null; i++) {
            TestHost.ticks(5);
            for (Entity entity : TestHost.level().getAllEntities()) {
                if (entity instanceof Mob mob && mob.isAlive() && mob.getTags().contains(MonarchSummons.MONARCH_TAG)) {
                    monarch = mob;
                }
            }
        }
        assertNotNull(monarch, "the Monarch of Frost never came");
        // Its arrival holds it for a while; the fight starts once that is over.
        for (int i = 0; i < 40 && monarch.getPersistentData().contains(BossArrival.TAG_HOLD_UNTIL); i++) {
            TestHost.ticks(5);
        }
        ItemStack held = player.getMainHandItem().copy();
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.DIVINE_BLADE.get()));
        try {
            // A blade blow lands between 2% and 5% of the bar, scaled by the rule's 60%.
            float before = monarch.getHealth();
            monarch.hurt(player.damageSources().playerAttack(player), 1_000_000F);
            float kept = before - monarch.getHealth();
            assertTrue(kept > 0 && kept <= monarch.getMaxHealth() * 0.03F + 0.01F, kept + " of " + monarch.getMaxHealth());
            // With the gods' rules off, only the Monarch's floor (12% by default, then 0) acts on its blow.
            TestHost.type("gamerule slrGodDominion false");
            float floor = player.getMaxHealth() * 0.12F;
            assertEquals(floor, blowFrom(monarch, player), 0.01F);
            TestHost.type("gamerule slrEnemyMonarchFloorPercent 0");
            assertEquals(1F, blowFrom(monarch, player), 0.01F);
        } finally {
            TestHost.type("gamerule slrEnemyMonarchFloorPercent 12");
            TestHost.type("gamerule slrGodDominion true");
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            TestHost.type("/slrdungeons dev endgame monarch stop");
        }
    }

    private static float blowFrom(Mob monarch, ServerPlayer player) {
        player.setHealth(player.getMaxHealth());
        float before = player.getHealth();
        player.invulnerableTime = 0;
        player.hurt(player.damageSources().mobAttack(monarch), 1F);
        return before - player.getHealth();
    }

    /** The statue hall is locked until unlocked; once unlocked the hunter enters and leaves. */
    @Test
    void statueTrial() {
        ServerPlayer player = TestHost.player();
        TestHost.type("/slrdungeons dev trial relock");
        assertTrue(TestHost.keys("/slrdungeons trial enter").contains("message.slrdungeons.trial.locked"));
        TestHost.type("/slrdungeons dev trial unlock");
        String entered = TestHost.type("/slrdungeons trial enter");
        TestHost.ticks(40);
        assertTrue(StatueTrialHandler.inTrial(player), entered);
        TestHost.type("/slrdungeons trial leave");
        TestHost.ticks(5);
        assertFalse(StatueTrialHandler.inTrial(player));
        TestHost.type("/slrdungeons dev trial relock");
    }
}
