// Stand-in for Minecraft's net.minecraft.server.TickTask (not served by any registry): only what slrdungeons calls.
package net.minecraft.server;

/** A task queued on the server thread, tagged with the tick it was queued on. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() {
        return tick;
    }

    @Override
    public void run() {
        runnable.run();
    }
}
