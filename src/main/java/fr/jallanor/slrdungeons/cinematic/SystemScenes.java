package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.progress.system.SystemMoments;
import fr.jallanor.slrdungeons.progress.system.SystemTier;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * The two system cutscenes that do not involve a boss: the awakening of the {@code [System]} and
 * a class evolution. Both are sent through {@link Cinematics}.
 */
public final class SystemScenes {

    /** The {@code [System]} colour, {@code 0x3FA9FF}. */
    public static final int SYSTEM_BLUE = 0x3FA9FF;

    /** Length of the awakening scene. */
    public static final int AWAKEN_LENGTH = 70;

    /** Length of the evolution scene. */
    public static final int TIER_LENGTH = 64;

    private SystemScenes() {}

    /**
     * The awakening. Returns false when the player cannot be shown a cinematic right now.
     */
    public static boolean awaken(ServerPlayer player) {
        // Nothing is sent and no beam is spawned when the player cannot be shown a cinematic right
        // now; callers get false.
        if (!Cinematics.canShow(player)) {
            return false;
        }
        // The scene is sent whether or not the camera was claimed; the claim result travels with
        // it as a flag.
        boolean claimed = Cinematics.mayTakeCamera(player, 100);

        Cinematics.send(
                player,
                Cinematics.Kind.AWAKEN,
                claimed,
                player.getId(),
                player.position(),
                Component.translatable("cinematic.slrdungeons.window.header"),
                Component.translatable("cinematic.slrdungeons.awaken"),
                Component.translatable("cinematic.slrdungeons.awaken.under"),
                SYSTEM_BLUE,
                AWAKEN_LENGTH,
                List.of());

        // A beam climbs out of the player as the window opens.
        SystemMoments.column(player, SYSTEM_BLUE, false);
        return true;
    }

    /**
     * A class evolution to {@code tier}, with the class name drawn in {@code accent}.
     */
    public static boolean tier(ServerPlayer player, SystemTier tier, int accent, Component className) {
        if (!Cinematics.canShow(player)) {
            return false;
        }
        boolean claimed = Cinematics.mayTakeCamera(player, 100);

        // The class name is copied before restyling so the caller's component keeps its own style.
        // The accent is masked to its low 24 bits, dropping any alpha byte: 0xFF9B5CFF becomes
        // 0x9B5CFF.
        Cinematics.send(
                player,
                Cinematics.Kind.TIER,
                claimed,
                player.getId(),
                player.position(),
                Component.translatable("cinematic.slrdungeons.tier.kicker", tier.number()),
                Component.translatable("system.slrdungeons.evolved.title"),
                className.copy().withStyle(style -> style.withColor(accent & 0xFFFFFF)),
                SYSTEM_BLUE,
                TIER_LENGTH,
                List.of());
        return true;
    }

    /**
     * Plays the evolution scene for whatever tier {@code player} currently has. The accent is
     * derived here rather than taken from the caller; a Shadow Monarch gets its own purple.
     */
    public static boolean devTier(ServerPlayer player) {
        SystemTier tier = SystemEvolution.activeTier(player);
        boolean monarch = MonarchIdentity.shadowMonarch(player);
        // The purple needs both the Shadow Monarch tier and the player's monarch identity. Any
        // other case uses the tier's own accent, masked to RGB.
        int accent = tier == SystemTier.SHADOW_MONARCH && monarch ? 0x9B5CFF : tier.accent() & 0xFFFFFF;
        return tier(player, tier, accent, Component.translatable(tier.nameKey(monarch)));
    }
}
