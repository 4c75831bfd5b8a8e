// Stand-in for Minecraft's net.minecraft.ResourceLocationException (not served by any registry): only what slrdungeons calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }

    public ResourceLocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
