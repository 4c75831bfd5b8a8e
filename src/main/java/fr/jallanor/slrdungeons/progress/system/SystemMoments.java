/*
 * Plays the System's ceremonies on the server: evolve runs the full tier-unlock celebration, burst
 * is a one-off particle puff seen only by its player, and column starts a rising particle column.
 * evolve shows a title card and sounds unless a scene takes over, then sends chat lines, lists the
 * features gained between the two tiers, refreshes shadow storage, posts news and starts a column.
 * Columns live in the static RUNNING list, shared between column, the level-tick handler and the
 * logout and stop handlers. Each server tick of the column's level advances it one step until it
 * expires or its player leaves.
 */
package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.cinematic.SystemScenes;
import fr.jallanor.slrdungeons.compat.solocraft.ShadowStorage;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

import org.joml.Vector3f;

/**
 * The System's ceremonies: the tier-unlock celebration, the personal
 * level-up burst and the rising particle column around the player.
 *
 * <p>The column is gated by the {@code PRIVATE_SCENES} GameRule.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemMoments {

    /** Column rise: 50 ticks (2.5 s) from first light to full height. */
    private static final int COLUMN_TICKS = 50;

    /** Radius in blocks within which other players see the column. */
    private static final double WATCHERS = 48.0;

    /** Column colour for the Shadow Monarch. */
    static final int SHADOW_VIOLET = 0x4A1480;

    private SystemMoments() {
    }

    /**
     * One running column: the player it follows, the dimension it was started in, its dust colour,
     * whether it uses the shadow glow, and the number of ticks drawn so far.
     */
    private static final class Column {
        private final UUID who;
        private final ResourceKey<Level> level;
        private final DustParticleOptions dust;
        private final boolean shadow;
        /**
         * Starts at 0 and is incremented before each draw, so draws happen at 1 through
         * COLUMN_TICKS and the column is removed once it would reach 51.
         */
        private int done;

        private Column(UUID who, ResourceKey<Level> level, DustParticleOptions dust, boolean shadow) {
            this.who = who;
            this.level = level;
            this.dust = dust;
            this.shadow = shadow;
        }
    }

    /** Columns in progress, at most one per player. */
    private static final List<Column> RUNNING = new ArrayList<>();

    /** Dust particles in the given RGB colour. */
    static DustParticleOptions dust(int rgb, float size) {
        // Unpacks 0xRRGGBB into 0..1 channels and ignores any alpha byte; SHADOW_VIOLET 0x4A1480
        // gives red 74/255 ≈ 0.29, green 20/255 ≈ 0.08 and blue 128/255 ≈ 0.50.
        return new DustParticleOptions(
                new Vector3f((rgb >> 16 & 0xFF) / 255f,
                        (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f),
                size);
    }

    /** A small particle burst around the player, shown only to them. */
    public static void burst(ServerPlayer player, int rgb) {
        ServerLevel level = player.serverLevel();
        // Passing the player as the first argument sends these particles to that player alone; 26
        // dust at chest height with 6 faster end-rod sparks above.
        level.sendParticles(player, dust(rgb, 1.1f), false, player.getX(),
                player.getY() + 1.0, player.getZ(), 26, 0.45, 0.55, 0.45, 0.0);
        level.sendParticles(player, ParticleTypes.END_ROD, false, player.getX(),
                player.getY() + 1.2, player.getZ(), 6, 0.3, 0.4, 0.3, 0.04);
    }

    /** The celebration for {@code player}'s first entry into {@code to}. */
    public static void evolve(ServerPlayer player, SystemTier from, SystemTier to) {
        boolean shadow = SystemEvolution.shadowMonarch(player);
        // The brighter violet is used only when the target tier is SHADOW_MONARCH and the player
        // is the Shadow Monarch; otherwise the tier's accent is masked to plain RGB so withColor
        // gets no alpha.
        int accent = to == SystemTier.SHADOW_MONARCH && shadow
                ? 0x9B5CFF : (to.accent() & 0x00FFFFFF);
        Component name = Component.translatable(to.nameKey(shadow)).withStyle(s -> s.withColor(accent));

        // When a scene plays it replaces the title card and sounds.
        boolean scene = SystemScenes.tier(player, to, accent, name);
        if (!scene) {
            // Fallback title card timing in ticks: fade in 8, stay 50, fade out 18.
            player.connection.send(new ClientboundSetTitlesAnimationPacket(8, 50, 18));
            player.connection.send(new ClientboundSetTitleTextPacket(
                    Component.translatable("system.slrdungeons.evolved.title")
                            .withStyle(s -> s.withColor(accent).withBold(true))));
            player.connection.send(new ClientboundSetSubtitleTextPacket(name));

            player.playNotifySound(ModSounds.FX_SUCCESS.get(), SoundSource.MASTER, 0.7F, 0.85F);
            player.playNotifySound(ModSounds.FX_POWER_UP.get(), SoundSource.MASTER, 1.0F, 0.82F);
            player.playNotifySound(ModSounds.FX_CHIME.get(), SoundSource.MASTER, 0.6F, 1.2F);
        }

        // The System's voice line, then a summary of the new tier.
        player.sendSystemMessage(SystemAuthority.say(player, Component.translatable(to.voiceKey()),
                ChatFormatting.AQUA));
        player.sendSystemMessage(Component.translatable("message.slrdungeons.system.evolved",
                        to.number(), name,
                        to.healthPercent(), to.speedPercent(), to.damagePercent())
                .withStyle(ChatFormatting.GRAY));

        // Name every capability unlocked between the old and new tier.
        for (SystemFeature feature : SystemFeature.values()) {
            // Picks features whose tier lies in the half-open range (from, to], so a jump over
            // several tiers names every feature skipped, while features of the old tier, already
            // announced, are left out.
            if (feature.tier().ordinal() > from.ordinal()
                    && feature.tier().ordinal() <= to.ordinal()) {
                MutableComponent line = Component.translatable("message.slrdungeons.system.unlocked",
                        Component.translatable(feature.nameKey()).withStyle(s -> s.withColor(accent)),
                        Component.translatable(feature.lineKey()));
                player.sendSystemMessage(line.withStyle(ChatFormatting.GRAY));
            }
        }
        // Refresh shadow capacity and announce any slots gained.
        int slots = to.shadowSlots() - from.shadowSlots();
        // Storage is refreshed on every evolution; the slots line appears only when the new tier
        // grants more slots than the old one and storage reports it can grant them.
        ShadowStorage.apply(player);
        if (slots > 0 && ShadowStorage.grantable(player)) {
            player.sendSystemMessage(Component.translatable("message.slrdungeons.system.slots",
                            slots, ShadowStorage.capacity(player))
                    .withStyle(ChatFormatting.GRAY));
        }

        NewsFeed.monarchTierReached(player, "system_" + to.id());

        // column replaces accent with SHADOW_VIOLET whenever shadow is true, so the Shadow
        // Monarch's column uses a different violet from their title and chat accent.
        column(player, accent, shadow);
    }

    /**
     * Starts a rising particle column at {@code player}, replacing any
     * column already running for them. Uses {@link #SHADOW_VIOLET} for the
     * Shadow Monarch.
     */
    public static void column(ServerPlayer player, int rgb, boolean shadow) {
        // With the PRIVATE_SCENES GameRule off, no column is queued at all.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.PRIVATE_SCENES, true)) {
            return;
        }
        // Dropping any earlier column first keeps at most one per player; a new evolution restarts
        // the rise from zero.
        RUNNING.removeIf(c -> c.who.equals(player.getUUID()));
        RUNNING.add(new Column(player.getUUID(), player.level().dimension(),
                dust(shadow ? SHADOW_VIOLET : rgb, 1.4f), shadow));
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Client levels are ignored, and the check on an empty list makes the handler cheap on
        // most ticks.
        if (RUNNING.isEmpty() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Iterator<Column> it = RUNNING.iterator();
        while (it.hasNext()) {
            Column column = it.next();
            // Columns of other dimensions are skipped without advancing, so each column ages only
            // on ticks of its own level.
            if (!column.level.equals(level.dimension())) {
                continue;
            }
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(column.who);
            // Removes the column when its player is offline, is now in another level, or the
            // lifetime has passed.
            if (player == null || player.level() != level || ++column.done > COLUMN_TICKS) {
                it.remove();
                continue;
            }
            draw(level, player, column);
        }
    }

    private static void draw(ServerLevel level, ServerPlayer player, Column column) {
        // Rises to 4 blocks over the column's lifetime.
        double height = 4.0 * column.done / COLUMN_TICKS;
        ParticleOptions glow = column.shadow
                ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD;
        for (ServerPlayer watcher : level.players()) {
            // Squared distances avoid a square root; watchers farther than 48 blocks, 2304
            // squared, see nothing.
            if (watcher.distanceToSqr(player) > WATCHERS * WATCHERS) {
                continue;
            }
            // The true flag forces delivery even at long range or reduced client particle
            // settings.
            level.sendParticles(watcher, column.dust, true, player.getX(),
                    player.getY() + height, player.getZ(), 10, 0.55, 0.08, 0.55, 0.0);
            level.sendParticles(watcher, glow, true, player.getX(),
                    player.getY() + height * 0.5, player.getZ(), 3, 0.08, height * 0.4, 0.08, 0.01);
            // One flash at the top on the final tick.
            if (column.done == COLUMN_TICKS) {
                // done equals COLUMN_TICKS only on the last draw, so the flash fires once, just
                // above the 4-block peak.
                level.sendParticles(watcher, ParticleTypes.FLASH, true, player.getX(),
                        player.getY() + 4.2, player.getZ(), 1, 0.0, 0.0, 0.0, 0.0);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The player's column is dropped at logout even though the tick handler would also drop it
        // once the player can no longer be found.
        RUNNING.removeIf(c -> c.who.equals(event.getEntity().getUUID()));
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // RUNNING is static, so it is emptied on shutdown to keep columns from a stopped server
        // out of the next one in the same process.
        RUNNING.clear();
    }
}
