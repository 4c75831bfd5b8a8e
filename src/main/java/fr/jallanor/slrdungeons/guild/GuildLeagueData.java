package fr.jallanor.slrdungeons.guild;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The guild league table, kept in the overworld's saved data.
 *
 * <p>NPC guilds and player guilds share one table under separate key
 * prefixes.</p>
 */
public final class GuildLeagueData extends SavedData {

    /**
     * This is the saved-data file name; changing it reads nothing stored under the old name.
     */
    private static final String NAME = "slrdungeons_guild_league";
    /**
     * These tag names are the stored format; renaming one makes existing saves load with that
     * field missing.
     */
    private static final String TAG_ENTRIES = "entries";
    private static final String TAG_KEY = "key";
    private static final String TAG_DISPLAY = "name";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_POINTS = "points";

    private static final class Standing {

        /** Name shown in the standings. */
        final String displayName;

        /** Whether this row belongs to a player guild rather than an NPC guild. */
        final boolean playerGuild;

        int points;

        Standing(String displayName, boolean playerGuild, int points) {
            this.displayName = displayName;
            this.playerGuild = playerGuild;
            this.points = points;
        }
    }

    /** One row of the league, in the order it reads. */
    public record Entry(String key, String displayName, boolean playerGuild, int points) {}

    /**
     * Keeps insertion order, which save follows; league order comes only from the sort in
     * standings().
     */
    private final Map<String, Standing> table = new LinkedHashMap<>();

    public static GuildLeagueData get(ServerLevel level) {
        // Always the overworld's storage, whatever level is passed, so every dimension shares one
        // table.
        GuildLeagueData data = level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(GuildLeagueData::new, GuildLeagueData::load), NAME);
        // Runs on every lookup but only writes while the table is empty.
        data.seedNpcGuildsIfEmpty();
        return data;
    }

    private static GuildLeagueData load(CompoundTag tag, HolderLookup.Provider registries) {
        GuildLeagueData data = new GuildLeagueData();
        // A missing entries tag gives an empty list; missing fields in a row read as an empty
        // string, false or 0.
        ListTag list = tag.getList(TAG_ENTRIES, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // A key repeated in the list keeps its last row.
            data.table.put(entry.getString(TAG_KEY), new Standing(
                    entry.getString(TAG_DISPLAY),
                    entry.getBoolean(TAG_PLAYER),
                    entry.getInt(TAG_POINTS)));
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        this.table.forEach((key, standing) -> {
            CompoundTag entry = new CompoundTag();
            entry.putString(TAG_KEY, key);
            entry.putString(TAG_DISPLAY, standing.displayName);
            entry.putBoolean(TAG_PLAYER, standing.playerGuild);
            entry.putInt(TAG_POINTS, standing.points);
            list.add(entry);
        });
        tag.put(TAG_ENTRIES, list);
        return tag;
    }

    /** Key of an NPC guild's row, by lower-cased name. */
    public static String npcKey(String guild) {
        // Lower-casing with the root locale makes every casing of a name share one row,
        // independent of the server locale.
        return "npc:" + guild.toLowerCase(Locale.ROOT);
    }

    /**
     * Key of a player guild's row, by its SoloCraft guild id, so a new guild
     * reusing an old name gets its own row.
     */
    public static String playerKey(UUID soloCraftId) {
        return "player:" + soloCraftId;
    }

    /** Seeds every NPC guild at zero points when the table is empty. */
    private void seedNpcGuildsIfEmpty() {
        if (!this.table.isEmpty()) return;

        for (HunterAssociation.Guild guild : HunterAssociation.all()) {
            this.table.put(npcKey(guild.name()), new Standing(guild.name(), false, 0));
        }
        // With no guilds defined nothing is marked dirty, and seeding is tried again on the next
        // get.
        if (!this.table.isEmpty()) this.setDirty();
    }

    /** One point under the lowest row on the table, or 0 when the table is empty. */
    private int bottomScore() {
        // Example: rows at 3, 0 and -4 give -5.
        int bottom = 0;
        boolean any = false;
        for (Standing standing : this.table.values()) {
            if (!any || standing.points < bottom) {
                bottom = standing.points;
                any = true;
            }
        }
        return any ? bottom - 1 : 0;
    }

    /**
     * Adds points, opening the row if there is none yet.
     *
     * <p>A key without a row enters one point below the lowest row before
     * the points are added.</p>
     */
    public int award(String key, String displayName, boolean playerGuild, int delta) {
        Standing standing = this.table.get(key);
        if (standing == null) {
            // Example: with the lowest row at -4, a new guild gaining 5 enters at -5 and ends on
            // 0.
            standing = new Standing(displayName, playerGuild, bottomScore());
            this.table.put(key, standing);
        }
        standing.points += delta;
        this.setDirty();
        return standing.points;
    }

    /** 0 when the guild has no place on the table yet. */
    public int points(String key) {
        Standing standing = this.table.get(key);
        return standing == null ? 0 : standing.points;
    }

    public boolean has(String key) {
        return this.table.containsKey(key);
    }

    /** Best first; ties broken by name so the order cannot flicker between reads. */
    public List<Entry> standings() {
        List<Entry> entries = new ArrayList<>(this.table.size());
        this.table.forEach((key, standing) ->
                entries.add(new Entry(key, standing.displayName, standing.playerGuild, standing.points)));
        // Higher points come first, then name ignoring case; List.sort is stable, so rows equal on
        // both keep table order.
        entries.sort(Comparator.comparingInt(Entry::points).reversed()
                .thenComparing(entry -> entry.displayName().toLowerCase(Locale.ROOT)));
        return entries;
    }
}
