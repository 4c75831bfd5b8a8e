package fr.jallanor.slrdungeons.progress.system;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.util.ParticleBatch;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * A faint, constant aura of particles around players whose System tier has one. It can be turned
 * off for the whole world through {@link SlrGameRules#SYSTEM_AURA}, and by each player for their own
 * aura. Only players within range are sent the particles.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class SystemAura {

    /** The persisted-data flag: set when the player has switched their own aura off. */
    private static final String TAG_OFF = "slrdungeons_system_aura_off";
    /** Ticks between aura bursts. */
    private static final int PERIOD = 60;

    /** How far, in blocks, other players are sent the aura. */
    private static final double SEEN = 32;

    private SystemAura() {}

    /** Whether this player wants their aura drawn at all — the one toggle a player owns over it. */
    public static boolean wanted(Player player) {
        // A player who has never toggled has no flag, so it reads false and the aura is on.
        return !SystemEvolution.persisted(player).getBoolean(TAG_OFF);
    }

    /** Switches the player's own aura and returns the new state. */
    public static boolean toggle(ServerPlayer player) {
        boolean nowOn = !wanted(player);
        // The flag records the off state, so an account with no preference yet defaults to on.
        SystemEvolution.persisted(player).putBoolean(TAG_OFF, !nowOn);
        return nowOn;
    }

    /** Whether the server allows an aura here at all. */
    public static boolean allowed(ServerLevel level) {
        return SlrGameRules.enabled(level, SlrGameRules.SYSTEM_AURA, true);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Spectators, invisible players and dead players never emit an aura, even when it is due.
        if (!SlrPoll.due(player, PERIOD) || player.isSpectator() || player.isInvisible() || !player.isAlive()) return;
        ServerLevel level = player.serverLevel();
        if (!allowed(level) || !wanted(player)) return;
        SystemTier tier = SystemEvolution.activeTier(player);
        int size = tier.auraParticles();
        // A tier with zero or fewer particles has no aura.
        if (size <= 0) return;
        boolean shadow = SystemEvolution.shadowMonarch(player);
        // Dark violet for a Shadow Monarch, the tier's accent otherwise.
        DustParticleOptions dust = SystemMoments.dust(shadow ? 0x4A1480 : tier.accent() & 0xffffff, 0.55f + 0.07f * tier.ordinal());
        // For example, tier ordinal 4 gives a spread of 0.44 blocks.
        double spread = 0.3 + 0.035 * tier.ordinal();
        boolean motes = tier.ordinal() >= SystemTier.VESSEL.ordinal();
        // Only players within range are sent the aura.
        List<ServerPlayer> seers = new ArrayList<>();
        for (ServerPlayer other : level.players()) {
            // Squared distances are compared, so the limit is 32 * 32 = 1024. The emitting player
            // is within range of itself.
            if (other.distanceToSqr(player) <= SEEN * SEEN) seers.add(other);
        }
        if (seers.isEmpty()) return;
        ParticleBatch batch = ParticleBatch.to(level, seers);
        batch.particles(dust, false, player.getX(), player.getY() + 0.9, player.getZ(), size, spread, 0.55, spread, 0);
        if (motes) {
            batch.particles(shadow ? ParticleTypes.REVERSE_PORTAL : ParticleTypes.END_ROD, false,
                    player.getX(), player.getY() + 1.0, player.getZ(), tier.ordinal() - 5, spread, 0.6, spread, 0.005);
        }
        batch.send();
    }
}
