/*
 * Shows the player's story quest progress from ClientQuestLog. init adds the buttons, sends a
 * quest request and calls refresh. refresh turns the log into finished text: a header line, either
 * the current-quest card or a centred message, list rows grouped under chapter headings, and a
 * footer line. tick re-requests the log every 40 ticks and calls refresh whenever the log's
 * entries or counters differ from the snapshot last built. render only draws the prepared fields.
 * The scroll range comes from viewportHeight, which uses the same layout arithmetic as drawPage.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientQuestLog;
import fr.jallanor.slrdungeons.network.ClientSystemState;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.network.QuestEntry;
import fr.jallanor.slrdungeons.story.StoryQuest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The story quest panel: the current quest as a card above the scrolling log of
 * completed entries, refreshed live while the screen is open.
 */
public class QuestScreen extends Screen {
    /**
     * The panel size is clamped between these limits. A screen 500 wide gives 476, clamped down to
     * 420; a screen 200 wide gives 176, raised to 288.
     */
    private static final int MIN_WIDTH = 288;
    private static final int MAX_WIDTH = 420;
    private static final int PAD = 16;
    private static final int MIN_PANEL = 160;
    private static final int MAX_PANEL = 320;
    /**
     * Space above the current card for the title, the header line and a rule drawn at top + 32.
     */
    private static final int HEADER = 38;
    /**
     * Space below the list. The footer rule sits here, the sealed line is 5 pixels under it, and
     * the buttons start 24 pixels above the panel bottom.
     */
    private static final int FOOTER = 42;
    private static final int LINE = 10;
    /**
     * Height of a plain list row. SCROLL_STEP equals it, so one wheel notch or pager press moves
     * exactly one entry.
     */
    private static final int ROW = 16;
    private static final int HEADING_ROW = 22;
    private static final int MAX_TELL_LINES = 3;
    private static final int SCROLL_STEP = ROW;
    /**
     * Space kept at the list's right edge for the scrollbar, which is why list text is fitted 8
     * pixels narrower than the card text.
     */
    private static final int SCROLLBAR_GUTTER = 8;
    private static final int AUTO_REFRESH_TICKS = 40;

    /** One layout row: plain text, or a chapter heading behind an accent surface. */
    private record Row(String text, boolean heading, int height) {
    }

    /**
     * Holds the list rows only; the current entry is never one of them.
     */
    private List<Row> rows = List.of();
    private int scroll;
    private int maxScroll;
    /**
     * Starts at -1 so the first refresh always counts as a change in row count, and the list opens
     * scrolled to the end.
     */
    private int knownRows = -1;
    private int ticks;

    // Header state, rebuilt by refresh().
    private boolean answered;
    private Component headerLine = Component.empty();

    // The current card: built by refresh(), drawn every frame.
    private Component currentName;
    private List<FormattedCharSequence> currentTell = List.of();
    /**
     * When currentRequired is 0, both the progress row and the gauge are skipped, so gauge never
     * divides by zero.
     */
    private int currentDone;
    private int currentRequired;
    private Component progressLabel = Component.empty();
    /** Non-null where the current card would sit: waiting / no log / all done. */
    private String middleText;
    private int middleColour = 0xFFB4BFD5;
    /** Footer line; null unless a current card is drawn. */
    private String sealedText;
    /** The list's empty-state line, fitted to width at refresh. */
    private String emptyText = "";

    private final Component heading = Component.translatable("screen.slrdungeons.quests")
            .withStyle(ChatFormatting.BOLD);

    // The log snapshot the page was last built from, compared every tick.
    private List<QuestEntry> builtFrom;
    private boolean builtAnswered;
    private boolean builtRunning;
    private int builtStep;
    private int builtTotal;

    public QuestScreen() {
        super(Component.translatable("screen.slrdungeons.quests"));
    }

    public static void openQuests() {
        Minecraft client = Minecraft.getInstance();
        // Does nothing when there is no player, for example before joining a world.
        if (client.player != null) {
            client.setScreen(new QuestScreen());
        }
    }

    private int panelWidth() {
        return Mth.clamp(width - 24, MIN_WIDTH, MAX_WIDTH);
    }

    private int panelHeight() {
        return Mth.clamp(height - 16, MIN_PANEL, MAX_PANEL);
    }

    /**
     * A card with 2 tell lines and a requirement is 4+8+20+12+6 = 50 tall. With no tell lines the
     * height still counts one line, so an empty card or a message is 28.
     */
    private int currentHeight() {
        return 4 + 8 + Math.max(1, currentTell.size()) * LINE + (currentRequired > 0 ? 12 : 0) + 6;
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        // The reveal amount set up here is what render later passes to the batched draw and to the
        // closing veil.
        reveal.beginOnce();

        // These locals hide the Screen fields width and height, so the full screen size is read as
        // this.width and this.height.
        int width = panelWidth();
        int height = panelHeight();
        int left = (this.width - width) / 2;
        int top = (this.height - height) / 2;
        int buttonY = top + height - 24;

        addRenderableWidget(new SlrWidgets.SlrButton(left + PAD, buttonY, 84, 18,
                Component.translatable("screen.slrdungeons.system.back"),
                () -> {
                    // Back returns to the system screen while ClientSystemState.held() is true,
                    // and otherwise just closes this screen.
                    if (ClientSystemState.held()) {
                        SystemScreen.openSystem();
                    } else {
                        onClose();
                    }
                }));
        // The world-quest door: the middle cell between Back and the pager.
        int worldX = left + PAD + 84 + 6;
        // The door fills the space between Back and the pager. At a width of 420 it starts 106
        // pixels from the left and ends at 322, so it is 216 wide; at 288 it is 84 wide.
        int worldWidth = left + width - PAD - 76 - 6 - worldX;
        addRenderableWidget(new SlrWidgets.SlrButton(worldX, buttonY, worldWidth, 18,
                Component.translatable("screen.slrdungeons.worldquests.door"),
                () -> minecraft.setScreen(new WorldQuestScreen(""))));

        // The scroll pager: only live when the log outgrows the panel.
        addRenderableWidget(new SlrWidgets.SlrButton(left + width - PAD - 76, buttonY, 36, 18,
                Component.translatable("screen.slrdungeons.quests.up"),
                () -> scrollBy(-SCROLL_STEP))
                .live(null, () -> scroll > 0));
        // Down is usable only while scroll is below maxScroll and Up only while scroll is above 0,
        // so neither is usable when maxScroll is 0.
        addRenderableWidget(new SlrWidgets.SlrButton(left + width - PAD - 36, buttonY, 36, 18,
                Component.translatable("screen.slrdungeons.quests.down"),
                () -> scrollBy(SCROLL_STEP))
                .live(null, () -> scroll < maxScroll));

        // The request goes out first, but refresh shows whatever the log holds at this moment,
        // which may still be the waiting state. The reply is picked up later through answerChanged
        // in tick.
        ModNetwork.requestQuests();
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Because the counter is pre-incremented, the first repeat request comes on the 40th tick;
        // init has already sent one.
        if (++ticks % AUTO_REFRESH_TICKS == 0) {
            ModNetwork.requestQuests();
        }
        if (answerChanged()) {
            refresh();
        }
    }

    /** Live update via cheap reference/value compares against the last built snapshot. */
    private boolean answerChanged() {
        return ClientQuestLog.entries() != builtFrom
                || ClientQuestLog.answered() != builtAnswered
                || ClientQuestLog.running() != builtRunning
                || ClientQuestLog.step() != builtStep
                || ClientQuestLog.total() != builtTotal;
    }

    private void refresh() {
        answered = ClientQuestLog.answered();
        boolean running = ClientQuestLog.running();
        List<QuestEntry> page = ClientQuestLog.entries();
        // The snapshot is recorded before the rows are built, so the next tick compares against
        // exactly what this build used.
        builtFrom = page;
        builtAnswered = answered;
        builtRunning = running;
        int width = panelWidth();
        int room = width - PAD * 2;
        // room is the panel width minus both paddings, and listRoom takes off the scrollbar gutter
        // as well.
        int listRoom = room - SCROLLBAR_GUTTER;

        QuestEntry current = null;
        List<Row> built = new ArrayList<>();
        String act = null;
        // Only a change of chapter from the previous listed entry adds a heading. If a chapter
        // appears again after another one, it gets a second heading. act starts as null, so the
        // first listed entry always gets one. If several entries are current, the last one wins.
        for (QuestEntry entry : page) {
            if (entry.current()) {
                current = entry; // drawn as its own card, not in the list
                continue;
            }
            if (!entry.chapter().equals(act)) {
                act = entry.chapter();
                // Headings are fitted 8 pixels narrower because their text is drawn 4 pixels in.
                // Quest rows lose 10 pixels because their text starts after the tick mark.
                built.add(new Row(fit(chapterName(act).getString(), listRoom - 8), true, HEADING_ROW));
            }
            built.add(new Row(fit(questName(entry.quest()).getString(), listRoom - 10), false, ROW));
        }
        rows = built;

        int step = ClientQuestLog.step();
        int total = ClientQuestLog.total();
        builtStep = step;
        builtTotal = total;
        // With step 3 of 5, remaining is 2 and the sealed line reports 1. A remaining count of 1
        // or 0 uses the last-quest message instead.
        int remaining = Math.max(0, total - step);
        // Every card and message field is cleared first, so the branch below only sets the fields
        // it uses.
        currentName = null;
        currentTell = List.of();
        currentDone = 0;
        currentRequired = 0;
        progressLabel = Component.empty();
        sealedText = null;
        middleText = null;
        emptyText = fit(Component.translatable("screen.slrdungeons.quests.none").getString(), listRoom);
        // There are three states: no answer yet, a running quest with a current entry, and any
        // other case. The last covers running with no current entry (finished) and not running
        // (off).
        if (!answered) {
            headerLine = Component.empty();
            middleText = middle("screen.slrdungeons.quests.waiting", room);
            middleColour = 0xFFB4BFD5;
        } else if (running && current != null) {
            currentName = Component.literal(fit(questName(current.quest()).getString(), room));
            currentTell = wrap(questTell(current.quest()), room);
            currentDone = current.done();
            currentRequired = current.required();
            progressLabel = Component.translatable("screen.slrdungeons.quests.count",
                    Math.min(currentDone, currentRequired), currentRequired);
            headerLine = Component.translatable("screen.slrdungeons.quests.header",
                    chapterName(current.chapter()), step, total);
            sealedText = fit((remaining > 1
                    ? Component.translatable("screen.slrdungeons.quests.sealed", remaining - 1)
                    : Component.translatable("screen.slrdungeons.quests.last")).getString(), room);
        } else {
            headerLine = Component.translatable("screen.slrdungeons.quests.header.count", step, total);
            middleText = middle(running ? "screen.slrdungeons.quests.finished"
                    : "screen.slrdungeons.quests.off", room);
            middleColour = 0xFFEAD29C;
        }

        // This must come after the card fields are set, because viewportHeight goes through
        // currentHeight, which depends on the tell lines and the requirement.
        int viewport = viewportHeight();
        int stacked = 0;
        for (Row row : rows) {
            stacked += row.height();
        }
        // For example, 3 headings and 10 rows stack to 66 + 160 = 226; with a viewport of 100,
        // maxScroll is 126.
        maxScroll = Math.max(0, stacked - viewport);
        // When the number of rows changes, the list jumps to the newest entry at the bottom.
        // Otherwise the current position is kept and clamped to the new range.
        if (rows.size() != knownRows) {
            knownRows = rows.size();
            scroll = maxScroll; // enter at the newest entry (and survive a live update)
        } else {
            scroll = Mth.clamp(scroll, 0, maxScroll);
        }
    }

    /** Exactly what {@link #render} derives, so pager state and drawing can never disagree. */
    private int viewportHeight() {
        // This is the distance from listTop to listBottom in drawPage. With a panel 320 tall and a
        // card 50 tall it is 320-38-50-6-42 = 184.
        return Math.max(0, panelHeight() - HEADER - currentHeight() - 6 - FOOTER);
    }

    private String middle(String key, int room) {
        return fit(Component.translatable(key).getString(), room);
    }

    private static Component questName(String id) {
        // An id that StoryQuest does not know is shown as the raw id text.
        return StoryQuest.byId(id)
                .map(quest -> (Component) Component.translatable(quest.nameKey()))
                .orElseGet(() -> Component.literal(id));
    }

    /** The quest's tell text, or empty for an unknown quest. */
    private static String questTell(String id) {
        return StoryQuest.byId(id)
                .map(quest -> Component.translatable(quest.tellKey()).getString())
                .orElse("");
    }

    private static Component chapterName(String id) {
        // Searches the chapter values in order for a matching id, and falls back to the raw id if
        // none matches.
        for (StoryQuest.StoryChapter chapter : StoryQuest.StoryChapter.values()) {
            if (chapter.id().equals(id)) {
                return Component.translatable(chapter.nameKey());
            }
        }
        return Component.literal(id);
    }

    /** Word-wrap to width (locales with long words must not overflow the panel), capped at
     *  {@link #MAX_TELL_LINES}: an overflowing tell clips its last line instead of colliding
     *  with the progress row below it. */
    private List<FormattedCharSequence> wrap(String text, int room) {
        if (text.isEmpty()) {
            return List.of();
        }
        List<FormattedCharSequence> lines = font.split(Component.literal(text), room);
        if (lines.size() <= MAX_TELL_LINES) {
            return lines;
        }
        // The text is cut to the width of three lines minus the ellipsis, measured as one run, and
        // then split again. Word breaks waste space, so the split can still go past three lines,
        // and the subList caps it.
        String cut = font.plainSubstrByWidth(text, room * MAX_TELL_LINES - font.width("..."));
        List<FormattedCharSequence> shortened = font.split(Component.literal(cut + "..."), room);
        return shortened.subList(0, Math.min(shortened.size(), MAX_TELL_LINES));
    }

    /** Trims a string with a trailing ellipsis until it fits the width (every rendered line). */
    private String fit(String text, int room) {
        return SlrWidgets.fit(font, text, room);
    }

    private void scrollBy(int amount) {
        // Both the wheel and the pager go through this clamp, so scroll always stays within 0 to
        // maxScroll.
        scroll = Mth.clamp(scroll + amount, 0, maxScroll);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // A negative scrollY (wheel down) raises scroll and shows later entries, and the event
            // is consumed.
            scrollBy(scrollY < 0 ? SCROLL_STEP : -SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // The mod's own backdrop in place of the vanilla background.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SlrWidgets.backdrop(graphics, width, height);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The whole page is drawn as one batch under the opening reveal.
        SlrWidgets.batched(graphics, reveal.amount(), () -> drawPage(graphics, mouseX, mouseY, partialTick));
    }

    private void drawPage(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The backdrop is drawn inside drawPage, so it is part of the same batch under the reveal.
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int width = panelWidth();
        int height = panelHeight();
        int left = (this.width - width) / 2;
        int top = (this.height - height) / 2;
        SlrWidgets.panel(graphics, left, top, width, height);

        graphics.drawCenteredString(font, heading, left + width / 2, top + 9, 0xFFD0BEFF);
        // The system's points, right-aligned on the title row.
        int pts = ClientSystemState.points();
        String ptsStr = pts + " pts";
        // The points are right-aligned to the panel's inner edge on the same row as the title.
        graphics.drawString(font, ptsStr, left + width - PAD - font.width(ptsStr), top + 9, 0xFFFFAA00, false);
        graphics.drawCenteredString(font, headerLine, left + width / 2, top + 21, 0xFFB4BFD5);
        SlrWidgets.rule(graphics, left + 14, left + width - 14, top + HEADER - 6);

        int currentTop = top + HEADER;
        drawCurrent(graphics, left, width, currentTop);

        // The list starts 6 pixels below the card space, matching the 6 that viewportHeight
        // subtracts.
        int listTop = currentTop + currentHeight() + 6;
        SlrWidgets.rule(graphics, left + 14, left + width - 14, listTop - 5);
        drawList(graphics, left, width, listTop, top + height - FOOTER);
        drawFooter(graphics, left, width, top + height);

        // The buttons ride above the bottom rule the frame just drew.
        for (Renderable widget : renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        // The veil is drawn last so it covers the panel and the buttons.
        SlrWidgets.veil(graphics, reveal.amount(), left, top, width, height);
    }

    /** The active quest (or its vacancy) at the top of the log, above its completed history. */
    private void drawCurrent(GuiGraphics graphics, int left, int width, int y) {
        // A message takes the card's place. It is centred 6 pixels down with no surface, while the
        // card's reserved height still applies.
        if (middleText != null) {
            graphics.drawString(font, middleText,
                    left + (width - font.width(middleText)) / 2, y + 6,
                    middleColour, false);
            return;
        }
        SlrWidgets.surface(graphics, left + PAD - 8, y - 3, width - 16, currentHeight());
        // A thin accent bar down the card's left side, stopping 7 pixels before the card bottom.
        graphics.fill(left + PAD - 6, y + 1, left + PAD - 4, y + currentHeight() - 7, 0xFFD0BEFF);

        int x = left + PAD;
        int lineY = y + 1;
        graphics.drawString(font, currentName, x, lineY, 0xFFFFFFFF, false);
        lineY += 12;
        for (FormattedCharSequence line : currentTell) {
            graphics.drawString(font, line, x, lineY, 0xFFB4BFD5, false);
            lineY += LINE;
        }
        if (currentRequired > 0) {
            int label = font.width(progressLabel);
            // The gauge fills the row minus the label and an 8-pixel gap. At a width of 420 with a
            // 30-pixel label it is 420-32-30-8 = 350 wide.
            gauge(graphics, x, lineY + 2, width - PAD * 2 - label - 8);
            graphics.drawString(font, progressLabel, left + width - PAD - label, lineY,
                    0xFFD0BEFF, false);
        }
    }

    /** Mini progress gauge for the current quest; skipped when too narrow. */
    private void gauge(GuiGraphics graphics, int x, int y, int room) {
        // If a wide label leaves fewer than 8 pixels, the gauge is skipped and only the count
        // label shows.
        if (room < 8) {
            return;
        }
        SlrWidgets.progress(graphics, x, y, room, 5,
                (float) currentDone / currentRequired, 0xFFD0BEFF);
    }

    private void drawList(GuiGraphics graphics, int left, int width, int listTop, int listBottom) {
        // If the band between card and footer is shorter than one line, nothing is drawn.
        if (listBottom - listTop < LINE) {
            return;
        }
        if (rows.isEmpty()) {
            // While waiting for an answer, the message above already explains the empty list, so
            // no empty-state line is drawn.
            if (!answered) {
                return;
            }
            graphics.drawString(font, emptyText,
                    left + (width - font.width(emptyText)) / 2, listTop + 4,
                    0xFF8575AC, false);
            return;
        }
        // The clip spans the rules' horizontal extent, so rows scrolled past either end are cut at
        // the band's edges.
        graphics.enableScissor(left + 14, listTop, left + width - 14, listBottom);
        int y = listTop - scroll;
        for (Row row : rows) {
            // Rows entirely outside the band are skipped, but y still advances for them.
            if (y + row.height() >= listTop && y <= listBottom) {
                if (row.heading()) {
                    SlrWidgets.surface(graphics, left + PAD, y + 1,
                            width - PAD * 2 - SCROLLBAR_GUTTER, row.height() - 2);
                    graphics.drawString(font, row.text(), left + PAD + 4, y + 7,
                            0xFFD0BEFF, false);
                } else {
                    // Two small offset bars, drawn together as a tick mark before each finished
                    // entry.
                    graphics.fill(left + PAD + 2, y + 5, left + PAD + 4, y + 8, 0xFF86DBBD);
                    graphics.fill(left + PAD + 4, y + 3, left + PAD + 6, y + 6, 0xFF86DBBD);
                    graphics.drawString(font, row.text(), left + PAD + 10, y + 3,
                            0xFFB4BFD5, false);
                }
            }
            y += row.height();
        }
        graphics.disableScissor();

        if (maxScroll > 0) {
            int band = listBottom - listTop;
            // The thumb height follows the visible share of the content, with a minimum of 12. For
            // a band of 184 and maxScroll of 126 it is 33856 / 310 = 109, and its top moves over
            // the remaining 75 pixels as scroll goes from 0 to 126.
            int thumb = Math.max(12, band * band / (band + maxScroll));
            int at = listTop + (band - thumb) * scroll / maxScroll;
            // The track sits inside the scrollbar gutter, to the right of where list text ends.
            graphics.fill(left + width - 17, listTop,
                    left + width - 15, listBottom, 0xFF182239);
            graphics.fill(left + width - 17, at,
                    left + width - 15, at + thumb, 0xFFD0BEFF);
        }
    }

    /** The footer rule and, while a quest runs, how many sealed entries remain. */
    private void drawFooter(GuiGraphics graphics, int left, int width, int bottom) {
        // The rule is at bottom - FOOTER, the same line where drawList's band ends.
        graphics.fill(left + 14, bottom - FOOTER, left + width - 14, bottom - FOOTER + 1,
                0xFF8575AC);
        // sealedText is set only in the branch for a running quest with a current entry.
        if (sealedText == null) {
            return;
        }
        graphics.drawString(font, sealedText,
                left + (width - font.width(sealedText)) / 2, bottom - FOOTER + 5,
                0xFFD0BEFF, false);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the panel is open, so ticks and
        // the repeated requests continue.
        return false;
    }
}
