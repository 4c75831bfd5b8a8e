// Stand-in for Minecraft's net.minecraft.gametest.framework.GameTestAssertException (not served by any registry): only what slrdungeons calls.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
