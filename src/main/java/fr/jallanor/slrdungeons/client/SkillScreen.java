/*
 * Lists every Skill in one row, each with its name, level, a gauge toward five levels, a fitted
 * description, the effect now and after the next level, and a button that sends a spend request.
 * Panel width and row height follow the window within fixed bounds, and init and drawPanel compute
 * the same geometry, so the buttons placed in init line up with the rows drawn later. Each tick
 * rebuilds the points line only when points or the evolution revision change. Level, effect and
 * button texts are rebuilt per skill only when that skill's level changes, and each tooltip is
 * built on first hover. Everything is drawn in one batch, faded by a reveal.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.network.ClientSystemEvolution;
import fr.jallanor.slrdungeons.network.ClientSystemState;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.Skill;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/** The skill-point menu. */
public class SkillScreen extends Screen {

    private static final int MIN_WIDTH = 288;
    private static final int MAX_WIDTH = 344;
    /**
     * HEADER is the space above the first row and FOOTER the space below the last.
     */
    private static final int HEADER = 44;
    private static final int FOOTER = 35;
    /**
     * ROW_MIN also fixes each row's backdrop height, at ROW_MIN + 5.
     */
    private static final int ROW_MIN = 24;
    private static final int ROW_MAX = 30;
    /** The tallest the panel is allowed to draw. */
    private static final int MAX_PANEL = 252;
    private static final int BUTTON_WIDTH = 44;
    private static final int BUTTON_HEIGHT = 14;
    private static final int PAD = 16;

    /** The shared presentation text per skill (names and explanations), built once. */
    private static final Map<Skill, Component> NAMES = new EnumMap<>(Skill.class);
    private static final Map<Skill, Component> TELLS = new EnumMap<>(Skill.class);

    /** Each skill's one-line description, translated when the screen opens. */
    private final Map<Skill, String> lines = new EnumMap<>(Skill.class);

    private Component pointsLine = Component.empty();
    private int pointsColour = 0xFFB4BFD5;

    private final Component heading = Component.translatable("screen.slrdungeons.skills")
            .withStyle(ChatFormatting.BOLD);

    /** Per-skill cached Component + its pixel width, keyed on the level they were built for. */
    private final Component[] levelText = new Component[Skill.values().length];
    private final int[] levelWidth = new int[Skill.values().length];
    /** The level each levelText/levelWidth entry was built for. */
    private final int[] levelShown = new int[Skill.values().length];
    /** Per-skill cached effect sentence + its width, keyed on the level it was built for. */
    private final String[] effectText = new String[Skill.values().length];
    private final int[] effectWidth = new int[Skill.values().length];
    /**
     * The description cut to fit beside the effect text. It is rebuilt together with the level and
     * effect text.
     */
    private final String[] fittedLine = new String[Skill.values().length];

    /**
     * MIN_VALUE never matches a real count, so the first refreshPoints always builds.
     */
    private int pointsShown = Integer.MIN_VALUE;
    private int revisionShown = Integer.MIN_VALUE;

    /** One tooltip per skill row, built on first hover and kept. */
    private final Map<Skill, List<Component>> tooltips = new EnumMap<>(Skill.class);

    // The panel follows the window size within fixed bounds.
    private int panelWidth() {
        // A 400-pixel window gives 376, clamped to 344. A 300-pixel window gives 276, raised to
        // 288.
        return Mth.clamp(width - 24, MIN_WIDTH, MAX_WIDTH);
    }

    private int rowHeight() {
        // The available height is capped at 252 and split among the rows after header and footer.
        // For example, a 240-high window gives 232 - 79 = 153, and with five skills that is 30 per
        // row.
        int caption = Math.min(height - 8, MAX_PANEL);
        return Mth.clamp((caption - HEADER - FOOTER) / Skill.values().length, ROW_MIN, ROW_MAX);
    }

    private int panelHeight() {
        // When ROW_MIN forces rows up, this can exceed MAX_PANEL.
        return HEADER + Skill.values().length * rowHeight() + FOOTER;
    }

    public SkillScreen() {
        super(Component.translatable("screen.slrdungeons.skills"));
    }

    private final SlrWidgets.Reveal reveal = new SlrWidgets.Reveal();

    @Override
    protected void init() {
        reveal.beginOnce();

        int width = panelWidth();
        int left = (this.width - width) / 2;
        int top = (this.height - panelHeight()) / 2;
        int row = rowHeight();
        int y = top + HEADER;

        // init runs again when the window resizes. Setting levelText to null makes drawRow re-fit
        // each description to the new width.
        lines.clear();
        for (Skill skill : Skill.values()) {
            lines.put(skill, Component.translatable(skill.lineKey()).getString());
            levelText[skill.ordinal()] = null;
            // The button's label and active state are polled through label and affordable, so they
            // follow level and point changes without a rebuild.
            addRenderableWidget(new SlrWidgets.SlrButton(
                    left + width - PAD - BUTTON_WIDTH, y, BUTTON_WIDTH, BUTTON_HEIGHT,
                    Component.empty(), () -> ModNetwork.spendSkill(skill.id()))
                    .live(() -> label(skill), () -> affordable(skill)));
            y += row;
        }

        int footerY = y + 9;
        addRenderableWidget(new SlrWidgets.SlrButton(left + PAD, footerY, 84, 18,
                Component.translatable("screen.slrdungeons.system.back"), SystemScreen::openSystem));

        // Forces refreshPoints to rebuild after every init.
        pointsShown = Integer.MIN_VALUE;
        refreshPoints();
    }

    /** The points line depends on server-side state, so it is read once a tick. */
    @Override
    public void tick() {
        super.tick();
        refreshPoints();
    }

    private void refreshPoints() {
        int points = ClientSystemState.skillPoints();
        int revision = ClientSystemEvolution.revision();
        // The line is rebuilt only when points or the evolution revision has changed.
        if (points == pointsShown && revision == revisionShown) {
            return;
        }
        pointsShown = points;
        revisionShown = revision;

        MutableComponent line = Component.translatable("screen.slrdungeons.skills.points")
                .copy().append(": " + points);

        // The tier part is shown only once the evolution sync has landed.
        if (ClientSystemEvolution.known()) {
            SystemTier tier = ClientSystemEvolution.tier();
            // At the top tier only the invested amount is shown. Otherwise the next tier's
            // threshold is shown alongside it.
            line.append("   \u00B7   ").append(tier.atTop()
                    ? Component.translatable("screen.slrdungeons.skills.tier_top",
                    ClientSystemEvolution.invested())
                    : Component.translatable("screen.slrdungeons.skills.tier",
                    ClientSystemEvolution.invested(),
                    tier.next().invested()));
        }

        pointsLine = line;
        // The line turns gold while there are points to spend.
        pointsColour = points > 0 ? 0xFFEAD29C : 0xFFB4BFD5;
    }

    // Cached per skill and rebuilt only when that skill's level changes.
    private Component label(Skill skill) {
        int index = skill.ordinal();
        int level = ClientSystemState.skillLevel(index);
        // Level 100000 or more shows the max label. Below that, the label shows the cost of the
        // next level.
        if (priceLabel[index] == null || priceLevel[index] != level) {
            priceLabel[index] = level >= 100000
                    ? Component.translatable("screen.slrdungeons.skills.max")
                    : Component.translatable("screen.slrdungeons.skills.cost",
                    skill.costOf(level + 1));
            priceLevel[index] = level;
        }
        return priceLabel[index];
    }

    private final Component[] priceLabel = new Component[Skill.values().length];
    private final int[] priceLevel = new int[Skill.values().length];

    static {
        for (Skill skill : Skill.values()) {
            NAMES.put(skill, Component.translatable(skill.nameKey()).withStyle(skill.colour()));
            TELLS.put(skill, Component.translatable(skill.tellKey()));
        }
    }

    private static boolean affordable(Skill skill) {
        int level = ClientSystemState.skillLevel(skill.ordinal());
        // Uses the same 100000 limit and the same cost as label, so the button is inactive exactly
        // when it shows max or the points fall short.
        return level < 100000 && ClientSystemState.skillPoints() >= skill.costOf(level + 1);
    }

    // Draws the shared backdrop in place of the vanilla one.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        SlrWidgets.backdrop(graphics, width, height);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Drawn as one batch, faded in by the reveal.
        SlrWidgets.batched(graphics, reveal.amount(), () -> drawPanel(graphics, mouseX, mouseY, partial));
    }

    private void drawPanel(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // The backdrop is drawn here, inside the batched callback, because render does not call
        // the base render.
        this.renderBackground(graphics, mouseX, mouseY, partial);

        // Geometry is recomputed with the same formulas as init, so rows stay aligned with the
        // buttons.
        int width = panelWidth();
        int height = panelHeight();
        int left = (this.width - width) / 2;
        int top = (this.height - height) / 2;
        int row = rowHeight();

        // The panel is styled after the hunter's current tier; the heading keeps its base
        // colour until the evolution sync lands.
        SystemTier tier = ClientSystemEvolution.tier();
        boolean shadow = ClientSystemEvolution.shadowMonarch();
        SystemEvolutionStyle.panel(graphics, left, top, width, height, tier, shadow);
        graphics.drawCenteredString(this.font, heading, left + width / 2, top + 11,
                ClientSystemEvolution.known()
                        ? SystemEvolutionStyle.accent(tier, shadow) : 0xFFD0BEFF);
        graphics.drawCenteredString(this.font, pointsLine, left + width / 2, top + 24, pointsColour);
        SlrWidgets.rule(graphics, left + PAD - 2, left + width - PAD + 2, top + HEADER - 6);

        Skill under = null;
        int y = top + HEADER;
        for (Skill skill : Skill.values()) {
            // A row counts as hovered inside its box, inset 8 pixels from each panel side.
            if (mouseX >= left + 8 && mouseX < left + width - 8 && mouseY >= y && mouseY < y + row) {
                under = skill;
            }
            drawRow(graphics, skill, left, width, y);
            y += row;
        }

        SlrWidgets.rule(graphics, left + PAD - 2, left + width - PAD + 2, y + 3);

        // Widgets are drawn by hand here because the base render is never called.
        for (Renderable widget : this.renderables) {
            widget.render(graphics, mouseX, mouseY, partial);
        }

        SlrWidgets.veil(graphics, reveal.amount(), left, top, width, height);

        // The tooltip is drawn after the veil so it stays on top.
        if (under != null) {
            graphics.renderComponentTooltip(this.font,
                    tooltips.computeIfAbsent(under, SkillScreen::tooltip), mouseX, mouseY);
        }
    }

    private void drawRow(GuiGraphics graphics, Skill skill, int left, int width, int y) {
        int level = ClientSystemState.skillLevel(skill.ordinal());

        // The backdrop keeps a fixed 29-pixel height and the accent stripe a fixed 22 pixels,
        // whatever the row height.
        SlrWidgets.surface(graphics, left + 8, y - 1, width - 16, ROW_MIN + 5);
        graphics.fill(left + 10, y + 2, left + 12, y + 24, accent(skill));

        graphics.drawString(this.font, NAMES.get(skill), left + 16, y + 3, 0xFFFFFFFF, false);

        int buttonLeft = left + width - PAD - BUTTON_WIDTH;
        // The 40-pixel gauge sits 8 pixels left of the buy button.
        int barLeft = buttonLeft - 8 - 40;

        gauge(graphics, barLeft, y + 5, level);
        int index = skill.ordinal();
        if (levelText[index] == null || levelShown[index] != level) {
            levelText[index] = Component.translatable("screen.slrdungeons.skills.level", level);
            levelWidth[index] = this.font.width(levelText[index]);
            levelShown[index] = level;
            // This level and the next: the gain a point is buying, shown before it is spent.
            double now = Skill.effectiveLevels(level, 5) * skill.perLevel();
            double next = Skill.effectiveLevels(level + 1, 5) * skill.perLevel();
            effectText[index] = PurchaseReport.percent(now) + " \u2192 " + PurchaseReport.percent(next);
            effectWidth[index] = this.font.width(effectText[index]);
            // Fitted into the room the effect text leaves.
            fittedLine[index] = fit(lines.getOrDefault(skill, ""), width - PAD * 2 - effectWidth[index] - 8);
        }
        // The level text is right-aligned 6 pixels left of the gauge.
        graphics.drawString(this.font, levelText[index],
                barLeft - 6 - levelWidth[index], y + 3, 0xFFD0BEFF, false);

        graphics.drawString(this.font, fittedLine[index], left + PAD, y + 16, 0xFFB4BFD5, false);
        graphics.drawString(this.font, effectText[index],
                left + width - PAD - effectWidth[index], y + 16, accent(skill), false);
    }

    /** A small bar filling toward the soft cap of five levels, gold once it is reached. */
    private void gauge(GuiGraphics graphics, int x, int y, int level) {
        int cap = 5;
        boolean beyond = level >= cap;
        // The fill fraction is level / 5, so level 2 gives 0.4. Above the cap the fraction goes
        // past 1, for example 1.4 at level 7, and is passed on as it is.
        SlrWidgets.progress(graphics, x, y, 40, 5,
                (float) level / cap,
                beyond ? 0xFFEAD29C : 0xFFD0BEFF);
    }

    /** The name, the explanation and the soft-cap note, built once per skill and kept. */
    private static List<Component> tooltip(Skill skill) {
        List<Component> lines = new ArrayList<>(3);
        lines.add(NAMES.get(skill));
        lines.add(TELLS.get(skill).copy().withStyle(ChatFormatting.GRAY));
        lines.add(Component.translatable("screen.slrdungeons.skills.soft", 5)
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private String fit(String text, int room) {
        return SlrWidgets.fit(this.font, text, room);
    }

    private static int accent(Skill skill) {
        Integer rgb = skill.colour().getColor();
        // Skills without a colour fall back to a fixed tone; otherwise the colour is made fully
        // opaque.
        return rgb == null ? 0xFF414D70 : (0xFF000000 | rgb);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
