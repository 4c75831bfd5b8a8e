// Stand-in for FML's net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
    public FMLDedicatedServerSetupEvent() {
    }
}
