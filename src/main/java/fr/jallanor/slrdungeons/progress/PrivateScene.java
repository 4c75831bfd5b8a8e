package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Titles, sound and particles sent to one hunter only. Running scenes live in memory and end with
 * the server.
 */
public final class PrivateScene {

    /** The moments that have a scene to show. */
    public enum Moment {

        AUTHORITY(70, ParticleTypes.WITCH, ModSounds.FX_POWER_UP, 0.86F, ChatFormatting.LIGHT_PURPLE),

        ARISE(50, ParticleTypes.SOUL, ModSounds.FX_SOUL, 0.82F, ChatFormatting.DARK_PURPLE),

        ASCENSION(55, ParticleTypes.END_ROD, ModSounds.FX_POWER_UP, 1.2F, ChatFormatting.AQUA);

        /** How long the scene runs, in ticks. */
        private final int length;

        /** What rises around the hunter. */
        private final ParticleOptions particle;

        /** The tone under it. */
        private final Supplier<SoundEvent> sound;

        /** Its pitch. */
        private final float pitch;

        /** The colour of its headline. */
        private final ChatFormatting colour;

        Moment(int length, ParticleOptions particle, Supplier<SoundEvent> sound, float pitch, ChatFormatting colour) {
            this.length = length;
            this.particle = particle;
            this.sound = sound;
            this.pitch = pitch;
            this.colour = colour;
        }

        /**
         * @return The headline a scene of this moment shows
         */
        public String headlineKey() {
            return "scene.slrdungeons." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * @return The line under the headline
         */
        public String underKey() {
            return headlineKey() + ".under";
        }
    }

    /**
     * One scene in progress: who it belongs to, where it runs, what it is, how long it has left.
     */
    private static final class Playing {

        /** The hunter it was played for. */
        private final UUID who;

        /** The level the scene runs on. */
        private final ResourceKey<Level> level;

        /** The moment it shows. */
        private final Moment moment;

        /** How many ticks are left to play. */
        private int left;

        /**
         * Builds a scene at the start of its run.
         *
         * @param who The hunter
         * @param level Their level
         * @param moment The moment
         */
        private Playing(UUID who, ResourceKey<Level> level, Moment moment) {
            this.who = who;
            this.level = level;
            this.moment = moment;
            this.left = moment.length;
        }
    }

    /** The scenes being played. */
    private static final List<Playing> RUNNING = new ArrayList<>();

    private PrivateScene() {
    }

    /**
     * Plays a scene of a moment for a hunter.
     *
     * @param player The hunter it happens to
     * @param moment What is happening
     * @return Whether the scene played; false when off by game rule or one is already playing
     */
    public static boolean play(ServerPlayer player, Moment moment) {
        if (!(player.level() instanceof ServerLevel level)
            || !SlrGameRules.enabled(level, SlrGameRules.PRIVATE_SCENES, true)) {
            return false;
        }

        // A second request while one plays is refused, not queued. playOnce relies on this false
        // to retry later.
        for (Playing playing : RUNNING) {
            if (playing.who.equals(player.getUUID())) {
                return false;
            }
        }

        RUNNING.add(new Playing(player.getUUID(), level.dimension(), moment));

        // Titles and sound go to this player only.
        player.connection.send(new ClientboundSetTitlesAnimationPacket(6, moment.length - 16, 14));
        player.connection.send(new ClientboundSetTitleTextPacket(Component.translatable(moment.headlineKey()).withStyle(moment.colour)));
        player.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(moment.underKey()).withStyle(ChatFormatting.GRAY)));
        player.playNotifySound(moment.sound.get(), SoundSource.MASTER, 1.0F, moment.pitch);
        return true;
    }

    /**
     * Plays the scene of a first-time moment, and never again for the same one.
     *
     * @param player The hunter
     * @param moment The moment
     */
    public static void playOnce(ServerPlayer player, Moment moment) {
        CompoundTag data = player.getPersistentData();
        String key = "PlayerPersisted";

        if (!data.contains(key)) {
            data.put(key, new CompoundTag());
        }

        CompoundTag persisted = data.getCompound(key);
        // One flag per moment, e.g. "slrdungeons_scene_arise", kept under PlayerPersisted.
        String flag = "slrdungeons_scene_" + moment.name().toLowerCase(Locale.ROOT);

        if (persisted.getBoolean(flag)) {
            return;
        }

        // A scene that did not play stays due and is tried again.
        if (play(player, moment)) {
            persisted.putBoolean(flag, true);
        }
    }

    /**
     * Advances every running scene on this level; a scene ends when it runs out or its hunter
     * is gone.
     *
     * @param event The tick of a level
     */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();

        try {
        if (!(event.getLevel() instanceof ServerLevel level) || RUNNING.isEmpty()) {
            return;
        }

        Iterator<Playing> scenes = RUNNING.iterator();
        while (scenes.hasNext()) {
            Playing playing = scenes.next();

            // Each level advances only its own scenes, so a scene loses one tick per tick of its
            // level.
            if (!playing.level.equals(level.dimension())) {
                continue;
            }

            ServerPlayer player = level.getServer().getPlayerList().getPlayer(playing.who);
            // Decrement comes first, so a scene of length L draws frames for done 1 to L - 1 and
            // is removed at 0.
            if (player == null || --playing.left <= 0) {
                scenes.remove();
                continue;
            }

            frame(player, playing);
        }
        } finally {
            SlrProfiler.stop("private-scenes", slrTimer);
        }
    }

    /**
     * Drops a hunter's scene when they leave.
     *
     * @param event The logout
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the scene's own level notices a missing player, so logout clears it here.
        RUNNING.removeIf(playing -> playing.who.equals(event.getEntity().getUUID()));
    }

    /**
     * What is shown during one tick of a scene: three arms spiralling up around the hunter,
     * and one flash above them near the end.
     *
     * @param player The hunter
     * @param playing What is playing for them
     */
    private static void frame(ServerPlayer player, Playing playing) {
        int done = playing.moment.length - playing.left;
        ServerLevel level = player.serverLevel();

        // Rises 0.035 blocks a tick up to 2.2, reached around tick 63. The radius shrinks from
        // 1.15 to 0.16 at full height, so the 0.15 floor is never reached with these numbers.
        double climb = Math.min(2.2D, done * 0.035D);
        double radius = Math.max(0.15D, 1.15D - climb * 0.45D);

        for (int arm = 0; arm < 3; arm++) {
            // Three arms 120 degrees apart, turning 0.42 radians a tick.
            double angle = done * 0.42D + arm * (Math.PI * 2.0D / 3.0D);

            level.sendParticles(
                player,
                playing.moment.particle,
                false,
                player.getX() + Math.cos(angle) * radius,
                player.getY() + climb,
                player.getZ() + Math.sin(angle) * radius,
                1,
                0.0D,
                0.0D,
                0.0D,
                0.0D
            );
        }

        // Fires on exactly one tick, done 52 for AUTHORITY. Every moment's length minus 18 falls
        // inside the frames drawn.
        if (done == playing.moment.length - 18) {
            level.sendParticles(player, ParticleTypes.FLASH, false, player.getX(), player.getY() + 2.3D, player.getZ(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }
}
