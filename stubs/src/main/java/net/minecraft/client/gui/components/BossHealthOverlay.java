// Stand-in for Minecraft's net.minecraft.client.gui.components.BossHealthOverlay (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.common.NeoForge;

/** The boss bars at the top of the HUD, by id (the field is named {@code events} as in the game). */
public class BossHealthOverlay {
    private final Minecraft minecraft;
    final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();

    public BossHealthOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Shows, updates or takes away a boss bar as the server says. */
    public void update(ClientboundBossEventPacket packet) {
        if (packet.remove()) {
            events.remove(packet.id());
            return;
        }
        // In this stub every packet that is not a removal creates the bar if it is missing and
        // then writes all of its fields. The game applies only the fields that belong to the
        // packet's operation, such as progress, name or style.
        LerpingBossEvent shown = events.computeIfAbsent(packet.id(), id -> new LerpingBossEvent(id, packet.name(),
                packet.progress(), packet.color(), packet.overlay(), packet.darkenScreen(), packet.playMusic(),
                packet.createWorldFog()));
        shown.setName(packet.name());
        shown.setProgress(packet.progress());
        shown.setColor(packet.color());
        shown.setOverlay(packet.overlay());
        shown.setDarkenScreen(packet.darkenScreen());
        shown.setPlayBossMusic(packet.playMusic());
        shown.setCreateWorldFog(packet.createWorldFog());
    }

    public void remove(UUID id) {
        events.remove(id);
    }

    public void reset() {
        events.clear();
    }

    public boolean shouldPlayMusic() {
        for (LerpingBossEvent event : events.values()) {
            if (event.shouldPlayBossMusic()) {
                return true;
            }
        }
        return false;
    }

    public void render(GuiGraphics graphics) {
        int width = graphics.guiWidth();
        int y = 12;
        for (LerpingBossEvent event : events.values()) {
            int x = width / 2 - 91;
            CustomizeGuiOverlayEvent.BossEventProgress progress = NeoForge.EVENT_BUS.post(
                    new CustomizeGuiOverlayEvent.BossEventProgress(minecraft.getWindow(), graphics, minecraft.getTimer(),
                            event, x, y, 10 + minecraft.font.lineHeight));
            if (!progress.isCanceled()) {
                // Flat rectangles stand in here for the bar sprites that the game draws according
                // to the bar's colour and overlay.
                graphics.fill(x, y, x + 182, y + 5, 0xFF3A0F0F);
                graphics.fill(x, y, x + Mth.floor(event.getProgress() * 182.0F), y + 5, 0xFFE03C8C);
                Component name = event.getName();
                graphics.drawString(minecraft.font, name, width / 2 - minecraft.font.width(name) / 2, y - 9,
                        0xFFFFFF);
            }
            y += progress.getIncrement();
            if (y >= graphics.guiHeight() / 3) {
                break;
            }
        }
    }
}
