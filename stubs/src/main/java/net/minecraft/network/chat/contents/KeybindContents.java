// Stand-in for Minecraft's net.minecraft.network.chat.contents.KeybindContents (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** The name of a key binding; the stand-in shows the binding's translated name (no client keyboard here). */
public class KeybindContents implements ComponentContents {
    private final String name;

    public KeybindContents(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    private String text() {
        return Language.getInstance().getOrDefault(name);
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(text());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, text());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof KeybindContents other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "keybind{" + name + "}";
    }
}
