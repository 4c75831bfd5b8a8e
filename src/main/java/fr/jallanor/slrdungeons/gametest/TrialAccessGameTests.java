/*
 * Game tests for entering the Architect's trials and for the Cartenon story mark. One test checks
 * that the [ENTER] chat button runs the trial command. It also checks that a tablet used by a
 * hunter whose room is locked fails without moving him or consuming anything. The other test
 * checks that closing Cartenon is recorded and grants the architects_end title. Both run their
 * bodies through GameTestSupport.finish with a mock survival hunter.
 */
package fr.jallanor.slrdungeons.gametest;

import fr.jallanor.slrdungeons.api.HunterTitles;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.story.CartenonLink;
import fr.jallanor.slrdungeons.trial.StatueTrialHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * One door into the Architect's trials, and one record of who has closed
 * Cartenon.
 */
@GameTestHolder("slrdungeons")
@PrefixGameTestTemplate(false)
public final class TrialAccessGameTests {
    /**
     * Holds only static tests and is never instantiated.
     */
    private TrialAccessGameTests() {
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void theTabletAndTheButtonGoThroughTheTrialsDoor(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // The [ENTER] button says /slrdungeons trial enter.
            Component button = StatueTrialHandler.enterButton();
            // The click event is read off the button's style; a missing event, another action or
            // any other command text all fail.
            ClickEvent click = button.getStyle().getClickEvent();
            helper.assertTrue(click != null && click.getAction() == ClickEvent.Action.RUN_COMMAND
                            && "/slrdungeons trial enter".equals(click.getValue()),
                    "the [ENTER] button does not say the trial's command");

            // A hunter the room is not open to gains nothing from a tablet,
            // and keeps the tablet.
            StatueTrialHandler.relock(hunter);
            // The position is saved before use so a refused hunter can be shown not to have been
            // moved.
            BlockPos before = hunter.blockPosition();
            ItemStack tablet = new ItemStack(ModItems.DOUBLE_DUNGEON_TABLET.get());
            hunter.setItemInHand(InteractionHand.MAIN_HAND, tablet);
            // The stack's use is called directly, with no real click, and the result is taken out
            // of the returned holder; only FAIL counts as a refusal.
            InteractionResult result = tablet.use(helper.getLevel(), hunter, InteractionHand.MAIN_HAND).getResult();
            helper.assertTrue(result == InteractionResult.FAIL,
                    "a hunter the room is not open to was let in by the tablet");
            helper.assertTrue(hunter.blockPosition().equals(before), "a refused hunter was moved");
            // A count still at 1 shows the refusal did not shrink the single tablet.
            helper.assertValueEqual(hunter.getItemInHand(InteractionHand.MAIN_HAND).getCount(), 1,
                    "the tablet was spent");
        }, hunter);
    }

    @GameTest(template = "gametest/platform", batch = "slrdungeons_players")
    public static void cartenonClosesTheArchitectsSecondActOnce(GameTestHelper helper) {
        ServerPlayer hunter = GameTestSupport.mockHunter(helper, GameType.SURVIVAL, GameTestSupport.HUNTER_SPOT);
        GameTestSupport.finish(helper, () -> {
            // Forgetting first clears any mark from earlier runs so both reads start false.
            CartenonLink.forget(hunter);
            helper.assertFalse(CartenonLink.done(hunter), "a fresh hunter read as having closed Cartenon");
            helper.assertFalse(CartenonLink.told(hunter), "act two told before it happened");

            CartenonLink.closeNow(hunter);
            helper.assertTrue(CartenonLink.told(hunter), "closing Cartenon was not recorded");
            helper.assertTrue(HunterTitles.has(hunter, "architects_end"), "no title for the Architect's end");
            // Clearing again at the end keeps the closed mark from staying on this hunter after
            // the test.
            CartenonLink.forget(hunter);
        }, hunter);
    }
}
