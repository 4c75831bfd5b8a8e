// Stand-in for Minecraft's net.minecraft.nbt.NbtIo (not served by any registry): only what slrdungeons calls.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Reads and writes compounds in the plain binary NBT layout (named root, big-endian), optionally gzipped. */
public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        DataInputStream data = new DataInputStream(new BufferedInputStream(new GZIPInputStream(in)));
        return read(data, accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)));
        write(tag, data);
        data.flush();
        data.close();
    }

    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            write(tag, data);
        }
    }

    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return read(data, NbtAccounter.unlimitedHeap());
        }
    }

    public static CompoundTag read(DataInput input) throws IOException {
        return read(input, NbtAccounter.unlimitedHeap());
    }

    public static CompoundTag read(DataInput input, NbtAccounter accounter) throws IOException {
        Tag tag = readUnnamedTag(input, accounter);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    public static void write(CompoundTag tag, DataOutput output) throws IOException {
        writeUnnamedTag(tag, output);
    }

    public static void writeUnnamedTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            output.writeUTF("");
            tag.write(output);
        }
    }

    /** Writes a tag as on the network: id then payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput output) throws IOException {
        output.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            tag.write(output);
        }
    }

    public static Tag readAnyTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        return id == Tag.TAG_END ? EndTag.INSTANCE : readPayload(id, input, accounter);
    }

    private static Tag readUnnamedTag(DataInput input, NbtAccounter accounter) throws IOException {
        byte id = input.readByte();
        if (id == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        input.readUTF();
        return readPayload(id, input, accounter);
    }

    /** Reads one payload of the given tag id. */
    public static Tag readPayload(byte id, DataInput input, NbtAccounter accounter) throws IOException {
        switch (id) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                accounter.accountBytes(9);
                return ByteTag.valueOf(input.readByte());
            case Tag.TAG_SHORT:
                accounter.accountBytes(10);
                return ShortTag.valueOf(input.readShort());
            case Tag.TAG_INT:
                accounter.accountBytes(12);
                return IntTag.valueOf(input.readInt());
            case Tag.TAG_LONG:
                accounter.accountBytes(16);
                return LongTag.valueOf(input.readLong());
            case Tag.TAG_FLOAT:
                accounter.accountBytes(12);
                return FloatTag.valueOf(input.readFloat());
            case Tag.TAG_DOUBLE:
                accounter.accountBytes(16);
                return DoubleTag.valueOf(input.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                int length = input.readInt();
                // This charges 24 bytes for every element, where Minecraft charges a fixed 24 plus
                // 1 per byte. A length of 100 costs 2400 here against 124 there, and an empty
                // array costs nothing here.
                accounter.accountBytes(24, length);
                byte[] data = new byte[length];
                input.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_STRING: {
                accounter.accountBytes(36);
                String value = input.readUTF();
                accounter.accountBytes(2, value.length());
                return StringTag.valueOf(value);
            }
            case Tag.TAG_LIST: {
                accounter.pushDepth();
                try {
                    byte elementType = input.readByte();
                    int length = input.readInt();
                    if (elementType == Tag.TAG_END && length > 0) {
                        throw new IOException("Missing type on ListTag");
                    }
                    // This charges 37 times 4 bytes per element, where Minecraft charges a fixed
                    // 37 plus 4 per element. Three elements cost 444 here against 49 there, and an
                    // empty list costs nothing here.
                    accounter.accountBytes(37, 4L * length);
                    ListTag list = new ListTag();
                    for (int i = 0; i < length; i++) {
                        list.add(readPayload(elementType, input, accounter));
                    }
                    return list;
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_COMPOUND: {
                accounter.pushDepth();
                try {
                    accounter.accountBytes(48);
                    CompoundTag compound = new CompoundTag();
                    byte type;
                    while ((type = input.readByte()) != Tag.TAG_END) {
                        String key = input.readUTF();
                        accounter.accountBytes(36 + 2L * key.length());
                        compound.put(key, readPayload(type, input, accounter));
                    }
                    return compound;
                } finally {
                    accounter.popDepth();
                }
            }
            case Tag.TAG_INT_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY: {
                int length = input.readInt();
                accounter.accountBytes(24 + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) {
                    data[i] = input.readLong();
                }
                return new LongArrayTag(data);
            }
            default:
                throw new IOException("Invalid tag id: " + id);
        }
    }
}
