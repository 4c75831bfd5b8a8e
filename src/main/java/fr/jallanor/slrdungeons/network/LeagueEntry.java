package fr.jallanor.slrdungeons.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * One row of the league, in its wire form.
 *
 * @param displayName guild display name.
 * @param points      standing points.
 * @param playerGuild whether this row is a player guild.
 * @param colour      the guild's colour.
 */
public record LeagueEntry(String displayName, int points, boolean playerGuild, int colour) {

    /**
     * Fields go on the wire in this exact order, and both sides must agree on it. Colours are
     * VAR_INT, so 0xFFFFFF takes 4 bytes and any value with the top bit set takes 5.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, LeagueEntry> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, LeagueEntry::displayName,
            ByteBufCodecs.VAR_INT, LeagueEntry::points,
            ByteBufCodecs.BOOL, LeagueEntry::playerGuild,
            ByteBufCodecs.VAR_INT, LeagueEntry::colour,
            LeagueEntry::new
    );
}
