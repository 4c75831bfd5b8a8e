package fr.jallanor.slrdungeons.client.feel;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

import org.lwjgl.glfw.GLFW;

/** The dash and the parry: one key each, rebindable like any other, shown in the options screen. */
@EventBusSubscriber(modid = "slrdungeons", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class FeelKeys {

	/** Mouse button 4 (a side button) by default. */
	public static final KeyMapping DODGE = new KeyMapping(
			"key.slrdungeons.dodge",
			InputConstants.Type.MOUSE,
			GLFW.GLFW_MOUSE_BUTTON_4,
			"key.categories.slrdungeons");

	/** M by default. */
	public static final KeyMapping PARRY = new KeyMapping(
			"key.slrdungeons.parry",
			InputConstants.Type.KEYSYM,
			GLFW.GLFW_KEY_M,
			"key.categories.slrdungeons");

	private FeelKeys() {}

	/**
	 * Registered on the mod bus. Without this the mappings would not appear in the options screen,
	 * and a rebinding would not be kept.
	 */
	@SubscribeEvent
	public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
		// These same objects are polled for clicks in FeelClient's client tick.
		event.register(DODGE);
		event.register(PARRY);
	}
}
