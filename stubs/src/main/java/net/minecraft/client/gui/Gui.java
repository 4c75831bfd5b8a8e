// Stand-in for Minecraft's net.minecraft.client.gui.Gui (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The in-game HUD: chat, titles, action-bar message, boss bars, hearts. Each vanilla layer is drawn between
 * RenderGuiLayerEvent.Pre (cancellable) and .Post, as NeoForge's layered HUD does.
 */
public class Gui {
    private static final int CHAT_LINES_SHOWN = 10;
    private final Minecraft minecraft;
    private final BossHealthOverlay bossOverlay;
    private final List<Component> chat = new ArrayList<>();
    private final Map<ResourceLocation, Consumer<GuiGraphics>> layers = new LinkedHashMap<>();
    public int leftHeight = 39;
    public int rightHeight = 39;
    private Component title;
    private Component subtitle;
    private Component overlayMessage;
    private int titleTime;
    private int titleFadeIn = 10;
    private int titleStay = 70;
    private int titleFadeOut = 20;
    private int overlayMessageTime;
    private int tickCount;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.bossOverlay = new BossHealthOverlay(minecraft);
        // Only these five layers exist here. Hotbar, crosshair, food, armour and the other vanilla
        // layers are neither drawn nor announced through layer events, so handlers waiting for
        // them never run.
        layers.put(VanillaGuiLayers.BOSS_OVERLAY, bossOverlay::render);
        layers.put(VanillaGuiLayers.PLAYER_HEALTH, this::renderHealth);
        layers.put(VanillaGuiLayers.OVERLAY_MESSAGE, this::renderOverlayMessage);
        layers.put(VanillaGuiLayers.TITLE, this::renderTitle);
        layers.put(VanillaGuiLayers.CHAT, this::renderChat);
    }

    public BossHealthOverlay getBossOverlay() {
        return bossOverlay;
    }

    /** Adds a chat line (system messages, command feedback). */
    public void addChatMessage(Component message) {
        chat.add(message);
    }

    public List<Component> chatLines() {
        return chat;
    }

    public void setTitle(Component title) {
        this.title = title;
        this.titleTime = titleFadeIn + titleStay + titleFadeOut;
    }

    public void setSubtitle(Component subtitle) {
        this.subtitle = subtitle;
    }

    public void setTimes(int fadeIn, int stay, int fadeOut) {
        if (fadeIn >= 0) {
            titleFadeIn = fadeIn;
        }
        if (stay >= 0) {
            titleStay = stay;
        }
        if (fadeOut >= 0) {
            titleFadeOut = fadeOut;
        }
        if (titleTime > 0) {
            titleTime = titleFadeIn + titleStay + titleFadeOut;
        }
    }

    public void clear() {
        title = null;
        subtitle = null;
        titleTime = 0;
    }

    public void setOverlayMessage(Component message, boolean animateColor) {
        this.overlayMessage = message;
        this.overlayMessageTime = 60;
    }

    public Component title() {
        return titleTime > 0 ? title : null;
    }

    public Component subtitle() {
        return titleTime > 0 ? subtitle : null;
    }

    public Component overlayMessage() {
        return overlayMessageTime > 0 ? overlayMessage : null;
    }

    /**
     * The paused flag is ignored, so titles and the action-bar message count down even while
     * paused. The game advances these timers only when not paused.
     */
    public void tick(boolean paused) {
        tickCount++;
        if (titleTime > 0 && --titleTime == 0) {
            title = null;
            subtitle = null;
        }
        if (overlayMessageTime > 0) {
            overlayMessageTime--;
        }
    }

    public int getGuiTicks() {
        return tickCount;
    }

    /** Draws the HUD layers, each between its layer events. */
    public void render(GuiGraphics graphics, DeltaTracker delta) {
        leftHeight = 39;
        rightHeight = 39;
        for (Map.Entry<ResourceLocation, Consumer<GuiGraphics>> layer : layers.entrySet()) {
            RenderGuiLayerEvent.Pre pre = NeoForge.EVENT_BUS.post(
                    new RenderGuiLayerEvent.Pre(graphics, delta, layer.getKey()));
            if (pre.isCanceled()) {
                continue;
            }
            layer.getValue().accept(graphics);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, delta, layer.getKey()));
        }
    }

    /**
     * A red bar with a health/max label stands in for the game's heart sprites. It still raises
     * leftHeight by 10, so layers drawn after it stack above it.
     */
    private void renderHealth(GuiGraphics graphics) {
        if (minecraft.player == null) {
            return;
        }
        int x = graphics.guiWidth() / 2 - 91;
        int y = graphics.guiHeight() - leftHeight;
        float health = minecraft.player.getHealth();
        float max = Math.max(1.0F, minecraft.player.getMaxHealth());
        graphics.fill(x, y, x + 81, y + 9, 0x80000000);
        graphics.fill(x, y, x + Math.round(81 * Math.min(1.0F, health / max)), y + 9, 0xFFC0282C);
        graphics.drawString(minecraft.font, Math.round(health) + "/" + Math.round(max), x + 2, y + 1, 0xFFFFFF);
        leftHeight += 10;
    }

    /**
     * The animateColor flag given to setOverlayMessage is dropped, and there is no fade-out. The
     * message is drawn fully opaque in white for all of its 60 ticks.
     */
    private void renderOverlayMessage(GuiGraphics graphics) {
        Component message = overlayMessage();
        if (message != null) {
            graphics.drawCenteredString(minecraft.font, message, graphics.guiWidth() / 2, graphics.guiHeight() - 68,
                    0xFFFFFF);
        }
    }

    /**
     * Title and subtitle are drawn fully opaque for their whole time. The game fades them in and
     * out over the fade-in and fade-out ticks.
     */
    private void renderTitle(GuiGraphics graphics) {
        Component shown = title();
        if (shown == null) {
            return;
        }
        graphics.pose().pushPose();
        graphics.pose().translate(graphics.guiWidth() / 2.0F, graphics.guiHeight() / 2.0F, 0.0F);
        graphics.pose().pushPose();
        graphics.pose().scale(4.0F, 4.0F, 4.0F);
        graphics.drawString(minecraft.font, shown, -minecraft.font.width(shown) / 2, -10, 0xFFFFFF);
        graphics.pose().popPose();
        Component sub = subtitle();
        if (sub != null) {
            graphics.pose().pushPose();
            graphics.pose().scale(2.0F, 2.0F, 2.0F);
            graphics.drawString(minecraft.font, sub, -minecraft.font.width(sub) / 2, 5, 0xFFFFFF);
            graphics.pose().popPose();
        }
        graphics.pose().popPose();
    }

    /**
     * The last ten lines always show, however old they are. The game hides chat lines after a
     * while unless the chat screen is open.
     */
    private void renderChat(GuiGraphics graphics) {
        int bottom = graphics.guiHeight() - 40;
        int from = Math.max(0, chat.size() - CHAT_LINES_SHOWN);
        List<Component> shown = chat.subList(from, chat.size());
        int y = bottom - shown.size() * 9;
        for (Component line : shown) {
            graphics.fill(2, y - 1, 2 + 320, y + 8, 0x80000000);
            graphics.drawString(minecraft.font, minecraft.font.plainSubstrByWidth(line.getString(), 316), 4, y,
                    0xFFFFFF);
            y += 9;
        }
    }
}
