/*
 * Three game tests drive Hwang Dongsoo's scene for one mocked survival hunter, each calling him
 * down at the same platform spot and reading his state back through HwangDongsoo's per-hunter
 * queries. The first checks the speaking phase and its release. The other two share a setup of
 * release followed by an overwhelming blow, then split on spare or finish. Each records the
 * server's difficulty, switches to Normal inside the callback handed to GameTestSupport.finish,
 * and restores it together with a dismiss in a finally block, so a failed assertion leaves neither
 * Dongsoo nor the changed difficulty behind.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.world.event.HwangDongsoo;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Hwang Dongsoo's scene: he comes down, speaks, fights, is brought to
 * his knees, and is then spared or finished.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class DongsooGameTests {

    /** The batch the Dongsoo scenes share. */
    static final String DONGSOO_BATCH = "slrdungeons_dongsoo";

    private DongsooGameTests() {}

    /** Where he is called down, in the platform's frame. */
    private static BlockPos site(GameTestHelper helper) {
        // The offset is relative to the test structure; absolutePos turns it into world
        // coordinates, so every test calls him to the same spot of its own platform.
        return helper.absolutePos(new BlockPos(3, 2, 3));
    }

    /** <b>He stands through his words</b> — still and invulnerable while
     * he speaks; once released he can be hurt and comes for the hunter. */
    @GameTest(template = "gametest/platform", batch = DONGSOO_BATCH, timeoutTicks = 200)
    public static void heStandsThroughHisWordsThenFights(GameTestHelper helper) {
        // The scene runs on Normal difficulty; the previous one is restored afterwards.
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        // Captured before the change because setDifficulty acts on the whole server, not just this
        // level.
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            // The true flag forces the change even when the world's difficulty is locked.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                helper.assertTrue(HwangDongsoo.callNow(hunter, site(helper)), "Hwang Dongsoo could not come down");
                Mob him = HwangDongsoo.dongsoo(hunter);
                helper.assertTrue(him != null, "nobody came down");
                helper.assertTrue(him.getTags().contains("slrdungeons_hwang_dongsoo"), "he is not marked as Dongsoo");
                helper.assertTrue(HwangDongsoo.speaking(hunter), "he did not stop to speak");
                helper.assertTrue(him.isNoAi() && him.isInvulnerable(), "he could act or be hurt through his words");

                HwangDongsoo.releaseNow(hunter);
                helper.assertFalse(HwangDongsoo.speaking(hunter), "his words did not end");
                helper.assertFalse(him.isNoAi() || him.isInvulnerable(), "he stood still after his words");
                // An identity check: the target must be this exact player instance, not merely
                // some player.
                helper.assertTrue(him.getTarget() == hunter, "he did not come for the hunter");
            } finally {
                // Runs even when an assertion above throws, so the next scene in the batch starts
                // with no Dongsoo for this hunter and the original difficulty.
                HwangDongsoo.dismiss(hunter);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }

    /** <b>Brought to his knees, spared:</b> the killing blow leaves him
     * kneeling and invulnerable; sparing him sends him away and grants
     * the merciful title. */
    @GameTest(template = "gametest/platform", batch = DONGSOO_BATCH, timeoutTicks = 200)
    public static void onHisKneesAndSpared(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                helper.assertTrue(HwangDongsoo.callNow(hunter, site(helper)), "Hwang Dongsoo could not come down");
                // Released before the blow; while speaking he is invulnerable, as the first test
                // asserts, so the blow could not reach the kneeling logic.
                HwangDongsoo.releaseNow(hunter);
                Mob him = HwangDongsoo.dongsoo(hunter);
                helper.assertTrue(him != null, "nobody came down");

                // One overwhelming blow: he is only ever brought to his knees.
                him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
                // The blow is far beyond his health, so still being alive shows the knees rule
                // intercepted it rather than the damage falling short.
                helper.assertTrue(him.isAlive(), "the killing blow killed him instead of bringing him down");
                helper.assertTrue(HwangDongsoo.kneeling(hunter), "he is not on his knees");
                helper.assertTrue(him.isInvulnerable(), "he can still be hurt on his knees");

                helper.assertTrue(HwangDongsoo.spare(hunter), "the choice to spare him was not heard");
                // The lookup returns null once sparing has sent him away, so this proves he left
                // rather than merely changed state.
                helper.assertTrue(HwangDongsoo.dongsoo(hunter) == null, "he did not leave when spared");
                helper.assertValueEqual(HwangDongsoo.ended(hunter), "spared", "how it ended");
                // Sparing is also expected to grant the merciful title through HunterTitles.
                helper.assertTrue(HunterTitles.has(hunter, "merciful"), "no title for sparing him");
            } finally {
                HwangDongsoo.dismiss(hunter);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }

    /** <b>The other choice:</b> on his knees, he can be finished, which
     * grants the hunter_of_hunters title. */
    @GameTest(template = "gametest/platform", batch = DONGSOO_BATCH, timeoutTicks = 200)
    public static void onHisKneesAndFinished(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        ServerLevel level = helper.getLevel();
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                helper.assertTrue(HwangDongsoo.callNow(hunter, site(helper)), "Hwang Dongsoo could not come down");
                HwangDongsoo.releaseNow(hunter);
                Mob him = HwangDongsoo.dongsoo(hunter);
                helper.assertTrue(him != null, "nobody came down");

                // Same blow as the spared test; here only the kneeling state is checked before the
                // choice.
                him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
                helper.assertTrue(HwangDongsoo.kneeling(hunter), "he is not on his knees");

                helper.assertTrue(HwangDongsoo.finish(hunter), "the choice to finish him was not heard");
                // Either state is accepted, since a finished mob may still be playing its death or
                // may already be removed.
                helper.assertTrue(him.isDeadOrDying() || him.isRemoved(), "he stood through being finished");
                helper.assertValueEqual(HwangDongsoo.ended(hunter), "finished", "how it ended");
                // Finishing grants hunter_of_hunters, the counterpart of the merciful title in the
                // spared test.
                helper.assertTrue(HunterTitles.has(hunter, "hunter_of_hunters"), "no title for finishing him");
            } finally {
                HwangDongsoo.dismiss(hunter);
                // Restores the difficulty captured before the scene, whatever it was.
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }
}
