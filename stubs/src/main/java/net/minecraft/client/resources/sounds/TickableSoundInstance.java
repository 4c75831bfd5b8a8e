// Stand-in for Minecraft's net.minecraft.client.resources.sounds.TickableSoundInstance (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.resources.sounds;

/** A sound updated every client tick until it reports stopped. */
public interface TickableSoundInstance extends SoundInstance {
    boolean isStopped();

    void tick();
}
