// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.util.FormattedCharSequence;

/** The one component implementation: contents, a style and siblings, all changeable in place. */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style newStyle) {
        this.style = newStyle;
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    public MutableComponent append(String text) {
        return text.isEmpty() ? this : append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> modifier) {
        setStyle(modifier.apply(getStyle()));
        return this;
    }

    /** Fields set in the given style win over this component's. */
    public MutableComponent withStyle(Style overlay) {
        setStyle(overlay.applyTo(getStyle()));
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        setStyle(getStyle().applyFormats(formats));
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        setStyle(getStyle().applyFormat(format));
        return this;
    }

    public MutableComponent withColor(int rgb) {
        setStyle(getStyle().withColor(rgb));
        return this;
    }

    /**
     * In this stub the sequence is rebuilt on every call, one left-to-right part per piece of
     * visited text, without going through Language. Minecraft instead caches it for the current
     * language and gets it from Language.getVisualOrder, which on the client can reorder
     * bidirectional text.
     */
    @Override
    public FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((partStyle, text) -> {
            parts.add(FormattedCharSequence.forward(text, partStyle));
            return java.util.Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent other && contents.equals(other.contents)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(contents, style, siblings);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(contents.toString());
        boolean hasStyle = !style.isEmpty();
        boolean hasSiblings = !siblings.isEmpty();
        if (hasStyle || hasSiblings) {
            out.append('[');
            if (hasStyle) {
                out.append("style=").append(style);
            }
            if (hasStyle && hasSiblings) {
                out.append(", ");
            }
            if (hasSiblings) {
                out.append("siblings=").append(siblings);
            }
            out.append(']');
        }
        return out.toString();
    }
}
