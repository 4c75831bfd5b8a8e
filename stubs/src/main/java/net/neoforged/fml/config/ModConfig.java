// Stand-in for FML's net.neoforged.fml.config.ModConfig (not served by any registry): only what slrdungeons calls.
package net.neoforged.fml.config;

import java.util.Locale;

import net.neoforged.fml.ModContainer;

/** One registered config: its type, spec, owning mod and file name. */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ModConfig(Type type, IConfigSpec spec, ModContainer container) {
        this(type, spec, container, defaultConfigName(type, container.getModId()));
    }

    public static String defaultConfigName(Type type, String modId) {
        return String.format(Locale.ROOT, "%s-%s.toml", modId, type.extension());
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return "ModConfig[" + getModId() + "/" + fileName + "]";
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
