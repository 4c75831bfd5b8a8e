// Stand-in for Minecraft's net.minecraft.nbt.NbtAccounterException (not served by any registry): only what slrdungeons calls.
package net.minecraft.nbt;

public class NbtAccounterException extends RuntimeException {
    public NbtAccounterException(String message) {
        super(message);
    }
}
