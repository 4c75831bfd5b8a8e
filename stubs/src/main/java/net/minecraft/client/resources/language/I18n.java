// Stand-in for Minecraft's net.minecraft.client.resources.language.I18n (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

/** Translates keys through the current language, formatting %s / %d arguments like the game. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return args.length == 0 ? pattern : String.format(pattern, args);
        } catch (java.util.IllegalFormatException bad) {
            return "Format error: " + pattern;
        }
    }

    public static boolean exists(String key) {
        return Language.getInstance().has(key);
    }
}
