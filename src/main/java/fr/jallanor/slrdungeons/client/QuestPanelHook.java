/*
 * Adds extra navigation buttons to three of the Solo Leveling screens as each one finishes
 * initialising. Each handler first checks the screen type and returns at once for any other
 * screen. It then scans the screen's listeners for one anchor widget, picked by size and then by
 * position. New SystemButtons are placed relative to that anchor's coordinates and height, and
 * each opens one of the mod's screens. If no widget matches, that screen gets no buttons. The
 * handlers share no state.
 */
package fr.jallanor.slrdungeons.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.solocraft.client.gui.ShadowSummonGUIScreen;
import net.solocraft.client.gui.system.SystemQuestsScreen;

/**
 * Adds the mod's panel buttons to Solo Leveling's own screens once they initialise,
 * anchoring them on widgets found among the screen's listeners.
 */
public final class QuestPanelHook {
    private QuestPanelHook() {
    }

    /**
     * Serves two purposes: widgets exactly this wide count as full-size quest buttons, and the new
     * half-width pairs are sized so each pair spans the same width.
     */
    private static final int QUEST_BUTTON_WIDTH = 150;
    /**
     * Vertical distance from one row to the next: the first new row sits at anchor Y + 32 and the
     * second at anchor Y + 64.
     */
    private static final int ROW_HEIGHT = 32;

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Every screen's init reaches this handler, so any other screen type returns here without
        // changes.
        if (!(event.getScreen() instanceof SystemQuestsScreen)) {
            return;
        }
        // The lowest full-size quest button anchors the new rows below it.
        AbstractWidget lowest = null;
        // Keeps the widget with the greatest Y among those exactly 150 wide; the strict comparison
        // means a tie keeps the one listed first.
        for (var listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget
                    && widget.getWidth() == QUEST_BUTTON_WIDTH
                    && (lowest == null || widget.getY() > lowest.getY())) {
                lowest = widget;
            }
        }
        // A quest screen with no 150-wide widget gets no extra buttons.
        if (lowest == null) {
            return;
        }
        // Worked numbers: (150 - 4) / 2 = 73 and x2 = x1 + 77, so the two buttons with the 4-pixel
        // gap cover x1 to x1 + 150, matching the anchor's width.
        int btnW = (QUEST_BUTTON_WIDTH - 4) / 2;
        int gap = 4;
        int x1 = lowest.getX();
        int x2 = lowest.getX() + btnW + gap;
        // The anchor's height is reused so the new rows match the existing quest buttons.
        int h = lowest.getHeight();
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(x1, lowest.getY() + ROW_HEIGHT, btnW, h,
                Component.translatable("screen.slrdungeons.contracts.button"),
                b -> Minecraft.getInstance().setScreen(new ContractScreen())));
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(x2, lowest.getY() + ROW_HEIGHT, btnW, h,
                Component.translatable("screen.slrdungeons.codex.button"),
                b -> Minecraft.getInstance().setScreen(new CodexScreen())));
        // The story quest log joins the column; the world quests sit beside it.
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(x1, lowest.getY() + ROW_HEIGHT * 2, btnW, h,
                Component.translatable("screen.slrdungeons.quests"),
                b -> Minecraft.getInstance().setScreen(new QuestScreen())));
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(x2, lowest.getY() + ROW_HEIGHT * 2, btnW, h,
                Component.translatable("screen.slrdungeons.worldquests"),
                b -> Minecraft.getInstance().setScreen(new WorldQuestScreen(""))));
    }

    /** The Points Exchange, left of the shop's rightmost small button. */
    @SubscribeEvent
    public static void onShopScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof net.solocraft.client.gui.ShopScreen)) {
            return;
        }
        AbstractWidget refresh = null;
        // The anchor is the widget furthest right among those at most 14 pixels tall; on a tie in
        // X the first one listed is kept.
        for (var listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget
                    && widget.getHeight() <= 14
                    && (refresh == null || widget.getX() > refresh.getX())) {
                refresh = widget;
            }
        }
        if (refresh == null) {
            return;
        }
        // The button is 86 wide and starts 90 pixels left of the anchor, so it ends 4 pixels
        // before the anchor and shares its Y and height.
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(refresh.getX() - 90, refresh.getY(), 86, refresh.getHeight(),
                Component.translatable("screen.slrdungeons.exchange.button"),
                b -> Minecraft.getInstance().setScreen(new ExchangeScreen())));
    }

    /** The Legion door, left of the summon screen's rightmost small button. */
    @SubscribeEvent
    public static void onSummonScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof ShadowSummonGUIScreen)) {
            return;
        }
        AbstractWidget rightmost = null;
        // Same rightmost scan as the shop handler, but widgets up to 22 pixels tall qualify here.
        for (var listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget
                    && widget.getHeight() <= 22
                    && (rightmost == null || widget.getX() > rightmost.getX())) {
                rightmost = widget;
            }
        }
        if (rightmost == null) {
            return;
        }
        // It is 72 wide and starts 76 pixels to the left, which again leaves a 4-pixel gap before
        // the anchor.
        event.addListener(new net.solocraft.client.gui.system.SystemScreen.SystemButton(rightmost.getX() - 76, rightmost.getY(), 72,
                rightmost.getHeight(),
                Component.translatable("screen.slrdungeons.legion.button"),
                b -> Minecraft.getInstance().setScreen(new LegionScreen())));
    }
}
