/*
 * Renders one shadow post as a framed, two-line button. All its labels are translated in the
 * constructor, so drawing only places precomputed strings. Reachable posts show distance and cost
 * and can be pressed; unreachable ones show a readable dimension name and stay inactive, which
 * also keeps their hover highlight off. Text widths depend on the button width, so they are
 * measured lazily in renderWidget and recomputed only when the width changes. The owner reads
 * rosterId, reachable and tooltipLines to act on the row and describe it.
 */
package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.network.ShadowPost;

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
 * One shadow on the posts page ({@link LegionPostsScreen}): two lines, name and grade
 * on the first, activity, place and cost on the second. Rows in another dimension
 * stay listed but inactive.
 */
public class PostRowButton extends AbstractButton {

    private static final int FILL = 0xFF182239;
    private static final int FILL_HOVER = 0xFF34344E;
    private static final int FILL_DEEP = 0xFF10182A;
    private static final int BORDER = 0xFF414D70;
    private static final int BORDER_HOVER = 0xFFD0BEFF;
    private static final int TEXT = 0xFFF2F4FC;
    private static final int TEXT_HOVER = 0xFFFFFFFF;
    private static final int MUTED = 0xFFB4BFD5;
    private static final int AWAY = 0xFFE0B070;     // not reachable
    private static final int GRADE_FALLBACK = 0xFFFFFFFF;
    private static final int PADDING = 6;

    private static final int ROW_ONE_Y = 3;
    private static final int ROW_TWO_Y = 12;

    /** Where the place label starts, as a fraction of the row width. */
    private static final float PLACE_COLUMN = 0.46F;

    private final ShadowPost post;
    private final Runnable onPress;
    private final String displayName;
    private final String gradeLabel;
    private final int gradeColour;
    private final String doingLabel;
    private final String placeLabel;
    private final int placeColour;
    private final String costLabel;
    /** The same facts, whole, for the tooltip. */
    private final List<Component> tooltip;

    private final SlrWidgets.Ramp hover = new SlrWidgets.Ramp();
    // Width-dependent measurements, recomputed when the width changes.
    private int measuredWidth = -1;
    private String fittedName = "";
    private int gradeWidth;
    private int costWidth;

    public PostRowButton(int x, int y, int width, int height, ShadowPost post,
            Runnable onPress) {
        // The message is the shadow's name, which defaultButtonNarrationText reads out.
        super(x, y, width, height, Component.literal(CreatureNames.shadow(post.name(), post.creatureId())));

        this.post = post;
        this.onPress = onPress;
        displayName = CreatureNames.shadow(post.name(), post.creatureId());
        ShadowGrade grade = post.grade();
        gradeLabel = Component.translatable(grade.nameKey()).getString();
        gradeColour = colourOf(grade);
        // An unknown activity code falls back to the follow label in doingKey.
        doingLabel = Component.translatable(doingKey(post.activity())).getString();

        // Reachable posts show distance and cost in the muted colour. Otherwise the place is the
        // dimension's readable name in AWAY, and the cost slot holds the unreachable text.
        if (post.reachable()) {
            placeLabel = Component.translatable(
                    "screen.slrdungeons.posts.here", post.distance()).getString();
            placeColour = MUTED;
            costLabel = Component.translatable(
                    "screen.slrdungeons.legion.mp", post.cost()).getString();
        } else {
            // Another dimension: show its name instead of a distance.
            placeLabel = worldName(post.dimension());
            placeColour = AWAY;
            costLabel = Component.translatable("screen.slrdungeons.posts.unreachable").getString();
        }

        // An inactive AbstractButton ignores presses, so onPress runs only for reachable posts.
        active = post.reachable();
        tooltip = describe(post, gradeLabel, grade, doingLabel);
    }

    public boolean reachable() {
        return post.reachable();
    }

    public String rosterId() {
        return post.rosterId();
    }

    public List<Component> tooltipLines() {
        return tooltip;
    }

    private static String doingKey(int activity) {
        return switch (activity) {
            case ShadowPost.ATTACKING -> "screen.slrdungeons.posts.doing.attack";
            case ShadowPost.HOLDING -> "screen.slrdungeons.posts.doing.post";
            case ShadowPost.GUARDING -> "screen.slrdungeons.posts.doing.guard";
            case ShadowPost.STANDING -> "screen.slrdungeons.posts.doing.standing";
            default -> "screen.slrdungeons.posts.doing.follow";
        };
    }

    /**
     * A dimension id as a readable name: the path after the namespace, with
     * underscores and slashes as spaces and each word capitalised.
     */
    static String worldName(String dimension) {
        // Null, a blank string, or an id that reduces to nothing gives "?".
        if (dimension == null || dimension.isBlank()) {
            return "?";
        }
        // Only the text after the first colon is kept. For example, "minecraft:the_nether" becomes
        // "The Nether" and "a:b/c_d" becomes "B C D". Letters after the first in each word are
        // lowercased.
        String path = dimension.contains(":") ? dimension.substring(dimension.indexOf(':') + 1) : dimension;
        StringBuilder out = new StringBuilder(path.length());
        boolean cap = true;
        for (char c : path.toCharArray()) {
            if (c == '_' || c == '/') {
                out.append(' ');
                cap = true;
            } else if (cap) {
                out.append(Character.toUpperCase(c));
                cap = false;
            } else {
                out.append(Character.toLowerCase(c));
            }
        }
        // trim removes spaces left by leading or trailing separators; "x:_" leaves nothing and
        // returns "?".
        String spaced = out.toString().trim();
        return spaced.isEmpty() ? "?" : spaced;
    }

    private static int colourOf(ShadowGrade grade) {
        // getColor is null for a formatting code with no colour, and that case falls back to
        // white. Otherwise the RGB value gets a full alpha byte so that fill and drawString render
        // it opaque.
        Integer textColour = grade.colour().getColor();
        return textColour == null ? GRADE_FALLBACK : (0xFF000000 | textColour);
    }

    /**
     * Builds the name, the grade with its level, the activity, and then either distance with cost
     * or a red dimension line. The copy is unmodifiable, so callers of tooltipLines cannot alter
     * it.
     */
    private static List<Component> describe(ShadowPost post, String gradeLabel, ShadowGrade grade, String doingLabel) {
        List<Component> lines = new ArrayList<>(5);
        lines.add(Component.literal(CreatureNames.shadow(post.name(), post.creatureId())));
        lines.add(Component.translatable(
                "screen.slrdungeons.posts.tip_grade",
                Component.literal(gradeLabel).withStyle(grade.colour()),
                post.level()));
        lines.add(Component.translatable("screen.slrdungeons.posts.tip_doing", doingLabel));
        if (post.reachable()) {
            lines.add(Component.translatable(
                    "screen.slrdungeons.posts.tip_here", post.distance(), post.cost()));
        } else {
            lines.add(Component.translatable(
                            "screen.slrdungeons.posts.tip_elsewhere", worldName(post.dimension()))
                    .withStyle(ChatFormatting.RED));
        }
        return List.copyOf(lines);
    }

    @Override public void onPress() {
        onPress.run();
    }

    @Override protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTicks) {
        if (!visible) return;
        // The hover ramp moves toward the lit colours only while the row is active, so unreachable
        // rows keep the plain fill and frame.
        float lit = hover.toward(active && isHoveredOrFocused());
        int x = getX();
        int y = getY();
        int right = x + width;
        int bottom = y + height;

        graphics.fillGradient(x, y, right, bottom,
                SlrWidgets.mix(FILL, FILL_HOVER, lit), FILL_DEEP);
        // Grade stripe on the left edge.
        graphics.fill(x + 2, y + 3, x + 3, bottom - 3, gradeColour);
        int frame = SlrWidgets.mix(BORDER, BORDER_HOVER, lit);
        graphics.fill(x, y, right, y + 1, frame);
        graphics.fill(x, bottom - 1, right, bottom, frame);
        graphics.fill(x, y, x + 1, bottom, frame);
        graphics.fill(right - 1, y, right, bottom, frame);

        Font font = Minecraft.getInstance().font;
        // measure runs every frame but returns at once unless the width has changed.
        measure(font);
        // Inactive rows draw their name in MUTED and their cost in AWAY.
        int textColour = active ? SlrWidgets.mix(TEXT, TEXT_HOVER, lit) : MUTED;
        graphics.drawString(font, fittedName, x + PADDING, y + ROW_ONE_Y, textColour, false);
        graphics.drawString(font, gradeLabel, right - PADDING - gradeWidth, y + ROW_ONE_Y, gradeColour, false);
        graphics.drawString(font, doingLabel, x + PADDING, y + ROW_TWO_Y, MUTED, false);
        // Example: a 300-wide row puts the place label at x + 138, while the cost is right-aligned
        // inside the padding.
        graphics.drawString(font, placeLabel, x + Math.round(width * PLACE_COLUMN), y + ROW_TWO_Y,
                placeColour, false);
        graphics.drawString(font, costLabel, right - PADDING - costWidth, y + ROW_TWO_Y,
                active ? MUTED : AWAY, false);
    }

    /** The width-dependent fits, cached until the width moves. */
    private void measure(Font font) {
        // The cache is keyed on width alone.
        if (measuredWidth == width) return;
        measuredWidth = width;
        // The name gets the width minus the grade label, both paddings and a 4-pixel gap; a
        // 300-wide row with a 40-pixel grade label leaves 244 pixels.
        gradeWidth = font.width(gradeLabel);
        costWidth = font.width(costLabel);
        // Only the name yields to the grade label.
        fittedName = SlrWidgets.fit(font, displayName,
                width - gradeWidth - 2 * PADDING - 4);
    }

    @Override protected void updateWidgetNarration(NarrationElementOutput narration) {
        defaultButtonNarrationText(narration);
    }
}
