// Stand-in for Minecraft's net.minecraft.network.VarInt (not served by any registry): only what slrdungeons calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/** Ints in 1 to 5 bytes, 7 bits per byte, low group first, high bit = more follows. */
public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;
    private static final int DATA_BITS_MASK = 0x7F;
    private static final int CONTINUATION_BIT_MASK = 0x80;
    private static final int DATA_BITS_PER_BYTE = 7;

    private VarInt() {
    }

    public static int getByteSize(int value) {
        for (int size = 1; size < MAX_VARINT_SIZE; size++) {
            if ((value & -1 << size * DATA_BITS_PER_BYTE) == 0) {
                return size;
            }
        }
        return MAX_VARINT_SIZE;
    }

    public static boolean hasContinuationBit(byte value) {
        return (value & CONTINUATION_BIT_MASK) == CONTINUATION_BIT_MASK;
    }

    public static int read(ByteBuf buf) {
        int value = 0;
        int size = 0;
        byte current;
        do {
            current = buf.readByte();
            value |= (current & DATA_BITS_MASK) << size++ * DATA_BITS_PER_BYTE;
            if (size > MAX_VARINT_SIZE) {
                throw new DecoderException("VarInt too big");
            }
        } while (hasContinuationBit(current));
        return value;
    }

    public static ByteBuf write(ByteBuf buf, int value) {
        while ((value & ~DATA_BITS_MASK) != 0) {
            buf.writeByte(value & DATA_BITS_MASK | CONTINUATION_BIT_MASK);
            value >>>= DATA_BITS_PER_BYTE;
        }
        buf.writeByte(value);
        return buf;
    }
}
