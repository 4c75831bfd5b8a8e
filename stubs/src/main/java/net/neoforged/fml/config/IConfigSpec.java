// Stand-in for FML's net.neoforged.fml.config.IConfigSpec (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.config;

/** A config spec that a {@link ModConfig} holds. */
public interface IConfigSpec {
    /** Whether the config's values have been loaded. */
    boolean isLoaded();

    /** Called by the loader when the config is loaded (the stand-in keeps the spec's defaults). */
    void onLoad(ModConfig config);
}
