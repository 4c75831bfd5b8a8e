package fr.jallanor.slrdungeons.client.music;

import net.minecraft.client.resources.sounds.AbstractSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

/**
 * One music track in the {@code music} category, played relative to the listener with a
 * sine-shaped fade.
 */
final class MusicTrackInstance extends AbstractSoundInstance implements TickableSoundInstance {

    /** Quarter turn: a fade that rises or falls like a sine rather than in a straight line. */
    private static final double QUARTER_TURN = Math.PI / 2d;

    /**
     * Fade position from 0 to 1. It starts at 0, so a new track stays silent until fadeIn.
     */
    private float fade;
    private float step;
    private boolean stopWhenSilent;
    private boolean stopped;

    MusicTrackInstance(ResourceLocation id, float volume, float pitch, boolean looping) {
        super(id, SoundSource.MUSIC, SoundInstance.createUnseededRandom());
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = 0;
        // No attenuation, relative at the origin: the track sounds the same wherever the player is.
        this.attenuation = SoundInstance.Attenuation.NONE;
        this.relative = true;
        this.x = 0d;
        this.y = 0d;
        this.z = 0d;
    }

    /** Fades up to full volume over {@code ticks}, or at once when ticks is not positive. */
    void fadeIn(int ticks) {
        stopWhenSilent = false;
        if (ticks <= 0) {
            fade = 1f;
            step = 0f;
        } else {
            // For example, 40 ticks gives a step of 0.025, so the fade reaches 1 after 40 ticks.
            // It starts from the current fade, so an interrupted fade-out turns back up.
            step = 1f / ticks;
        }
    }

    /** Fades to silence and then stops for good. */
    void fadeOut(int ticks) {
        stopWhenSilent = true;
        // Already silent, or no time given: stop right away.
        if (ticks <= 0 || fade <= 0f) {
            fade = 0f;
            step = 0f;
            stopped = true;
        } else {
            step = -1f / ticks;
        }
    }

    /** Whether this track is fading out to stop. */
    boolean fadingOut() {
        return stopWhenSilent;
    }

    @Override
    public void tick() {
        // A step of 0 means the fade is at rest. stopped is never cleared, so a stopped instance
        // ignores later fades.
        if (stopped || step == 0f) return;
        fade += step;
        if (fade >= 1f) {
            fade = 1f;
            step = 0f;
        } else if (fade <= 0f) {
            fade = 0f;
            step = 0f;
            if (stopWhenSilent) {
                stopped = true;
                // A stopping track stops now instead of looping on.
                looping = false;
            }
        }
    }

    @Override
    public float getVolume() {
        // For example, halfway through (fade 0.5) gives sin(π/4) ≈ 0.71 of the base volume.
        return super.getVolume() * (float) Math.sin(fade * QUARTER_TURN);
    }

    @Override
    public boolean canStartSilent() {
        // The track starts at zero volume while it fades in.
        return true;
    }

    @Override
    public boolean isStopped() {
        return stopped;
    }
}
