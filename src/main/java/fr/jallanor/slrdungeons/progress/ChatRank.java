package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.config.SlrGameRules;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.ServerChatEvent;

/**
 * Prefix every chat message with the speaker's hunter rank as a coloured {@code [B-RANK]} badge.
 * Server-side, so other players see it too; gated by the {@code slrdungeons:chatRank} game rule
 * (on by default).
 *
 * <p>Falls back to unprefixed chat when the speaker has no rank yet.
 */
public final class ChatRank
{
    private ChatRank() {}

    @SubscribeEvent
    public static void onChat(ServerChatEvent event)
    {
        ServerPlayer player = event.getPlayer();
        if (player == null) return;
        // The rule defaults to on when it has never been set, so chat is ranked out of the box.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.CHAT_RANK, true)) return;

        MutableComponent badge = badge(player);
        if (badge == null) return;
        // badge() builds a fresh component on every call, so appending the message to it never
        // touches a shared badge.
        event.setMessage(badge.append(event.getMessage()));
    }

    /**
     * The full {@code [B-RANK]} prefix for a player, or {@code null} when they have no rank.
     */
    public static MutableComponent badge(ServerPlayer player)
    {
        String rank = SoloCraftCompat.getHunterRankName(player);
        // A blank rank counts as no rank, so the chat line goes through without a prefix.
        if (rank == null || rank.isBlank()) return null;

        DungeonRank tier = DungeonRank.tryParse(rank).orElse(null);
        // A rank name that is not a known DungeonRank is still shown, just in gray.
        ChatFormatting colour = tier == null ? ChatFormatting.GRAY : tier.colour();

        // Locale.ROOT keeps the upper-casing the same whatever the server's default locale is.
        MutableComponent badge = Component.literal("[").withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(rank.toUpperCase(Locale.ROOT))
                        .withStyle(colour, ChatFormatting.BOLD))
                .append(Component.literal("] ").withStyle(ChatFormatting.DARK_GRAY));

        // A player holding System authority gets a light-purple star in front of the badge.
        if (SystemAuthority.held(player)) {
            // The star goes before the opening bracket, ahead of the whole badge.
            badge = Component.literal("\u2726 ").withStyle(ChatFormatting.LIGHT_PURPLE).append(badge);
        }
        return badge;
    }
}
