package fr.jallanor.slrdungeons.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * {@link KeyMapping}s for the Journal, the Legion, army orders and the status view, in the mod's own
 * keymap category.
 */
public final class SlrKeybinds {

    /**
     * Holds only static mappings and is never instantiated.
     */
    private SlrKeybinds() {
    }

    /** Opens the Journal. Default <b>H</b>. */
    public static final KeyMapping OPEN_JOURNAL = new KeyMapping(
            "key.slrdungeons.journal",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H,
            "key.categories.slrdungeons");

    /** Opens the Legion. Default <b>G</b>. */
    public static final KeyMapping OPEN_LEGION = new KeyMapping(
            "key.slrdungeons.legion",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_G,
            "key.categories.slrdungeons");

    /** Gives the army an order. Default <b>O</b>. */
    public static final KeyMapping ARMY_ORDER = new KeyMapping(
            "key.slrdungeons.army_order",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_O,
            "key.categories.slrdungeons");

    /** Opens the status view. Default <b>K</b>. */
    public static final KeyMapping OPEN_STATUS = new KeyMapping(
            "key.slrdungeons.status",
            InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_K,
            "key.categories.slrdungeons");

    /** Mod-bus key registration, alongside the client's other bindings. */
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        // All four share their category with OPEN_SYSTEM and ARISE, so the six bindings sit under
        // one Controls heading. OPEN_JOURNAL and OPEN_LEGION are polled in SlrDungeonsClient's
        // client tick.
        event.register(OPEN_JOURNAL);
        event.register(OPEN_LEGION);
        event.register(ARMY_ORDER);
        event.register(OPEN_STATUS);
    }
}
