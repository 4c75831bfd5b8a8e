// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableFormatException (not served by any registry): only what slrdungeons calls.
package net.minecraft.network.chat.contents;

public class TranslatableFormatException extends IllegalArgumentException {
    public TranslatableFormatException(TranslatableContents contents, String message) {
        super(String.format("Error parsing: %s: %s", contents, message));
    }

    public TranslatableFormatException(TranslatableContents contents, int index) {
        super(String.format("Invalid index %d requested for %s", index, contents));
    }
}
