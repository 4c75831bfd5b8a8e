package fr.jallanor.slrdungeons.util;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Bundles the particle packets of one effect so the server sends a single packet per viewer.
 *
 * <p>A {@link ClientboundBundlePacket} keeps every queued packet inside the same client tick,
 * which stops unrelated traffic from landing between the layers of one effect.
 *
 * <p>Usage: build a batch for an effect, queue as many {@link #particles} calls as the
 * geometry needs, then {@link #send()} once.
 */
public final class ParticleBatch {

    /** Most packets queued for one viewer before the queue is flushed and a new bundle begun. */
    private static final int BUNDLE_LIMIT = 4095;

    private final ServerLevel level;
    private final List<ServerPlayer> viewers;
    /** Packets waiting per viewer; null until the viewer is first queued for, so an idle viewer costs one slot. */
    private final List<List<Packet<? super ClientGamePacketListener>>> queued;

    private ParticleBatch(final ServerLevel level, final List<ServerPlayer> viewers) {
        this.level = level;
        // Copied so the slots in queued keep lining up with viewers by index, even if the caller's
        // list changes later.
        this.viewers = new ArrayList<>(viewers);
        this.queued = new ArrayList<>(this.viewers.size());
        // One empty slot per viewer, so queued.get(index) is valid for every viewer from the
        // start.
        for (int index = 0; index < this.viewers.size(); index++) {
            this.queued.add(null);
        }
    }

    public ServerLevel level() {
        return this.level;
    }

    /** Every player in the level. */
    public static ParticleBatch broadcast(final ServerLevel level) {
        return new ParticleBatch(level, level.players());
    }

    /** A fixed audience. */
    public static ParticleBatch to(final ServerLevel level, final List<ServerPlayer> viewers) {
        return new ParticleBatch(level, viewers);
    }

    public static ParticleBatch to(final ServerLevel level, final ServerPlayer viewer) {
        return new ParticleBatch(level, List.of(viewer));
    }

    /** A short-range effect: only viewers within the short-distance radius get the call. */
    public void particles(final ParticleOptions type, final double x, final double y, final double z,
                          final int count, final double dx, final double dy, final double dz, final double speed) {
        this.particles(type, false, x, y, z, count, dx, dy, dz, speed);
    }

    /** Queues a particle batch for each viewer in this level within 32 blocks (512 when long-range). */
    public void particles(final ParticleOptions type, final boolean longRange, final double x, final double y,
                          final double z, final int count, final double dx, final double dy, final double dz,
                          final double speed) {
        ClientboundLevelParticlesPacket packet = null;
        Vec3 at = null;
        final double reach = longRange ? 512.0D : 32.0D;
        for (int index = 0; index < this.viewers.size(); index++) {
            final ServerPlayer player = this.viewers.get(index);
            // A viewer who has since moved to another level is skipped.
            if (player.level() != this.level) continue;

            // Built lazily: some calls reach no viewer at all.
            if (at == null) {
                at = new Vec3(x, y, z);
            }
            // Measured from the centre of the player's block and strictly within reach. A player
            // exactly 32 blocks out gets no short-range call.
            if (!player.blockPosition().closerToCenterThan(at, reach)) continue;

            // One packet instance is built and shared by every viewer in range.
            if (packet == null) {
                packet = new ClientboundLevelParticlesPacket(type, longRange, x, y, z,
                        (float) dx, (float) dy, (float) dz, (float) speed, count);
            }
            this.queue(index, packet);
        }
    }

    /** Queues any packet for every viewer. */
    public void packet(final Packet<? super ClientGamePacketListener> packet) {
        for (int index = 0; index < this.viewers.size(); index++) {
            // No level or range check here: every viewer gets the packet, even one now in another
            // level.
            this.queue(index, packet);
        }
    }

    /** Sends what each viewer queued, one packet each — a bundle when there was more than one. */
    public void send() {
        // Nothing is sent until this runs, apart from a queue flushed early at BUNDLE_LIMIT.
        // Afterwards every slot is empty again, so a second call sends nothing.
        for (int index = 0; index < this.viewers.size(); index++) {
            this.flush(index);
        }
    }

    private void queue(final int index, final Packet<? super ClientGamePacketListener> packet) {
        List<Packet<? super ClientGamePacketListener>> list = this.queued.get(index);
        if (null == list) {
            list = new ArrayList<>();
            this.queued.set(index, list);
        } else if (list.size() >= BUNDLE_LIMIT) {
            // A full queue is sent now and a new one started, rather than growing one bundle without bound.
            this.flush(index);
            list = new ArrayList<>();
            this.queued.set(index, list);
        }
        list.add(packet);
    }

    private void flush(final int index) {
        final List<Packet<? super ClientGamePacketListener>> list = this.queued.get(index);
        if (null == list || list.isEmpty()) return;
        // The slot is emptied before sending, so queue() starts a fresh list afterwards.
        this.queued.set(index, null);

        final ServerPlayer player = this.viewers.get(index);
        // A lone packet goes out bare, with no bundle around it.
        if (list.size() == 1) {
            player.connection.send(list.get(0));
        } else {
            player.connection.send(new ClientboundBundlePacket(list));
        }
    }
}
