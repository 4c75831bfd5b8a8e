package fr.jallanor.slrdungeons.heart;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * The private waking scene of the Black Heart: a scripted sequence of voiced
 * beats shown to a single player.
 *
 * <p>Three channels carry it:</p>
 * <ul>
 *   <li>the actionbar carries the <b>part</b> currently spoken — three short
 *       parts per beat, timed in percent of the beat's duration
 *       ({@code partAt});</li>
 *   <li>the title carries only the beats that have a title key (bold, dark
 *       purple), with a dark gray subtitle beneath;</li>
 *   <li>the voice is played to the player alone, in French when a French
 *       recording exists and the player reads French.</li>
 * </ul>
 *
 * <p><b>Interruptions.</b> On logout or server stop the remaining ticks are
 * saved in the player's persisted data; the scene resumes on the next login
 * or respawn, a little before the beat it was in.</p>
 */
public final class MonarchRebirthScene {

    /**
     * One beat of the script. [at, ticks): start offset and duration in
     * elapsed scene ticks. {@code partAt} splits the beat at
     * {@code secondAt}/{@code thirdAt} (percent of {@code ticks}, with French
     * variants) into the three short parts the actionbar cycles through in order.
     */
    private record Beat(int at, int ticks, String titleKey, String subtitleKey, int secondAt, int thirdAt,
                        int secondAtFr, int thirdAtFr, Supplier<SoundEvent> voice,
                        @Nullable Supplier<SoundEvent> voiceFr) {

        /** Which actionbar part (0, 1, 2) is active {@code sinceStart} ticks in — derived from how much of the beat has elapsed. */
        int partAt(int sinceStart, boolean french) {
            // Integer percent of the beat elapsed; the max(1, …) guards a zero-length beat.
            // Example: 60 ticks into the 185-tick "wait" beat gives 6000 / 185 = 32, past the 29
            // cue but short of 44, so part 1.
            int pct = sinceStart * 100 / Math.max(1, ticks());
            // The third cue is tested first, so each cue pair must be ascending. The opening
            // beat's all-zero cues are never read, because it has no subtitle key.
            return pct >= (french ? thirdAtFr() : thirdAt()) ? 2 : (pct >= (french ? secondAtFr() : secondAt()) ? 1 : 0);
        }

        /** The French voice when asked for and available, otherwise the default recording. */
        Supplier<SoundEvent> voiceFor(boolean french) {
            return french && voiceFr() != null ? voiceFr() : voice();
        }

        /** Translation key of part {@code part} (0-based); parts are numbered from 1 in the lang files. */
        String partKey(int part) {
            return subtitleKey() + "." + (part + 1);
        }
    }

    /**
     * The voice track: start tick, duration, title and line keys, part cue
     * percentages (default then French) and the voices of each beat.
     */
    private static final List<Beat> SCRIPT = List.of(
            new Beat(20, 100, "cinematic.slrdungeons.rebirth.stopped", null, 0, 0, 0, 0, () -> ModSounds.LAST_STAND_SEAL.get(), null),
            new Beat(132, 185, "cinematic.slrdungeons.rebirth.name", "cinematic.slrdungeons.rebirth.wait", 29, 44, 31, 50, () -> ModSounds.ASHBORN_WAIT.get(), () -> ModSounds.ASHBORN_WAIT_FR.get()),
            new Beat(329, 240, null, "cinematic.slrdungeons.rebirth.plan", 27, 37, 35, 45, () -> ModSounds.ASHBORN_PLAN.get(), () -> ModSounds.ASHBORN_PLAN_FR.get()),
            new Beat(581, 271, null, "cinematic.slrdungeons.rebirth.vessel", 13, 34, 25, 51, () -> ModSounds.ASHBORN_VESSEL.get(), () -> ModSounds.ASHBORN_VESSEL_FR.get()),
            new Beat(864, 206, null, "cinematic.slrdungeons.rebirth.gift", 20, 39, 21, 48, () -> ModSounds.ASHBORN_GIFT.get(), () -> ModSounds.ASHBORN_GIFT_FR.get()),
            new Beat(1082, 214, null, "cinematic.slrdungeons.rebirth.system", 37, 49, 39, 62, () -> ModSounds.ASHBORN_SYSTEM.get(), () -> ModSounds.ASHBORN_SYSTEM_FR.get()),
            new Beat(1308, 225, null, "cinematic.slrdungeons.rebirth.rise", 5, 45, 11, 35, () -> ModSounds.ASHBORN_RISE.get(), () -> ModSounds.ASHBORN_RISE_FR.get()),
            new Beat(1545, 194, "cinematic.slrdungeons.rebirth.crowned", "cinematic.slrdungeons.rebirth.beat", 14, 40, 17, 49, () -> ModSounds.ASHBORN_CROWNED.get(), () -> ModSounds.ASHBORN_CROWNED_FR.get()));

    /** Total length of the scene in ticks. */
    private static final int LENGTH = 1759;
    /** Elapsed tick where the smoke gives way to the rising soul-fire spiral. */
    private static final int HANDOVER = 581;
    /** Elapsed tick of the crowning beat: the flash, then the end-rod rays. */
    private static final int CROWNED = 1545;

    /**
     * Title fade-in and fade-out in ticks; they are subtracted from the beat to get the stay time.
     */
    private static final int FADE_IN = 8;
    private static final int FADE_OUT = 12;

    /** Persisted player data key: ticks left of an interrupted scene, resumed on the next login or respawn. */
    static final String TAG_LEFT = "slrdungeons_rebirth_left";

    /** Resume lead-in: the scene re-enters this many ticks before the start of the beat it was in. */
    private static final int RESUME_LEAD = 40;

    /**
     * The per-player playback state, tied to the dimension the scene started in.
     */
    private static final class Scene {
        private final UUID who;
        private final ResourceKey<Level> level;
        /** Elapsed ticks already played (after a resume: the elapsed position it resumed at). */
        private int done;
        /** Index of the last script beat started (-1 = none yet). */
        private int spoken = -1;
        /** Actionbar part currently shown for the spoken beat (-1 = none yet). */
        private int part = -1;

        private Scene(UUID who, ResourceKey<Level> level) {
            this.who = who;
            this.level = level;
        }
    }

    /**
     * Running scenes, with at most one entry per player UUID.
     */
    private static final List<Scene> RUNNING = new ArrayList<>();

    private MonarchRebirthScene() {
    }

    /**
     * Starts the waking scene for {@code player} from the beginning,
     * discarding any interrupted scene, pending resume included.
     */
    public static boolean begin(ServerPlayer player) {
        // Clearing the tag keeps a later login from resuming the discarded run.
        BlackHeart.persisted(player).remove(TAG_LEFT);
        return start(player, 0);
    }

    /** Shared launcher; {@code done} is the frame to start at, clamped into the scene's length. */
    private static boolean start(ServerPlayer player, int done) {
        if (!(player.level() instanceof ServerLevel level) || !SlrGameRules.enabled(level, SlrGameRules.PRIVATE_SCENES, true)) {
            return false;
        }
        // Each player has at most one scene; starting again replaces the old one.
        RUNNING.removeIf(scene -> scene.who.equals(player.getUUID()));
        Scene scene = new Scene(player.getUUID(), level.dimension());
        // This clamps the start position to [0, LENGTH - 1], so a started scene always has at
        // least one tick to play.
        scene.done = Math.max(0, Math.min(done, LENGTH - 1));
        RUNNING.add(scene);
        SlrLog.debug("black heart: {} is waking up (from tick {})", player.getGameProfile().getName(), scene.done);
        return true;
    }

    /** True while the waking scene plays for {@code player}. */
    public static boolean playingFor(ServerPlayer player) {
        return find(player.getUUID()) != null;
    }

    /** Ticks left of the waking scene for {@code player}; 0 if none runs. */
    public static int ticksLeft(ServerPlayer player) {
        Scene scene = find(player.getUUID());
        // Reports 0 for a player with no running scene.
        return scene == null ? 0 : Math.max(0, LENGTH - scene.done);
    }

    @Nullable
    private static Scene find(UUID who) {
        for (Scene scene : RUNNING) {
            if (scene.who.equals(who)) {
                return scene;
            }
        }
        return null;
    }

    /** Stops the scene for {@code player} and drops any pending resume. */
    static void cancel(ServerPlayer player) {
        RUNNING.removeIf(scene -> scene.who.equals(player.getUUID()));
        BlackHeart.persisted(player).remove(TAG_LEFT);
    }

    /** Remembers a scene for a later resume, if it wasn't finished. */
    private static void remember(Player player, Scene scene) {
        // A finished scene stores nothing, so it is never replayed.
        int left = LENGTH - scene.done;
        if (left > 0) {
            BlackHeart.persisted(player).putInt(TAG_LEFT, left);
        }
    }

    /** Resumes an interrupted waking scene for {@code player}, if one was saved, a little before the beat it was in. */
    private static void resume(ServerPlayer player) {
        // A missing tag reads as 0, which means there is nothing to resume.
        int left = BlackHeart.persisted(player).getInt(TAG_LEFT);
        if (left <= 0) {
            return;
        }
        // The tag is cleared before start runs. If the game rule blocks the start, the pending
        // resume is dropped, not kept.
        BlackHeart.persisted(player).remove(TAG_LEFT);
        // This turns the saved ticks left back into an elapsed position. Example: 1000 left gives
        // done 759, whose beat began at 581, so the scene restarts at 541.
        int done = LENGTH - Math.min(left, LENGTH);
        int beatStart = 0;
        for (Beat beat : SCRIPT) {
            // The last match wins only because SCRIPT is sorted by start tick. A position before
            // the first beat leaves beatStart at 0.
            if (beat.at() <= done) {
                beatStart = beat.at();
            }
        }
        if (start(player, Math.max(0, beatStart - RESUME_LEAD))) {
            SlrLog.debug("black heart: resumed {}'s waking with {} ticks owed", player.getGameProfile().getName(), left);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        Scene scene = find(event.getEntity().getUUID());
        if (scene != null) {
            remember(event.getEntity(), scene);
            // The scene is saved before it leaves the list, while its position is still known.
            RUNNING.remove(scene);
        }
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // A player who logs in dead is not resumed here; the respawn handler picks them up
        // instead.
        if (event.getEntity() instanceof ServerPlayer player && !player.isDeadOrDying()) {
            resume(player);
        }
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            resume(player);
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        for (Scene scene : RUNNING) {
            // Players no longer in the player list lose their remaining ticks.
            ServerPlayer player = event.getServer().getPlayerList().getPlayer(scene.who);
            if (player != null) {
                remember(player, scene);
            }
        }
        RUNNING.clear();
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        try {
            if (!(event.getLevel() instanceof ServerLevel level) || RUNNING.isEmpty()) {
                return;
            }
            Iterator<Scene> scenes = RUNNING.iterator();
            while (scenes.hasNext()) {
                Scene scene = scenes.next();
                // A scene advances only on ticks of the dimension it started in.
                if (!scene.level.equals(level.dimension())) {
                    continue;
                }
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(scene.who);
                // The counter rises before the frame, so a scene begun at 0 first plays tick 1,
                // and the opening beat lands on its 20th tick. Reaching LENGTH removes the scene
                // without a final frame.
                if (player != null && ++scene.done < LENGTH) {
                    frame(level, player, scene);
                    continue;
                }
                // Finished, or the player is gone.
                scenes.remove();
            }
        } finally {
            SlrProfiler.stop("rebirth-scene", slrTimer);
        }
    }

    /** One tick of the scene: due lines, then the particle atmosphere. */
    private static void frame(ServerLevel level, ServerPlayer player, Scene scene) {
        for (int index = 0; index < SCRIPT.size(); index++) {
            Beat beat = SCRIPT.get(index);
            // This is read per beat, so a language change takes effect on the next cue.
            boolean french = SlrPlayers.french(player);
            // Voice + title beat starts...
            if (beat.at() == scene.done) {
                say(player, beat, french);
                scene.spoken = index;
                // Setting part to -1 differs from every value partAt returns, so part 0 is always
                // sent.
                scene.part = -1; // reset for the new beat, so part 0 lands below
            }
            // ...and its three-part line advances with the elapsed share of the beat.
            if (scene.spoken == index && beat.subtitleKey() != null) {
                int wanted = beat.partAt(scene.done - beat.at(), french);
                if (wanted != scene.part) {
                    scene.part = wanted;
                    player.displayClientMessage(Component.translatable(beat.partKey(wanted)).withStyle(ChatFormatting.GRAY), true);
                }
            }
        }
        atmosphere(level, player, scene);
    }

    /** Particles shown to the player alone, changing with the scene's phase. */
    private static void atmosphere(ServerLevel level, ServerPlayer player, Scene scene) {
        double x = player.getX();
        double y = player.getY();
        double z = player.getZ();
        int t = scene.done;
        // Smoke is sent on even ticks only, which halves the particle traffic.
        if (t < HANDOVER && t % 2 == 0) {
            // Smoke gathering overhead, and every ten ticks a soul at the feet.
            level.sendParticles(player, ParticleTypes.SMOKE, false, x, y + 2.4, z, 2, 0.7, 0.3, 0.7, 0.005);
            if (t % 10 == 0) {
                level.sendParticles(player, ParticleTypes.SOUL, false, x, y + 0.1, z, 1, 0.8, 0.05, 0.8, 0.0);
            }
        }
        if (t >= HANDOVER && t < CROWNED) {
            // Three soul-fire flames spiralling ever tighter and higher.
            double rise = Math.min(2.4, (t - HANDOVER) * 0.0042);
            double radius = Math.max(0.2, 1.4 - rise * 0.5);
            for (int arm = 0; arm < 3; arm++) {
                // The spiral turns 0.38 radians per tick, with the three arms a third of a turn
                // apart.
                double angle = t * 0.38 + arm * (2 * Math.PI / 3);
                level.sendParticles(player, ParticleTypes.SOUL_FIRE_FLAME, false,
                        x + Math.cos(angle) * radius, y + rise, z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
        if (t == CROWNED) {
            // A single flash at the crowning.
            level.sendParticles(player, ParticleTypes.FLASH, false, x, y + 1.2, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (t > CROWNED && t % 2 == 0) {
            // Crowned: end-rod rays around the player.
            level.sendParticles(player, ParticleTypes.END_ROD, false, x, y + 1.0, z, 4, 0.45, 1.2, 0.45, 0.01);
        }
    }

    /** Starts a beat: the bold dark purple title with its dark gray subtitle, if the beat has one, then the voice. */
    private static void say(ServerPlayer player, Beat beat, boolean french) {
        if (beat.titleKey() != null) {
            // The title stays on screen for the beat minus both fades, but never less than 20
            // ticks. Example: 100 - 8 - 12 = 80 for the opening beat.
            int stay = Math.max(20, beat.ticks() - FADE_IN - FADE_OUT);
            // The subtitle and timings go out before the title text, because only the title text
            // makes the client show them.
            player.connection.send(new ClientboundSetSubtitleTextPacket(
                    Component.translatable(beat.titleKey() + ".under").withStyle(ChatFormatting.DARK_GRAY)));
            player.connection.send(new ClientboundSetTitlesAnimationPacket(FADE_IN, stay, FADE_OUT));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable(beat.titleKey()).withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.BOLD)));
        }
        // Beats without a French variant play at a lower pitch.
        float pitch = beat.voiceFr() == null ? 0.85f : 1.0f;
        player.playNotifySound(beat.voiceFor(french).get(), SoundSource.MASTER, 0.85f, pitch);
    }
}
