// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier (not served by any registry): only what slrdungeons calls.
package net.neoforged.neoforge.client.settings;

/** The modifier a key mapping needs held with its key; the stand-in only tracks which one is set. */
public enum KeyModifier {
    CONTROL,
    SHIFT,
    ALT,
    NONE;

    /** Whether the modifier is held; the stand-in console presses keys without modifiers. */
    public boolean isActive() {
        return this == NONE;
    }
}
