/*
 * Shows the trade board as a fixed panel. Labels for each TradeOffer are prepared once into ROWS,
 * and init places a buy and a sell button beside each row plus three footer buttons. drawBoard
 * paints the text and then the widgets inside the reveal animation. Rows and buttons pair up only
 * by position, since both walk TradeOffer.all() from the same starting y in steps of ROW. Two
 * flags are resampled every tick so the footer buttons track what the connected server offers.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.trade.TradeOffer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The trade board: every TradeOffer with its count, buy price and sell price,
 * and a buy and a sell button for each.
 */
public class TradeScreen extends Screen {

    private static final int WIDTH = 300;
    private static final int HEIGHT = 208;
    /**
     * Vertical step per offer, shared by the button loop in init and the text loop in drawBoard so
     * each button stays on its row.
     */
    private static final int ROW = 15;

    private record Row(Component name, String count, String price) {
    }

    /**
     * Built once when the class loads. For an offer of 4 items bought at 10 and sold at 6, the
     * count reads x4 and the price reads 10, the currency id, then a slash and 6.
     */
    private static final List<Row> ROWS = buildRows();

    private static List<Row> buildRows() {
        List<Row> rows = new ArrayList<>();
        for (TradeOffer offer : TradeOffer.all()) {
            rows.add(new Row(
                    Component.translatable(offer.nameKey()),
                    "x" + offer.goods().getCount(),
                    offer.buyPrice() + " " + offer.currency().id() + "  /  " + offer.sellPrice()));
        }
        return List.copyOf(rows);
    }

    private final Component heading =
            Component.translatable("screen.slrdungeons.trade").withStyle(ChatFormatting.BOLD);
    private final Component under =
            Component.translatable("screen.slrdungeons.trade.under");

    public TradeScreen() {
        super(Component.translatable("screen.slrdungeons.trade"));
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    private boolean listens;
    private boolean bounties;

    @Override
    protected void init() {
        reveal.beginOnce();
        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;

        // The 13-pixel-high buttons start 3 pixels above each row's text line, at left + 204 and
        // left + 248, ending 12 pixels inside the panel's right edge.
        int y = top + 44;
        for (TradeOffer offer : TradeOffer.all()) {
            // Each lambda captures its own offer, so the button sends that offer's id; true means
            // buy and false means sell.
            addRenderableWidget(new SlrWidgets.SlrButton(
                    left + WIDTH - 96, y - 3, 40, 13,
                    Component.translatable("screen.slrdungeons.trade.buy"),
                    () -> ModNetwork.trade(offer.id(), true)));
            addRenderableWidget(new SlrWidgets.SlrButton(
                    left + WIDTH - 52, y - 3, 40, 13,
                    Component.translatable("screen.slrdungeons.trade.sell"),
                    () -> ModNetwork.trade(offer.id(), false)));
            y += ROW;
        }

        addRenderableWidget(new SlrWidgets.SlrButton(
                left + 16, top + HEIGHT - 26, 84, 18,
                Component.translatable("screen.slrdungeons.system.door.close"), this::onClose));

        // The button reads the flag through its supplier, so tick can change the button's state
        // without rebuilding widgets. The footer buttons span left + 16..100, 104..184 and
        // 188..284.
        listens = WorldQuestHook.serverListens();
        addRenderableWidget(new SlrWidgets.SlrButton(
                left + WIDTH - 16 - 96, top + HEIGHT - 26, 96, 18,
                Component.translatable("screen.slrdungeons.worldquests.requests"),
                () -> WorldQuestHook.open("quartermaster"))
                .live(null, () -> listens));

        bounties = BountyHook.serverHasBoard();
        addRenderableWidget(new SlrWidgets.SlrButton(
                left + 104, top + HEIGHT - 26, 80, 18,
                Component.translatable("screen.slrdungeons.trade.bounties"),
                BountyHook::open).live(null, () -> bounties));
    }

    @Override
    public void tick() {
        super.tick();
        // Resampled each tick so both footer buttons follow the connection while the screen stays
        // open.
        listens = WorldQuestHook.serverListens();
        bounties = BountyHook.serverHasBoard();
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        SlrWidgets.backdrop(graphics, this.width, this.height);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // super.render is not called; drawBoard draws the background, panel, text and widgets
        // itself inside the batched reveal pass.
        SlrWidgets.batched(graphics, reveal.amount(), () -> drawBoard(graphics, mouseX, mouseY, partialTick));
    }

    private void drawBoard(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBackground(graphics, mouseX, mouseY, partialTick);

        int left = (this.width - WIDTH) / 2;
        int top = (this.height - HEIGHT) / 2;
        SlrWidgets.panel(graphics, left, top, WIDTH, HEIGHT);

        graphics.drawCenteredString(this.font, heading, left + WIDTH / 2, top + 11, 0xFFD0BEFF);
        graphics.drawCenteredString(this.font, under, left + WIDTH / 2, top + 24, 0xFF8575AC);
        SlrWidgets.rule(graphics, left + 14, left + WIDTH - 14, top + 38);

        int y = top + 44;
        for (Row row : ROWS) {
            graphics.drawString(this.font, row.name(), left + 16, y, 0xFFFFFFFF, false);
            graphics.drawString(this.font, row.count(), left + 132, y, 0xFFB4BFD5, false);
            graphics.drawString(this.font, row.price(), left + 158, y, 0xFFEAD29C, false);
            y += ROW;
        }

        // Widgets are drawn after the row text so the buttons sit on top, and the veil comes last
        // over the whole panel.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }

        SlrWidgets.veil(graphics, reveal.amount(), left, top, WIDTH, HEIGHT);
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the board is open.
        return false;
    }
}
