// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.ChatFormatting;

/** A 24-bit text colour; the sixteen legacy colours keep their names. */
public final class TextColor {
    private static final String CUSTOM_COLOR_PREFIX = "#";

    private final int value;
    @Nullable
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    private TextColor(int value) {
        this.value = value & 0xFFFFFF;
        this.name = null;
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : formatValue();
    }

    public String formatValue() {
        return String.format(Locale.ROOT, "#%06X", value);
    }

    @Nullable
    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer color = format.getColor();
        // The game hands back one shared instance per legacy colour. This makes a new one on every
        // call, equal to the others but not the same object.
        return color == null || !format.isColor() ? null : new TextColor(color, format.getName());
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb);
    }

    /** "#RRGGBB" or a legacy colour name. */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith(CUSTOM_COLOR_PREFIX)) {
            try {
                int rgb = Integer.parseInt(text.substring(1), 16);
                if (rgb < 0 || rgb > 0xFFFFFF) {
                    return DataResult.error(() -> "Color value out of range: " + text);
                }
                return DataResult.success(fromRgb(rgb));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        TextColor named = format == null ? null : fromLegacyFormat(format);
        return named == null ? DataResult.error(() -> "Invalid color name: " + text) : DataResult.success(named);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TextColor other && value == other.value && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
