/*
 * Lists the dungeon contracts in the local player's inventory by decoding each contract item,
 * caching one pre-truncated Row per contract so drawing only paints. refresh runs from init and
 * again every tick, rebuilding the subtitle, the rows and the scroll range, and clamping the
 * current scroll. renderContent draws the subtitle, then either the hint or the clipped,
 * scroll-shifted rows with a scrollbar. The mouse wheel moves the list one row height at a time.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.quest.ContractManager;
import fr.jallanor.slrdungeons.quest.DungeonContract;
import fr.jallanor.slrdungeons.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The contract screen: every contract this player carries in their inventory, read straight
 * from the items.
 */
public class ContractScreen extends DungeonPanelScreen {
    /**
     * The cached, already truncated strings one row paints. Rebuilt each tick, never per frame.
     */
    private record Row(String objective, int objectiveColour, String progress, int progressWidth,
                       int progressColour, float fraction) {
    }

    private static final int PANEL_WIDTH = 290;
    private static final int PANEL_HEIGHT = 154;
    private static final int HEADER_Y = 30;
    private static final int ROW_TOP = 41;
    private static final int ROW_HEIGHT = 26;

    private final List<Row> rows = new ArrayList<>();
    private String subtitle = "";
    private int scroll;
    private int maxScroll;
    private String hint = "";

    public ContractScreen() {
        super(Component.translatable("screen.slrdungeons.contracts.button"));
        this.panelW = PANEL_WIDTH;
        this.panelH = PANEL_HEIGHT;
    }

    @Override
    protected boolean allowsNonSystemAccess() {
        // Contracts open without the [System].
        return true;
    }

    @Override
    protected void init() {
        super.init();
        addRenderableWidget(new SlrWidgets.SlrButton(
                panelX + 3, panelY + 3, font.width(Component.translatable("screen.slrdungeons.system.back")) + 12, 12,
                Component.translatable("screen.slrdungeons.system.back"), SystemScreen::openSystem));
        // Fitted once per init against the panel width, since the panel size is fixed here.
        hint = fit(Component.translatable("screen.slrdungeons.contracts.hint").getString(), panelW - 24);
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        refresh();
    }

    private void refresh() {
        List<DungeonContract> carried = carried();
        subtitle = carried.isEmpty()
                ? Component.translatable("screen.slrdungeons.contracts.empty").getString()
                : Component.translatable("screen.slrdungeons.contracts.count", carried.size()).getString();
        rows.clear();
        // Scroll range: how far the rows reach past the visible list height.
        maxScroll = Math.max(0, carried.size() * ROW_HEIGHT - (panelH - 62));
        // The list can shrink between ticks when a contract leaves the inventory, so the kept
        // scroll is pulled back into the new range. With the default height, five contracts give 5
        // * 26 - (154 - 62) = 38.
        scroll = Mth.clamp(scroll, 0, maxScroll);
        for (DungeonContract contract : carried) {
            // The first argument is the dungeon's translated name when the objective names one,
            // otherwise the required count as literal text. The second is the rank id.
            String objective = Component.translatable(contract.objective().descriptionKey(),
                    contract.objective().namesADungeon()
                            ? Component.translatable("dungeon.slrdungeons." + contract.dungeonId())
                            : Component.literal(String.valueOf(contract.required())),
                    contract.rank().id()).getString();
            String progress = contract.progress() + " / " + contract.required();
            // A rank colour with no RGB value falls back to opaque white; otherwise full alpha is
            // OR'd in. A required count of zero or less gives an empty bar rather than a division
            // by zero.
            rows.add(new Row(
                    fit(objective, panelW - 32),
                    contract.rank().colour().getColor() == null ? 0xFFFFFFFF : 0xFF000000 | contract.rank().colour().getColor(),
                    progress,
                    font.width(progress),
                    contract.complete() ? 0xFF46C320 : 0xFF8FB8D8,
                    contract.required() <= 0 ? 0f : (float) contract.progress() / contract.required()));
        }
    }

    @Override
    protected void renderContent(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        graphics.drawString(font, subtitle,
                panelX + (panelW - font.width(subtitle)) / 2, panelY + HEADER_Y - 4,
                0xFF8FB8D8, false);
        // Rows are empty exactly when no contract was read, so the hint replaces the list.
        if (rows.isEmpty()) {
            graphics.drawString(font, hint,
                    panelX + (panelW - font.width(hint)) / 2, panelY + ROW_TOP + 3,
                    0xFF6D6D6D, false);
            return;
        }
        // Clip the rows to the list area, in the screen's responsive scale.
        int top = panelY + ROW_TOP;
        int bottom = panelY + panelH - 18;
        net.solocraft.client.gui.ResponsiveGuiScale.enableScissor(
                graphics, responsiveTransform(), panelX + 7, top, panelX + panelW - 7, bottom);
        // Rows start at the list top and are shifted up by the scroll offset. The scissor hides
        // whatever falls outside top to bottom.
        int y = panelY + ROW_TOP + 3 - scroll;
        for (Row row : rows) {
            SlrWidgets.surface(graphics, panelX + 8, y - 3, panelW - 16, ROW_HEIGHT - 2);
            graphics.fill(panelX + 8, y - 3, panelX + 10, y + ROW_HEIGHT - 5, row.objectiveColour());
            SlrWidgets.progress(graphics, panelX + 14, y + 12, panelW - 40 - row.progressWidth(), 5,
                    row.fraction(), row.progressColour());
            graphics.drawString(font, row.objective(), panelX + 12, y, row.objectiveColour(), false);
            graphics.drawString(font, row.progress(), panelX + panelW - 12 - row.progressWidth(), y + 10,
                    row.progressColour(), false);
            y += ROW_HEIGHT;
        }
        graphics.disableScissor();
        if (maxScroll > 0) {
            int trackHeight = bottom - top;
            // The thumb is sized by the visible share of the content, with a floor of 10. With the
            // default panel the track is 95 high, so a maxScroll of 38 gives a thumb of 95 * 95 /
            // 133 = 67 that travels 28 pixels.
            int thumb = Math.max(10, trackHeight * trackHeight / (trackHeight + maxScroll));
            int thumbY = top + (trackHeight - thumb) * scroll / maxScroll;
            graphics.fill(panelX + panelW - 6, top, panelX + panelW - 4, bottom, 0xFF182239);
            graphics.fill(panelX + panelW - 6, thumbY, panelX + panelW - 4, thumbY + thumb,
                    0xFFD0BEFF);
        }
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Wheel input is taken only once the screen is fully open and there is something to
        // scroll. Otherwise it falls through to the parent.
        if (isFullyOpen() && scrollY != 0 && maxScroll > 0) {
            // A negative scrollY (wheel down) moves one row further down the list; a positive one
            // moves back, both kept within 0 to maxScroll.
            scroll = Mth.clamp(scroll + (scrollY < 0 ? ROW_HEIGHT : -ROW_HEIGHT), 0, maxScroll);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private String fit(String text, int maxWidth) {
        return SlrWidgets.fit(font, text, maxWidth);
    }

    /**
     * Reads every inventory slot in order, so contracts appear in slot order. Stacks that are not
     * contracts, or that read back as null, are skipped. With no client player the list is empty.
     */
    private static List<DungeonContract> carried() {
        List<DungeonContract> found = new ArrayList<>();
        net.minecraft.world.entity.player.Player player = net.minecraft.client.Minecraft.getInstance().player;
        if (player == null) {
            return found;
        }
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(ModItems.DUNGEON_CONTRACT.get())) {
                DungeonContract contract = ContractManager.read(stack);
                if (contract != null) {
                    found.add(contract);
                }
            }
        }
        return found;
    }

}
