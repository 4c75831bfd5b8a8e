// Stand-in for Minecraft's net.minecraft.network.codec.StreamDecoder (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
