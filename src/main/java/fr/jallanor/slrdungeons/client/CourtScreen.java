package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientSystemEvolution;
import fr.jallanor.slrdungeons.network.ClientSystemState;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.MonarchPower;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * The Monarch Court (see {@link MonarchLayout} for the layout): lists the monarch powers,
 * shows the selected one's name, description and effect, and buys it with skill points.
 */
public class CourtScreen extends Screen {

    /** How much wrapped text is kept between frames. */
    private static final int WRAP_CACHE_LIMIT = 32;

    /** Layout fitted to the current screen; rebuilt on resize in init(). */
    private MonarchLayout layout;

    /**
     * Never null: the rows only ever assign a power, and canBuy, the labels and the markers read
     * it without a check.
     */
    private MonarchPower selected = MonarchPower.UNBROKEN_WILL;

    /**
     * A purchase awaiting the server's answer. The buy button stays locked until the power
     * shows up as held or the wait times out.
     */
    private MonarchPower pending;
    /**
     * Client ticks left before a pending purchase is given up. buy() sets it to 60, and tick()
     * counts it down only while something is pending.
     */
    private int pendingTicks;

    /** The buy button. */
    private SlrWidgets.SlrButton acquire;

    /** Title cut to the header width. */
    private String titleLine = "";

    /** The points line, rebuilt only when the points change. */
    private Component pointsLine = Component.empty();

    /**
     * Integer.MIN_VALUE stands for "nothing formatted yet", so the first pointsLine() call builds
     * the line.
     */
    private int pointsShown = Integer.MIN_VALUE;

    /** split() re-derives glyph widths from the font each call; cached between frames. */
    private final Map<Component, List<FormattedCharSequence>> wraps = new HashMap<>();

    /** The wrap width the cache was filled for. */
    private int wrapWidth = -1;

    /** The selected power's effect, formatted once per selection instead of once per frame. */
    private MonarchPower effectFor;

    /**
     * Valid only while effectFor equals selected. drawPanel rebuilds both together.
     */
    private Component effectLine = Component.empty();

    /** True once any wrapped line was dropped for lack of room. */
    private boolean clipped;

    public CourtScreen() {
        super(Component.translatable("screen.slrdungeons.court"));
    }

    /**
     * One amount() drives both the batched draw and the closing veil, so the panel and the veil
     * fade in step.
     */
    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        reveal.beginOnce();
        layout = MonarchLayout.fit(width, height);
        titleLine = SlrWidgets.fit(font, title.getString(), layout.width() - 58);
        // Wrapped lines depend on layout widths, and init() runs again on a resize.
        wraps.clear();
        int x = layout.left();
        int y = layout.top();
        for (MonarchPower power : MonarchPower.values()) {
            // Row top is top + 48 + ordinal * rowHeight. drawPanel uses the same formula for the
            // selection marker and the held dots, so all three must change together. For example,
            // rowHeight 20 and ordinal 2 give y + 88.
            SlrWidgets.SlrButton row = new SlrWidgets.SlrButton(x + 12,
                    y + 48 + power.ordinal() * layout.rowHeight(),
                    layout.listWidth() - 12, layout.rowHeight() - 3,
                    Component.translatable(power.nameKey()),
                    () -> selected = power);
            row.setTooltip(Tooltip.create(Component.translatable(power.nameKey())));
            addRenderableWidget(row);
        }
        addRenderableWidget(new SlrWidgets.SlrButton(x + 12, y + layout.height() - 28, 86, 18,
                Component.translatable("screen.slrdungeons.system.back"), this::onClose));
        // Spans the detail column, from just past the list to 12 px short of the right edge.
        // live() reads its label and enablement from purchaseLabel and canBuy.
        acquire = new SlrWidgets.SlrButton(x + layout.listWidth() + 12, y + layout.height() - 28,
                layout.width() - layout.listWidth() - 24, 18, Component.empty(), this::buy)
                .live(this::purchaseLabel, this::canBuy);
        addRenderableWidget(acquire);
    }

    /** A selected, unheld, affordable power, outside the hold. The single source the action and the greying both read. */
    private boolean canBuy() {
        // The pending check stops a second send before the server has answered the first.
        return pending == null && ClientSystemState.held()
                && !ClientSystemState.holdsPower(selected.ordinal())
                && ClientSystemState.skillPoints() >= selected.cost();
    }

    /** Held once, returned forever: the label is polled every frame. */
    private final Component ownedLabel = Component.translatable("screen.slrdungeons.monarch.owned");

    private final Component pendingLabel = Component.translatable("screen.slrdungeons.monarch.pending");

    /**
     * The acquire label is cached by power alone, because its only argument is that power's cost.
     */
    private MonarchPower labelFor;
    private Component acquireLabel = Component.empty();

    private Component purchaseLabel() {
        // Owned is checked before pending, so the label reads owned as soon as the power arrives,
        // even before tick() clears pending.
        if (ClientSystemState.holdsPower(selected.ordinal())) return ownedLabel;
        if (pending != null)                                  return pendingLabel;
        if (labelFor != selected) {
            labelFor = selected;
            acquireLabel = Component.translatable("screen.slrdungeons.monarch.acquire", selected.cost());
        }
        return acquireLabel;
    }

    /** Sends the purchase and locks the button until the server answers or the wait runs out. */
    private void buy() {
        // The action re-checks its own rule rather than relying on the greyed button, so a stale
        // click sends nothing.
        if (!canBuy()) return;
        pending = selected;
        pendingTicks = 60;
        // Greyed at once instead of waiting for the next poll of canBuy.
        acquire.active = false;
        ModNetwork.takePower(selected.id());
    }

    @Override
    public void tick() {
        if (pending == null) return;
        // Cleared when the power shows as held or after 60 ticks, about 3 s at 20 ticks per
        // second. Because of short-circuiting, the counter only drops while the power is still
        // missing.
        if (ClientSystemState.holdsPower(pending.ordinal()) || --pendingTicks <= 0) {
            pending = null;
        }
    }

    /** The module's own backdrop instead of vanilla's. */
    @Override
    public void renderBackground(GuiGraphics g, int x, int y, float partial) {
        SlrWidgets.backdrop(g, width, height);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // The whole panel is drawn inside one batch at the reveal's current amount.
        SlrWidgets.batched(g, reveal.amount(), () -> drawPanel(g, mouseX, mouseY, partial));
    }

    private void drawPanel(GuiGraphics g, int mouseX, int mouseY, float partial) {
        renderBackground(g, mouseX, mouseY, partial);
        // Reset every frame. Only wrapped() sets it, and only when it drops a line.
        clipped = false;
        int x = layout.left(), y = layout.top(), w = layout.width(), h = layout.height();
        SystemTier tier = ClientSystemEvolution.tier();
        boolean shadow = ClientSystemEvolution.shadowMonarch();
        int accent = SystemEvolutionStyle.accent(tier, shadow);
        SystemEvolutionStyle.panel(g, x, y, w, h, tier, shadow);
        SlrWidgets.crown(g, x + 14, y + 12, 0xFFEAD29C);
        // Same caching pattern as the label: the effect text is formatted only when the selection
        // changes.
        if (effectFor != selected) {
            effectFor = selected;
            effectLine = Component.translatable("screen.slrdungeons.court.effect", PurchaseReport.powerEffect(selected));
        }
        g.drawString(font, titleLine, x + 42, y + 11, 0xFFF2F4FC, false);
        g.drawString(font, pointsLine(), x + 42, y + 26, 0xFFEAD29C, false);
        // Divider under the header.
        g.fill(x + 12, y + 36, x + w - 12, y + 37, SystemEvolutionStyle.alpha(accent, 112));

        int dx = x + layout.listWidth() + 12, dw = w - layout.listWidth() - 24;
        SlrWidgets.surface(g, dx, y + 48, dw, h - 88);
        // Marker beside the selected row.
        int sy = y + 48 + selected.ordinal() * layout.rowHeight();
        // The marker is inset from the row: 2 px at the top and 5 px at the bottom, against a
        // button that is rowHeight - 3 tall.
        g.fill(x + 7, sy + 2, x + 9, sy + layout.rowHeight() - 5, 0xFFEAD29C);

        boolean owned = ClientSystemState.holdsPower(selected.ordinal());
        // The selection's wording, rebuilt only when the selection changes.
        if (textFor != selected) {
            textFor = selected;
            nameText = Component.translatable(selected.nameKey());
            tellText = Component.translatable(selected.tellKey());
        }
        // Each block starts below the previous block's last drawn line. All stop at y + h - 85,
        // which keeps the status line's band free.
        int textY = wrapped(g, nameText, dx + 10, y + 58, dw - 20, y + h - 85, 0xFFD0BEFF);
        textY    = wrapped(g, tellText, dx + 10, textY + 8, dw - 20, y + h - 85, 0xFFF2F4FC);
        textY    = wrapped(g, effectLine,   dx + 10, textY + 5, dw - 20, y + h - 85,
                ClientSystemEvolution.known() ? accent : 0xFFD0BEFF);

        int points = ClientSystemState.skillPoints();
        // 0 means owned, 1 means the system is not held, 2 means short of points, 3 means buyable.
        // They are tested in that order, so an owned power never shows a shortfall.
        int kind = owned ? 0 : !ClientSystemState.held() ? 1 : points < selected.cost() ? 2 : 3;
        // Zero outside case 2, so point changes only rebuild the status line while short. For
        // example, cost 5 with 3 points gives 2 missing.
        int missing = kind == 2 ? selected.cost() - points : 0;
        // Status line, rebuilt only when the selection, the case or the shortfall changes.
        Component status;
        if (statusFor != selected || statusCase != kind || statusMissing != missing) {
            statusFor = selected; statusCase = kind; statusMissing = missing;
            statusText = kind == 0 ? Component.translatable("screen.slrdungeons.monarch.owned")
                       : kind == 1 ? Component.translatable("screen.slrdungeons.court.locked")
                       : kind == 2 ? Component.translatable("screen.slrdungeons.monarch.missing", missing)
                       :             Component.translatable("screen.slrdungeons.monarch.permanent");
        }
        status = statusText;
        // Sits at least 9 px below the text, and never above y + h - 77. It stops at y + h - 44,
        // above the buttons at y + h - 28.
        wrapped(g, status, dx + 10, Math.max(textY + 9, y + h - 77), dw - 20, y + h - 44, owned ? 0xFFEAD29C : 0xFFB4BFD5);

        // render() does not call super.render, so the widgets are drawn here, after the panel and
        // text, to sit on top of them.
        for (Renderable widget : renderables) {
            widget.render(g, mouseX, mouseY, partial);
        }
        // Held powers marked on their own rows, always visible, not only on the one selected.
        for (MonarchPower power : MonarchPower.values()) {
            if (!ClientSystemState.holdsPower(power.ordinal())) continue;
            // Vertically centres a 3-px dot in the row. For example, rowHeight 20 puts it 8 px
            // below the row top.
            int markerY = y + 48 + power.ordinal() * layout.rowHeight() + layout.rowHeight() / 2 - 2;
            g.fill(x + layout.listWidth() + 3, markerY, x + layout.listWidth() + 6, markerY + 3, 0xFFEAD29C);
        }

        // Veil drawn after everything else. The overflow tooltip follows it and so stays on top.
        SlrWidgets.veil(g, reveal.amount(), x, y, w, h);
        // Shown only when something was cut and the mouse is over the detail column. It lists the
        // name, the description and the status.
        if (clipped && mouseX >= dx && mouseX < dx + dw && mouseY >= y + 48 && mouseY < y + h - 40) {
            g.renderComponentTooltip(font, List.of(nameText, tellText, status), mouseX, mouseY);
        }
    }

    private int wrapped(GuiGraphics g, Component text, int x, int y,
                        int width, int bottom, int colour) {
        for (FormattedCharSequence line : split(text, width)) {
            // A line is drawn only if it fits entirely above bottom. The first line that does not
            // fit ends the block and flags clipped.
            if (y + font.lineHeight > bottom) { clipped = true; break; }
            g.drawString(font, line, x, y, colour, false);
            y += font.lineHeight + 2;
        }
        // The y after the last drawn line, using a line step of lineHeight + 2. Callers chain on
        // it.
        return y;
    }

    private List<FormattedCharSequence> split(Component text, int width) {
        // Entries are keyed by text alone, so the whole cache is dropped when the width changes.
        if (width != wrapWidth) { wraps.clear(); wrapWidth = width; }
        List<FormattedCharSequence> lines = wraps.get(text);
        if (lines == null) {
            // Capped so the cache cannot grow without bound.
            if (wraps.size() >= WRAP_CACHE_LIMIT) wraps.clear();
            lines = font.split(text, width);
            wraps.put(text, lines);
        }
        return lines;
    }

    /** Re-formatted only when the points change. */
    private Component pointsLine() {
        int points = ClientSystemState.skillPoints();
        if (points != pointsShown) {
            pointsShown = points;
            pointsLine = Component.translatable("screen.slrdungeons.court.points", points);
        }
        return pointsLine;
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void onClose() {
        // Back to the system screen while the system is held; otherwise just close.
        if (ClientSystemState.held()) {
            // openSystem() replaces this screen, so super.onClose() is not needed on this path.
            SystemScreen.openSystem();
        } else {
            super.onClose();
        }
    }

    /**
     * Null until the first frame, so that frame fills nameText and tellText.
     */
    private MonarchPower textFor;
    private Component nameText = Component.empty();
    private Component tellText = Component.empty();

    private MonarchPower statusFor;
    /**
     * -1 matches no case, so the first frame always builds the status line.
     */
    private int statusCase = -1;
    private int statusMissing;
    private Component statusText = Component.empty();

}
