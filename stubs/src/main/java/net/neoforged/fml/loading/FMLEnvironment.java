// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment (not served by any registry): only what slrdungeons
// calls. The dist is read from the system property "fml.dist" (CLIENT or DEDICATED_SERVER, default
// DEDICATED_SERVER) and set by ModLoader.load(Dist); unlike the real field it is not final.
package net.neoforged.fml.loading;

import java.util.Locale;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The physical side this process runs as. */
    public static Dist dist = Dist.valueOf(System.getProperty("fml.dist", "DEDICATED_SERVER").toUpperCase(Locale.ROOT));
    /** Always false here: no production launcher. */
    public static final boolean production = false;

    private FMLEnvironment() {
    }
}
