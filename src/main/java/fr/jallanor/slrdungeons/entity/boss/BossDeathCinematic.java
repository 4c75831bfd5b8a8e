package fr.jallanor.slrdungeons.entity.boss;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrPlayers;
import fr.jallanor.slrdungeons.util.SlrProfiler;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

/**
 * Death cinematic for a {@link MobTier#BOSS} or {@link MobTier#MINI_BOSS}.
 * When one falls, a roar sounds, the killing player (or the owner of the
 * killing shadow) gets the boss's name as a title with a subtitle, and for
 * a short while a widening ring of soul fire is drawn where it died; a boss
 * also gets rising souls and a closing flash.
 *
 * Purely cosmetic and tracked server-side. Gated by
 * {@link SlrGameRules#BOSS_CINEMATIC}.
 */
public final class BossDeathCinematic {

    /** Frames of the rite: 2.5 seconds at 20 TPS. */
    private static final int LENGTH = 50;
    /** Radius (blocks) the ring opens to. */
    private static final double REACH = 9.0;
    /** The ring is painted every second frame. */
    private static final int FRAME_EVERY = 2;

    /** Arc length (blocks) between draw points on the ring. */
    private static final double RING_ARC = 2.5;
    /** Ceiling on draw points per frame ({@code min(this, ceil(circumference / arc))}). */
    private static final int RING_MAX_POINTS = 24;

    /**
     * One running cinematic. left counts down from LENGTH; the level key makes it advance only on
     * its own level's ticks.
     */
    private static final class Ending {
        private final ResourceKey<Level> level;
        private final Vec3 where;
        private final Component name;
        private final boolean grand;
        private int left = LENGTH;

        private Ending(ResourceKey<Level> level, Vec3 where, Component name, boolean grand) {
            this.level = level;
            this.where = where;
            this.name = name;
            this.grand = grand;
        }
    }

    /**
     * Shared by every level; entries are added on death and removed by the tick handler once
     * spent.
     */
    private static final List<Ending> RUNNING = new ArrayList<>();

    private BossDeathCinematic() {}

    @SubscribeEvent
    public static void onBossDeath(LivingDeathEvent event) {
        // Shadows are dungeon mobs too but never get a cinematic; client-side deaths are ignored.
        if (!(event.getEntity() instanceof DungeonMobEntity boss)
                || boss instanceof DungeonShadowEntity
                || !(boss.level() instanceof ServerLevel level)) {
            return;
        }
        MobTier tier = boss.tier();
        if (tier != MobTier.BOSS && tier != MobTier.MINI_BOSS) return;
        if (!SlrGameRules.enabled(level, SlrGameRules.BOSS_CINEMATIC, true)) return;

        Vec3 where = boss.position();
        var name = boss.getDisplayName();
        boolean grand = tier == MobTier.BOSS;
        RUNNING.add(new Ending(level.dimension(), where, name, grand));

        // The roar, lighter for a mini-boss.
        level.playSound(null, boss.blockPosition(), ModSounds.FX_ROAR.get(), SoundSource.HOSTILE,
                grand ? 1.6F : 0.9F, grand ? 0.82F : 0.95F);

        // The title goes only to the player who landed the blow (or owns the shadow that did).
        ServerPlayer killer = event.getSource().getEntity() instanceof ServerPlayer p ? p
                : (event.getSource().getEntity() instanceof DungeonShadowEntity shade
                        ? ownerOf(level, shade) : null);
        // A killer who is null or in another level matches no player here, so no title is sent.
        for (ServerPlayer p : SlrPlayers.in(level)) {
            if (p != killer) continue;
            p.connection.send(new ClientboundSetTitlesAnimationPacket(8, 34, 12));
            p.connection.send(new ClientboundSetTitleTextPacket(name));
            p.connection.send(new ClientboundSetSubtitleTextPacket(Component.translatable(
                    grand ? "message.slrdungeons.boss.felled" : "message.slrdungeons.boss.broken")
                    .withStyle(ChatFormatting.GRAY)));
        }
    }

    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        long slrTimer = SlrProfiler.start();
        try {
            // Returning inside the try still stops the profiler timer in finally.
            if (!(event.getLevel() instanceof ServerLevel level) || RUNNING.isEmpty()) return;
            var it = RUNNING.iterator();
            while (it.hasNext()) {
                Ending ending = it.next();
                // Endings from other dimensions are left alone and do not count down on this
                // level's ticks.
                if (!ending.level.equals(level.dimension())) continue;
                // Decrementing first means frames see t from 1 to 49; the entry is removed on the
                // tick left reaches 0, without drawing.
                if (--ending.left <= 0) {
                    it.remove();
                    continue;
                }
                frame(level, ending);
            }
        } finally {
            SlrProfiler.stop("boss-endings", slrTimer);
        }
    }

    private static ServerPlayer ownerOf(ServerLevel level, DungeonShadowEntity shade) {
        UUID id = shade.ownerId();
        // Null when the shade has no owner or the owner is not online.
        return id == null ? null : level.getServer().getPlayerList().getPlayer(id);
    }

    private static void frame(ServerLevel level, Ending e) {
        int t = LENGTH - e.left;
        double x = e.where.x;
        double y = e.where.y;
        double z = e.where.z;

        // Charge ring: soul fire on a circle widening around the body, painted
        // every other frame.
        boolean paint = (t - 1) % FRAME_EVERY == 0;
        // The ring opens over the first 30 frames. At t = 15, rx = 4.5, perimeter is about 28.3,
        // so ceil(28.3 / 2.5) gives 12 points.
        if (t < 30 && paint) {
            double phase = t / 30.0;
            double rx = REACH * phase;
            double perimeter = 2 * Math.PI * rx;
            // The floor of 1 matters early: at t = 1, rx = 0.3 and the perimeter of about 1.9
            // still yields one point.
            int points = Math.max(1, Math.min(RING_MAX_POINTS,
                    (int) Math.ceil(perimeter / RING_ARC)));
            // Motes for the frames this paint covers, shared out over the points.
            int motes = 0;
            // Sums motes for this frame and the skipped next one, clipped at 30. At t = 15: 25 +
            // 26 = 51, so each point gets round(51 / 12) = 4. At t = 29 only 39 is counted.
            for (int tick = t; tick < Math.min(30, t + FRAME_EVERY); tick++) {
                motes += 10 + tick;
            }
            int each = Math.max(1, Math.round((float) motes / points));
            // Jitter is a third of the gap between points, at most 0.9. At t = 15: 28.3 / 12 / 3,
            // about 0.79.
            double spread = Math.min(0.9, perimeter / points / 3.0);
            for (int k = 0; k < points; k++) {
                double angle = 2 * Math.PI * k / points;
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
                        x + Math.cos(angle) * rx, y + 0.2, z + Math.sin(angle) * rx,
                        each, spread, 0, spread, 0);
            }
        }

        // The lift: souls rising higher and thinning out each painted frame.
        // Boss only.
        if (t < 36 && e.grand && paint) {
            // Souls climb 0.22 blocks per frame. Count falls every 8 frames: 5 for t up to 7, down
            // to 1 at t 32 to 35, doubled when sent.
            double rise = t * 0.22;
            int count = Math.max(1, 5 - t / 8);
            level.sendParticles(ParticleTypes.SOUL, x, y + rise + 0.11, z,
                    count * 2, 0.45, 0.12, 0.45, 0.01);
        }

        // The closing flash and power-down sound. Boss only.
        if (t == 34 && e.grand) {
            level.sendParticles(ParticleTypes.FLASH, x, y + 1.2, z, 3, 0.0, 0.0, 0.0, 0.0);
            level.playSound(null, BlockPos.containing(x, y, z), ModSounds.FX_POWER_DOWN.get(),
                    SoundSource.HOSTILE, 2.2F, 0.86F);
        }
    }
}
