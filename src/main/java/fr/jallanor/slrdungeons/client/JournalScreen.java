package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientNewsCache;
import fr.jallanor.slrdungeons.news.NewsEntry;
import fr.jallanor.slrdungeons.news.NewsFeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Le journal : affiche les nouvelles reçues par {@link ClientNewsCache}, rendues par
 * {@link NewsFeed}, chacune sous un libellé de temps relatif.
 *
 * <p>Le texte n'est replié qu'au changement de liste, et les libellés de temps relatif
 * ne sont recalculés qu'au changement de minute.</p>
 */
public class JournalScreen extends Screen {

    private static final int WIDTH = 288;
    private static final int HEIGHT = 220;
    private static final int LIST_TOP = 34;
    private static final int LIST_BOTTOM = 188;
    private static final int LINE_HEIGHT = 10;
    private static final int ENTRY_GAP = 6;
    private static final int SCROLL_STEP = 16;

    /** Une ligne du journal, prête à être peinte : son libellé de temps, son corps plié à
     *  la largeur de la carte, sa hauteur totale. Reconstruite seulement quand la liste
     *  ou un libellé change — jamais par image. */
    private record Row(Component timeLabel, List<FormattedCharSequence> lines, int height) {}

    private List<Row> rows = List.of();
    private int scroll;
    private int maxScroll;

    /** La liste dont {@link #wrapped} est le pliage, comparée par identité, avec les
     *  minutes et libellés de temps de chaque entrée. */
    private List<NewsEntry> wrappedFrom;
    private List<List<FormattedCharSequence>> wrapped = List.of();
    private long[] labelMinutes = new long[0];
    private Component[] labels = new Component[0];

    private Component heading = Component.empty();
    private String emptyText = "";
    private int emptyWidth;

    public JournalScreen() {
        super(Component.translatable("screen.slrdungeons.journal"));
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        // À la toute première ouverture, le livre se déploie ; rouvert, il est là tout de suite.
        reveal.beginOnce();

        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        addRenderableWidget(new SlrWidgets.SlrButton(left + 16, top + HEIGHT - 26, 84, 18,
                Component.translatable("screen.slrdungeons.system.door.close"), this::onClose));

        // L'écran se ferme avant l'envoi de la commande d'entrée dans l'épreuve.
        SlrWidgets.SlrButton trial = new SlrWidgets.SlrButton(left + 104, top + HEIGHT - 26, 88, 18,
                Component.translatable("screen.slrdungeons.system.door.trial"), () -> {
                    // The screen is closed before the command is sent. The player check guards the
                    // command itself.
                    onClose();
                    if (minecraft != null && minecraft.player != null) {
                        minecraft.player.connection.sendCommand("slrdungeons trial enter");
                    }
                });
        trial.setTooltip(Tooltip.create(
                Component.translatable("screen.slrdungeons.monarch.door.trial")));
        addRenderableWidget(trial);

        int pagerRight = left + WIDTH - 16;
        addRenderableWidget(new SlrWidgets.SlrButton(pagerRight - 76, top + HEIGHT - 26, 36, 18,
                Component.translatable("screen.slrdungeons.quests.up"), () -> scrollBy(-SCROLL_STEP))
                .live(null, () -> scroll > 0));
        addRenderableWidget(new SlrWidgets.SlrButton(pagerRight - 36, top + HEIGHT - 26, 36, 18,
                Component.translatable("screen.slrdungeons.quests.down"), () -> scrollBy(SCROLL_STEP))
                .live(null, () -> scroll < maxScroll));

        this.heading = Component.translatable("screen.slrdungeons.journal")
                .withStyle(ChatFormatting.BOLD);
        this.emptyText = Component.translatable("screen.slrdungeons.journal.empty").getString();
        this.emptyWidth = font.width(emptyText);
        // Clearing this forces refresh to re-wrap and rebuild every label on each init, even when
        // the cached list is the same instance.
        this.wrappedFrom = null;

        refresh();
    }

    /** Resynchronise à chaque tick ; {@link #refresh} ne refait que ce qui a changé. */
    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    /**
     * Resynchronise les lignes à la liste reçue.
     *
     * <p>Ne refait le travail que de ce qui a changé : le pliage du texte au changement
     * de liste, le libellé de temps à chaque nouvelle minute. Les entrées sont affichées
     * dans l'ordre de la liste.</p>
     */
    private void refresh() {
        // Game time is counted in ticks. With no level loaded, now is 0, so every entry's age
        // comes out negative and is shown as "just now".
        long now = minecraft.level != null ? minecraft.level.getGameTime() : 0L;
        List<NewsEntry> entries = ClientNewsCache.entries();
        // The list is compared by reference, not by content. A new list instance triggers a
        // re-wrap, but a list changed in place under the same reference would keep its old
        // wrapping.
        boolean moved = entries != wrappedFrom;

        if (moved) {
            // Le corps est plié à la largeur de la carte, moins ses marges.
            int wrapWidth = WIDTH - 32;
            List<List<FormattedCharSequence>> lines = new ArrayList<>(entries.size());
            for (NewsEntry entry : entries) {
                lines.add(font.split(NewsFeed.render(entry), wrapWidth));
            }
            this.wrapped = lines;
            this.wrappedFrom = entries;
            this.labelMinutes = new long[entries.size()];
            // -1 can never equal a real minute count, which is always 0 or more, so every label is
            // built on the first pass after a re-wrap.
            Arrays.fill(labelMinutes, -1L);
            this.labels = new Component[entries.size()];
        }

        // Les libellés de temps : on ne retape « il y a 2 h » que quand la minute change.
        for (int index = 0; index < entries.size(); index++) {
            long ago = now - entries.get(index).time();
            // Jamais en minutes négatives, quoi qu'affiche l'horloge locale.
            long minutes = Math.max(0, ago) / 1200L;
            if (minutes != labelMinutes[index]) {
                labelMinutes[index] = minutes;
                labels[index] = timeLabel(ago);
                // A changed label alone is enough to rebuild the rows, even when the list is the
                // same instance.
                moved = true;
            }
        }
        // Nothing changed, so rows, maxScroll and the scroll position are kept as they are.
        if (!moved) return;

        List<Row> built = new ArrayList<>(entries.size());
        for (int index = 0; index < entries.size(); index++) {
            List<FormattedCharSequence> lines = wrapped.get(index);
            // One line for the time label, then the body lines, then the gap. For example, 3 body
            // lines give 10 + 30 + 6 = 46.
            int height = LINE_HEIGHT + lines.size() * LINE_HEIGHT + ENTRY_GAP;
            built.add(new Row(labels[index], lines, height));
        }
        this.rows = built;

        int total = 0;
        for (Row row : rows) total += row.height();
        // The visible list is 188 - 34 = 154 pixels tall. For example, rows totalling 200 give a
        // maxScroll of 46; rows shorter than 154 give 0.
        this.maxScroll = Math.max(0, total - (LIST_BOTTOM - LIST_TOP));
        // Pulls scroll back into range when the list shrinks or gets shorter.
        this.scroll = Math.max(0, Math.min(scroll, maxScroll));
    }

    /** Le temps écoulé, en clair : « à l'instant », en minutes, en heures ou en jours. */
    private static Component timeLabel(long agoTicks) {
        long minutes = Math.max(0, agoTicks) / 1200L;
        if (minutes < 1) return Component.translatable("screen.slrdungeons.journal.just_now");
        // Integer division truncates: 119 minutes reads as 1 hour, and 1440 minutes reads as 1
        // day.
        if (minutes < 60) return Component.translatable("screen.slrdungeons.journal.minutes_ago", minutes);
        long hours = minutes / 60;
        if (hours < 24) return Component.translatable("screen.slrdungeons.journal.hours_ago", hours);
        return Component.translatable("screen.slrdungeons.journal.days_ago", hours / 24);
    }

    private void scrollBy(int amount) {
        scroll = Math.max(0, Math.min(maxScroll, scroll + amount));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Scrolling the wheel down (negative scrollY) moves the list down by one step. The
            // event is consumed, so the parent never sees a vertical scroll.
            scrollBy(scrollY < 0 ? SCROLL_STEP : -SCROLL_STEP);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        SlrWidgets.backdrop(graphics, this.width, this.height);
    }

    /** Dessine la page dans le fondu d'ouverture de {@link #reveal}. */
    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        SlrWidgets.batched(graphics, reveal.amount(),
                () -> drawPage(graphics, mouseX, mouseY, partial));
    }

    /** Le livre lui-même : fond, en-tête, lignes du journal, boutons. */
    private void drawPage(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // render never calls super.render, so the background is drawn here, inside the fade.
        renderBackground(graphics, mouseX, mouseY, partial);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        SlrWidgets.panel(graphics, left, top, WIDTH, HEIGHT);

        // ----- L'en-tête --------------------------------------------------------

        graphics.drawCenteredString(font, heading, left + WIDTH / 2, top + 11, SlrWidgets.VIOLET);
        SlrWidgets.rule(graphics, left + 14, left + WIDTH - 14, top + 24);

        // ----- Le journal -------------------------------------------------------

        if (rows.isEmpty()) {
            // Un peu sous le haut de la liste, centré horizontalement.
            graphics.drawString(font, emptyText,
                    left + (WIDTH - emptyWidth) / 2, top + LIST_TOP + 20, SlrWidgets.FAINT, false);
        } else {
            int listLeft = left + 14;
            int listRight = left + WIDTH - 14;
            // Clips cards that cross the top or bottom edge of the list. It must stay paired with
            // disableScissor below, or the buttons and veil would be clipped too.
            graphics.enableScissor(listLeft, top + LIST_TOP, listRight, top + LIST_BOTTOM);
            int y = top + LIST_TOP - scroll;
            for (Row row : rows) {
                // Seules les cartes au moins en partie visibles dans la liste sont dessinées.
                if (y + row.height() >= top + LIST_TOP && y <= top + LIST_BOTTOM) {
                    // The card starts one pixel above the label and ends 2 pixels short of the row
                    // height, so the bottom of the entry gap stays uncovered between cards.
                    SlrWidgets.surface(graphics, listLeft, y - 1, listRight - listLeft, row.height() - 2);
                    graphics.drawString(font, row.timeLabel(), listLeft + 2, y, SlrWidgets.FAINT, false);
                    int lineY = y + LINE_HEIGHT;
                    for (FormattedCharSequence line : row.lines()) {
                        // Le corps en blanc ; les styles portés par le texte s'y appliquent.
                        graphics.drawString(font, line, listLeft + 2, lineY, 0xFFFFFFFF, false);
                        lineY += LINE_HEIGHT;
                    }
                }
                y += row.height();
            }
            graphics.disableScissor();
        }

        // ----- Les boutons et le rideau de réveil -------------------------------

        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partial);
        }
        // Drawn last so the veil covers the buttons as well.
        SlrWidgets.veil(graphics, reveal.amount(), left, top, WIDTH, HEIGHT);
    }

    /** Ouvre le journal client, si un joueur est là et qu'aucun écran n'est ouvert. */
    public static void openJournal() {
        Minecraft client = Minecraft.getInstance();
        // Never replaces a screen that is already open, and does nothing without a player.
        if (client.player == null || client.screen != null) return;
        client.setScreen(new JournalScreen());
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the journal is open.
        return false;
    }
}
