// Stand-in for Minecraft's net.minecraft.network.VarLong (not served by any registry): only what slrdungeons calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

/** Longs in 1 to 10 bytes, 7 bits per byte, low group first. */
public final class VarLong {
    public static final int MAX_VARLONG_SIZE = 10;

    private VarLong() {
    }

    public static int getByteSize(long value) {
        for (int size = 1; size < MAX_VARLONG_SIZE; size++) {
            if ((value & -1L << size * 7) == 0L) {
                return size;
            }
        }
        return MAX_VARLONG_SIZE;
    }

    public static long read(ByteBuf buf) {
        long value = 0L;
        int size = 0;
        byte current;
        do {
            current = buf.readByte();
            value |= (long) (current & 0x7F) << size++ * 7;
            if (size > MAX_VARLONG_SIZE) {
                throw new DecoderException("VarLong too big");
            }
        } while ((current & 0x80) == 0x80);
        return value;
    }

    public static ByteBuf write(ByteBuf buf, long value) {
        while ((value & -128L) != 0L) {
            buf.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
        return buf;
    }
}
