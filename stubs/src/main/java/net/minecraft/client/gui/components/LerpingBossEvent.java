// Stand-in for Minecraft's net.minecraft.client.gui.components.LerpingBossEvent (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.gui.components;

import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar as the client shows it. */
public class LerpingBossEvent extends BossEvent {
    public LerpingBossEvent(UUID id, Component name, float progress, BossBarColor color, BossBarOverlay overlay,
            boolean darkenScreen, boolean bossMusic, boolean worldFog) {
        super(id, name, color, overlay);
        setProgress(progress);
        setDarkenScreen(darkenScreen);
        setPlayBossMusic(bossMusic);
        setCreateWorldFog(worldFog);
    }
}
