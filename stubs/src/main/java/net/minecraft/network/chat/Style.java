// Stand-in for Minecraft's net.minecraft.network.chat.Style (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** Immutable text style; unset (null) fields are inherited from the parent style. */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null, null, null, null);
    public static final ResourceLocation DEFAULT_FONT = ResourceLocation.withDefaultNamespace("default");

    @Nullable
    final TextColor color;
    @Nullable
    final Boolean bold;
    @Nullable
    final Boolean italic;
    @Nullable
    final Boolean underlined;
    @Nullable
    final Boolean strikethrough;
    @Nullable
    final Boolean obfuscated;
    @Nullable
    final ClickEvent clickEvent;
    @Nullable
    final HoverEvent hoverEvent;
    @Nullable
    final String insertion;
    @Nullable
    final ResourceLocation font;

    private Style(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
            @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated,
            @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent, @Nullable String insertion,
            @Nullable ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    /** Stand-in helper for the serializers: every field, unset ones as null. */
    public static Style create(@Nullable TextColor color, @Nullable Boolean bold, @Nullable Boolean italic,
            @Nullable Boolean underlined, @Nullable Boolean strikethrough, @Nullable Boolean obfuscated,
            @Nullable ClickEvent clickEvent, @Nullable HoverEvent hoverEvent, @Nullable String insertion,
            @Nullable ResourceLocation font) {
        Style style = new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent,
                insertion, font);
        return style.equals(EMPTY) ? EMPTY : style;
    }

    @Nullable
    public TextColor getColor() {
        return color;
    }

    public boolean isBold() {
        return bold == Boolean.TRUE;
    }

    public boolean isItalic() {
        return italic == Boolean.TRUE;
    }

    public boolean isStrikethrough() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean isUnderlined() {
        return underlined == Boolean.TRUE;
    }

    public boolean isObfuscated() {
        return obfuscated == Boolean.TRUE;
    }

    public boolean isEmpty() {
        return this == EMPTY || equals(EMPTY);
    }

    @Nullable
    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    @Nullable
    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    @Nullable
    public String getInsertion() {
        return insertion;
    }

    public ResourceLocation getFont() {
        return font != null ? font : DEFAULT_FONT;
    }

    public Style withColor(@Nullable TextColor newColor) {
        return create(newColor, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent,
                insertion, font);
    }

    public Style withColor(@Nullable ChatFormatting format) {
        return withColor(format != null ? TextColor.fromLegacyFormat(format) : null);
    }

    public Style withColor(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withBold(@Nullable Boolean value) {
        return create(color, value, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion,
                font);
    }

    public Style withItalic(@Nullable Boolean value) {
        return create(color, bold, value, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion,
                font);
    }

    public Style withUnderlined(@Nullable Boolean value) {
        return create(color, bold, italic, value, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withStrikethrough(@Nullable Boolean value) {
        return create(color, bold, italic, underlined, value, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public Style withObfuscated(@Nullable Boolean value) {
        return create(color, bold, italic, underlined, strikethrough, value, clickEvent, hoverEvent, insertion, font);
    }

    public Style withClickEvent(@Nullable ClickEvent value) {
        return create(color, bold, italic, underlined, strikethrough, obfuscated, value, hoverEvent, insertion, font);
    }

    public Style withHoverEvent(@Nullable HoverEvent value) {
        return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, value, insertion, font);
    }

    public Style withInsertion(@Nullable String value) {
        return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, value, font);
    }

    public Style withFont(@Nullable ResourceLocation value) {
        return create(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion,
                value);
    }

    /** A colour replaces the colour; a style switches that style on; RESET gives the empty style. */
    public Style applyFormat(ChatFormatting format) {
        TextColor newColor = color;
        Boolean newBold = bold;
        Boolean newItalic = italic;
        Boolean newStrike = strikethrough;
        Boolean newUnderline = underlined;
        Boolean newObfuscated = obfuscated;
        switch (format) {
            case OBFUSCATED -> newObfuscated = true;
            case BOLD -> newBold = true;
            case STRIKETHROUGH -> newStrike = true;
            case UNDERLINE -> newUnderline = true;
            case ITALIC -> newItalic = true;
            case RESET -> {
                return EMPTY;
            }
            default -> newColor = TextColor.fromLegacyFormat(format);
        }
        return create(newColor, newBold, newItalic, newUnderline, newStrike, newObfuscated, clickEvent, hoverEvent,
                insertion, font);
    }

    /** Like applyFormat, but a colour also clears the styles (the old section-sign behaviour). */
    public Style applyLegacyFormat(ChatFormatting format) {
        if (format.isColor()) {
            return create(TextColor.fromLegacyFormat(format), false, false, false, false, false, clickEvent,
                    hoverEvent, insertion, font);
        }
        return applyFormat(format);
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style out = this;
        for (ChatFormatting format : formats) {
            out = out.applyFormat(format);
        }
        return out;
    }

    /** This style with every unset field taken from the parent. */
    public Style applyTo(Style parent) {
        if (this == EMPTY) {
            return parent;
        }
        if (parent == EMPTY) {
            return this;
        }
        return create(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion, font != null ? font : parent.font);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style other && Objects.equals(color, other.color)
                && Objects.equals(bold, other.bold) && Objects.equals(italic, other.italic)
                && Objects.equals(underlined, other.underlined) && Objects.equals(strikethrough, other.strikethrough)
                && Objects.equals(obfuscated, other.obfuscated) && Objects.equals(clickEvent, other.clickEvent)
                && Objects.equals(hoverEvent, other.hoverEvent) && Objects.equals(insertion, other.insertion)
                && Objects.equals(font, other.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent,
                insertion, font);
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("{");
        append(out, "color", color);
        append(out, "bold", bold);
        append(out, "italic", italic);
        append(out, "underlined", underlined);
        append(out, "strikethrough", strikethrough);
        append(out, "obfuscated", obfuscated);
        append(out, "clickEvent", clickEvent);
        append(out, "hoverEvent", hoverEvent);
        append(out, "insertion", insertion);
        append(out, "font", font);
        return out.append('}').toString();
    }

    private static void append(StringBuilder out, String name, @Nullable Object value) {
        if (value != null) {
            if (out.length() > 1) {
                out.append(", ");
            }
            out.append(name).append('=').append(value);
        }
    }
}
