// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.Utf8String;
import net.minecraft.network.VarInt;
import net.minecraft.network.chat.contents.KeybindContents;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/**
 * Stream codecs for components. The game writes components as NBT; the stand-in uses a plain binary form of its
 * own (contents, style, siblings) that gives back an equal component. Translation arguments keep their kind
 * (component, string, number, boolean); other objects travel as their toString().
 */
public final class ComponentSerialization {
    private static final int MAX_TEXT = 262144;
    private static final int MAX_DEPTH = 512;

    public static final StreamCodec<ByteBuf, Component> TRUSTED_CONTEXT_FREE_STREAM_CODEC =
            StreamCodec.of((buf, component) -> writeComponent(buf, component, 0), buf -> readComponent(buf, 0));
    /**
     * All five codecs here are the same byte format. In the game, the plain and trusted codecs
     * differ in the NBT size limit they apply, and the registry codecs use the registry access,
     * which this cast ignores.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC =
            TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC =
            TRUSTED_CONTEXT_FREE_STREAM_CODEC.cast();
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(STREAM_CODEC);
    public static final StreamCodec<RegistryFriendlyByteBuf, Optional<Component>> TRUSTED_OPTIONAL_STREAM_CODEC =
            ByteBufCodecs.optional(TRUSTED_STREAM_CODEC);

    private static final int CONTENTS_LITERAL = 0;
    private static final int CONTENTS_TRANSLATABLE = 1;
    private static final int CONTENTS_KEYBIND = 2;

    private static final int ARG_COMPONENT = 0;
    private static final int ARG_STRING = 1;
    private static final int ARG_INT = 2;
    private static final int ARG_LONG = 3;
    private static final int ARG_FLOAT = 4;
    private static final int ARG_DOUBLE = 5;
    private static final int ARG_BOOLEAN = 6;
    private static final int ARG_BYTE = 7;
    private static final int ARG_SHORT = 8;
    private static final int ARG_NULL = 9;

    private ComponentSerialization() {
    }

    private static void writeComponent(ByteBuf buf, Component component, int depth) {
        if (depth > MAX_DEPTH) {
            throw new EncoderException("Component nested too deeply");
        }
        ComponentContents contents = component.getContents();
        if (contents instanceof PlainTextContents plain) {
            VarInt.write(buf, CONTENTS_LITERAL);
            Utf8String.write(buf, plain.text(), MAX_TEXT);
        } else if (contents instanceof TranslatableContents translatable) {
            VarInt.write(buf, CONTENTS_TRANSLATABLE);
            Utf8String.write(buf, translatable.getKey(), MAX_TEXT);
            writeNullableString(buf, translatable.getFallback());
            Object[] args = translatable.getArgs();
            VarInt.write(buf, args.length);
            for (Object arg : args) {
                writeArgument(buf, arg, depth);
            }
        } else if (contents instanceof KeybindContents keybind) {
            VarInt.write(buf, CONTENTS_KEYBIND);
            Utf8String.write(buf, keybind.getName(), MAX_TEXT);
        } else {
            // Unknown contents travel as their rendered text.
            VarInt.write(buf, CONTENTS_LITERAL);
            // The game keeps score, selector and NBT contents as their own kinds. Here any such
            // contents come back as a literal holding only the text rendered at write time.
            Utf8String.write(buf, component.plainCopy().getString(), MAX_TEXT);
        }
        writeStyle(buf, component.getStyle(), depth);
        List<Component> siblings = component.getSiblings();
        VarInt.write(buf, siblings.size());
        for (Component sibling : siblings) {
            writeComponent(buf, sibling, depth + 1);
        }
    }

    private static Component readComponent(ByteBuf buf, int depth) {
        if (depth > MAX_DEPTH) {
            throw new DecoderException("Component nested too deeply");
        }
        int kind = VarInt.read(buf);
        ComponentContents contents;
        switch (kind) {
            case CONTENTS_LITERAL -> contents = PlainTextContents.create(Utf8String.read(buf, MAX_TEXT));
            case CONTENTS_TRANSLATABLE -> {
                String key = Utf8String.read(buf, MAX_TEXT);
                String fallback = readNullableString(buf);
                int count = VarInt.read(buf);
                Object[] args = count == 0 ? TranslatableContents.NO_ARGS : new Object[count];
                for (int i = 0; i < count; i++) {
                    args[i] = readArgument(buf, depth);
                }
                contents = new TranslatableContents(key, fallback, args);
            }
            case CONTENTS_KEYBIND -> contents = new KeybindContents(Utf8String.read(buf, MAX_TEXT));
            default -> throw new DecoderException("Unknown component contents kind " + kind);
        }
        MutableComponent component = MutableComponent.create(contents);
        component.setStyle(readStyle(buf, depth));
        int siblings = VarInt.read(buf);
        for (int i = 0; i < siblings; i++) {
            component.append(readComponent(buf, depth + 1));
        }
        return component;
    }

    private static void writeArgument(ByteBuf buf, @Nullable Object arg, int depth) {
        if (arg == null) {
            VarInt.write(buf, ARG_NULL);
        } else if (arg instanceof Component component) {
            VarInt.write(buf, ARG_COMPONENT);
            writeComponent(buf, component, depth + 1);
        } else if (arg instanceof Integer value) {
            VarInt.write(buf, ARG_INT);
            buf.writeInt(value);
        } else if (arg instanceof Long value) {
            VarInt.write(buf, ARG_LONG);
            buf.writeLong(value);
        } else if (arg instanceof Float value) {
            VarInt.write(buf, ARG_FLOAT);
            buf.writeFloat(value);
        } else if (arg instanceof Double value) {
            VarInt.write(buf, ARG_DOUBLE);
            buf.writeDouble(value);
        } else if (arg instanceof Boolean value) {
            VarInt.write(buf, ARG_BOOLEAN);
            buf.writeBoolean(value);
        } else if (arg instanceof Byte value) {
            VarInt.write(buf, ARG_BYTE);
            buf.writeByte(value);
        } else if (arg instanceof Short value) {
            VarInt.write(buf, ARG_SHORT);
            buf.writeShort(value);
        } else {
            VarInt.write(buf, ARG_STRING);
            Utf8String.write(buf, arg.toString(), MAX_TEXT);
        }
    }

    @Nullable
    private static Object readArgument(ByteBuf buf, int depth) {
        int kind = VarInt.read(buf);
        return switch (kind) {
            case ARG_NULL -> null;
            case ARG_COMPONENT -> readComponent(buf, depth + 1);
            case ARG_STRING -> Utf8String.read(buf, MAX_TEXT);
            case ARG_INT -> buf.readInt();
            case ARG_LONG -> buf.readLong();
            case ARG_FLOAT -> buf.readFloat();
            case ARG_DOUBLE -> buf.readDouble();
            case ARG_BOOLEAN -> buf.readBoolean();
            case ARG_BYTE -> buf.readByte();
            case ARG_SHORT -> buf.readShort();
            default -> throw new DecoderException("Unknown translation argument kind " + kind);
        };
    }

    private static void writeStyle(ByteBuf buf, Style style, int depth) {
        TextColor color = style.getColor();
        writeNullableString(buf, color == null ? null : color.serialize());
        writeFlag(buf, style.bold);
        writeFlag(buf, style.italic);
        writeFlag(buf, style.underlined);
        writeFlag(buf, style.strikethrough);
        writeFlag(buf, style.obfuscated);
        ClickEvent click = style.getClickEvent();
        buf.writeBoolean(click != null);
        if (click != null) {
            // The click action goes out as its enum ordinal, where the game's NBT names the
            // action. Reordering ClickEvent.Action therefore changes the bytes.
            VarInt.write(buf, click.getAction().ordinal());
            Utf8String.write(buf, click.getValue(), MAX_TEXT);
        }
        HoverEvent hover = style.getHoverEvent();
        Component hoverText = hover == null ? null : hover.getValue(HoverEvent.Action.SHOW_TEXT);
        buf.writeBoolean(hoverText != null);
        if (hoverText != null) {
            writeComponent(buf, hoverText, depth + 1);
        }
        writeNullableString(buf, style.getInsertion());
        writeNullableString(buf, style.font == null ? null : style.font.toString());
    }

    private static Style readStyle(ByteBuf buf, int depth) {
        String colorName = readNullableString(buf);
        TextColor color = colorName == null ? null : TextColor.parseColor(colorName)
                .getOrThrow(message -> new DecoderException(message));
        Boolean bold = readFlag(buf);
        Boolean italic = readFlag(buf);
        Boolean underlined = readFlag(buf);
        Boolean strikethrough = readFlag(buf);
        Boolean obfuscated = readFlag(buf);
        ClickEvent click = null;
        if (buf.readBoolean()) {
            // An ordinal past the end fails with ArrayIndexOutOfBoundsException rather than
            // DecoderException.
            ClickEvent.Action action = ClickEvent.Action.values()[VarInt.read(buf)];
            click = new ClickEvent(action, Utf8String.read(buf, MAX_TEXT));
        }
        HoverEvent hover = null;
        if (buf.readBoolean()) {
            hover = new HoverEvent(HoverEvent.Action.SHOW_TEXT, readComponent(buf, depth + 1));
        }
        String insertion = readNullableString(buf);
        String font = readNullableString(buf);
        return Style.create(color, bold, italic, underlined, strikethrough, obfuscated, click, hover, insertion,
                font == null ? null : ResourceLocation.parse(font));
    }

    private static void writeFlag(ByteBuf buf, @Nullable Boolean flag) {
        buf.writeByte(flag == null ? 0 : flag ? 2 : 1);
    }

    @Nullable
    private static Boolean readFlag(ByteBuf buf) {
        byte flag = buf.readByte();
        return flag == 0 ? null : flag == 2;
    }

    private static void writeNullableString(ByteBuf buf, @Nullable String text) {
        buf.writeBoolean(text != null);
        if (text != null) {
            Utf8String.write(buf, text, MAX_TEXT);
        }
    }

    @Nullable
    private static String readNullableString(ByteBuf buf) {
        return buf.readBoolean() ? Utf8String.read(buf, MAX_TEXT) : null;
    }
}
