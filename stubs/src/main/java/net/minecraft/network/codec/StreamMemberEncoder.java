// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.codec;

/** An encoder written as a method of the value ({@code value.write(buf)}). */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
