package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.army.GrandMarshal;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The Grand Marshal end to end, on a real server, with nothing mocked but the hunter.
 *
 * <p>The chain a hunter lives through is the call, his words, the blow that puts him on
 * his knee, the word, and his entry in the roster with his body standing beside the
 * hunter. Each test runs at NORMAL difficulty and restores the previous one afterwards.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class BellionGameTests {

    /**
     * Shared by all three tests below, so they run in the same batch.
     */
    static final String BELLION_BATCH = "slrdungeons_bellion";

    private BellionGameTests() {}

    /** Where Bellion is called, relative to the test structure. */
    private static BlockPos site(GameTestHelper helper) {
        // (3, 2, 3) is relative to the test structure; absolutePos turns it into world
        // coordinates, so the call site moves with wherever the test is placed.
        return helper.absolutePos(new BlockPos(3, 2, 3));
    }

    private static ServerPlayer heir(GameTestHelper helper) {
        return GameTestSupport.mockMonarch(helper, GameType.SURVIVAL,
                true, true, true, false);
    }

    /** Call, stop, rise, and his knights with him, then his words end and he comes for the hunter. */
    @GameTest(template = "gametest/platform", batch = BELLION_BATCH, timeoutTicks = 200)
    public static void heRisesWithHisKnightsAndSpeaks(GameTestHelper helper) {
        ServerPlayer hunter = heir(helper);
        ServerLevel level = helper.getLevel();
        // Read before finish runs, so the finally block can put back whatever difficulty the world
        // had.
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            // Fixed at NORMAL so the result does not depend on the difficulty the world was left
            // at; true forces the change even when difficulty is locked.
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                // Reset before calling, so no state already held for this hunter can decide
                // callNow.
                GrandMarshal.reset(hunter);
                helper.assertTrue(GrandMarshal.callNow(hunter, site(helper)),
                        "Bellion could not rise");
                Mob him = GrandMarshal.bellion(hunter);
                helper.assertTrue(him != null, "nobody rose");
                helper.assertTrue(him.getTags().contains("slrdungeons_bellion"),
                        "he is not marked as Bellion");
                helper.assertTrue(him.hasCustomName(), "he rose without his name");
                helper.assertTrue(GrandMarshal.speaking(hunter), "he did not stop to speak");
                // While he speaks he must be both frozen and unhurtable; either one alone fails.
                helper.assertTrue(him.isNoAi() && him.isInvulnerable(),
                        "he could act or be hurt through his words");

                // His knights rose with him: ownerless shadows that cannot be hurt.
                List<Entity> knights = GrandMarshal.escorts(hunter);
                helper.assertTrue(!knights.isEmpty(),
                        "no knight of the old army stood up with him");
                for (Entity knight : knights) {
                    // A null owner is what makes a knight masterless; a shadow with any owner
                    // fails here.
                    helper.assertTrue(knight instanceof DungeonShadowEntity shadow
                            && shadow.ownerId() == null, "a knight is not a shadow without a master");
                    helper.assertTrue(knight.isInvulnerable(),
                            "a knight can be hurt");
                }

                // Ends his words at once instead of waiting them out, within the 200-tick timeout.
                GrandMarshal.releaseNow(hunter);
                helper.assertFalse(GrandMarshal.speaking(hunter),
                        "his words did not end");
                helper.assertFalse(him.isNoAi() || him.isInvulnerable(),
                        "he stood still after his words");
                // Reference equality: the target must be this very hunter.
                helper.assertTrue(him.getTarget() == hunter, "he did not come for the hunter");
            } finally {
                // Runs even when an assertion throws: dismiss, then reset, then restore the
                // difficulty, so a failure does not leave him standing for the next test.
                GrandMarshal.dismiss(hunter);
                GrandMarshal.reset(hunter);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }

    /** Below half his strength he is unbound, and the killing blow puts him on his knee. */
    @GameTest(template = "gametest/platform", batch = BELLION_BATCH, timeoutTicks = 200)
    public static void unboundAtHalfThenOnHisKnee(GameTestHelper helper) {
        ServerPlayer hunter = heir(helper);
        ServerLevel level = helper.getLevel();
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            try {
                GrandMarshal.reset(hunter);
                helper.assertTrue(GrandMarshal.callNow(hunter, site(helper)), "Bellion could not rise");
                // Released first, so the AI and vulnerability set during his words do not mask the
                // unbinding checks.
                GrandMarshal.releaseNow(hunter);
                Mob him = GrandMarshal.bellion(hunter);
                helper.assertTrue(him != null, "nobody rose");

                // A poll at full strength must not unbind him.
                GrandMarshal.pollNow(hunter);
                helper.assertFalse(GrandMarshal.unbound(hunter),
                        "unbound at full strength");

                // Health is set rather than fought down, then polled again.
                him.setHealth(him.getMaxHealth() * 0.4f);
                GrandMarshal.pollNow(hunter);
                helper.assertTrue(GrandMarshal.unbound(hunter),
                        "half his strength gone and he still held back");
                // Being unbound freezes him and makes him unhurtable again, the same as during his
                // words.
                helper.assertTrue(him.isInvulnerable() && him.isNoAi(),
                        "no breath for his roar when unbound");

                // The killing blow bends his knee instead of killing him.
                him.setInvulnerable(false);
                // Far above any max health, so the blow is lethal unless the kneel intercepts it.
                him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
                helper.assertTrue(him.isAlive(),
                        "the killing blow killed him instead of bending his knee");
                helper.assertTrue(GrandMarshal.kneeling(hunter), "he is not on his knee");
                // On his knee he is made unhurtable again.
                helper.assertTrue(him.isInvulnerable(),
                        "he can still be hurt on his knee");
            } finally {
                GrandMarshal.dismiss(hunter);
                GrandMarshal.reset(hunter);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }

    /** The word spoken to him on his knee: in the roster, with his grade and name, beside the hunter. */
    @GameTest(template = "gametest/platform", batch = BELLION_BATCH, timeoutTicks = 200)
    public static void ariseSwearsHimIntoTheArmy(GameTestHelper helper) {
        ServerPlayer hunter = heir(helper);
        ServerLevel level = helper.getLevel();
        Difficulty was = level.getDifficulty();
        GameTestSupport.finish(helper, () -> {
            level.getServer().setDifficulty(Difficulty.NORMAL, true);
            String rosterId = null;
            try {
                GrandMarshal.reset(hunter);
                helper.assertTrue(GrandMarshal.callNow(hunter, site(helper)), "Bellion could not rise");
                GrandMarshal.releaseNow(hunter);
                Mob him = GrandMarshal.bellion(hunter);
                helper.assertTrue(him != null, "nobody rose");

                // One blow from full strength only unbinds him; it does not put him on his knee.
                him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
                helper.assertTrue(him.isAlive() && GrandMarshal.unbound(hunter)
                        && !GrandMarshal.kneeling(hunter),
                        "one blow from full strength beat him without unbinding him first");

                // Second blow, with hurt time cleared so it lands.
                him.setInvulnerable(false);
                // Without this, a second blow of the same size within the first one's hurt window
                // would be ignored.
                him.invulnerableTime = 0;
                him.hurt(hunter.damageSources().playerAttack(hunter), 8.5070587E37F);
                helper.assertTrue(GrandMarshal.kneeling(hunter), "he is not on his knee");

                helper.assertTrue(GrandMarshal.ariseNow(hunter), "the word was not heard");
                // The kneeling body is removed; the one that stands beside the hunter is a new
                // entity, found through the roster below.
                helper.assertTrue(him.isRemoved(), "his body stayed after the word");
                helper.assertTrue(GrandMarshal.escorts(hunter).isEmpty(),
                        "his knights stayed after the word");

                // Exactly one roster entry is his, with his grade and his name.
                CompoundTag sworn = null;
                // Scans the whole roster so a second Bellion entry fails the test instead of being
                // missed.
                for (CompoundTag entry : ShadowLegion.raisedEntries(hunter)) {
                    if (entry.getBoolean("slrdungeons_bellion")) {
                        helper.assertTrue(sworn == null, "Bellion was filed twice");
                        sworn = entry;
                    }
                }
                helper.assertTrue(sworn != null, "no roster entry is Bellion's");
                // Kept so the finally block can remove his entry even if a later assertion fails.
                rosterId = sworn.getString("id");
                helper.assertValueEqual(ShadowPromotionHandler.carriedGrade(sworn),
                        ShadowGrade.MARSHAL, "his grade");
                helper.assertValueEqual(sworn.getString("name"), "Bellion",
                        "his name on the roster");

                // The summoned body is a shadow owned by the hunter.
                boolean beside = false;
                // hasUUID is checked first; if the entity is not found, instanceof fails on null
                // and beside stays false.
                if (sworn.hasUUID("summoned")
                        && level.getEntity(sworn.getUUID("summoned"))
                                instanceof DungeonShadowEntity shadow
                        && hunter.getUUID().equals(shadow.ownerId())) {
                    beside = true;
                }
                helper.assertTrue(beside, "he is not standing beside the hunter as their shadow");
                // The body carries the grade too, not only the roster entry.
                DungeonShadowEntity standing = (DungeonShadowEntity) level.getEntity(sworn.getUUID("summoned"));
                helper.assertValueEqual(ShadowPromotionHandler.gradeOf(standing),
                        ShadowGrade.MARSHAL, "the grade on his body, not only on his entry");

                helper.assertValueEqual(GrandMarshal.ended(hunter), "sworn",
                        "how it ended");
                helper.assertTrue(HunterTitles.has(hunter,
                        "grand_marshals_liege"), "no title for his oath");
            } finally {
                GrandMarshal.dismiss(hunter);
                // Null when the test failed before his entry was found; then there is nothing to
                // dismiss.
                if (rosterId != null) {
                    ShadowLegion.dismiss(hunter, rosterId);
                }
                GrandMarshal.reset(hunter);
                level.getServer().setDifficulty(was, true);
            }
        }, hunter);
    }
}
