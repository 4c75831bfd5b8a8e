/*
 * Shows the league table held by ClientLeagueCache while the game keeps running. init and every
 * tick call refresh, which rebuilds the display rows from the cache, recomputes maxScroll and
 * clamps scroll, so the list follows cache updates while the screen is open. The Up and Down
 * buttons and the mouse wheel all move scroll through scrollBy, which keeps it within
 * 0..maxScroll. render draws the panel and title, then either an empty message or up to
 * VISIBLE_ROWS rows starting at index scroll, and draws the buttons last.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientLeagueCache;
import fr.jallanor.slrdungeons.network.LeagueEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The league table: every entry from {@link ClientLeagueCache} with its rank, coloured name and
 * points, and the player's own guild marked with a tag. Scrolls ten rows at a time.
 */
public class LeagueScreen extends Screen {

    private static final int WIDTH = 288;
    private static final int HEIGHT = 210;
    private static final int LIST_TOP = 34;
    private static final int ROW_HEIGHT = 14;
    private static final int LIST_BOTTOM = 178;
    /**
     * Integer division: (178 - 34) / 14 = 144 / 14 = 10 rows, and the leftover 4 pixels go unused.
     */
    private static final int VISIBLE_ROWS = (LIST_BOTTOM - LIST_TOP) / ROW_HEIGHT;

    /**
     * Holds text that is already translated and formatted, so render only measures and draws. tag
     * is empty for every row except the player's own guild.
     */
    private record Row(String rank, String name, int colour, String tag, String points) {}

    private List<Row> rows = List.of();
    /**
     * Index of the first row shown. refresh and scrollBy keep it between 0 and maxScroll.
     */
    private int scroll;
    private int maxScroll;

    public LeagueScreen() {
        super(Component.translatable("screen.slrdungeons.league"));
    }

    @Override
    protected void init() {
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        this.addRenderableWidget(new SlrWidgets.SlrButton(left + 16, top + HEIGHT - 26, 84, 18,
                Component.translatable("screen.slrdungeons.system.door.close"), this::onClose));
        int right = left + WIDTH - 16;
        // The lambdas read scroll and maxScroll when they run, so each button's state tracks the
        // current position and not the position at init.
        this.addRenderableWidget(new SlrWidgets.SlrButton(right - 76, top + HEIGHT - 26, 36, 18,
                Component.literal("Up"), () -> scrollBy(-1)).live(null, () -> scroll > 0));
        this.addRenderableWidget(new SlrWidgets.SlrButton(right - 36, top + HEIGHT - 26, 36, 18,
                Component.literal("Down"), () -> scrollBy(1)).live(null, () -> scroll < maxScroll));
        // Builds the rows before the first frame, so render never sees a list that was not loaded.
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Re-reads the cache every tick, so new entries appear and scroll is re-clamped if the
        // list has shrunk.
        refresh();
    }

    private void refresh() {
        List<LeagueEntry> entries = ClientLeagueCache.entries();
        List<Row> built = new ArrayList<>(entries.size());
        String tag = " (" + Component.translatable("message.slrdungeons.guild.league_player_tag").getString() + ")";
        for (int i = 0; i < entries.size(); i++) {
            LeagueEntry entry = entries.get(i);
            String points = Component.translatable("screen.slrdungeons.league.points",
                    entry.points()).getString();
            // The rank comes from the list position, so index 0 becomes "#1" and the cache order
            // is the displayed order.
            built.add(new Row("#" + (i + 1), entry.displayName(), entry.colour(),
                    entry.playerGuild() ? tag : "", points));
        }
        rows = built;
        // For 25 rows, maxScroll is 25 - 10 = 15. For 6 rows, it is 0 and no scrolling happens.
        maxScroll = Math.max(0, rows.size() - VISIBLE_ROWS);
        // If scroll was 15 and the list drops to 12 rows, maxScroll becomes 2, so scroll becomes
        // 2.
        scroll = Math.min(scroll, maxScroll);
    }

    private void scrollBy(int delta) {
        scroll = Math.max(0, Math.min(maxScroll, scroll + delta));
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY != 0) {
            // Any non-zero wheel amount moves exactly one row, and a negative scrollY moves down
            // the list. Returning true consumes the event.
            scrollBy(scrollY < 0 ? 1 : -1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xB4000000);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        SlrWidgets.panel(graphics, left, top, WIDTH, HEIGHT);
        graphics.drawCenteredString(this.font,
                Component.translatable("screen.slrdungeons.league").withStyle(ChatFormatting.BOLD),
                left + WIDTH / 2, top + 11, 0xFFB57BFF);
        graphics.fill(left + 14, top + LIST_TOP - 10, left + WIDTH - 14, top + LIST_TOP - 9, 0xFF6A3FA0);
        if (rows.isEmpty()) {
            String empty = Component.translatable("screen.slrdungeons.league.empty").getString();
            graphics.drawString(this.font, empty,
                    left + (WIDTH - this.font.width(empty)) / 2, top + LIST_TOP + 20, 0xFF9A8FB0, false);
        } else {
            int y = top + LIST_TOP;
            // With 12 rows and scroll 2, rows 2 through 11 are drawn.
            int last = Math.min(rows.size(), scroll + VISIBLE_ROWS);
            for (int i = scroll; i < last; i++) {
                drawRow(graphics, rows.get(i), left, y);
                y += ROW_HEIGHT;
            }
        }
        // The widgets are drawn after the rows so they sit on top. The background is painted
        // above, not through super.render.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void drawRow(GuiGraphics graphics, Row row, int left, int y) {
        graphics.drawString(this.font, row.rank(), left + 16, y, 0xFF9A8FB0, false);
        int nameX = left + 40;
        int pointsWidth = this.font.width(row.points());
        int tagWidth = row.tag().isEmpty() ? 0 : this.font.width(row.tag());
        // This is the width left between nameX and the points column, minus a 6-pixel gap and the
        // tag's width. With no tag and 30-pixel-wide points: 288 - 16 - 30 - 6 - 40 = 196.
        int nameLimit = left + WIDTH - 16 - pointsWidth - 6 - nameX - tagWidth;
        String name = fit(row.name(), Math.max(10, nameLimit));
        graphics.drawString(this.font, name, nameX, y, row.colour(), false);
        // The player's own guild gets a tag right after its name.
        if (!row.tag().isEmpty()) {
            // The tag's x position uses the width of the name after truncation, so the tag follows
            // directly after any "...".
            graphics.drawString(this.font, row.tag(), nameX + this.font.width(name), y, 0xFF9A8FB0, false);
        }
        graphics.drawString(this.font, row.points(),
                left + WIDTH - 16 - pointsWidth, y, 0xFFFFD479, false);
    }

    private String fit(String text, int maxWidth) {
        if (this.font.width(text) <= maxWidth) return text;
        // The substring is cut to leave room for "...", so the result still fits within maxWidth.
        return this.font.plainSubstrByWidth(text, maxWidth - this.font.width("...")) + "...";
    }

    /** Opens the league screen if a player is present and no other screen is open. */
    public static void openLeague() {
        Minecraft client = Minecraft.getInstance();
        if (client.player != null && client.screen == null) {
            client.setScreen(new LeagueScreen());
        }
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
