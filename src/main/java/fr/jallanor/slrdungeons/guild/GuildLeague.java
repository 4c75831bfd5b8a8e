package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.news.NewsFeed;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.solocraft.guild.GuildData;
import net.solocraft.guild.GuildSavedData;

/**
 * Keeps score in the guild league and posts to the news feed when a guild
 * changes position.
 */
public final class GuildLeague {

    /** Applied when a guild breaks a claim. */
    public static final int CLAIM_BROKEN_PENALTY = -4;

    /** Applied when a guild honours a claim. */
    public static final int CLAIM_HONOURED_BONUS = 3;

    /** Credited to a player's own guild. */
    public static final int PLAYER_GUILD_CLEAR_BONUS = 5;

    private GuildLeague() {}

    /** A guild broke a claim and is docked for it. */
    public static void claimBroken(ServerLevel level, String guild) {
        // Every casing of one guild name lands on the same row, because the key lower-cases the
        // name.
        int total = reportIfMoved(level, GuildLeagueData.npcKey(guild), guild, false, CLAIM_BROKEN_PENALTY);
        // CLAIM_BROKEN_PENALTY is negative, so it is negated to log the loss as a positive count,
        // e.g. 4.
        SlrLog.debug("{} loses {} league point(s) for a broken claim, now {}", guild, -CLAIM_BROKEN_PENALTY, total);
    }

    /** A guild honoured a claim and is credited for it. */
    public static void claimHonoured(ServerLevel level, String guild) {
        int total = reportIfMoved(level, GuildLeagueData.npcKey(guild), guild, false, CLAIM_HONOURED_BONUS);
        SlrLog.debug("{} gains {} league point(s) for an honoured claim, now {}", guild, CLAIM_HONOURED_BONUS, total);
    }

    /** Which guild was credited, by how much, and its new total. */
    public record PlayerGuildAward(String guildName, int gained, int total) {}

    /**
     * Credits the player's own guild.
     *
     * @return the guild that was credited, or {@code null} if the player has
     *         no guild.
     */
    public static PlayerGuildAward creditPlayerGuild(ServerPlayer player) {
        // A player with no guild gets no award and nothing is written to the table.
        GuildData guild = GuildSavedData.get(player.serverLevel()).getGuildForPlayer(player.getUUID());
        if (guild == null) {
            return null;
        }

        // The row is keyed by guild id rather than name, so a re-created guild with an old name
        // gets a fresh row.
        String key = GuildLeagueData.playerKey(guild.id);
        int total = reportIfMoved(player.serverLevel(), key, guild.name, true, PLAYER_GUILD_CLEAR_BONUS);
        SlrLog.debug("{}'s guild {} gains {} league point(s), now {}",
                player.getGameProfile().getName(), guild.name, PLAYER_GUILD_CLEAR_BONUS, total);
        return new PlayerGuildAward(guild.name, PLAYER_GUILD_CLEAR_BONUS, total);
    }

    /**
     * Adds points and, only when that moved the entry in the standings,
     * reports it to the news feed.
     */
    private static int reportIfMoved(ServerLevel level, String key, String display, boolean player, int delta) {
        GuildLeagueData data = GuildLeagueData.get(level);
        // Positions are 1-based and are read before the award. A key with no row counts as size +
        // 1: with 5 rows it starts at 6, enters one point under the lowest row, and moves only if
        // the added points lift it past another row.
        int before = positionOf(data.standings(), key);
        int total = data.award(key, display, player, delta);
        int after = positionOf(data.standings(), key);

        // Only a real change of place is posted; gaining points while keeping the same place posts
        // nothing.
        if (before != after) {
            NewsFeed.leaguePositionChanged(level, display, player, before, after);
        }
        return total;
    }

    private static int positionOf(java.util.List<GuildLeagueData.Entry> standings, String key) {
        for (int i = 0; i < standings.size(); i++) {
            if (standings.get(i).key().equals(key)) return i + 1;
        }
        // A key not yet on the table counts as one place below the last.
        return standings.size() + 1;
    }

    public static java.util.List<GuildLeagueData.Entry> standings(ServerLevel level) {
        return GuildLeagueData.get(level).standings();
    }

    /** The league as chat lines, coloured by guild. */
    public static List<Component> describe(ServerLevel level) {
        List<Component> lines = new ArrayList<>();
        lines.add(Component.translatable("message.slrdungeons.guild.league_header")
                .withStyle(ChatFormatting.GOLD));

        // Counted in standings order, matching the 1-based places reported to the news feed.
        int position = 0;
        for (GuildLeagueData.Entry entry : standings(level)) {
            position++;

            // Player guilds skip the name lookup, so one named like an NPC guild does not take
            // that guild's colour.
            HunterAssociation.Guild guild = entry.playerGuild()
                    ? null
                    : HunterAssociation.byName(entry.displayName());
            // An NPC name no longer among the defined guilds falls back to white; player guilds
            // show aqua.
            ChatFormatting colour = guild != null
                    ? guild.colour()
                    : (entry.playerGuild() ? ChatFormatting.AQUA : ChatFormatting.WHITE);

            Component line = Component.literal("#" + position + "  ")
                    .withStyle(ChatFormatting.DARK_GRAY)
                    .copy()
                    .append(Component.literal(entry.displayName()).withStyle(colour));

            if (entry.playerGuild()) {
                line = line.copy()
                        .append(Component.literal("  ("))
                        .append(Component.translatable("message.slrdungeons.guild.league_player_tag")
                                .withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(")"));
            }

            line = line.copy().append(Component.literal("   " + entry.points() + " pts")
                    .withStyle(ChatFormatting.GRAY));
            lines.add(line);
        }

        return lines;
    }
}
