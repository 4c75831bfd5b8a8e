package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.network.ClientCodexCache;
import fr.jallanor.slrdungeons.network.CodexEntry;
import fr.jallanor.slrdungeons.network.ModNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Astral Codex: every dungeon, whether it was discovered, and how often it was cleared.
 *
 * <p>A grid of columns. Discovered dungeons read in {@link #DONE}; unknown ones in the dim of
 * {@link #PENDING}.
 *
 * <p>Rows are rebuilt only when the cache hands over a new list, not every frame.
 */
public class CodexScreen extends DungeonPanelScreen {
    private static final int PANEL_WIDTH = 420;
    private static final int PANEL_HEIGHT = 276;
    private static final int HEADER_Y = 30;
    private static final int LIST_TOP = 52;
    private static final int LIST_BOTTOM = 12;
    private static final int ROW_HEIGHT = 11;
    private static final int COLUMN_X = 18;

    /** How far apart two grid columns sit: a row's name, its rank tag, and clear count. */
    private static final int IDEAL_PITCH = 198;

    /** Rows per column before another column is added. */
    private static final int TARGET_ROWS = 20;

    /** Name offset within a cell: past a two-letter rank tag. */
    private static final int NAME_X = 12;

    /** Clear-count width reserved at a cell's right edge. */
    private static final int COUNT_INSET = 34;

    /** Gap between a name and the clear count that follows it. */
    private static final int COUNT_GAP = 4;
    private int columns = 2;
    private int rowsPerColumn = TARGET_ROWS;
    private int pitch = IDEAL_PITCH;
    // Kept so layout() can move it with the panel.
    private SlrWidgets.SlrButton back;
    private static final int DONE = 0xFF43C8FF;
    private static final int PENDING = 0xFF616161;
    private static final int COUNT = 0xFF8FB8D8;

    private List<CodexEntry> entries = List.of();
    private String progress = "";

    private record Row(
            String rank,
            int rankColour,
            String name,
            int nameColour,
            String count,
            int countWidth) {
    }

    private List<Row> rows = List.of();

    /** Drawn instead of the list while there are no entries. */
    private String waiting = "";

    /** The share of entries discovered, for the bar under the subtitle. */
    private float clearedFraction;

    public CodexScreen() {
        super(Component.translatable("screen.slrdungeons.codex.title"));
        this.panelW = PANEL_WIDTH;
        this.panelH = PANEL_HEIGHT;
    }

    @Override
    protected boolean allowsNonSystemAccess() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        // Runs on every init, resize included, so the server is asked again each time.
        ModNetwork.requestCodex();
        Component backLabel = Component.translatable("screen.slrdungeons.system.back");
        back = addRenderableWidget(new SlrWidgets.SlrButton(
                panelX + 3, panelY + 3, font.width(backLabel) + 12, 12, backLabel, SystemScreen::openSystem));
        waiting = Component.translatable("screen.slrdungeons.codex.empty").getString();
        // init() also runs on resize: reset so refresh() rebuilds from what the cache holds.
        entries = List.of();
        refresh();
        // With nothing to show yet, still size the panel for the empty state.
        if (rows.isEmpty()) {
            layout(0);
        }
    }

    /**
     * Sizes and places the grid for {@code count} entries.
     *
     * <p>Columns are added to keep each run at most {@link #TARGET_ROWS}; the panel grows to fit
     * but never shrinks below its default size.
     */
    private void layout(int count) {
        // Zero entries count as one, so the divisions below never give zero columns or zero rows.
        int safe = Math.max(1, count);
        // Ceiling division: 45 entries at 20 per run give 3 columns. rowsPerColumn then evens them
        // to 15 each rather than 20, 20 and 5.
        columns = Math.max(1, (safe + TARGET_ROWS - 1) / TARGET_ROWS);
        rowsPerColumn = (safe + columns - 1) / columns;
        pitch = IDEAL_PITCH;

        // One column keeps the 420 default width. Two columns need 18*2 + 2*198 = 432, and three
        // need 630.
        panelW = Math.max(PANEL_WIDTH, COLUMN_X * 2 + columns * pitch);
        // Fifteen rows need 52 + 165 + 12 = 229, so the default 276 stays; twenty rows need 284.
        panelH = Math.max(PANEL_HEIGHT, LIST_TOP + rowsPerColumn * ROW_HEIGHT + LIST_BOTTOM);
        // Recentred whenever the panel is resized, and the back button is moved with it.
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        if (back != null) {
            back.setX(panelX + 3);
            back.setY(panelY + 3);
        }
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    /**
     * Rebuilds the rows only when the {@link ClientCodexCache} hands over a new list.
     */
    private void refresh() {
        var latest = ClientCodexCache.entries();
        // Compared by reference, so only a different list object from the cache triggers a
        // rebuild.
        if (latest == entries) {
            return;
        }
        entries = latest;
        if (entries.isEmpty()) {
            rows = List.of();
            // progress and clearedFraction are left as they were; nothing reads them while entries
            // are empty.
            return;
        }
        // cleared counts discovered entries, and total sums clears over all entries. With 3 of 5
        // discovered, the bar sits at 0.6.
        long cleared = entries.stream().filter(CodexEntry::discovered).count();
        int total = entries.stream().mapToInt(CodexEntry::clears).sum();
        progress = Component.translatable(
                "screen.slrdungeons.codex.progress",
                cleared,
                entries.size(),
                total).getString();
        // entries is non-empty here, so there is no division by zero.
        clearedFraction = (float) cleared / entries.size();
        // Layout first: fitting names needs the final pitch.
        layout(entries.size());

        // Each name is fitted to the room left in its cell, so a long name is shortened rather
        // than running into the next column.
        List<Row> built = new ArrayList<>(entries.size());
        for (CodexEntry entry : entries) {
            // An entry never cleared shows no count.
            String count = entry.clears() > 0 ? "x" + entry.clears() : null;
            int countWidth = count == null ? 0 : font.width(count);
            // With pitch 198 and a count 14 pixels wide, the name gets 198 - 34 - 12 - 18 = 134
            // pixels; with no count it gets 152.
            int room = pitch - COUNT_INSET - NAME_X - (count == null ? 0 : countWidth + COUNT_GAP);
            built.add(new Row(
                    entry.rank(),
                    rankColour(entry.rank()),
                    fit(CreatureNames.dungeon(entry.id(), entry.name()), room),
                    entry.discovered() ? DONE : PENDING,
                    count,
                    countWidth));
        }
        rows = built;
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (entries.isEmpty()) {
            graphics.drawString(font, waiting,
                    panelX + (panelW - font.width(waiting)) / 2,
                    panelY + HEADER_Y + 22,
                    PENDING,
                    false);
            return;
        }

        graphics.drawString(font, progress,
                panelX + (panelW - font.width(progress)) / 2,
                panelY + HEADER_Y,
                COUNT,
                false);
        drawProgressBar(graphics, clearedFraction);

        for (int index = 0; index < rows.size(); index++) {
            // Cells fill column by column. With 15 rows per column, entry 17 lands in column 1,
            // row 2.
            int column = index / rowsPerColumn;
            int row = index % rowsPerColumn;
            int x = panelX + COLUMN_X + column * pitch;
            int y = panelY + LIST_TOP + row * ROW_HEIGHT;
            drawRow(graphics, rows.get(index), x, y);
        }
    }

    /** A thin bar under the subtitle showing the discovered share. */
    private void drawProgressBar(GuiGraphics graphics, float fraction) {
        int x = panelX + COLUMN_X;
        int width = panelW - COLUMN_X * 2;
        int y = panelY + HEADER_Y + 12;
        SlrWidgets.progress(graphics, x, y, width, 5, fraction, DONE);
    }

    private void drawRow(GuiGraphics graphics, Row row, int x, int y) {
        // A dark backing behind the rank tag.
        graphics.fill(x - 2, y - 1, x + 9, y + ROW_HEIGHT - 2, 0xFF182239);
        graphics.drawString(font, row.rank(), x, y, row.rankColour(), false);
        graphics.drawString(font, row.name(), x + NAME_X, y, row.nameColour(), false);
        if (row.count() != null) {
            // Right-aligned, so the count ends COUNT_INSET pixels short of the next column.
            graphics.drawString(font, row.count(),
                    x + pitch - COUNT_INSET - row.countWidth(),
                    y,
                    COUNT,
                    false);
        }
    }

    /**
     * The rank letter uses the ChatFormatting colour from {@link DungeonRank}. Parsed rather than
     * mapped: an unknown id falls back to gray instead of failing.
     */
    private static int rankColour(String rank) {
        ChatFormatting colour = DungeonRank.tryParse(rank)
                .map(DungeonRank::colour)
                .orElse(ChatFormatting.GRAY);
        Integer value = colour.getColor();
        // getColor() is null for formatting codes that are not colours, and those draw white.
        // Otherwise the alpha is forced opaque.
        return value == null ? 0xFFFFFFFF : 0xFF000000 | value;
    }

    private String fit(String text, int maxWidth) {
        return SlrWidgets.fit(font, text, maxWidth);
    }
}
