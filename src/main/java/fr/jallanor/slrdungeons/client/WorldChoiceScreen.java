/*
 * Lets the player pick one route of a world quest and send it to the server. init measures every
 * route into an Option (wrapped explanation, reward line, optional place, height), derives the
 * panel height from them, then lays out one button per route. drawPanel walks the same options
 * with the same offsets, so layout's height formula and the drawing must stay in step. The
 * selected id lives only in this screen until confirm sends it; back drops it.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.quest.world.ClientWorldQuestLog;
import fr.jallanor.slrdungeons.quest.world.WorldQuest;
import fr.jallanor.slrdungeons.quest.world.WorldQuestBook;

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
 * Choosing one of a world quest's routes: each route shows what it asks, what
 * it pays and, when it has one, where it takes place. Back and confirm both
 * return to the world quest board.
 */
public class WorldChoiceScreen extends Screen {

    /**
     * Panel width is the window width less 24, kept between these bounds: a 400-wide window gives
     * 344, and a 250-wide one gives 288, more than the window's width.
     */
    private static final int MIN_WIDTH = 288;
    private static final int MAX_WIDTH = 344;
    private static final int PAD = 16;
    private static final int HEADER = 40;
    private static final int FOOTER = 30;
    private static final int LINE = 10;
    private static final int BUTTON = 16;

    private final String questId;
    private final WorldQuest quest;

    /** One selectable route, its text already wrapped and its height settled. */
    private record Option(String id, List<FormattedCharSequence> tell, String pays, String where, int height) {
    }

    /**
     * Stays empty when the quest is unknown or has no routes, which leaves the route loops in init
     * and drawPanel with nothing to do.
     */
    private List<Option> options = List.of();
    /**
     * Empty means no route is picked, and confirm stays disabled and does nothing until a route
     * button sets it. init does not reset it, so a resize keeps the choice.
     */
    private String selected = "";
    private int panelHeight;

    private String questLine = "";
    private String waitingLine;

    private int subWidth;

    private final Component heading =
            Component.translatable("screen.slrdungeons.worldquests.choice").withStyle(ChatFormatting.BOLD);

    public WorldChoiceScreen(String questId) {
        super(Component.translatable("screen.slrdungeons.worldquests.choice"));
        this.questId = questId;
        // Null when the id is not in the book, which init handles as the fallback case.
        this.quest = WorldQuestBook.byId(questId).orElse(null);
    }

    private int panelWidth() {
        return Mth.clamp(this.width - 24, MIN_WIDTH, MAX_WIDTH);
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        reveal.beginOnce();
        int width = panelWidth();
        int room = width - 2 * PAD;

        // Without a known quest that has routes, only the quest id is shown.
        waitingLine = null;
        if (quest == null || quest.choices().isEmpty()) {
            waitingLine = SlrWidgets.fit(this.font, questId, room);
            // Fallback height: 40 + 20 + 30 = 90.
            panelHeight = HEADER + LINE * 2 + FOOTER;
        } else {
            this.questLine = SlrWidgets.fit(this.font,
                    Component.translatable(quest.nameKey()).getString(), room);

            // Give each route's text as many lines as fit, from three down to one,
            // so a long one never runs off the panel.
            int available = this.height - PAD - HEADER - FOOTER;
            // With a window 240 high, available is 154. Two routes with a place and three
            // explanation lines each need 2 x 76 = 152, so they fit at the first try. At one line,
            // the result is kept even if it still overflows.
            for (int lines = 3; lines >= 1; lines--) {
                this.options = layout(room, lines);
                int needed = 0;
                for (Option option : options) needed += option.height();
                if (needed <= available || lines == 1) {
                    panelHeight = HEADER + needed + FOOTER;
                    break;
                }
            }
        }

        this.subWidth = this.font.width(waitingLine != null ? waitingLine : questLine);

        int left = (this.width - width) / 2;
        int top = (this.height - panelHeight) / 2;
        int y = top + HEADER;
        for (Option option : options) {
            String id = option.id();
            // quest is non-null here, because options only gets entries in the branch that found
            // the quest.
            Component label = Component.translatable(quest.choice(id).nameKey(questId));
            // live swaps the label for this bracketed copy while the route is selected.
            Component picked = Component.literal("> ").append(label).append(" <");
            addRenderableWidget(new SlrWidgets.SlrButton(left + PAD, y, room, BUTTON, label,
                    () -> selected = id)
                    .live(() -> id.equals(selected) ? picked : label, null));
            y += option.height();
        }

        // Buttons sit 24 above the panel bottom, 6 below the footer rule drawn at panelHeight -
        // FOOTER.
        int buttonY = top + panelHeight - (FOOTER - 6);
        // Back returns to the board without sending anything.
        addRenderableWidget(new SlrWidgets.SlrButton(left + PAD, buttonY, 84, 18,
                Component.translatable("screen.slrdungeons.system.back"),
                () -> minecraft.setScreen(new WorldQuestScreen(ClientWorldQuestLog.here()))));
        addRenderableWidget(new SlrWidgets.SlrButton(
                left + width - PAD - 96, buttonY, 96, 18,
                Component.translatable("screen.slrdungeons.worldquests.confirm"), this::confirm)
                .live(null, () -> !selected.isEmpty()));
    }

    /** Everything the window will draw of a route, measured the way it will be drawn. */
    private List<Option> layout(int room, int maxLines) {
        List<Option> out = new ArrayList<>();
        for (WorldQuest.Choice choice : quest.choices()) {
            List<FormattedCharSequence> tell = wrap(
                    Component.translatable(choice.tellKey(questId)).getString(), room, maxLines);
            String pays = WorldQuestText.rewards(choice.rewards());
            String shared = WorldQuestText.rewards(quest.rewards());
            // Quest-wide rewards come first: shared A and route B give A, B. If either is empty
            // the other stands alone, and if both are empty the nothing text is used.
            String all = shared.isEmpty() ? pays : pays.isEmpty() ? shared : shared + ", " + pays;
            String paysLine = SlrWidgets.fit(this.font, all.isEmpty()
                    ? Component.translatable("screen.slrdungeons.worldquests.reward.nothing").getString()
                    : Component.translatable("screen.slrdungeons.worldquests.reward", all).getString(), room);
            String where = choice.at() == null ? "" : SlrWidgets.fit(this.font, Component.translatable(
                    "screen.slrdungeons.worldquests.where",
                    Component.translatable(choice.at().nameKey())).getString(), room);
            // Height follows drawPanel's steps: button 16, gap 3, ten per explanation line, the
            // reward line, an optional place line and 7 spacing. Two lines with a place give 16 +
            // 3 + 20 + 10 + 10 + 7 = 66.
            int height = BUTTON + 3 + tell.size() * LINE + LINE + (where.isEmpty() ? 0 : LINE) + 7;
            out.add(new Option(choice.id(), tell, paysLine, where, height));
        }
        return out;
    }

    private void confirm() {
        if (selected.isEmpty()) return;
        // Goes through WorldQuestHook.act, which sends nothing when the server lacks the
        // world-quest channel; the board opens either way.
        WorldQuestHook.act(questId, 2, selected);
        minecraft.setScreen(new WorldQuestScreen(ClientWorldQuestLog.here()));
    }

    /** The route's explanation, capped to the lines it earned so a wordy one can't run off the panel. */
    private List<FormattedCharSequence> wrap(String text, int room, int maxLines) {
        if (text.isEmpty()) return List.of();
        List<FormattedCharSequence> lines = this.font.split(Component.literal(text), room);
        // Short texts come back exactly as the font wrapped them.
        if (lines.size() <= maxLines) return lines;
        // Otherwise the text is cut to the width of maxLines full lines less an ellipsis, for
        // example 312 x 2 minus the width of the dots. Word wrapping can still spill that over, so
        // the re-split is trimmed to maxLines.
        String cut = this.font.plainSubstrByWidth(text, room * maxLines - this.font.width("..."));
        List<FormattedCharSequence> shortened = this.font.split(Component.literal(cut + "..."), room);
        return shortened.subList(0, Math.min(shortened.size(), maxLines));
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB4000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SlrWidgets.batched(graphics, reveal.amount(), () -> drawPanel(graphics, mouseX, mouseY, partialTick));
    }

    private void drawPanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int width = panelWidth();
        int left = (this.width - width) / 2;
        int top = (this.height - panelHeight) / 2;
        SlrWidgets.panel(graphics, left, top, width, panelHeight);

        graphics.drawCenteredString(this.font, heading, left + width / 2, top + 9, 0xFFD0BEFF);
        String sub = waitingLine != null ? waitingLine : questLine;
        // The sub-heading sits at top + 21, centred with subWidth, above the rule at top + 33.
        graphics.drawString(this.font, sub, left + (width - subWidth) / 2, top + HEADER - 19, 0xFFEAD29C, false);
        SlrWidgets.rule(graphics, left + PAD - 2, left + width - PAD + 2, top + HEADER - 7);

        int y = top + HEADER;
        for (Option option : options) {
            // lineY starts at y + 19, the BUTTON + 3 that layout counted before the explanation.
            int lineY = y + BUTTON + 3;
            if (option.id().equals(selected)) {
                // A 2-pixel bar beside the chosen route, stopping 6 short of its slot.
                graphics.fill(left + 10, y, left + 12, y + option.height() - 6, 0xFFD0BEFF);
            }
            for (FormattedCharSequence line : option.tell()) {
                graphics.drawString(this.font, line, left + PAD, lineY, 0xFFB4BFD5, false);
                lineY += LINE;
            }
            graphics.drawString(this.font, option.pays(), left + PAD, lineY, 0xFFEAD29C, false);
            lineY += LINE;
            if (!option.where().isEmpty()) {
                graphics.drawString(this.font, option.where(), left + PAD, lineY, 0xFF8575AC, false);
            }
            y += option.height();
        }

        SlrWidgets.rule(graphics, left + PAD - 2, left + width - PAD + 2, top + panelHeight - FOOTER);
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        SlrWidgets.veil(graphics, reveal.amount(), left, top, width, panelHeight);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
