// Stand-in for NeoForge's net.neoforged.neoforge.client.event.SelectMusicEvent (not served by any registry): only what slrdungeons calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.sounds.Music;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Fired when the game picks the background music; listeners may override it (null = silence). */
public class SelectMusicEvent extends Event implements ICancellableEvent {
    private final Music originalMusic;
    private Music music;

    public SelectMusicEvent(Music music) {
        this.originalMusic = music;
        this.music = music;
    }

    public Music getOriginalMusic() {
        return originalMusic;
    }

    public Music getMusic() {
        return music;
    }

    public void setMusic(Music newMusic) {
        this.music = newMusic;
    }

    public void overrideMusic(Music newMusic) {
        this.music = newMusic;
        setCanceled(true);
    }
}
