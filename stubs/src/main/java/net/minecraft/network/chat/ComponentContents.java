// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component says by itself (literal text, a translation, a key name...), without style or siblings. */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }
}
