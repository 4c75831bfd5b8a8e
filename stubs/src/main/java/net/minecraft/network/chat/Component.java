// Stand-in for Minecraft's net.minecraft.network.chat.Component (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A piece of chat text: contents, a style, and sibling components appended after it. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** The plain text cut to at most maxLength characters. */
    default String getString(int maxLength) {
        StringBuilder out = new StringBuilder();
        visit(text -> {
            int room = maxLength - out.length();
            if (room <= 0) {
                return STOP_ITERATION;
            }
            out.append(text.length() <= room ? text : text.substring(0, room));
            return Optional.empty();
        });
        return out.toString();
    }

    List<Component> getSiblings();

    @Nullable
    default String tryCollapseToString() {
        if (getContents() instanceof PlainTextContents plain && getSiblings().isEmpty() && getStyle().isEmpty()) {
            return plain.text();
        }
        return null;
    }

    /** Same contents, no style, no siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents());
    }

    /** Same contents, style and siblings, in a new mutable component. */
    default MutableComponent copy() {
        return new MutableComponent(getContents(), new ArrayList<>(getSiblings()), getStyle());
    }

    FormattedCharSequence getVisualOrderText();

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> result = getContents().visit(consumer, style);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> fromSibling = sibling.visit(consumer, style);
            if (fromSibling.isPresent()) {
                return fromSibling;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> result = getContents().visit(consumer);
        if (result.isPresent()) {
            return result;
        }
        for (Component sibling : getSiblings()) {
            Optional<T> fromSibling = sibling.visit(consumer);
            if (fromSibling.isPresent()) {
                return fromSibling;
            }
        }
        return Optional.empty();
    }

    default List<Component> toFlatList() {
        return toFlatList(Style.EMPTY);
    }

    default List<Component> toFlatList(Style parent) {
        List<Component> out = new ArrayList<>();
        visit((style, text) -> {
            if (!text.isEmpty()) {
                out.add(literal(text).withStyle(style));
            }
            return Optional.empty();
        }, parent);
        return out;
    }

    default boolean contains(Component other) {
        if (equals(other)) {
            return true;
        }
        List<Component> mine = toFlatList();
        List<Component> theirs = other.toFlatList(getStyle());
        return java.util.Collections.indexOfSubList(mine, theirs) != -1;
    }

    static Component nullToEmpty(@Nullable String text) {
        return text != null ? literal(text) : CommonComponents.EMPTY;
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableEscape(String key, Object... args) {
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (!TranslatableContents.isAllowedPrimitiveArgument(arg) && !(arg instanceof Component)) {
                args[i] = String.valueOf(arg);
            }
        }
        return translatable(key, args);
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent keybind(String name) {
        return MutableComponent.create(new KeybindContents(name));
    }

    static Component translationArg(Message message) {
        return message instanceof Component component ? component : literal(message.getString());
    }
}
