// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
