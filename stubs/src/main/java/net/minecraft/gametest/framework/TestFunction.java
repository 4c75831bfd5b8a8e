// Stand-in for Minecraft's net.minecraft.gametest.framework.TestFunction (not served by any registry): one game
// test as the registry knows it, read from a @GameTest method.
package net.minecraft.gametest.framework;

import java.util.function.Consumer;

/**
 * One test: its batch, its name ({@code Holder.method}), the structure it stands on, its tick limits and whether
 * its failure counts, and the method itself.
 */
public record TestFunction(String batchName, String testName, String structureName, int maxTicks, long setupTicks,
        boolean required, boolean manualOnly, Consumer<GameTestHelper> function) {

    public void run(GameTestHelper helper) {
        function.accept(helper);
    }
}
