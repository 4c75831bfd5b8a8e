// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.event.lifecycle;

public class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
