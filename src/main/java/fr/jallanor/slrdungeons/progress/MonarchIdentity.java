package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.heart.BlackHeart;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Who counts as a Monarch, and how far.
 *
 * <ul>
 *   <li><b>Shadow Monarch</b>: SoloCraft says so, through the job or the vessel.</li>
 *   <li><b>System authority</b>: the player holds the System and {@code slrSystemAuthority} is on.</li>
 *   <li><b>Second heart</b>: the addon's Black Heart (if allowed), or SoloCraft's true Monarch
 *       heart coloured black.</li>
 * </ul>
 * All three together make the complete Monarch.
 */
public final class MonarchIdentity {

    /** The steps of the climb. */
    public enum Tier {
        /** Not yet crowned. */
        NONE,
        /** Shadow Monarch only. */
        SHADOW_MONARCH,
        /** Holds the System authority. */
        MONARCH,
        /** Shadow Monarch, authority AND second heart. */
        COMPLETE
    }

    private MonarchIdentity() {
    }

    /** Is this player the Shadow Monarch, by SoloCraft's job or vessel? */
    public static boolean shadowMonarch(Player player) {
        // Either SoloCraft check is enough; explain reports each one on its own.
        return player != null
                && (SoloCraftCompat.isShadowMonarch(player)
                || SoloCraftCompat.isShadowMonarchVessel(player));
    }

    /** Does the player carry a second heart - the addon's or SoloCraft's black one? */
    public static boolean secondHeart(Player player) {
        if (player == null) {
            return false;
        }
        return addonHeart(player) || SoloCraftCompat.hasTrueMonarchBlackHeart(player);
    }

    /** Shadow Monarch or System authority is enough to command the legion. */
    public static boolean commandsTheLegion(ServerPlayer player) {
        // Either the Shadow Monarch or the System authority alone is enough here; the heart plays
        // no part.
        return player != null && (shadowMonarch(player) || authority(player));
    }

    /** The whole of the road: Shadow Monarch, authority AND second heart. */
    public static boolean complete(ServerPlayer player) {
        // Authority here also needs slrSystemAuthority on, not just the System held.
        return player != null && shadowMonarch(player) && authority(player) && secondHeart(player);
    }

    /** Where his climb stands. */
    public static Tier tier(ServerPlayer player) {
        if (player == null) {
            return Tier.NONE;
        }
        // Checked first because a complete Monarch also has authority and would otherwise read as
        // MONARCH.
        if (complete(player)) {
            return Tier.COMPLETE;
        }
        // Authority outranks Shadow Monarch: holding both without the heart gives MONARCH.
        if (authority(player)) {
            return Tier.MONARCH;
        }
        return shadowMonarch(player) ? Tier.SHADOW_MONARCH : Tier.NONE;
    }

    /**
     * Each condition, met or not, and why - one chat line per condition.
     */
    public static List<Component> explain(ServerPlayer player) {
        List<Component> lines = new ArrayList<>();
        if (player == null) {
            lines.add(Component.literal("No player.").withStyle(ChatFormatting.RED));
            return lines;
        }

        Tier tier = tier(player);
        lines.add(Component.literal(player.getGameProfile().getName() + " - tier " + tier)
                .withStyle(tier == Tier.COMPLETE ? ChatFormatting.DARK_PURPLE : ChatFormatting.GOLD));

        boolean job = SoloCraftCompat.isShadowMonarch(player);
        boolean vessel = SoloCraftCompat.isShadowMonarchVessel(player);
        lines.add(line("Shadow Monarch", job || vessel,
                "SoloCraft JOB 1: " + yesNo(job)
                        + ", vessel says Shadow Monarch: " + yesNo(vessel)));

        boolean self = SystemAuthority.held(player);
        // Defaults to on when the rule is unset, the same default authority() uses.
        boolean allowed = SlrGameRules.enabled(player.level(), SlrGameRules.SYSTEM_AUTHORITY, true);
        lines.add(line("System authority", self && allowed,
                "held: " + yesNo(self) + ", slrSystemAuthority: " + (allowed ? "on" : "off")));

        boolean heart = BlackHeart.held(player);
        boolean uncorrupted = BlackHeart.allowed(player);
        boolean soloCraftHeart = SoloCraftCompat.hasTrueMonarchBlackHeart(player);
        // Mirrors secondHeart on the server, where addonHeart also requires the heart to be
        // allowed.
        lines.add(line("Second heart", (heart && uncorrupted) || soloCraftHeart,
                "addon Black Heart held: " + yesNo(heart) + " (allowed: " + yesNo(uncorrupted)
                        + "), SoloCraft trueMonarchHeart black: " + yesNo(soloCraftHeart)));

        lines.add(Component.literal("God dominion (slrGodDominion): "
                + (GodDominion.active(player.level()) ? "on" : "off"))
                .withStyle(ChatFormatting.DARK_GRAY));
        return lines;
    }

    private static boolean authority(ServerPlayer player) {
        return SystemAuthority.held(player) && SlrGameRules.enabled(player.level(),
                SlrGameRules.SYSTEM_AUTHORITY, true);
    }

    /**
     * The addon's own Black Heart. On the server it must also be allowed ({@link BlackHeart#allowed}).
     */
    private static boolean addonHeart(Player player) {
        if (!BlackHeart.held(player)) {
            return false;
        }
        // Off the server side, holding the heart is enough; allowed is asked only of a
        // ServerPlayer.
        return !(player instanceof ServerPlayer server) || BlackHeart.allowed(server);
    }

    private static Component line(String piece, boolean met, String detail) {
        MutableComponent head = Component.literal((met ? "[x] " : "[ ] ") + piece + ": ")
                .withStyle(met ? ChatFormatting.GREEN : ChatFormatting.RED);
        return head.append(Component.literal(detail).withStyle(ChatFormatting.GRAY));
    }

    private static String yesNo(boolean value) {
        return value ? "yes" : "no";
    }
}
