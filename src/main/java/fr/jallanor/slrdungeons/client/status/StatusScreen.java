/*
 * Draws a non-pausing client screen with the player's status sheet, taken from ClientStatus. It
 * splits work between two phases: build() turns the sheet into translated strings already clipped
 * to their columns, with their pixel widths, and draw() only places those cached strings and bars.
 * init() computes the panel geometry and forces a rebuild, and tick() calls refresh(), which
 * rebuilds only when the sheet revision or screen size differs from the last build. added() and
 * removed() switch StatusClient watching on and off for exactly the time the screen is shown, and
 * closing hands control back to the parent screen.
 */
package fr.jallanor.slrdungeons.client.status;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.client.SlrKeybinds;
import fr.jallanor.slrdungeons.client.SlrWidgets;
import fr.jallanor.slrdungeons.loot.hunter.Relic;
import fr.jallanor.slrdungeons.network.StatusNetwork;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import javax.annotation.Nullable;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The character sheet: the identity block, level and rank, vitals, the five
 * stats with their bonuses, and the system, prestige, relic, daily and
 * penalty lines. It carries no textures: every frame and rule is drawn with
 * the GUI's own fills.
 *
 * <p>The sheet comes from {@link ClientStatus}; the screen rebuilds its text
 * whenever the revision or the screen size changes. The sheet pauses
 * nothing - the world keeps running.</p>
 */
public class StatusScreen extends Screen {

    /**
     * Upper bounds for the panel; init() shrinks it to the screen minus 24 pixels across and 12
     * down when the window is smaller.
     */
    private static final int MAX_WIDTH = 340;
    private static final int MAX_HEIGHT = 226;

    /**
     * Colours are ARGB ints with a full 0xff alpha byte, passed straight to drawString and fill.
     */
    private static final int CYAN = 0xff4fd8ff;
    private static final int BRIGHT = 0xffb8f4ff;
    private static final int LABEL = 0xff7fb8d8;
    private static final int TEXT = 0xffe8f6ff;
    private static final int FAINT = 0xff7890a8;
    private static final int BONUS = 0xff7fe8ff;
    private static final int HP = 0xffe0485a;
    private static final int MP = 0xff3e8cff;
    private static final int WARN = 0xffff6a6a;
    private static final int GOLD = 0xffead29c;

    /**
     * Restored by onClose(); a null parent is passed to setScreen as is, which leaves no screen
     * open.
     */
    private final @Nullable Screen parent;

    /**
     * Geometry set by init() and read by build() and draw(); on a 340-wide panel, column is (340 -
     * 36) / 2 = 152 pixels.
     */
    private int left;
    private int top;
    private int panelWidth;
    private int panelHeight;
    private int column;

    /** The status revision and screen size the text was last laid out for. */
    private int builtRevision = Integer.MIN_VALUE;
    /**
     * Width and height of -1 never equal a real screen size, so the first refresh() always builds.
     */
    private int builtWidth = -1;
    private int builtHeight = -1;

    // Precomputed at build time - render() runs every frame.
    private boolean has;
    private String heading = "";
    private int headingWidth;
    private String waiting = "";
    private String footer = "";
    private int footerWidth;

    /**
     * Index 0 is the name, 1 the job and 2 the title, drawn one per row 12 pixels apart.
     */
    private final String[] idLabels = new String[3];
    private final int[] idLabelWidths = new int[3];
    private final String[] idValues = new String[3];

    private String levelLabel = "";
    private int levelLabelWidth;
    private String levelNumber = "";
    private int levelNumberWidth;
    private String rankLine = "";
    private int rankLineWidth;

    private String hpText = "";
    private String mpText = "";
    private float hpFraction;
    private float mpFraction;
    private String xpText = "";
    private String fatigueText = "";
    private int fatigueWidth;

    /**
     * Indexed strength, agility, perception, vitality, intelligence; draw() puts the first three
     * in the left column and the last two in the right.
     */
    private final String[] statLabels = new String[5];
    private final int[] statLabelWidths = new int[5];
    private final String[] statValues = new String[5];
    private final int[] statValueWidths = new int[5];
    private final String[] statBonuses = new String[5];
    private String abilityLine = "";

    private String systemLine = "";
    private String pointsLine = "";
    private String prestigeLine = "";
    private String relicLine = "";
    private String dailyLine = "";
    private int dailyColour = TEXT;
    private String penaltyLine = "";
    private int penaltyColour = FAINT;
    private int penaltyWidth;

    public StatusScreen(@Nullable Screen parent) {
        super(Component.translatable("screen.slrdungeons.status.title"));
        this.parent = parent;
    }

    @Override
    public void added() {
        super.added();
        // Paired with watch(false) in removed(), so status watching lasts exactly as long as this
        // screen is added.
        StatusClient.watch(true);
    }

    @Override
    public void removed() {
        StatusClient.watch(false);
        super.removed();
    }

    /**
     * Its amount() drives both the batched draw and the veil laid over the panel.
     */
    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        reveal.beginOnce();
        // Example: a 300-wide screen gives panelWidth 276, left 12 and column 120.
        panelWidth = Math.min(MAX_WIDTH, width - 24);
        panelHeight = Math.min(MAX_HEIGHT, height - 12);
        left = (width - panelWidth) / 2;
        top = (height - panelHeight) / 2;
        column = (panelWidth - 36) / 2;
        // Force a full rebuild on every (re)init.
        builtRevision = Integer.MIN_VALUE;
        refresh();
    }

    /** Picks up a new sheet or a new size on the client tick. */
    @Override
    public void tick() {
        refresh();
    }

    /** Rebuilds only when the sheet revision or the screen size changed. */
    private void refresh() {
        // Skips the rebuild when nothing changed; init() resets builtRevision so a re-init always
        // rebuilds.
        if (ClientStatus.revision() == builtRevision && width == builtWidth && height == builtHeight) return;
        builtRevision = ClientStatus.revision();
        builtWidth = width;
        builtHeight = height;
        build();
    }

    /** Lays the whole sheet out as strings - every value pre-fitted to its
        column so render() is placement alone. */
    private void build() {
        // The usable width inside the 14-pixel margins on each side of the panel.
        int wide = panelWidth - 28;
        heading = Component.translatable("screen.slrdungeons.status.title").getString();
        headingWidth = font.width(heading);
        Component footerText = Component.translatable("screen.slrdungeons.status.footer",
                SlrKeybinds.OPEN_STATUS.getTranslatedKeyMessage());
        footer = fit(footerText.getString(), wide);
        footerWidth = font.width(footer);

        StatusNetwork.StatusSheet sheet = ClientStatus.sheet();
        has = sheet != null;
        if (sheet == null) {
            // The message depends on whether the server is known to answer; the early return
            // leaves older fields untouched, but has = false keeps them from being drawn.
            waiting = fit(tr(StatusClient.serverListens() ? "waiting" : "unknown"), wide);
            return;
        }

        // -- identity
        int idWidth = wide - 100;
        // The level block is right-aligned in the same rows, so each identity value is clipped to
        // wide minus 100 pixels.
        String[] labels = {tr("label.name"), tr("label.job"), tr("label.title")};
        // An empty title id shows the translated "none" text; otherwise the id selects the key
        // title.slrdungeons.<id>.
        String title = sheet.title().isEmpty()
                ? tr("title.none")
                : Component.translatable("title.slrdungeons." + sheet.title()).getString();
        String[] values = {sheet.name(), sheet.job().getString(), title};
        for (int i = 0; i < 3; i++) {
            idLabels[i] = labels[i];
            idLabelWidths[i] = font.width(labels[i]);
            // The value budget subtracts the label width and the 4-pixel gap that draw() leaves
            // between label and value.
            idValues[i] = fit(values[i], idWidth - idLabelWidths[i] - 4);
        }
        // -- level
        levelLabel = tr("label.level");
        levelLabelWidth = font.width(levelLabel);
        levelNumber = String.valueOf(sheet.level());
        levelNumberWidth = font.width(levelNumber);

        // A blank licence or any casing of "unranked" shows the translated unranked text instead
        // of the raw string.
        String licence = sheet.licence().isBlank() || "unranked".equalsIgnoreCase(sheet.licence())
                ? tr("unranked")
                : sheet.licence();
        // A rank of zero or below shows "-" rather than being looked up through DungeonRank.
        String rank = sheet.earnedRank() <= 0 ? "-" : DungeonRank.fromNumeric(sheet.earnedRank()).id();
        rankLine = fit(Component.translatable("screen.slrdungeons.status.rank", licence, rank).getString(), 96);
        rankLineWidth = font.width(rankLine);

        // -- vitals
        hpText = fit(Component.translatable("screen.slrdungeons.status.hp",
                sheet.health(), sheet.maxHealth()).getString(), column);
        mpText = fit(Component.translatable("screen.slrdungeons.status.mp",
                sheet.mana(), sheet.maxMana()).getString(), column);
        // Example: 15 of 20 health gives 0.75; health above the maximum is clamped to 1, and a
        // maximum of zero or less gives 0 instead of an infinite or NaN fraction.
        hpFraction = sheet.maxHealth() <= 0 ? 0f
                : Math.min(1f, (float) sheet.health() / sheet.maxHealth());
        mpFraction = sheet.maxMana() <= 0 ? 0f
                : Math.min(1f, (float) sheet.mana() / sheet.maxMana());
        xpText = fit(Component.translatable("screen.slrdungeons.status.xp",
                sheet.xp(), sheet.maxXp()).getString(), column);
        fatigueText = fit(Component.translatable("screen.slrdungeons.status.fatigue",
                sheet.fatigue()).getString(), column);
        fatigueWidth = font.width(fatigueText);

        // -- the five stats with their bonuses
        SystemTier tier = SystemTier.byNumber(sheet.tier());
        // The damage bonus shows the relic tag for the ember heart only while the sheet reports
        // being inside a gate; perception has no tier bonus, only a relic tag; the mana permille
        // is divided by ten, so 25 shows as 2.5%.
        String relic = tr("bonus.relic");
        String[] keys = {"strength", "agility", "perception", "vitality", "intelligence"};
        int[] values2 = {sheet.strength(), sheet.agility(), sheet.perception(),
                sheet.vitality(), sheet.intelligence()};
        // What each stat gets from the current system tier, prestige and carried relics.
        String[] bonuses = {
                join(percent(tier.damagePercent() + sheet.prestigePercent(), "bonus.damage"),
                        carries(sheet, Relic.EMBER_HEART) && sheet.inGate() ? relic : ""),
                percent(tier.speedPercent(), "bonus.speed"),
                carries(sheet, Relic.FROST_EYE) || carries(sheet, Relic.HUNTERS_EYE)
                        ? relic : "",
                join(percent(tier.healthPercent() + sheet.prestigePercent(), "bonus.health"),
                        carries(sheet, Relic.IRON_WILL) ? relic : ""),
                tier.manaCurrentPermille() > 0 ? Component.translatable("screen.slrdungeons.status.bonus.mana",
                        PurchaseReport.number(tier.manaCurrentPermille() / 10.0) + "%").getString() : ""
        };
        for (int i = 0; i < 5; i++) {
            statLabels[i] = tr("stat." + keys[i]);
            statLabelWidths[i] = font.width(statLabels[i]);
            statValues[i] = String.valueOf(values2[i]);
            statValueWidths[i] = font.width(statValues[i]);
            // Clamp the bracket into its column so a long bonus line can
            // never draw over the stat sitting to its right.
            String bonus = bonuses[i].isEmpty() ? "" : "(" + bonuses[i] + ")";
            // The budget is the column minus the label, the value and the two 4-pixel gaps; with
            // column 152, a 50-pixel label and a 12-pixel value, the bracket gets 82 pixels.
            statBonuses[i] = fit(bonus, column - statLabelWidths[i] - statValueWidths[i] - 8);
        }
        abilityLine = fit(Component.translatable("screen.slrdungeons.status.ability_points",
                sheet.abilityPoints()).getString(), column);

        // -- system, prestige, relics, dailies and penalty
        systemLine = fit(Component.translatable("screen.slrdungeons.status.system",
                Component.translatable(tier.nameKey(sheet.shadow())), tier.number(),
                sheet.invested()).getString(), wide);
        pointsLine = fit(Component.translatable("screen.slrdungeons.status.points",
                sheet.systemPoints()).getString(), column);
        prestigeLine = fit(sheet.prestige() > 0
                ? Component.translatable("screen.slrdungeons.status.prestige",
                        sheet.prestige(), "+" + sheet.prestigePercent() + "%").getString()
                : tr("prestige.none"), column);

        // Relic names are listed in enum order, joined by ", ", and only those whose bit is set in
        // the sheet are included.
        StringBuilder relics = new StringBuilder();
        for (Relic candidate : Relic.values()) {
            if (!carries(sheet, candidate)) continue;
            if (!relics.isEmpty()) relics.append(", ");
            relics.append(Component.translatable("item.slrdungeons." + candidate.itemId()).getString());
        }
        relicLine = fit(Component.translatable("screen.slrdungeons.status.relics",
                relics.isEmpty() ? tr("relics.none") : relics.toString()).getString(), wide);

        if (!sheet.dailiesOn()) {
            dailyLine = fit(tr("daily.off"), column);
            dailyColour = FAINT;
        } else {
            dailyLine = fit(Component.translatable(sheet.dailyBonus()
                    ? "screen.slrdungeons.status.daily.bonus" : "screen.slrdungeons.status.daily",
                    sheet.dailyDone(), sheet.dailyTotal()).getString(), column);
            // Gold marks all dailies done; a total of zero stays in plain text even though done
            // equals total.
            dailyColour = sheet.dailyTotal() > 0 && sheet.dailyDone() >= sheet.dailyTotal()
                    ? GOLD : TEXT;
        }
        // Each branch sets penaltyColour as a side effect, and the chosen string is clipped to the
        // column afterwards.
        penaltyLine = switch (sheet.penalty()) {
            case StatusNetwork.PENALTY_OWED -> { penaltyColour = WARN; yield tr("penalty.owed"); }
            case StatusNetwork.PENALTY_SERVED -> { penaltyColour = FAINT; yield tr("penalty.served"); }
            case StatusNetwork.PENALTY_ACTIVE -> { penaltyColour = WARN; yield tr("penalty.active"); }
            default -> { penaltyColour = FAINT; yield tr("penalty.none"); }
        };
        penaltyLine = fit(penaltyLine, column);
        penaltyWidth = font.width(penaltyLine);

    }

    private static boolean carries(StatusNetwork.StatusSheet sheet, Relic relic) {
        // Each relic is one bit of the relics mask at its ordinal; ordinal 3 tests the mask 8.
        return (sheet.relics() & (1 << relic.ordinal())) != 0;
    }

    private static String percent(int value, String key) {
        // Zero or negative values yield an empty string, which join() then drops, so no "+0%" is
        // ever shown.
        return value <= 0 ? "" : Component.translatable("screen.slrdungeons.status." + key,
                "+" + value + "%").getString();
    }

    private static String join(String first, String second) {
        if (first.isEmpty()) return second;
        // Uses a middle dot as the separator only when both parts are present.
        return second.isEmpty() ? first : first + " \u00b7 " + second;
    }

    private static String tr(String key) {
        return Component.translatable("screen.slrdungeons.status." + key).getString();
    }

    private String fit(String text, int width) {
        // All clipping goes through SlrWidgets.fit with this screen's font.
        return SlrWidgets.fit(this.font, text, width);
    }

    /**
     * Called by draw() at the start of each frame, so it is painted inside the batched pass under
     * the panel.
     */
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // A see-through gradient - the world stays visible.
        g.fillGradient(0, 0, width, height, 0x90020812, 0xc0010610);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
        // One timestamp per frame keeps the halo pulse and the scan band in step.
        long now = System.currentTimeMillis();
        SlrWidgets.batched(g, reveal.amount(), () -> draw(g, mouseX, mouseY, partial, now));
    }

    private void draw(GuiGraphics g, int mouseX, int mouseY, float partial, long now) {
        renderBackground(g, mouseX, mouseY, partial);
        panel(g, now);

        int x = left + 14;
        int right = left + panelWidth - 14;
        int centre = left + panelWidth / 2;

        // -- the heading, scaled up, between two hairlines
        PoseStack pose = g.pose();
        pose.pushPose();
        // At 1.5× scale the text is 1.5 × headingWidth wide, so shifting left by 0.75 ×
        // headingWidth centres it.
        pose.translate(centre - headingWidth * 0.75f, top + 9, 0);
        pose.scale(1.5f, 1.5f, 1f);
        g.drawString(this.font, heading, 0, 0, BRIGHT, false);
        pose.popPose();
        // Each hairline stops 10 pixels clear of the scaled heading on either side.
        int gap = (int) (headingWidth * 0.75f) + 10;
        g.fill(x, top + 14, centre - gap, top + 15, 0x804fd8ff);
        g.fill(centre + gap, top + 14, right, top + 15, 0x804fd8ff);

        if (!has) {
            text(g, waiting, centre - this.font.width(waiting) / 2, top + panelHeight / 2 - 4, FAINT);
            text(g, footer, centre - footerWidth / 2, top + panelHeight - 12, FAINT);
            // The veil is drawn last in both paths so it covers everything already on the panel.
            veil(g);
            return;
        }

        int y0 = top + 32;
        // -- identity (left) and level (right)
        for (int i = 0; i < 3; i++) {
            text(g, idLabels[i], x, y0 + i * 12, LABEL);
            text(g, idValues[i], x + idLabelWidths[i] + 4, y0 + i * 12, TEXT);
        }
        text(g, levelLabel, right - levelLabelWidth, y0, LABEL);
        pose.pushPose();
        // At 2× scale the number is twice its width, so shifting left by that amount right-aligns
        // it on the edge.
        pose.translate(right - levelNumberWidth * 2, y0 + 10, 0);
        pose.scale(2f, 2f, 1f);
        g.drawString(this.font, levelNumber, 0, 0, BRIGHT, false);
        pose.popPose();
        text(g, rankLine, right - rankLineWidth, y0 + 28, TEXT);

        // -- vitals: health and mana bars, then experience and fatigue
        int y1 = top + 72;
        // The right column starts one column width plus an 8-pixel gap from the left margin.
        int second = x + column + 8;
        text(g, hpText, x, y1, TEXT);
        SlrWidgets.progress(g, x, y1 + 10, column, 5, hpFraction, HP);
        text(g, mpText, second, y1, TEXT);
        SlrWidgets.progress(g, second, y1 + 10, column, 5, mpFraction, MP);
        int y2 = top + 92;
        text(g, xpText, x, y2, FAINT);
        text(g, fatigueText, right - fatigueWidth, y2, FAINT);

        rule(g, top + 106, x, right, centre);

        // -- five stats, two columns: the label, the value, then its bonus
        int y4 = top + 112;
        for (int i = 0; i < 5; i++) {
            // Stats 0 to 2 take rows 0 to 2 on the left, stats 3 and 4 take rows 0 and 1 on the
            // right, and the ability line fills the right column's third row.
            int sx = i < 3 ? x : second;
            int sy = y4 + (i < 3 ? i : i - 3) * 12;
            text(g, statLabels[i], sx, sy, LABEL);
            int vx = sx + statLabelWidths[i] + 4;
            text(g, statValues[i], vx, sy, TEXT);
            text(g, statBonuses[i], vx + statValueWidths[i] + 4, sy, BONUS);
        }
        text(g, abilityLine, second, y4 + 24, GOLD);

        rule(g, top + 150, x, right, centre);

        // -- system, points, prestige, relics, dailies and penalty
        int y6 = top + 156;
        text(g, systemLine, x, y6, CYAN);
        text(g, pointsLine, x, y6 + 12, TEXT);
        text(g, prestigeLine, second, y6 + 12, TEXT);
        text(g, relicLine, x, y6 + 24, TEXT);
        text(g, dailyLine, x, y6 + 36, dailyColour);
        text(g, penaltyLine, right - penaltyWidth, y6 + 36, penaltyColour);

        text(g, footer, centre - footerWidth / 2, top + panelHeight - 12, FAINT);
        veil(g);
    }

    /** Draws the reveal veil over the panel. */
    private void veil(GuiGraphics g) {
        SlrWidgets.veil(g, reveal.amount(), left, top, panelWidth, panelHeight);
    }

    /** The panel: gradient fill, a pulsing halo, scanlines and a sweeping
        scan band. */
    private void panel(GuiGraphics g, long now) {
        int x = left;
        int y = top;
        int w = panelWidth;
        int h = panelHeight;
        // The pulse swings between 48 and 96 with a period of about 2.6 seconds (2π × 420 ms), and
        // is used as an alpha byte.
        int pulse = (int) (48 + 48 * (0.5 + 0.5 * Math.sin(now / 420.0)));
        g.fillGradient(x, y, x + w, y + h, 0xd8081a30, 0xe6040c1c);
        // The outer rings use a quarter and a half of the pulse alpha, so the halo fades outward.
        g.renderOutline(x - 3, y - 3, w + 6, h + 6, (pulse / 4 << 24) | 0x4fd8ff);
        g.renderOutline(x - 2, y - 2, w + 4, h + 4, (pulse / 2 << 24) | 0x4fd8ff);
        g.renderOutline(x - 1, y - 1, w + 2, h + 2, (pulse << 24) | 0x4fd8ff);
        g.renderOutline(x, y, w, h, CYAN);
        // One faint scanline every 4 pixels, kept inside the 1-pixel border.
        for (int line = y + 3; line < y + h - 1; line += 4) {
            g.fill(x + 1, line, x + w - 1, line + 1, 0x0a7fe8ff);
        }
        // The band moves down one pixel every 24 ms and wraps over h - 4; Math.max keeps the
        // modulo from being zero on a very short panel.
        int band = y + 2 + (int) ((now / 24) % Math.max(1, h - 4));
        g.fill(x + 1, band - 2, x + w - 1, band, 0x107fe8ff);
        g.fill(x + 1, band, x + w - 1, band + 1, 0x287fe8ff);
        // Corner brackets around the halo.
        StatusClient.brackets(g, x - 2, y - 2, w + 4, h + 4, 14, 0xffb8f4ff);
        StatusClient.brackets(g, x - 1, y - 1, w + 2, h + 2, 13, 0xffb8f4ff);
    }

    /** A hairline across the panel, a center tick on it. */
    private void rule(GuiGraphics g, int y, int from, int to, int centre) {
        g.fill(from, y, to, y + 1, 0x504fd8ff);
        // A full-opacity 48-pixel tick centred on the fainter hairline.
        g.fill(centre - 24, y, centre + 24, y + 1, 0xff4fd8ff);
    }

    private void text(GuiGraphics g, String string, int x, int y, int colour) {
        // Null and empty strings draw nothing, which is how absent bonuses and lines disappear.
        if (string != null && !string.isEmpty()) {
            g.drawString(this.font, string, x, y, colour, false);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // The same key that opens the sheet also closes it, before the default key handling runs.
        if (SlrKeybinds.OPEN_STATUS.matches(keyCode, scanCode)) {
            onClose();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // The null check guards against the screen being closed before it is attached to a client.
        if (this.minecraft != null) this.minecraft.setScreen(this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

}
