// Stand-in for Minecraft's net.minecraft.client.resources.language.LanguageManager (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.resources.language;

/** The selected language code (from the options), e.g. "en_us" or "fr_fr". */
public class LanguageManager {
    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }
}
