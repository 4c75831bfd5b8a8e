// Stand-in for Minecraft's net.minecraft.network.Utf8String (not served by any registry): only what slrdungeons calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.nio.charset.StandardCharsets;

/** A VarInt byte length then UTF-8 bytes; maxLength counts chars (bytes may be up to 3 per char). */
public final class Utf8String {
    private Utf8String() {
    }

    public static String read(ByteBuf buf, int maxLength) {
        int maxBytes = ByteBufUtil.utf8MaxBytes(maxLength);
        int length = VarInt.read(buf);
        if (length > maxBytes) {
            throw new DecoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero! Weird string!");
        }
        int readable = buf.readableBytes();
        if (length > readable) {
            throw new DecoderException("Not enough bytes in buffer, expected " + length + ", but got " + readable);
        }
        String text = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + length);
        if (text.length() > maxLength) {
            throw new DecoderException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public static void write(ByteBuf buf, CharSequence text, int maxLength) {
        if (text.length() > maxLength) {
            throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        int maxBytes = ByteBufUtil.utf8MaxBytes(text);
        ByteBuf scratch = buf.alloc().buffer(maxBytes);
        try {
            int written = ByteBufUtil.writeUtf8(scratch, text);
            int maxAllowed = ByteBufUtil.utf8MaxBytes(maxLength);
            if (written > maxAllowed) {
                throw new EncoderException("String too big (was " + written + " bytes encoded, max " + maxAllowed
                        + ")");
            }
            VarInt.write(buf, written);
            buf.writeBytes(scratch);
        } finally {
            scratch.release();
        }
    }
}
