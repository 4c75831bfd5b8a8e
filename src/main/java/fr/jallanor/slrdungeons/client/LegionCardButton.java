package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.network.LegionEntry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Une carte de la légion : le nom de l'ombre et son grade (dans la couleur du grade),
 * son niveau, son état et, fine ligne sous les deux, sa progression vers le prochain rang.
 *
 * <p>Ce bouton porte sa fiche lui-même ({@link #tooltipLines}).</p>
 *
 * <p>Tout ce que la carte affiche est calculé depuis le {@link LegionEntry} à la
 * construction, jamais à l'image.</p>
 */
public class LegionCardButton extends AbstractButton {

    private static final int FILL = SlrWidgets.SURFACE;
    private static final int FILL_HOVER = -13355954;
    private static final int BORDER = -12497552;
    private static final int BORDER_HOVER = SlrWidgets.VIOLET;
    private static final int TEXT = SlrWidgets.TEXT;
    private static final int TEXT_HOVER = 0xFFFFFFFF;
    private static final int MUTED = SlrWidgets.FAINT;
    private static final int ACTIVE = SlrWidgets.GOLD;
    private static final int WOUNDED = -2068368;
    private static final int TRACK = -14342875;
    private static final int GRADE_FALLBACK = 0xFFFFFFFF;

    private static final int PADDING = 6;
    private static final int ROW_ONE_Y = 3;
    private static final int ROW_TWO_Y = 13;
    private static final int BAR_INSET = 5;
    private static final int BAR_HEIGHT = 2;

    private final LegionEntry entry;
    private final Runnable onPress;

    // Tout le texte est calculé une fois à la construction, pour ne pas recalculer de
    // composant à chaque image.
    private final String displayName;
    private final String gradeLabel;
    private final int gradeColour;
    private final int nextGradeColour;
    private final float gradeProgress;
    private final String progressLabel;
    private final String levelLabel;
    private final String stateLabel;
    private final int stateColour;
    private final List<Component> tooltip;

    // Les largeurs sont mesurées au tracé, et refaites quand la largeur du bouton change.
    private int measuredWidth = -1;
    private String fittedName = "";
    private final SlrWidgets.Ramp hover = new SlrWidgets.Ramp();
    private int gradeWidth;
    private int levelWidth;
    private int stateWidth;
    private int progressWidth;

    public LegionCardButton(int x, int y, int width, int height, LegionEntry entry, Runnable onPress) {
        // The button message is the plain name, without the veteran title. It is the text used for
        // narration.
        super(x, y, width, height,
                net.minecraft.network.chat.Component.literal(
                        CreatureNames.shadow(entry.name(), entry.creatureId())));
        this.entry = entry;
        this.onPress = onPress;

        // Le nom affiché de l'ombre.
        String name = CreatureNames.shadow(entry.name(), entry.creatureId());
        // Suivi de son titre de vétéran, traduit, quand elle en a un.
        this.displayName = entry.veteran()
                ? name + " " + Component.translatable("army.slrdungeons.veteran.title." + entry.veteranTitle()).getString()
                : name;
        ShadowGrade grade = entry.grade();
        ShadowGrade next = grade.next();
        this.gradeLabel = Component.translatable(grade.nameKey()).getString();
        this.gradeColour = colourOf(grade);
        // At the top grade there is no next rank, so the bar uses the current grade's colour.
        this.nextGradeColour = colourOf(next == null ? grade : next);
        this.gradeProgress = grade.progress(entry.kills());
        // Shows "kills/needed", such as "3/10", or only the kill count when no rank is left.
        this.progressLabel = next == null
                ? Integer.toString(entry.kills())
                : entry.kills() + "/" + next.killsNeeded();
        this.levelLabel = Component.translatable("screen.slrdungeons.legion.level", entry.level()).getString();

        // L'état en deux mots : invoquée, en expédition, blessée, ou son coût en mana.
        if (entry.summoned()) {
            this.stateLabel = Component.translatable("screen.slrdungeons.legion.summoned").getString();
            this.stateColour = ACTIVE;
        } else if (entry.expedition() == 1) {
            this.stateLabel = Component.translatable("screen.slrdungeons.legion.away", entry.minutesLeft()).getString();
            this.stateColour = MUTED;
        } else if (entry.expedition() == 2) {
            this.stateLabel = Component.translatable("screen.slrdungeons.legion.wounded", entry.minutesLeft()).getString();
            this.stateColour = WOUNDED;
        } else {
            this.stateLabel = Component.translatable("screen.slrdungeons.legion.mp", entry.manaCost()).getString();
            this.stateColour = MUTED;
        }

        this.tooltip = describe(entry, displayName, grade, next);
    }

    /** Sa fiche, calculée à la construction. */
    public List<Component> tooltipLines() {
        return tooltip;
    }

    /** La couleur du grade, opaque, ou le blanc s'il n'a pas de couleur. */
    private static int colourOf(ShadowGrade grade) {
        Integer rgb = grade.colour().getColor();
        // The colour value has no alpha byte. OR-ing in 0xFF000000 makes it opaque; a grade whose
        // colour has no colour value is drawn white.
        return rgb == null ? GRADE_FALLBACK : 0xFF000000 | rgb;
    }

    /**
     * La fiche de l'ombre : nom, grade, morts et prochain rang, perk de vétéran, état
     * d'expédition et niveau.
     */
    private static List<Component> describe(LegionEntry entry, String displayName, ShadowGrade grade, ShadowGrade next) {
        // At most six lines: name, grade, kills, veteran perk, expedition state and level.
        List<Component> lines = new ArrayList<>(6);
        lines.add(Component.literal(displayName));

        // Le grade en sa couleur.
        lines.add(Component.translatable("screen.slrdungeons.legion.tip_grade",
                Component.translatable(grade.nameKey()).withStyle(grade.colour())));

        // Le compte des morts, avec le prochain rang s'il en reste un.
        lines.add(next == null
                ? Component.translatable("screen.slrdungeons.legion.tip_kills_max", entry.kills())
                : Component.translatable("screen.slrdungeons.legion.tip_kills",
                        entry.kills(), next.killsNeeded(),
                        Component.translatable(next.nameKey()).withStyle(next.colour())));

        // Le perk de vétéran et sa description, s'il y en a un.
        if (entry.veteran() && !entry.veteranPerk().isEmpty()) {
            lines.add(Component.translatable("screen.slrdungeons.legion.tip_veteran",
                    Component.translatable("army.slrdungeons.perk." + entry.veteranPerk())
                            .withStyle(ChatFormatting.GOLD),
                    Component.translatable("army.slrdungeons.perk." + entry.veteranPerk() + ".desc")));
        }

        // En expédition ou blessée, avec les minutes restantes.
        if (entry.expedition() == 1) {
            lines.add(Component.translatable("screen.slrdungeons.legion.tip_away", entry.minutesLeft()));
        } else if (entry.expedition() == 2) {
            lines.add(Component.translatable("screen.slrdungeons.legion.tip_wounded", entry.minutesLeft())
                    .withStyle(ChatFormatting.RED));
        }

        // Son niveau, en clair.
        lines.add(Component.translatable("screen.slrdungeons.legion.tip_level", entry.level()));
        // The copy cannot be modified, so callers of tooltipLines cannot alter the cached tooltip.
        return List.copyOf(lines);
    }

    @Override
    public void onPress() {
        onPress.run();
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (!visible) return;

        // Fondu de survol, de 0 à 1.
        float lit = hover.toward(isHoveredOrFocused());

        int x = getX();
        int y = getY();
        int right = x + width;
        int bottom = y + height;

        // Le fond s'éclaire au survol, un trait à gauche porte la couleur du grade, et le
        // cadre passe au cyan.
        graphics.fillGradient(x, y, right, bottom, SlrWidgets.mix(FILL, FILL_HOVER, lit), -15722454);
        graphics.fill(x + 2, y + 3, x + 3, bottom - 3, gradeColour);
        int border = SlrWidgets.mix(BORDER, BORDER_HOVER, lit);
        graphics.fill(x, y, right, y + 1, border);
        graphics.fill(x, bottom - 1, right, bottom, border);
        graphics.fill(x, y, x + 1, bottom, border);
        graphics.fill(right - 1, y, right, bottom, border);

        Font font = Minecraft.getInstance().font;
        int textColour = SlrWidgets.mix(TEXT, TEXT_HOVER, lit);

        // This must run before drawing, because the label positions below depend on the measured
        // widths.
        measure(font);
        // Ligne du haut : le nom, et le grade dans sa couleur à droite.
        graphics.drawString(font, fittedName, x + PADDING, y + ROW_ONE_Y, textColour, false);
        graphics.drawString(font, gradeLabel, right - PADDING - gradeWidth, y + ROW_ONE_Y, gradeColour, false);
        // Ligne du bas : le niveau à gauche, l'état à droite, et la progression au milieu
        // (« 3/10 », ou le seul compte au rang suprême) quand il reste assez de place.
        String level = levelLabel;
        String state = stateLabel;
        graphics.drawString(font, level, x + PADDING, y + ROW_TWO_Y, MUTED, false);
        graphics.drawString(font, state, right - PADDING - stateWidth, y + ROW_TWO_Y, stateColour, false);
        // This is the free width between the level and the state. For example, width 200, level 40
        // and state 50 give gap = 200 - 12 - 40 - 50 = 98. A label 20 wide needs at least 28 and
        // is centred 39 pixels into the gap.
        int gap = width - PADDING * 2 - levelWidth - stateWidth;
        if (gap >= progressWidth + 8) {
            graphics.drawString(font, progressLabel, x + PADDING + levelWidth + (gap - progressWidth) / 2, y + ROW_TWO_Y, MUTED, false);
        }

        // La barre de progression vers le prochain rang, dans la couleur de ce rang.
        int barTop = bottom - BAR_INSET;
        // The bar sits 5 pixels above the bottom edge and 6 pixels in from each side, 2 pixels
        // tall.
        int barLeft = x + BAR_INSET + 1;
        int barRight = right - BAR_INSET - 1;
        graphics.fill(barLeft, barTop, barRight, barTop + BAR_HEIGHT, TRACK);
        // The bar's pixel width is scaled by progress. For example, a 100-pixel bar at 0.37 fills
        // 37 pixels; 0 draws only the track.
        int filled = Math.round((barRight - barLeft) * gradeProgress);
        if (filled > 0) {
            graphics.fill(barLeft, barTop, barLeft + filled, barTop + BAR_HEIGHT, nextGradeColour);
        }
    }

    /** Mesure les libellés et ajuste le nom, seulement quand la largeur du bouton change. */
    private void measure(Font font) {
        // measuredWidth starts at -1, so the first render always measures.
        if (measuredWidth == width) return;
        measuredWidth = width;
        gradeWidth = font.width(gradeLabel);
        levelWidth = font.width(levelLabel);
        stateWidth = font.width(stateLabel);
        progressWidth = font.width(progressLabel);
        // The name gets the width left of the grade, minus both paddings and 4 pixels of spacing.
        // For example, width 200 with a grade 30 wide leaves 158.
        fittedName = SlrWidgets.fit(font, displayName, width - gradeWidth - PADDING * 2 - 4);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
