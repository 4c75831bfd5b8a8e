// Stand-in for SoloCraft's client key mappings (mod "sololeveling", not served by any registry): how its players open its
// System panels and cast their ability.
package net.solocraft.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.solocraft.SololevelingMod;
import net.solocraft.client.gui.ShadowSummonGUIScreen;
import net.solocraft.client.gui.ShopScreen;
import net.solocraft.client.gui.system.SystemPanelScreen;
import net.solocraft.client.gui.system.SystemQuestsScreen;
import net.solocraft.network.AbilityCastMessage;
import net.solocraft.network.SololevelingModVariables;
import org.lwjgl.glfw.GLFW;

/**
 * SoloCraft's keys: the System panel (P), its quests (N) and shop (B), the Shadow Monarch's shadow summon (Z, job 1
 * only), and the ability key (R), which asks the server to cast the ability the player has set. Pressed in the world,
 * with no screen open.
 */
@EventBusSubscriber(modid = SololevelingMod.MODID, bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class SololevelingModKeyMappings {

    private static final String CATEGORY = "key.categories.sololeveling";
    public static final KeyMapping SYSTEM_PANEL = new KeyMapping("key.sololeveling.system_panel", GLFW.GLFW_KEY_P, CATEGORY);
    public static final KeyMapping QUESTS = new KeyMapping("key.sololeveling.quests", GLFW.GLFW_KEY_N, CATEGORY);
    public static final KeyMapping SHOP = new KeyMapping("key.sololeveling.shop", GLFW.GLFW_KEY_B, CATEGORY);
    public static final KeyMapping SHADOW_SUMMON = new KeyMapping("key.sololeveling.shadow_summon", GLFW.GLFW_KEY_Z, CATEGORY);
    public static final KeyMapping ABILITY = new KeyMapping("key.sololeveling.ability", GLFW.GLFW_KEY_R, CATEGORY);

    private SololevelingModKeyMappings() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        event.register(SYSTEM_PANEL);
        event.register(QUESTS);
        event.register(SHOP);
        event.register(SHADOW_SUMMON);
        event.register(ABILITY);
    }

    /** Acts on the presses counted since the last tick. */
    @EventBusSubscriber(modid = SololevelingMod.MODID, value = Dist.CLIENT)
    public static final class Presses {
        private Presses() {}

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.player == null || minecraft.screen != null) return;
            while (SYSTEM_PANEL.consumeClick()) minecraft.setScreen(new SystemPanelScreen());
            while (QUESTS.consumeClick()) minecraft.setScreen(new SystemQuestsScreen());
            while (SHOP.consumeClick()) minecraft.setScreen(new ShopScreen());
            while (SHADOW_SUMMON.consumeClick()) {
                if (SololevelingModVariables.of(minecraft.player).JOB == 1) {
                    minecraft.setScreen(new ShadowSummonGUIScreen());
                } else {
                    minecraft.player.displayClientMessage(Component.literal("Only the Shadow Monarch summons shadows."), true);
                }
            }
            while (ABILITY.consumeClick()) {
                minecraft.getConnection().send(SololevelingMod.PACKET_HANDLER.packet(new AbilityCastMessage()));
            }
        }
    }
}
