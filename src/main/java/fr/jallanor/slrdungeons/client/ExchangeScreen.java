/*
 * Shows the star exchange ladder: for each rank that has a next rank, a row gives the conversion
 * cost, how many of that rank's stars the player carries, and a trade button that sends the
 * exchange chat command. refresh() rebuilds every string and width on init and on each tick from
 * one inventory pass, so renderContent only draws cached values. Buttons and rows start at the
 * same y and step by the same ROW_HEIGHT. Each button lines up with its row only because init and
 * refresh skip the same ranks in the same enum order.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftItems;
import fr.jallanor.slrdungeons.loot.star.StarExchange;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Star exchange ladder — one row per rank that has a next rank. */
public class ExchangeScreen extends DungeonPanelScreen {

    /** Vertical spacing of the ladder rows. */
    private static final int ROW_HEIGHT = 22;

    /** Built in refresh(), on init and every tick (counts depend on the player's inventory). */
    private record Row(String line, int colour, String stock, int stockWidth, int stockColour) {}

    /**
     * Replaced as a whole by refresh() and never edited in place, so the render pass always reads
     * a complete list.
     */
    private List<Row> rows = List.of();
    private String subtitle = "";
    private int subtitleWidth;
    private String footer = "";
    private int footerWidth;

    public ExchangeScreen() {
        super(Component.translatable("screen.slrdungeons.exchange.button"));
        this.panelW = 220;
        this.panelH = 176;
    }

    @Override
    protected boolean allowsNonSystemAccess() { return true; }

    @Override
    protected void init() {
        super.init();
        // The back button's width follows the translated label plus 12 pixels of padding, so a
        // longer translation widens the button.
        addRenderableWidget(new SlrWidgets.SlrButton(panelX + 3, panelY + 3,
                font.width(Component.translatable("screen.slrdungeons.system.back")) + 12, 12,
                Component.translatable("screen.slrdungeons.system.back"),
                () -> SystemScreen.openSystem()));
        // One trade button per row that has a next rank.
        int y = panelY + 44;
        for (DungeonRank rank : DungeonRank.values()) {
            if (!tradable(rank)) continue;
            // The lambda captures this per-iteration rank, so each button trades the rank of its
            // own row.
            DungeonRank from = rank;
            addRenderableWidget(new SlrWidgets.SlrButton(panelX + panelW - 58, y - 3, 46, 16,
                    Component.translatable("screen.slrdungeons.exchange.trade"),
                    () -> trade(from)));
            y += ROW_HEIGHT;
        }
        refresh();
    }

    /** Asks the server, through the exchange command, to trade this rank's stars up. */
    private void trade(DungeonRank rank) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing is sent without a player. The exchange itself runs on the server through the
        // command, and the counts here catch up on the next tick's refresh().
        if (mc.player != null) {
            mc.player.connection.sendCommand("slrdungeons exchange " + rank.id());
        }
    }

    /** A rank is tradable when the exchange has a next rank for it. */
    private static boolean tradable(DungeonRank rank) {
        return StarExchange.nextRank(rank).isPresent();
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    private void refresh() {
        subtitle = Component.translatable("screen.slrdungeons.exchange.subtitle").getString();
        subtitleWidth = font.width(subtitle);
        int[] held = countHeld();
        List<Row> built = new ArrayList<>();
        for (DungeonRank rank : DungeonRank.values()) {
            Optional<DungeonRank> target = StarExchange.nextRank(rank);
            if (target.isEmpty()) continue; // no next rank
            // A rank with no conversion cost gets a unit of 0. Its count then stays grey, because
            // green needs unit > 0. For example, with unit 10, carrying 12 shows green and
            // carrying 9 shows grey.
            int unit = StarExchange.conversionCost(rank).orElse(0);
            int carried = held[rank.ordinal()];
            String stock = Component.translatable("screen.slrdungeons.exchange.held", carried).getString();
            // A rank colour with no value draws white. Any other colour is made opaque by the OR,
            // so 0x55FF55 becomes 0xFF55FF55.
            built.add(new Row(unit + " " + rank.id() + "  ->  1 " + target.get().id(),
                    rank.colour().getColor() == null ? 0xFFFFFFFF : 0xFF000000 | rank.colour().getColor(),
                    stock, font.width(stock),
                    carried >= unit && unit > 0 ? 0xFF46C320 : 0xFF6D6D6D));
        }
        this.rows = built;
        // Total cost of climbing from E to S.
        footer = Component.translatable("screen.slrdungeons.exchange.footer",
                Math.round(StarExchange.totalCostFrom(DungeonRank.E, DungeonRank.S))).getString();
        footerWidth = font.width(footer);
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.drawString(font, subtitle, panelX + (panelW - subtitleWidth) / 2, panelY + 26, 0xFF8FB8D8, false);

        int y = panelY + 44;
        for (Row row : rows) {
            SlrWidgets.surface(graphics, panelX + 8, y - 4, panelW - 16, 20);
            graphics.drawString(font, row.line(), panelX + 12, y, row.colour(), false);
            // The count is right-aligned so that it ends 62 pixels from the panel's right edge,
            // just left of the trade button at panelW - 58.
            graphics.drawString(font, row.stock(), panelX + panelW - 62 - row.stockWidth(), y, row.stockColour(), false);
            y += ROW_HEIGHT;
        }

        graphics.drawString(font, footer, panelX + (panelW - footerWidth) / 2, panelY + panelH - 22, 0xFF6D6D6D, false);
    }

    /** Star counts per tradable rank, tallied in one inventory pass. */
    private static int[] countHeld() {
        // Sized for every rank and indexed by ordinal. Entries stay zero for untradable ranks, and
        // all of them stay zero when there is no player.
        int[] totals = new int[DungeonRank.values().length];
        Player player = Minecraft.getInstance().player;
        if (player == null) return totals;
        // Indexed by rank, filled only where the rank is tradable.
        Item[] crystals = new Item[DungeonRank.values().length];
        for (DungeonRank rank : DungeonRank.values()) {
            if (tradable(rank)) crystals[rank.ordinal()] = ModItems.starFor(rank);
        }
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.isEmpty()) continue;
            // The break counts each stack once, under the first rank whose star item it matches.
            for (int rank = 0; rank < crystals.length; rank++) {
                if (crystals[rank] != null && stack.is(crystals[rank])) {
                    totals[rank] += stack.getCount();
                    break;
                }
            }
        }
        return totals;
    }

    /**
     * Returns a one-item stack of the rank's mana crystal, which is a different item from the
     * stars tallied in countHeld().
     */
    public static ItemStack sampleCrystal(DungeonRank rank) {
        return new ItemStack(SoloCraftItems.manaCrystal(rank));
    }
}
