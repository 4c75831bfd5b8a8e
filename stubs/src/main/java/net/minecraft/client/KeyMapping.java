// Stand-in for Minecraft's net.minecraft.client.KeyMapping (not served by any registry): only what slrdungeons calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named binding of a key or mouse button. Pressing it (from the device stand-in, see {@link #click} and
 * {@link #set}) counts a click that {@link #consumeClick} drains, and holds it down until released.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final String name;
    private final String category;
    private final InputConstants.Key defaultKey;
    private InputConstants.Key key;
    private KeyModifier keyModifier = KeyModifier.NONE;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.defaultKey = type.getOrCreate(keyCode);
        this.key = defaultKey;
        synchronized (ALL) {
            ALL.put(name, this);
        }
    }

    /** Every mapping made so far, by name (vanilla and the mod's). */
    public static Map<String, KeyMapping> all() {
        synchronized (ALL) {
            return Collections.unmodifiableMap(new LinkedHashMap<>(ALL));
        }
    }

    /** The mapping with this name, or null. */
    public static KeyMapping get(String name) {
        synchronized (ALL) {
            return ALL.get(name);
        }
    }

    /** Counts a click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.clickCount++;
        }
    }

    /** Holds or releases every mapping bound to the key. */
    public static void set(InputConstants.Key key, boolean held) {
        for (KeyMapping mapping : boundTo(key)) {
            mapping.setDown(held);
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : all().values()) {
            mapping.release();
        }
    }

    private static List<KeyMapping> boundTo(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        for (KeyMapping mapping : all().values()) {
            if (mapping.key == key) {
                found.add(mapping);
            }
        }
        return found;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    /** Counts one click on this mapping (the console "press" verb). */
    public void press() {
        clickCount++;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    private void release() {
        this.clickCount = 0;
        this.isDown = false;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public InputConstants.Key getDefaultKey() {
        return defaultKey;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    public KeyModifier getKeyModifier() {
        return keyModifier;
    }

    public void setKeyModifierAndCode(KeyModifier modifier, InputConstants.Key key) {
        this.keyModifier = modifier;
        this.key = key;
    }

    public boolean isUnbound() {
        return key.getValue() == InputConstants.UNKNOWN.getValue() && key.getType() == InputConstants.Type.KEYSYM;
    }

    public boolean matches(int keyCode, int scanCode) {
        if (keyCode == InputConstants.UNKNOWN.getValue()) {
            return key.getType() == InputConstants.Type.SCANCODE && key.getValue() == scanCode;
        }
        return key.getType() == InputConstants.Type.KEYSYM && key.getValue() == keyCode;
    }

    public boolean matchesMouse(int button) {
        return key.getType() == InputConstants.Type.MOUSE && key.getValue() == button;
    }

    public Component getTranslatedKeyMessage() {
        String text = key.displayText();
        if (keyModifier != KeyModifier.NONE) {
            text = keyModifier.name().charAt(0) + keyModifier.name().substring(1).toLowerCase() + " + " + text;
        }
        return Component.literal(text);
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }

    static Collection<KeyMapping> mappings() {
        return all().values();
    }
}
