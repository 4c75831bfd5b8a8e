// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLLoadCompleteEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.event.lifecycle;

public class FMLLoadCompleteEvent extends ParallelDispatchEvent {
    public FMLLoadCompleteEvent() {
    }
}
