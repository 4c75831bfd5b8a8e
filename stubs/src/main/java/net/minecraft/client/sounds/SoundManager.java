// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;

/**
 * Plays sounds without audio: a played sound is active until it stops (tickables), its play time runs out
 * (non-looping: {@link #PLAY_TICKS}) or it is stopped. Only sound events the client knows (registered with
 * {@link #register}) resolve; unknown ids give null and are not played, as in the game.
 */
public class SoundManager {
    /** How long a non-looping sound counts as playing, in ticks (no audio files to measure). */
    public static final int PLAY_TICKS = 60;
    private final Map<ResourceLocation, WeighedSoundEvents> known = new ConcurrentHashMap<>();
    private final Map<SoundInstance, Integer> playing = new IdentityHashMap<>();
    private final Map<SoundInstance, Integer> delayed = new IdentityHashMap<>();
    private final List<String> log = new ArrayList<>();

    /** Makes a sound event id known to the client (what loading sounds.json does in the game). */
    public void register(ResourceLocation id, int weight) {
        known.put(id, new WeighedSoundEvents(id, weight));
    }

    /**
     * Loads every namespace's {@code sounds.json}, as the game's sound reload does: each event counts the sounds
     * whose {@code sounds/<name>.ogg} file exists, so an event whose files are all missing has weight 0.
     */
    public void onResourceManagerReload(net.minecraft.server.packs.resources.ResourceManager resources) {
        for (String namespace : resources.getNamespaces()) {
            resources.getResource(ResourceLocation.fromNamespaceAndPath(namespace, "sounds.json")).ifPresent(file -> {
                try (java.io.Reader reader = file.openAsReader()) {
                    com.google.gson.JsonParser.parseReader(reader).getAsJsonObject().asMap().forEach((event, value) -> {
                        int weight = 0;
                        for (com.google.gson.JsonElement sound : value.getAsJsonObject().getAsJsonArray("sounds")) {
                            ResourceLocation name = ResourceLocation.parse(sound.isJsonObject()
                                    ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
                            if (resources.getResource(name.withPath("sounds/" + name.getPath() + ".ogg")).isPresent()) {
                                weight++;
                            }
                        }
                        register(ResourceLocation.fromNamespaceAndPath(namespace, event), weight);
                    });
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }

    public WeighedSoundEvents getSoundEvent(ResourceLocation id) {
        return known.get(id);
    }

    public java.util.Collection<ResourceLocation> getAvailableSounds() {
        return Collections.unmodifiableSet(known.keySet());
    }

    public synchronized void play(SoundInstance sound) {
        if (sound.resolve(this) == null) {
            return;
        }
        if (sound.getDelay() > 0) {
            delayed.put(sound, sound.getDelay());
            return;
        }
        start(sound);
    }

    public synchronized void playDelayed(SoundInstance sound, int delay) {
        if (sound.resolve(this) != null) {
            delayed.put(sound, delay);
        }
    }

    private void start(SoundInstance sound) {
        playing.put(sound, sound.isLooping() ? Integer.MAX_VALUE : PLAY_TICKS);
        log.add(sound.getLocation() + " (" + sound.getSource() + ")");
        if (log.size() > 200) {
            log.remove(0);
        }
    }

    /** The UI click of a button, as AbstractWidget plays it. */
    public void playButtonClick() {
        ResourceLocation click = ResourceLocation.withDefaultNamespace("ui.button.click");
        register(click, 1);
        play(new SimpleSoundInstance(click, net.minecraft.sounds.SoundSource.MASTER, 0.25F, 1.0F,
                SoundInstance.createUnseededRandom(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
    }

    public synchronized boolean isActive(SoundInstance sound) {
        return playing.containsKey(sound) || delayed.containsKey(sound);
    }

    public synchronized void stop(SoundInstance sound) {
        playing.remove(sound);
        delayed.remove(sound);
    }

    public synchronized void stop() {
        playing.clear();
        delayed.clear();
    }

    public synchronized void stop(ResourceLocation id, net.minecraft.sounds.SoundSource source) {
        playing.keySet().removeIf(s -> (id == null || s.getLocation().equals(id)) && (source == null
                || s.getSource() == source));
    }

    public void pause() {
    }

    public void resume() {
    }

    /** One client tick: tickable sounds tick, finished ones stop, delayed ones start. */
    public synchronized void tick(boolean paused) {
        if (paused) {
            return;
        }
        for (SoundInstance sound : new ArrayList<>(playing.keySet())) {
            if (sound instanceof TickableSoundInstance tickable) {
                tickable.tick();
                if (tickable.isStopped()) {
                    playing.remove(sound);
                    continue;
                }
            }
            int left = playing.get(sound);
            if (left != Integer.MAX_VALUE) {
                if (left <= 1 && !(sound instanceof TickableSoundInstance)) {
                    playing.remove(sound);
                } else {
                    playing.put(sound, left - 1);
                }
            }
        }
        for (SoundInstance sound : new ArrayList<>(delayed.keySet())) {
            int left = delayed.get(sound) - 1;
            if (left <= 0) {
                delayed.remove(sound);
                start(sound);
            } else {
                delayed.put(sound, left);
            }
        }
    }

    /** What is playing now, for the console. */
    public synchronized List<SoundInstance> playing() {
        return new ArrayList<>(playing.keySet());
    }

    /** The sounds started so far (most recent last), for the console. */
    public synchronized List<String> history() {
        return new ArrayList<>(log);
    }
}
