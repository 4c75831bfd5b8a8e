/*
 * Declares the three power key bindings with their default keys and registers them when the mod
 * bus fires the key-mapping registration event. ClientPowers polls these same static instances
 * each client tick: it sends clicks of Exchange and Stealth to the server, and it sends the held
 * state of Grasp whenever that state changes.
 */
package fr.jallanor.slrdungeons.client.power;

import com.mojang.blaze3d.platform.InputConstants;

import fr.jallanor.slrdungeons.power.ShadowPower;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/**
 * The three power key bindings, registered on the mod bus. Presses are sent to the server by
 * {@link ClientPowers}.
 */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PowerKeys {

    public static final KeyMapping EXCHANGE = new KeyMapping(
            ShadowPower.EXCHANGE.keyMappingName(), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_LEFT_ALT,
            "key.categories.slrdungeons");

    /**
     * Grasp is read through isDown rather than consumeClick, so releasing this key also reaches
     * the server.
     */
    public static final KeyMapping GRASP = new KeyMapping(
            ShadowPower.GRASP.keyMappingName(), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_I,
            "key.categories.slrdungeons");

    public static final KeyMapping STEALTH = new KeyMapping(
            ShadowPower.STEALTH.keyMappingName(), InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_U,
            "key.categories.slrdungeons");

    private PowerKeys() {
    }

    /**
     * Only the instances registered here are shown in the controls screen and can be rebound by
     * the player.
     */
    @SubscribeEvent
    public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
        event.register(EXCHANGE);
        event.register(GRASP);
        event.register(STEALTH);
    }
}
