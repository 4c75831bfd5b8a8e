/*
 * Shows the hunter shop panel: category tabs, a page of up to six gold-priced goods with buy
 * buttons, page arrows and an auto-convert toggle. init places every widget, asks ShopClient for
 * fresh data and forces one rebuild, and tick then calls refresh each tick. refresh recomputes the
 * visible entries, row text, colours and button states only when balance, rank, price percent,
 * sync status, category or page differ from the inputs of the last rebuild. renderContent draws
 * only the strings and widths that refresh cached, so a refresh has to run before the first frame.
 * Index i of shown, rows and buyButtons always refers to the same entry.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.economy.HunterGold;
import fr.jallanor.slrdungeons.economy.SystemShop;
import fr.jallanor.slrdungeons.network.ClientShopState;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

/** The hunter shop's client-side screen: categories, gold-priced rows, one tooltip. */
public class ShopScreen extends DungeonPanelScreen {

    /**
     * Entries per page, which is also the number of buy buttons created.
     */
    private static final int ROWS = 6;
    private static final int ROW_HEIGHT = 20;
    /**
     * Pixel offset of the first goods row from the panel top.
     */
    private static final int LIST_TOP = 54;
    private static final int BUY_WIDTH = 58;

    /**
     * Each new screen opens on this category at page 0; page is a zero-based index.
     */
    private SystemShop.Category category = SystemShop.Category.ARMOUR;
    private int page;

    /**
     * The current page's entries in display order; buy(row) reads from this list.
     */
    private final List<SystemShop.Entry> shown = new ArrayList<>();
    /**
     * Pre-rendered text and colours, one per entry in shown.
     */
    private final List<Row> rows = new ArrayList<>();
    private final SlrWidgets.SlrButton[] buyButtons = new SlrWidgets.SlrButton[ROWS];
    private SlrWidgets.SlrButton toggleButton;
    private String balance = "";
    private int balanceWidth;
    private String pageLine = "";
    private int pageLineWidth;
    private String empty = "";

    /** Inputs of the last rebuild: most ticks change none, so refresh skips the work. */
    private long builtBalance = Long.MIN_VALUE;
    private int builtRank = Integer.MIN_VALUE;
    private int builtPercent = Integer.MIN_VALUE;
    private boolean builtKnown;
    private SystemShop.Category builtCategory;
    /**
     * -1 is never a valid page, and a null builtCategory never equals category, so these values
     * cannot match real inputs.
     */
    private int builtPage = -1;

    private final Component buyLabel = Component.translatable("screen.slrdungeons.shop.buy");
    private final Component autoOn = Component.translatable("screen.slrdungeons.shop.auto_on");
    private final Component autoOff = Component.translatable("screen.slrdungeons.shop.auto_off");

    public ShopScreen() {
        super(Component.translatable("screen.slrdungeons.shop.title"));
        this.panelW = 320;
        this.panelH = 200;
    }

    @Override
    protected boolean allowsNonSystemAccess() {
        return true;
    }

    @Override
    protected void init() {
        super.init();

        // The button is as wide as its label plus 12 pixels of padding.
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 3, panelY + 3,
                font.width(Component.translatable("screen.slrdungeons.system.back")) + 12, 12,
                Component.translatable("screen.slrdungeons.system.back"), () -> SystemScreen.openSystem()));

        // The category tabs share the panel's width evenly.
        SystemShop.Category[] categories = SystemShop.Category.values();
        // The 16 pixels of side margin and 3-pixel gaps between tabs are removed before dividing;
        // with four categories this would be (320 - 16 - 9) / 4 = 73.
        int tabWidth = (panelW - 16 - (categories.length - 1) * 3) / categories.length;

        for (SystemShop.Category each : categories) {
            SystemShop.Category pick = each;
            addRenderableWidget(new SlrWidgets.SlrButton(
                    panelX + 8 + each.ordinal() * (tabWidth + 3), panelY + 36, tabWidth, 13,
                    Component.translatable(each.key()), () -> select(pick)));
        }

        for (int row = 0; row < ROWS; row++) {
            // A copy of the loop counter, because the lambda can only capture a variable that
            // never changes.
            int index = row;
            SlrWidgets.SlrButton button = new SlrWidgets.SlrButton(
                    panelX + panelW - 8 - BUY_WIDTH, panelY + LIST_TOP + row * ROW_HEIGHT + 2,
                    BUY_WIDTH, 14, buyLabel, () -> buy(index));
            // Buttons start hidden; refresh shows one only when its row has an entry.
            button.visible = false;
            buyButtons[row] = button;
            addRenderableWidget(button);
        }

        int footY = panelY + panelH - 18;

        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 8, footY, 14, 13,
                Component.literal("<"), () -> turn(-1)));
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 62, footY, 14, 13,
                Component.literal(">"), () -> turn(1)));

        // Reads "off" and stays inactive while the rule itself is off.
        toggleButton = new SlrWidgets.SlrButton(panelX + panelW - 8 - 104, footY, 104, 13, autoOn, ShopClient::toggle)
                .live(() -> ClientShopState.autoConvert() && ClientShopState.ruleOn() ? autoOn : autoOff,
                        () -> ClientShopState.ruleOn());
        toggleButton.setTooltip(Tooltip.create(Component.translatable("screen.slrdungeons.shop.auto_tip")));
        addRenderableWidget(toggleButton);

        // The empty-list message is fitted once, to the panel width minus 24 pixels.
        empty = SlrWidgets.fit(font, Component.translatable("screen.slrdungeons.shop.empty").getString(), panelW - 24);

        // The request goes out before the forced refresh, so the first build shows whatever state
        // is already held. When a later sync changes rank, percent or known, the next tick
        // rebuilds.
        ShopClient.request();
        refresh(true);
    }

    @Override
    public void tick() {
        super.tick();
        refresh(false);
    }

    private void select(SystemShop.Category pick) {
        // Choosing the current tab does nothing, so the page is kept.
        if (category != pick) {
            category = pick;
            page = 0;
            refresh(true);
        }
    }

    private void turn(int by) {
        // This is the last page index. For 13 entries it is (13 - 1) / 6 = 2. For 0 entries (-1) /
        // 6 truncates to 0, and max keeps it at 0. The target page is then clamped into 0..last,
        // so arrows at either end cause no rebuild.
        int last = Math.max(0, (SystemShop.of(category).size() - 1) / ROWS);
        int next = Math.max(0, Math.min(last, page + by));

        if (next != page) {
            page = next;
            refresh(true);
        }
    }

    private void buy(int row) {
        // Guards against a click on a row that no longer has an entry.
        if (row < shown.size()) {
            ShopClient.buy(shown.get(row).id());
        }
    }

    // Rebuilt only when an input it shows changes, or when forced.
    private void refresh(boolean forced) {
        long gold = balance();
        int rank = ClientShopState.rank();
        int percent = ClientShopState.pricePercent();

        // Most ticks return here, because nothing shown has changed.
        if (!forced && gold == builtBalance && rank == builtRank && percent == builtPercent
                && ClientShopState.known() == builtKnown
                && category == builtCategory && page == builtPage) {
            return;
        }

        builtBalance = gold;
        builtRank = rank;
        builtPercent = percent;
        builtKnown = ClientShopState.known();
        builtCategory = category;
        builtPage = page;

        List<SystemShop.Entry> all = SystemShop.of(category);
        int last = Math.max(0, (all.size() - 1) / ROWS);
        // Clamps the page in case the category's list has become shorter.
        page = Math.min(page, last);

        shown.clear();
        // Copies one page window. For example, page 2 of 13 entries copies index 12 alone.
        for (int index = page * ROWS; index < all.size() && shown.size() < ROWS; index++) {
            shown.add(all.get(index));
        }

        rows.clear();
        for (SystemShop.Entry entry : shown) {
            long price = SystemShop.priceAt(entry, percent);
            // Until the first sync arrives we do not yet know the rank, so nothing is shown locked.
            boolean allowed = !ClientShopState.known() || SystemShop.rankAllows(rank, entry);
            boolean affordable = gold >= price;
            String note = allowed ? "" : Component.translatable("screen.slrdungeons.shop.locked",
                    entry.rank().id()).getString();
            // The name is truncated to whatever width is left after the margins, the buy column,
            // the price text and the lock note.
            String name = SlrWidgets.fit(font, entry.goods().get().getHoverName().getString(),
                    panelW - 40 - BUY_WIDTH - font.width(HunterGold.format(price) + " " + "◈") - font.width(note));
            String priceText = HunterGold.format(price) + " ◈";
            // A locked entry dims both name and price. Otherwise the price is gold when the
            // balance covers it and red when it does not.
            rows.add(new Row(name, allowed ? 0xFFF2F4FC : 0xFF6A7390, priceText,
                    font.width(priceText),
                    !allowed ? 0xFF6A7390 : (affordable ? 0xFFEAD29C : 0xFFB06A6A), note));
        }

        for (int row = 0; row < ROWS; row++) {
            SlrWidgets.SlrButton button = buyButtons[row];
            button.visible = row < shown.size();
            if (row < shown.size()) {
                SystemShop.Entry entry = shown.get(row);
                long price = SystemShop.priceAt(entry, percent);
                boolean allowed = !ClientShopState.known() || SystemShop.rankAllows(rank, entry);
                // A button is clickable only when rank allows the entry and gold covers its price,
                // the same checks that set the row colours.
                button.active = allowed && gold >= price;
            }
        }

        balance = Component.translatable("screen.slrdungeons.shop.balance",
                HunterGold.format(gold)).getString();
        balanceWidth = font.width(balance);

        // The page line is shown 1-based. Page 0 of last index 2 passes 1 and 3.
        pageLine = Component.translatable("screen.slrdungeons.shop.page",
                page + 1, last + 1).getString();
        pageLineWidth = font.width(pageLine);
    }

    private static long balance() {
        Player player = Minecraft.getInstance().player;
        // With no client player the balance is 0, so any entry that costs gold shows as
        // unaffordable.
        return player == null ? 0L : HunterGold.balance(player);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        // The balance is right-aligned 8 pixels inside the panel's right edge.
        graphics.drawString(font, balance, panelX + panelW - 8 - balanceWidth, panelY + 24,
                0xFFEAD29C, false);

        if (rows.isEmpty()) {
            // The message is centred and drawn at the second row's height.
            graphics.drawString(font, empty, panelX + (panelW - font.width(empty)) / 2,
                    panelY + LIST_TOP + ROW_HEIGHT, 0xFF6D6D6D, false);
            return;
        }

        for (int row = 0; row < rows.size(); row++) {
            Row line = rows.get(row);
            int y = panelY + LIST_TOP + row * ROW_HEIGHT;

            SlrWidgets.surface(graphics, panelX + 8, y, panelW - 16, 18);
            graphics.drawString(font, line.name(), panelX + 14, y + 5, line.nameColour(), false);

            // Prices are right-aligned against a 14-pixel gap left of the buy column. Any lock
            // note sits 8 pixels further left.
            int priceX = panelX + panelW - 14 - BUY_WIDTH - line.priceWidth();
            graphics.drawString(font, line.price(), priceX, y + 5, line.priceColour(), false);

            if (!line.note().isEmpty()) {
                graphics.drawString(font, line.note(), priceX - 8 - font.width(line.note()), y + 5,
                        0xFF6A7390, false);
            }
        }

        // The page line is centred in a 46-pixel span that starts 30 pixels in, near the two
        // arrows.
        graphics.drawString(font, pageLine, panelX + 30 + (46 - pageLineWidth) / 2,
                panelY + panelH - 15, 0xFFB4BFD5, false);
    }

    /**
     * Holds the text, colours and price width that refresh measured, so rendering does no name or
     * price measuring.
     */
    private record Row(String name, int nameColour, String price, int priceWidth, int priceColour, String note) {
    }
}
