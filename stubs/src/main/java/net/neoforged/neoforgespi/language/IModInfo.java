// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModInfo (not served by any registry): only what
// slrdungeons calls. Deviation: getVersion() returns a String here (the real one returns Maven's ArtifactVersion,
// which is not on the classpath); the mod only calls toString() on it.
package net.neoforged.neoforgespi.language;

/** Metadata of one mod. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    String getVersion();
}
