/*
 * Builds a cached page from ClientWorldQuestLog and paints it from precomputed strings and widths.
 * refresh snapshots the log, tallies entries into three tabs, picks a tab once the server has
 * answered, and fits the header and row texts to the panel. It then chooses a selected quest, and
 * buildDetail measures that quest and sets the action and abandon state. tick asks WorldQuestHook
 * for a fresh log every REFRESH ticks and calls refresh only when the log reference or its flags
 * differ from the snapshot. The buttons made in init are handed suppliers that read the fields
 * refresh rewrites, and list clicks turn a y position into a row index.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.quest.world.ClientWorldQuestLog;
import fr.jallanor.slrdungeons.quest.world.WorldBand;
import fr.jallanor.slrdungeons.quest.world.WorldGiver;
import fr.jallanor.slrdungeons.quest.world.WorldQuest;
import fr.jallanor.slrdungeons.quest.world.WorldQuestBook;
import fr.jallanor.slrdungeons.quest.world.WorldQuestEntry;
import fr.jallanor.slrdungeons.quest.world.WorldQuestState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

/**
 * The world quest journal: offered, underway and finished tabs, the selected quest's details above a
 * scrolling list of the tab's quests, and a footer of actions.
 *
 * <p>It is not a pause screen.</p>
 */
public class WorldQuestScreen extends Screen {
        /** The narrow and wide extremes of the panel. */
        private static final int MIN_WIDTH = 288;

        private static final int MAX_WIDTH = 344;

        /**
         * Horizontal inset of content from each panel side; the inner width is the panel width
         * less twice this.
         */
        private static final int PAD = 16;

        /** The shallowest and deepest the panel runs. */
        private static final int MIN_PANEL = 200;

        private static final int MAX_PANEL = 300;

        /** Heights of the fixed bands of the panel. */
        private static final int HEADER = 38;

        /**
         * Band holding the three tab buttons, which are 16 tall and placed 2 below the header.
         */
        private static final int TABS = 22;

        /**
         * Bottom band: footer buttons sit 24 above the panel's bottom, and a rule marks its top
         * edge.
         */
        private static final int FOOTER = 30;

        /**
         * Height of one text line in the detail band; each wrapped tell line advances by this.
         */
        private static final int LINE = 10;

        /**
         * Height of one list row, used both to stack rows and to turn a click's y into a row
         * index.
         */
        private static final int ROW = 11;

        /**
         * Cap on wrapped tell lines; the detail band places the status as if all three were
         * present.
         */
        private static final int MAX_TELL_LINES = 3;

        /**
         * Height of the detail band; together with HEADER, TABS and 6 of spacing it fixes where
         * the list begins.
         */
        private static final int DETAIL = 68;

        /**
         * Pixels moved per wheel notch or pager press.
         */
        private static final int SCROLL_STEP = 16;

        /**
         * Width kept clear right of the rows for the scroll thumb; row names are fitted to the
         * inner width less this.
         */
        private static final int SCROLLBAR_GUTTER = 8;

        /** Ticks between requests for a fresh log. */
        private static final int REFRESH = 40;

        /** Tab indices. */
        private static final int TAB_OFFERED = 0, TAB_UNDERWAY = 1, TAB_FINISHED = 2;

        /** The giver that opened this screen, empty when it was opened from the quest screen. */
        private final String openedBy;

        /** One line of the list: quest id, fitted name, right-hand text and its width, and the mark colour. */
        private record Row(String quest, String text, String right, int rightWidth, int mark) {}

        /**
         * Stays -1 until the first refresh after the server has answered; until then the page
         * shows tab 0 without committing to it.
         */
        private int tab = -1;

        /**
         * Quest id of the highlighted row, empty when none; refresh keeps it only if it is still
         * on the shown tab.
         */
        private String selected = "";

        /**
         * Rows of the shown tab, in log order; click indices and drawing both rely on this order.
         */
        private List<Row> rows = List.of();

        /**
         * Pixels the list is shifted up, held within 0 to maxScroll.
         */
        private int scroll;

        /**
         * How far the stacked rows overrun the viewport, never below zero.
         */
        private int maxScroll;

        /**
         * Counts ticks since opening so requests go out on multiples of REFRESH.
         */
        private int ticks;

        /**
         * What the page was last built from, the entries held by reference, so a tick rebuilds only
         * when the log or its state has changed.
         */
        private java.util.List<WorldQuestEntry> builtFrom;

        /**
         * Flags the page was last built with, compared each tick.
         */
        private boolean builtAnswered, builtRunning;

        /**
         * Giver and band ids the page was last built with, compared by value.
         */
        private String builtHere = "", builtBand = "";

        /** The page's lines, measured against the panel so the paint stays simple arithmetic. */
        private int headerWidth, emptyWidth;

        /**
         * Rewritten by refresh with each tab's count; each tab button reads its entry by index
         * through a supplier.
         */
        private final net.minecraft.network.chat.Component[] tabLabels = {net.minecraft.network.chat.Component.empty(), net.minecraft.network.chat.Component.empty(), net.minecraft.network.chat.Component.empty()};

        /**
         * Header and empty-tab lines, already fitted to the panel.
         */
        private String headerLine = "", emptyLine = "";

        /** Details of the selected quest; detailName is null when nothing is selected. */
        private String detailName;

        /**
         * Wrapped tell lines, at most MAX_TELL_LINES.
         */
        private java.util.List<FormattedCharSequence> detailTell = java.util.List.of();

        private String detailStatus = "";

        /**
         * Default status colour, restored by buildDetail before each state may change it.
         */
        private int detailStatusColour = 0xFFB4BFD5;

        private String detailReward = "";

        /**
         * Label of the action button, a dash when there is no action.
         */
        private net.minecraft.network.chat.Component actionLabel = net.minecraft.network.chat.Component.literal("-");

        private boolean actionEnabled;

        /**
         * -1 for no action; 0 takes, 1 reports or hands over, 2 opens the choice screen.
         */
        private int actionKind = -1;

        /**
         * True only for active or ready quests that are not hidden and not from the hidden giver.
         */
        private boolean abandonEnabled;

        private final Component heading = Component.translatable("screen.slrdungeons.worldquests").withStyle(ChatFormatting.BOLD);

        /**
         * A null giver becomes empty, so every later isEmpty check reads as opened from the quest
         * screen.
         */
        public WorldQuestScreen(String openedBy) {
                super(Component.translatable("screen.slrdungeons.worldquests"));
                this.openedBy = openedBy == null ? "" : openedBy;
        }

        /**
         * Window width less a 24 margin, held between the bounds; a 400 wide window gives 376,
         * clamped to 344, and 300 gives 276, raised to 288.
         */
        private int panelWidth() {
                return Mth.clamp(width - 24, MIN_WIDTH, MAX_WIDTH);
        }

        /**
         * Window height less 16, held between the bounds; a 240 tall window gives 224.
         */
        private int panelHeight() {
                return Mth.clamp(height - 16, MIN_PANEL, MAX_PANEL);
        }

        /** The opening reveal animation, begun once. */
        private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

        /**
         * Minecraft runs init again when the window is resized, so layout is recomputed from the
         * current size while beginOnce keeps the reveal from restarting.
         */
        @Override
        protected void init() {
                reveal.beginOnce();
                int width = panelWidth(), height = panelHeight();
                int left = (this.width - width) / 2, top = (this.height - height) / 2;
                // At the widest panel the inner width is 312, and (312 - 8) / 3 gives 101 per tab,
                // placed at offsets 0, 105 and 210 so the two 4-pixel gaps use the 8.
                int innerW = width - 2 * PAD, tabW = (innerW - 8) / 3;
                for (int index = 0; index < 3; index++) {
                        // A final copy of the index for the lambdas to capture.
                        final int which = index;
                        addRenderableWidget(new SlrWidgets.SlrButton(left + PAD + index * (tabW + 4), top + HEADER + 2, tabW, 16, tabLabels[index], () -> pickTab(which)).live(() -> tabLabels[which], () -> tab != which));
                }

                // Widths of the back, abandon and pager buttons; the action button takes what
                // remains.
                int buttonY = top + height - 24, gap = 4, pager = 28, back = 56, abandonW = 60;
                // At an inner width of 312 this is 312 - 56 - 60 - 56 - 16 = 124.
                int actionW = innerW - back - abandonW - 2 * pager - 4 * gap;
                int x = left + PAD;
                // Decides both the back button's label and whether it closes or returns to the
                // quest screen.
                boolean fromGiver = !openedBy.isEmpty();
                addRenderableWidget(
                                new SlrWidgets.SlrButton(x, buttonY, back, 18, Component.translatable(fromGiver ? "screen.slrdungeons.system.door.close" : "screen.slrdungeons.system.back"), () -> {
                                        // Opened by a giver: close; otherwise back to the quest screen.
                                        if (fromGiver) {
                                                this.onClose();
                                        } else {
                                                minecraft.setScreen(new QuestScreen());
                                        }
                                }));
                x += back + gap;
                // Its label and enabled state follow the fields buildDetail sets for the selected
                // quest.
                addRenderableWidget(new SlrWidgets.SlrButton(x, buttonY, actionW, 18, actionLabel, this::runAction).live(() -> actionLabel, () -> actionEnabled));
                x += actionW + gap;
                // Action kind 3 abandons the selected quest.
                addRenderableWidget(new SlrWidgets.SlrButton(x, buttonY, abandonW, 18, Component.translatable("screen.slrdungeons.worldquests.abandon"), () -> WorldQuestHook.act(selected, 3, "")).live(null, () -> abandonEnabled));
                x += abandonW + gap;
                // Each pager is enabled only while there is room to scroll that way.
                addRenderableWidget(new SlrWidgets.SlrButton(x, buttonY, pager, 18, Component.translatable("screen.slrdungeons.quests.up"), () -> scrollBy(-SCROLL_STEP)).live(null, () -> scroll > 0));
                x += pager + gap;
                addRenderableWidget(new SlrWidgets.SlrButton(x, buttonY, pager, 18, Component.translatable("screen.slrdungeons.quests.down"), () -> scrollBy(SCROLL_STEP)).live(null, () -> scroll < maxScroll));

                // The request is sent first, but refresh builds from whatever the log already
                // holds; tick picks up the reply when it changes the log.
                WorldQuestHook.request();
                refresh();
        }

        @Override
        public void tick() {
                super.tick();
                // At 20 client ticks a second, a REFRESH of 40 asks again every two seconds.
                if (++ticks % REFRESH == 0)
                        WorldQuestHook.request();
                // The entries list is compared by reference, so the page rebuilds only when the
                // log hands out a different list object; the giver and band are compared by value.
                if (ClientWorldQuestLog.entries() != builtFrom || ClientWorldQuestLog.answered() != builtAnswered || ClientWorldQuestLog.running() != builtRunning || !ClientWorldQuestLog.here().equals(builtHere) || !ClientWorldQuestLog.band().equals(builtBand))
                        refresh();
        }

        /**
         * Clearing the selection lets refresh fall back to the new tab's first row, and scroll
         * starts again from the top.
         */
        private void pickTab(int which) {
                tab = which;
                selected = "";
                scroll = 0;
                refresh();
        }

        /**
         * Repeats the enabled check and needs a selected quest, so a stale press does nothing.
         */
        private void runAction() {
                if (!actionEnabled || selected.isEmpty())
                        return;
                // Kind 2 is a choice, made on its own screen; the others go straight to the server.
                if (actionKind == 2)
                        minecraft.setScreen(new WorldChoiceScreen(selected));
                else
                        WorldQuestHook.act(selected, actionKind, "");
        }

        /**
         * READY, DECIDING, ACTIVE and any other status fall to the underway tab.
         */
        private static int tabOf(WorldQuestState.Status status) {
                return switch (status) {
                case AVAILABLE -> TAB_OFFERED;
                case DONE -> TAB_FINISHED;
                default -> TAB_UNDERWAY;
                };
        }

        /**
         * The snapshot is taken first so the tick comparison matches exactly what this build used.
         */
        private void refresh() {
                boolean answered = ClientWorldQuestLog.answered();
                boolean running = ClientWorldQuestLog.running();
                String here = ClientWorldQuestLog.here();
                var page = ClientWorldQuestLog.entries();
                builtFrom = page;
                builtAnswered = answered;
                builtRunning = running;
                builtHere = here;
                builtBand = ClientWorldQuestLog.band();
                // The list is narrower than the inner width by the gutter; at the widest panel
                // that is 312 - 8 = 304.
                int width = panelWidth(), innerW = width - 2 * PAD, list = innerW - SCROLLBAR_GUTTER;

                // Tally the page into its three tabs.
                int[] counts = new int[3];
                for (var entry : page)
                        counts[tabOf(entry.state())]++;
                // The tab is chosen only once, on the first refresh after the server answers and
                // while no tab has been picked.
                if (tab < 0 && answered) {
                        // Opened by a giver with offers: land on the offers; otherwise on what is
                        // underway, if anything is.
                        tab = (!openedBy.isEmpty() && counts[TAB_OFFERED] > 0) ? TAB_OFFERED : (counts[TAB_UNDERWAY] > 0 ? TAB_UNDERWAY : TAB_OFFERED);
                }
                // Before the tab is chosen this shows the offered tab.
                int showing = Math.max(0, tab);
                String[] tabKeys = {"screen.slrdungeons.worldquests.tab.offered", "screen.slrdungeons.worldquests.tab.underway", "screen.slrdungeons.worldquests.tab.finished"};
                for (int index = 0; index < 3; index++)
                        tabLabels[index] = Component.translatable(tabKeys[index], counts[index]);

                // The header tells whether the server answers and runs world quests, the band, and the giver here.
                if (!WorldQuestHook.serverListens()) {
                        // Checked in order: no server support, then no answer yet, then world
                        // quests turned off; the band and giver appear only when all three pass.
                        headerLine = fit(Component.translatable("screen.slrdungeons.worldquests.absent").getString(), innerW);
                } else if (!answered) {
                        headerLine = fit(Component.translatable("screen.slrdungeons.quests.waiting").getString(), innerW);
                } else if (!running) {
                        headerLine = fit(Component.translatable("screen.slrdungeons.worldquests.off").getString(), innerW);
                } else {
                        // Null when here names no giver, which selects the header without a place.
                        WorldGiver at = WorldGiver.byId(here);
                        Component band = Component.translatable(WorldBand.byId(ClientWorldQuestLog.band()).nameKey());
                        headerLine = fit((at == null ? Component.translatable("screen.slrdungeons.worldquests.header", band) : Component.translatable("screen.slrdungeons.worldquests.header.at", band, Component.translatable(at.nameKey()))).getString(), innerW);
                }

                List<Row> built = new ArrayList<>();
                WorldQuestEntry chosen = null;
                // Builds rows for the shown tab only and notes the entry matching the current
                // selection.
                for (var entry : page) {
                        if (tabOf(entry.state()) != showing)
                                continue;
                        // A quest missing from the book shows its raw id as its name.
                        WorldQuest quest = WorldQuestBook.byId(entry.quest()).orElse(null);
                        String name = quest == null ? entry.quest() : Component.translatable(quest.nameKey()).getString();
                        // The right-hand text: a mark for ready or deciding quests, progress for active
                        // ones with a count, nothing otherwise.
                        String right = switch (entry.state()) {
                        case READY -> Component.translatable("screen.slrdungeons.worldquests.mark.ready").getString();
                        case DECIDING -> Component.translatable("screen.slrdungeons.worldquests.mark.deciding").getString();
                        // Progress is capped at the requirement, so 7 of 5 shows as 5/5.
                        default -> entry.required() > 0 && entry.state() == WorldQuestState.Status.ACTIVE ? Math.min(entry.progress(), entry.required()) + "/" + entry.required() : "";
                        };
                        // Hidden quests get their own mark colour; otherwise the colour follows the state.
                        int mark = (quest != null && quest.hidden()) ? 0xFFEAD29C : switch (entry.state()) {
                        case AVAILABLE -> 0xFFD0BEFF;
                        case DONE -> 0xFF8575AC;
                        case READY, DECIDING -> 0xFF9CEAB0;
                        default -> 0xFFB4BFD5;
                        };
                        // Six pixels of gap are added to the right text, and the name also loses
                        // 10 for the mark indent; a right text 20 wide leaves a name room of 304 -
                        // 10 - 26 = 268.
                        int rightWidth = right.isEmpty() ? 0 : font.width(right) + 6;
                        // The stored width excludes the gap, so right texts align flush to the
                        // row's right edge.
                        built.add(new Row(entry.quest(), fit(name, list - 10 - rightWidth), right, rightWidth == 0 ? 0 : font.width(right), mark));
                        if (entry.quest().equals(selected))
                                chosen = entry;
                }
                rows = built;
                // With no match on this tab the first row is selected; the lookup may still yield
                // null, which leaves the detail blank.
                if (chosen == null && !built.isEmpty()) {
                        selected = built.get(0).quest();
                        chosen = ClientWorldQuestLog.entry(selected);
                } else if (chosen == null) {
                        selected = "";
                }
                // Chosen per shown tab and fitted to the list width.
                emptyLine = fit(Component.translatable(showing == TAB_OFFERED ? "screen.slrdungeons.worldquests.empty.offered" : showing == TAB_UNDERWAY ? "screen.slrdungeons.worldquests.empty.underway" : "screen.slrdungeons.worldquests.empty.finished").getString(), list);
                emptyWidth = font.width(emptyLine);
                headerWidth = font.width(headerLine);

                buildDetail(chosen, innerW);

                // Ten rows stack to 110 pixels; over a 60 pixel viewport that allows 50 of scroll.
                int stacked = rows.size() * ROW;
                maxScroll = Math.max(0, stacked - viewportHeight());
                // Pulls scroll back when the list has shrunk, such as after a tab switch or a log
                // update.
                scroll = Mth.clamp(scroll, 0, maxScroll);
        }

        /**
         * Measures the selected quest into lines the paint can draw directly: its name, its tell wrapped
         * to three lines, its status, and its reward, along with the action button's label and state.
         */
        private void buildDetail(WorldQuestEntry entry, int room) {
                // Every detail and button field is reset first so nothing from the previous
                // selection survives an early return.
                detailName = null;
                detailTell = java.util.List.of();
                detailStatus = "";
                detailReward = "";
                actionLabel = Component.literal("-");
                actionEnabled = false;
                actionKind = -1;
                abandonEnabled = false;
                if (entry == null)
                        return;
                WorldQuest quest = WorldQuestBook.byId(entry.quest()).orElse(null);
                // Action and abandon stay disabled for an unknown quest.
                if (quest == null) {
                        // Unknown quest: show only its id.
                        detailName = fit(entry.quest(), room);
                        return;
                }
                detailName = fit(Component.translatable(quest.nameKey()).getString(), room);
                detailTell = wrap(Component.translatable(quest.tellKey()).getString(), room);

                String giver = WorldQuestText.giver(quest.giver());
                boolean delivery = quest.deed().delivery();

                // The status, plus the action it offers: 0 takes, 1 reports, 2 opens the choice.
                Component status;
                detailStatusColour = 0xFFB4BFD5;
                switch (entry.state()) {
                case AVAILABLE -> {
                        // An in-person giver's offer away from that giver uses the away wording,
                        // and taking needs the entry to be here.
                        status = quest.giver().inPerson() && !entry.here() ? Component.translatable("screen.slrdungeons.worldquests.status.offered_away", giver) : Component.translatable("screen.slrdungeons.worldquests.status.offered", giver);
                        actionLabel = Component.translatable("screen.slrdungeons.worldquests.take");
                        actionEnabled = entry.here();
                        actionKind = 0;
                }
                case READY -> {
                        status = Component.translatable("screen.slrdungeons.worldquests.status.ready", giver);
                        detailStatusColour = 0xFF9CEAB0;
                        actionLabel = Component.translatable("screen.slrdungeons.worldquests.report");
                        actionEnabled = entry.here();
                        actionKind = 1;
                }
                case DECIDING -> {
                        status = Component.translatable("screen.slrdungeons.worldquests.status.deciding");
                        detailStatusColour = 0xFF9CEAB0;
                        actionLabel = Component.translatable("screen.slrdungeons.worldquests.decide");
                        // A pending choice can be opened from anywhere.
                        actionEnabled = true;
                        actionKind = 2;
                }
                case DONE -> {
                        // A recorded choice names the option in the status; without one the plain
                        // done status is shown.
                        WorldQuest.Choice made = entry.choice().isEmpty() ? null : quest.choice(entry.choice());
                        status = made == null ? Component.translatable("screen.slrdungeons.worldquests.status.done") : Component.translatable("screen.slrdungeons.worldquests.status.chose", Component.translatable(made.nameKey(quest.id())));
                        detailStatusColour = 0xFF8575AC;
                }
                case ACTIVE -> {
                        // A delivery can be handed over once enough is carried; other deeds show progress.
                        if (delivery) {
                                status = Component.translatable("screen.slrdungeons.worldquests.status.carrying",
                                                Math.min(entry.progress(), entry.required()),
                                                entry.required(), WorldQuestText.itemName(quest.deed().item()), giver);
                                actionLabel = Component.translatable("screen.slrdungeons.worldquests.hand_over");
                                // Handing over needs presence and enough carried, so 3 of 5 leaves
                                // it disabled.
                                actionEnabled = entry.here() && entry.progress() >= entry.required();
                                actionKind = 1;
                        } else if (entry.required() > 0) {
                                status = Component.translatable("screen.slrdungeons.worldquests.status.progress", Math.min(entry.progress(), entry.required()), entry.required());
                        } else {
                                status = Component.translatable(quest.hidden() ? "screen.slrdungeons.worldquests.status.hidden" : "screen.slrdungeons.worldquests.status.underway");
                        }
                        if (quest.hidden())
                                detailStatusColour = 0xFFEAD29C;
                }
                // Any other status shows no text and offers no action.
                default -> status = Component.empty();
                }
                detailStatus = fit(status.getString(), room);

                // Only active or ready quests may be abandoned, never hidden ones or those of the hidden giver.
                abandonEnabled = (entry.state() == WorldQuestState.Status.ACTIVE || entry.state() == WorldQuestState.Status.READY) && !quest.hidden() && quest.giver() != WorldGiver.HIDDEN;

                // The reward on one line, noting a choice when the quest has one.
                String pays = WorldQuestText.rewards(quest.rewards());
                String line;
                // With choices, the line mentions them, alone or after the fixed rewards.
                if (!quest.choices().isEmpty())
                        line = pays.isEmpty() ? Component.translatable("screen.slrdungeons.worldquests.reward.choice").getString() : Component.translatable("screen.slrdungeons.worldquests.reward.and_choice", pays).getString();
                else
                        line = Component.translatable("screen.slrdungeons.worldquests.reward", pays).getString();
                detailReward = fit(line, room);
        }

        /** Where the list begins, below the detail band. */
        private int listTop() {
                // At a 240 tall window the panel is 224, its top 8, and the list begins at 8 + 38
                // + 22 + 68 + 6 = 142.
                return (height - panelHeight()) / 2 + HEADER + TABS + DETAIL + 6;
        }

        private int viewportHeight() {
                // The panel less its fixed bands: 224 gives 60, and the 200 minimum gives 36; the
                // floor keeps it from going negative.
                return Math.max(0, panelHeight() - HEADER - TABS - DETAIL - 6 - FOOTER);
        }

        /**
         * Wraps the tell to at most three lines, cutting at the limit rather than shrinking the text.
         */
        private java.util.List<FormattedCharSequence> wrap(String text, int room) {
                // An empty tell wraps to no lines, so the band shows only name, status and reward.
                if (text.isEmpty())
                        return java.util.List.of();
                var lines = font.split(Component.literal(text), room);
                if (lines.size() <= MAX_TELL_LINES)
                        return lines;
                // Keeps the text that fits three full lines less the ellipsis, so at 312 wide
                // about 936 pixels minus the ellipsis remain.
                String cut = font.plainSubstrByWidth(text, room * MAX_TELL_LINES - font.width("..."));
                var kept = font.split(Component.literal(cut + "..."), room);
                // Word breaks can waste width, so the re-split may still exceed three lines; the
                // excess is cut.
                return kept.subList(0, Math.min(kept.size(), MAX_TELL_LINES));
        }

        private String fit(String text, int room) {
                // Shortens text to the given pixel room using the screen's font.
                return SlrWidgets.fit(font, text, room);
        }

        private void scrollBy(int px) {
                scroll = Mth.clamp(scroll + px, 0, maxScroll);
        }

        @Override
        public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
                if (scrollY != 0) {
                        // A negative wheel value, rolling down, moves the list further down.
                        scrollBy(scrollY < 0 ? SCROLL_STEP : -SCROLL_STEP);
                        return true;
                }
                return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
        }

        @Override
        public boolean mouseClicked(double mouseX, double mouseY, int button) {
                // Widgets get the click first, so a button press is never also read as a row pick.
                if (super.mouseClicked(mouseX, mouseY, button))
                        return true;
                int width = panelWidth();
                int left = (this.width - width) / 2;
                int top = listTop(), bottom = top + viewportHeight();
                // Only the left button counts, and only inside the list's 14-inset columns and the
                // viewport, the same area the scissor clips to.
                if (button != 0 || mouseX < left + 14 || mouseX > left + width - 14 || mouseY < top || mouseY >= bottom)
                        return false;
                // The scroll offset is added back before dividing; a click 25 below the top at
                // scroll 11 gives 36 / 11 = 3, the fourth row.
                int index = (int) ((mouseY - top + scroll) / ROW);
                if (index < 0 || index >= rows.size())
                        return false;
                selected = rows.get(index).quest();
                // Rebuilds so the detail band and buttons follow the new selection.
                refresh();
                return true;
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                // A uniform translucent black fill over the whole window.
                graphics.fill(0, 0, width, height, 0xB4000000);
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                // The page is drawn inside a batch given the reveal's current amount.
                SlrWidgets.batched(graphics, reveal.amount(), () -> drawPage(graphics, mouseX, mouseY, partial));
        }

        private void drawPage(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                // Dim the world, then the panel, its bands, the list and the widgets, with the reveal veil last.
                renderBackground(graphics, mouseX, mouseY, partial);
                int width = panelWidth(), height = panelHeight();
                int left = (this.width - width) / 2, top = (this.height - height) / 2;
                SlrWidgets.panel(graphics, left, top, width, height);
                graphics.drawCenteredString(font, heading, left + width / 2, top + 9, 0xFFD0BEFF);
                // Centred using the width measured in refresh.
                graphics.drawString(font, headerLine, left + (width - headerWidth) / 2, top + 21, 0xFFB4BFD5, false);
                SlrWidgets.rule(graphics, left + 14, left + width - 14, top + HEADER - 6);
                int detailTop = top + HEADER + TABS;
                drawDetail(graphics, left, width, detailTop);
                int listTop = listTop();
                SlrWidgets.rule(graphics, left + 14, left + width - 14, listTop - 5);
                drawList(graphics, left, width, listTop, listTop + viewportHeight());
                SlrWidgets.rule(graphics, left + 14, left + width - 14, top + height - FOOTER);
                // Widgets are drawn after the bands so they sit above them, with the veil over
                // everything.
                for (Renderable widget : renderables)
                        widget.render(graphics, mouseX, mouseY, partial);
                SlrWidgets.veil(graphics, reveal.amount(), left, top, width, height);
        }

        /** The selected quest's name, tell, status and reward on a tinted band. */
        private void drawDetail(GuiGraphics graphics, int left, int width, int y) {
                // Nothing is selected, so the band stays blank.
                if (detailName == null)
                        return;
                // The band is inset from both panel edges.
                graphics.fill(left + 8, y - 2, left + width - 8, y + DETAIL - 2, 0x26B57BFF);
                // A small accent bar left of the quest name.
                graphics.fill(left + 10, y + 1, left + 12, y + LINE, 0xFF414D70);
                graphics.drawString(font, detailName, left + PAD, y + 1, 0xFFFFFFFF, false);
                int line = y + LINE + 3;
                for (var tell : detailTell) {
                        graphics.drawString(font, tell, left + PAD, line, 0xFFB4BFD5, false);
                        line += LINE;
                }
                // The status sits at a fixed offset as if three tell lines were present, y + 44,
                // with the reward one row below at y + 55, inside the band that ends at y + 66.
                line = y + LINE + 3 + 3 * LINE + 1;
                graphics.drawString(font, detailStatus, left + PAD, line, detailStatusColour, false);
                graphics.drawString(font, detailReward, left + PAD, line + ROW, 0xFFEAD29C, false);
        }

        /** The tab's quests, one row each, scrolled within the list area. */
        private void drawList(GuiGraphics graphics, int left, int width, int listTop, int listBottom) {
                // Skips drawing when the viewport cannot hold even one line.
                if (listBottom - listTop < LINE)
                        return;
                if (rows.isEmpty()) {
                        // The empty line is written only once the server has answered.
                        if (ClientWorldQuestLog.answered())
                                graphics.drawString(font, emptyLine, left + (width - emptyWidth) / 2, listTop + 4, 0xFF8575AC, false);
                        return;
                }
                // Clips rows that are partly scrolled out of the viewport.
                graphics.enableScissor(left + 14, listTop, left + width - 14, listBottom);
                int y = listTop - scroll;
                int rightEdge = left + width - PAD - SCROLLBAR_GUTTER;
                for (Row row : rows) {
                        // Rows wholly outside the viewport are skipped, but y still advances for
                        // each.
                        if (y + ROW >= listTop && y <= listBottom) {
                                boolean picked = row.quest().equals(selected);
                                if (picked)
                                        graphics.fill(left + 14, y - 1, left + width - 14 - SCROLLBAR_GUTTER, y + ROW - 1, 0x33C7B5FF);
                                // A 2-pixel bar in the row's mark colour.
                                graphics.fill(left + PAD + 2, y + 1, left + PAD + 4, y + LINE - 2, row.mark());
                                graphics.drawString(font, row.text(), left + PAD + 10, y, picked ? 0xFFFFFFFF : 0xFFB4BFD5, false);
                                if (!row.right().isEmpty())
                                        graphics.drawString(font, row.right(), rightEdge - row.rightWidth(), y, 0xFFD0BEFF, false);
                        }
                        y += ROW;
                }
                graphics.disableScissor();
                if (maxScroll > 0) {
                        int band = listBottom - listTop;
                        // The thumb shrinks as the overrun grows, but never below 12: a 60 band
                        // with 50 of scroll gives 3600 / 110 = 32.
                        int thumb = Math.max(12, band * band / (band + maxScroll));
                        // The thumb moves over the band less its own length; at 25 of 50 scroll it
                        // sits (60 - 32) * 25 / 50 = 14 below the top.
                        int at = listTop + (band - thumb) * scroll / maxScroll;
                        graphics.fill(left + width - 17, at, left + width - 15, at + thumb, 0xFF8575AC);
                }
        }

        @Override
        public boolean isPauseScreen() {
                // Opening the journal leaves the game running.
                return false;
        }
}
