// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.event.lifecycle;

public class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
