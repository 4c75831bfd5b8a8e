// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.annotation.Nullable;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A translation key with arguments. The text comes from {@link Language} (the fallback, then the key itself when
 * the language has none); "%s" takes the next argument, "%2$s" a given one, "%%" is a percent sign. A pattern
 * that cannot be filled (bad index, unknown conversion) is shown as written.
 */
public class TranslatableContents implements ComponentContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final FormattedText TEXT_PERCENT = FormattedText.of("%");
    private static final FormattedText TEXT_NULL = FormattedText.of("null");
    private static final Pattern FORMAT_PATTERN = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String key;
    @Nullable
    private final String fallback;
    private final Object[] args;
    @Nullable
    private Language decomposedWith;
    private List<FormattedText> decomposedParts = List.of();

    public TranslatableContents(String key, @Nullable String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public static boolean isAllowedPrimitiveArgument(@Nullable Object arg) {
        return arg instanceof Number || arg instanceof Boolean || arg instanceof String;
    }

    private synchronized List<FormattedText> decompose() {
        Language language = Language.getInstance();
        if (language != decomposedWith) {
            decomposedWith = language;
            String format = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
            List<FormattedText> parts = new ArrayList<>();
            try {
                decomposeTemplate(format, parts::add);
                decomposedParts = List.copyOf(parts);
            } catch (TranslatableFormatException e) {
                decomposedParts = List.of(FormattedText.of(format));
            }
        }
        return decomposedParts;
    }

    private void decomposeTemplate(String format, java.util.function.Consumer<FormattedText> out) {
        Matcher matcher = FORMAT_PATTERN.matcher(format);
        try {
            int nextArg = 0;
            int position = 0;
            while (matcher.find(position)) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > position) {
                    String text = format.substring(position, start);
                    if (text.indexOf('%') != -1) {
                        throw new IllegalArgumentException();
                    }
                    out.accept(FormattedText.of(text));
                }
                String conversion = matcher.group(2);
                String whole = format.substring(start, end);
                if ("%".equals(conversion) && "%%".equals(whole)) {
                    out.accept(TEXT_PERCENT);
                } else {
                    if (!"s".equals(conversion)) {
                        throw new TranslatableFormatException(this, "Unsupported format: '" + whole + "'");
                    }
                    String index = matcher.group(1);
                    int argIndex = index != null ? Integer.parseInt(index) - 1 : nextArg++;
                    out.accept(getArgument(argIndex));
                }
                position = end;
            }
            if (position < format.length()) {
                String rest = format.substring(position);
                if (rest.indexOf('%') != -1) {
                    throw new IllegalArgumentException();
                }
                out.accept(FormattedText.of(rest));
            }
        } catch (IllegalArgumentException e) {
            throw new TranslatableFormatException(this, e.getMessage() == null ? "bad format" : e.getMessage());
        }
    }

    private FormattedText getArgument(int index) {
        if (index < 0 || index >= args.length) {
            throw new TranslatableFormatException(this, index);
        }
        Object arg = args[index];
        if (arg instanceof Component component) {
            return component;
        }
        return arg == null ? TEXT_NULL : FormattedText.of(arg.toString());
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    public String getKey() {
        return key;
    }

    @Nullable
    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents other && key.equals(other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        int hash = key.hashCode();
        hash = 31 * hash + Objects.hashCode(fallback);
        return 31 * hash + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "'" + (fallback != null ? ", fallback='" + fallback + "'" : "")
                + ", args=" + Arrays.toString(args) + "}";
    }
}
