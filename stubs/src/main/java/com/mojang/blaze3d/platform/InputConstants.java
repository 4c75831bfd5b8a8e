// Stand-in for Mojang's com.mojang.blaze3d.platform.InputConstants (not served by any registry): only what slrdungeons calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** Names of keyboard keys and mouse buttons, as the GLFW codes the key mappings hold. */
public final class InputConstants {
    public static final int KEY_ESCAPE = GLFW.GLFW_KEY_ESCAPE;
    public static final int KEY_RETURN = GLFW.GLFW_KEY_ENTER;
    public static final int KEY_BACKSPACE = GLFW.GLFW_KEY_BACKSPACE;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(GLFW.GLFW_KEY_UNKNOWN);

    private InputConstants() {
    }

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == GLFW.GLFW_KEY_UNKNOWN ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    /** A key or button: its type and code, named like the game's controls screen names it. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return name;
        }

        /**
         * Always a literal built from displayText here, so the text is fixed English such as "Not
         * Bound" or "Button 4"; the game gives a translatable component, or for keyboard keys the
         * name GLFW reports, in upper case.
         */
        public Component getDisplayName() {
            return Component.literal(displayText());
        }

        /** Plain display text: the letter or digit for printable keys, else a readable name. */
        public String displayText() {
            if (type == Type.MOUSE) {
                return "Button " + (value + 1);
            }
            if (value == GLFW.GLFW_KEY_UNKNOWN) {
                return "Not Bound";
            }
            if ((value >= GLFW.GLFW_KEY_A && value <= GLFW.GLFW_KEY_Z) || (value >= GLFW.GLFW_KEY_0 && value <= GLFW.GLFW_KEY_9)) {
                return String.valueOf((char) value);
            }
            String simple = name.substring(name.lastIndexOf('.') + 1).replace('_', ' ');
            return simple.isEmpty() ? name : Character.toUpperCase(simple.charAt(0)) + simple.substring(1);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum Type {
        KEYSYM("key.keyboard"),
        SCANCODE("scancode"),
        MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) {
            this.prefix = prefix;
        }

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(prefix + "." + keyName(this, c), this, c));
        }

        private static String keyName(Type type, int code) {
            if (type == MOUSE) {
                return switch (code) {
                    case GLFW.GLFW_MOUSE_BUTTON_LEFT -> "left";
                    case GLFW.GLFW_MOUSE_BUTTON_RIGHT -> "right";
                    case GLFW.GLFW_MOUSE_BUTTON_MIDDLE -> "middle";
                    default -> String.valueOf(code + 1);
                };
            }
            if (type == SCANCODE) {
                return String.valueOf(code);
            }
            if ((code >= GLFW.GLFW_KEY_A && code <= GLFW.GLFW_KEY_Z) || (code >= GLFW.GLFW_KEY_0 && code <= GLFW.GLFW_KEY_9)) {
                return String.valueOf(Character.toLowerCase((char) code));
            }
            // Only the keys listed here get readable names; any other keyboard code, such as comma
            // or page up, gets its number, as in "key.keyboard.44", where the game names it, as in
            // "key.keyboard.comma".
            return switch (code) {
                case GLFW.GLFW_KEY_UNKNOWN -> "unknown";
                case GLFW.GLFW_KEY_SPACE -> "space";
                case GLFW.GLFW_KEY_ESCAPE -> "escape";
                case GLFW.GLFW_KEY_ENTER -> "enter";
                case GLFW.GLFW_KEY_TAB -> "tab";
                case GLFW.GLFW_KEY_BACKSPACE -> "backspace";
                case GLFW.GLFW_KEY_LEFT_SHIFT -> "left.shift";
                case GLFW.GLFW_KEY_RIGHT_SHIFT -> "right.shift";
                case GLFW.GLFW_KEY_LEFT_CONTROL -> "left.control";
                case GLFW.GLFW_KEY_RIGHT_CONTROL -> "right.control";
                case GLFW.GLFW_KEY_LEFT_ALT -> "left.alt";
                case GLFW.GLFW_KEY_RIGHT_ALT -> "right.alt";
                case GLFW.GLFW_KEY_UP -> "up";
                case GLFW.GLFW_KEY_DOWN -> "down";
                case GLFW.GLFW_KEY_LEFT -> "left";
                case GLFW.GLFW_KEY_RIGHT -> "right";
                default -> code >= GLFW.GLFW_KEY_F1 && code <= GLFW.GLFW_KEY_F25 ? "f" + (code - GLFW.GLFW_KEY_F1 + 1) : String.valueOf(code);
            };
        }
    }
}
