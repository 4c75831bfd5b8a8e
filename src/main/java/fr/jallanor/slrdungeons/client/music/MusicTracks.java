package fr.jallanor.slrdungeons.client.music;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;

/**
 * Which sound stands for a cue under a band: the band's own track first, then the cue's general
 * track, and nothing when neither can be played.
 */
public final class MusicTracks {

    /** The resolved track, its optional intro and how to play it. */
    static final class Choice {
        ResourceLocation id;
        @Nullable ResourceLocation intro;
        float volume;
        float pitch;
        boolean loop;

        private void set(ResourceLocation id, @Nullable ResourceLocation intro, float volume, float pitch,
                boolean loop) {
            this.id = id;
            this.intro = intro;
            this.volume = volume;
            this.pitch = pitch;
            this.loop = loop;
        }
    }

    /**
     * Every table below is indexed by cue ordinal and then band ordinal.
     */
    private static final int CUES = MusicCue.values().length;
    private static final int BANDS = MusicBand.values().length;

    /** Per-cue tracks and their intros. */
    private static final ResourceLocation[] PACK = new ResourceLocation[CUES];
    private static final ResourceLocation[] PACK_INTRO = new ResourceLocation[CUES];

    /** Per-cue, per-band tracks and their intros, preferred over the per-cue ones. */
    private static final ResourceLocation[][] PACK_BAND = new ResourceLocation[CUES][BANDS];
    private static final ResourceLocation[][] PACK_BAND_INTRO = new ResourceLocation[CUES][BANDS];

    /** Tracks already warned about, so each is reported once. */
    private static final Set<ResourceLocation> TOLD = new HashSet<>();

    static {
        for (MusicCue cue : MusicCue.values()) {
            // SILENCE has no key, so its rows stay null.
            if (cue.key == null) continue;
            String base = "music." + cue.key;
            PACK[cue.ordinal()] = SlrDungeons.id(base);
            PACK_INTRO[cue.ordinal()] = SlrDungeons.id(base + ".intro");
            for (MusicBand band : MusicBand.values()) {
                // For example, BOSS under EPIC gives "music.boss.epic", with intro
                // "music.boss.epic.intro".
                PACK_BAND[cue.ordinal()][band.ordinal()] = SlrDungeons.id(base + "." + band.key);
                PACK_BAND_INTRO[cue.ordinal()][band.ordinal()] =
                        SlrDungeons.id(base + "." + band.key + ".intro");
            }
        }
    }

    private MusicTracks() {
    }

    /**
     * Fills {@code out} with what would be played for the wanted cue and band, or returns
     * {@code false} for SILENCE or when nothing for the cue can be played.
     */
    static boolean resolve(MusicCue cue, MusicBand band, SoundManager sounds, Choice out) {
        int c = cue.ordinal();
        // Returning here keeps SILENCE away from its null rows.
        if (cue.key == null) return false;

        // VICTORY plays once. Intros are only offered for looping tracks.
        boolean loop = cue != MusicCue.VICTORY;
        // 1. The band's own track.
        ResourceLocation banded = PACK_BAND[c][band.ordinal()];
        if (playable(sounds, banded)) {
            ResourceLocation intro = PACK_BAND_INTRO[c][band.ordinal()];
            out.set(banded, loop && playable(sounds, intro) ? intro : null, cue.level, 1f, loop);
            return true;
        }

        // 2. The cue's general track.
        ResourceLocation own = PACK[c];
        if (playable(sounds, own)) {
            ResourceLocation intro = PACK_INTRO[c];
            out.set(own, loop && playable(sounds, intro) ? intro : null, cue.level, 1f, loop);
            return true;
        }

        // Keyed by the cue's general id, so each cue warns at most once per session.
        if (TOLD.add(own)) {
            SlrLog.warn("Adaptive music: nothing can be played for {}; {} stays silent", own, cue.key);
        }
        return false;
    }

    static boolean playable(SoundManager sounds, ResourceLocation id) {
        WeighedSoundEvents event = sounds.getSoundEvent(id);
        // Unknown ids give null, and an event with zero weight has nothing to pick from.
        return event != null && event.getWeight() > 0;
    }
}
