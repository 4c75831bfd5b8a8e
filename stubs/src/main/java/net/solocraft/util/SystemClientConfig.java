// Stand-in for SoloCraft's net.solocraft.util.SystemClientConfig (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

/** Client-side System options. */
public final class SystemClientConfig {

    private static volatile boolean damageNumbersEnabled = true;

    private SystemClientConfig() {}

    public static boolean isDamageNumbersEnabled() {
        return damageNumbersEnabled;
    }

    public static void setDamageNumbersEnabled(boolean enabled) {
        damageNumbersEnabled = enabled;
    }
}
