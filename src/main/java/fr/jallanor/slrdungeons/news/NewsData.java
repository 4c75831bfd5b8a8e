/*
 * Keeps the server's news as one world feed plus a page per player UUID, stored in the overworld's
 * saved data so one instance serves every dimension. get either creates it or rebuilds it through
 * load, which fills both feeds via readInto and byId and counts what it had to skip. addWorld and
 * addPersonal append and then trim the oldest entries to their caps, marking the data dirty so
 * save writes it out; world and personalOf hand out read-only views.
 */
package fr.jallanor.slrdungeons.news;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The server-wide news feeds.
 *
 * <p>One overworld {@link SavedData} holding two capped feeds, one shared world feed and one page per
 * player.
 *
 * <p>{@link #load} drops an entry whose category it no longer recognises rather than aborting the
 * whole load.
 */
public final class NewsData extends SavedData {
    private static final String NAME = "slrdungeons_news";

    /** Past these sizes the oldest entries are dropped. */
    static final int WORLD_CAP = 40;
    static final int PERSONAL_CAP = 20;

    private static final String TAG_WORLD = "world";
    private static final String TAG_PERSONAL = "personal";
    private static final String TAG_PLAYER = "player";
    private static final String TAG_ENTRIES = "entries";

    private final List<NewsEntry> world = new ArrayList<>();
    private final Map<UUID, List<NewsEntry>> personal = new HashMap<>();

    public static NewsData get(ServerLevel level) {
        // Goes through the overworld whatever level is passed in, so news raised in any dimension
        // lands in the same record under NAME.
        return level.getServer().overworld().getDataStorage()
                .computeIfAbsent(new SavedData.Factory<>(NewsData::new, NewsData::load), NAME);
    }

    private static NewsData load(CompoundTag tag, HolderLookup.Provider provider) {
        NewsData data = new NewsData();
        // dropped totals the skipped entries and ownerless pages from both feeds; load uses it to
        // decide whether the stored form must be rewritten.
        int dropped = readInto("the world feed", tag.getList(TAG_WORLD, Tag.TAG_COMPOUND), data.world);
        ListTag personalTag = tag.getList(TAG_PERSONAL, Tag.TAG_COMPOUND);
        for (int i = 0; i < personalTag.size(); i++) {
            CompoundTag row = personalTag.getCompound(i);
            // Without a UUID the page can't be keyed into the map, so the whole page is skipped
            // and counted as a single drop.
            if (!row.hasUUID(TAG_PLAYER)) {
                dropped++;
                SlrLog.warn("Dropped a personal news page on load: no readable owner.");
                continue;
            }
            UUID owner = row.getUUID(TAG_PLAYER);
            List<NewsEntry> page = new ArrayList<>();
            dropped += readInto("the personal feed for " + owner,
                    row.getList(TAG_ENTRIES, Tag.TAG_COMPOUND), page);
            data.personal.put(owner, page);
        }
        // Marking dirty makes the next save write the cleaned feeds, so the dropped entries are
        // not read, dropped and warned about again on every load.
        if (dropped > 0) {
            data.setDirty();
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        tag.put(TAG_WORLD, writeList(world));
        ListTag personalTag = new ListTag();
        personal.forEach((owner, page) -> {
            // Empty pages are left out; on load that owner simply has no page, and personalOf then
            // returns an empty list for them.
            if (page.isEmpty()) {
                return;
            }
            CompoundTag row = new CompoundTag();
            row.putUUID(TAG_PLAYER, owner);
            row.put(TAG_ENTRIES, writeList(page));
            personalTag.add(row);
        });
        tag.put(TAG_PERSONAL, personalTag);
        return tag;
    }

    private static ListTag writeList(List<NewsEntry> entries) {
        ListTag list = new ListTag();
        for (NewsEntry entry : entries) {
            list.add(write(entry));
        }
        return list;
    }

    private static CompoundTag write(NewsEntry entry) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("time", entry.time());
        tag.putString("category", entry.category().id());
        tag.putString("subject", entry.subject());
        tag.putString("rank", entry.rank());
        tag.putBoolean("flag", entry.flag());
        // The position is kept as three separate ints, read back in readInto under the same keys.
        tag.putInt("x", entry.pos().getX());
        tag.putInt("y", entry.pos().getY());
        tag.putInt("z", entry.pos().getZ());
        tag.putInt("primary", entry.primary());
        tag.putInt("secondary", entry.secondary());
        tag.putInt("tertiary", entry.tertiary());
        return tag;
    }

    /**
     * Retired categories, named rather than matched by prefix. Entries carrying them are dropped on load
     * without a warning; any other unknown category still warns.
     */
    private static final Set<String> RETIRED_CATEGORY_IDS =
            Set.of("claimed", "league", "expedition", "claim_team");

    private static int readInto(String source, ListTag list, List<NewsEntry> out) {
        int dropped = 0;
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.getCompound(i);
            // A missing key reads as an empty word, which matches none of the category ids, so
            // such an entry is dropped and warned about.
            String id = tag.getString("category");
            NewsEntry.Category category = byId(id);
            if (category == null) {
                dropped++;
                if (!RETIRED_CATEGORY_IDS.contains(id)) {
                    SlrLog.warn("Dropped a news entry from {} on load: unrecognised category '{}'.", source, id);
                }
                continue;
            }
            out.add(new NewsEntry(
                    tag.getLong("time"), category,
                    tag.getString("subject"), tag.getString("rank"),
                    tag.getBoolean("flag"),
                    new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z")),
                    tag.getInt("primary"), tag.getInt("secondary"), tag.getInt("tertiary")));
        }
        return dropped;
    }

    /** {@code null} where the persisted word is one this version does not know. */
    private static NewsEntry.Category byId(String id) {
        // A linear scan over the enum's persisted ids, so renaming an id makes older saves lose
        // those entries on load.
        for (NewsEntry.Category category : NewsEntry.Category.values()) {
            if (category.id().equals(id)) {
                return category;
            }
        }
        return null;
    }

    void addWorld(NewsEntry entry) {
        world.add(entry);
        // Entries are appended in order, so index 0 is the oldest; with WORLD_CAP at 40, the 41st
        // add removes the first entry.
        while (world.size() > WORLD_CAP) {
            world.remove(0);
        }
        setDirty();
    }

    void addPersonal(UUID owner, NewsEntry entry) {
        // A page is created the first time an owner gets an entry and then trimmed the same way to
        // PERSONAL_CAP.
        List<NewsEntry> page = personal.computeIfAbsent(owner, ignored -> new ArrayList<>());
        page.add(entry);
        while (page.size() > PERSONAL_CAP) {
            page.remove(0);
        }
        setDirty();
    }

    List<NewsEntry> world() {
        // A view over the live list, not a copy, so it reflects entries added after it was taken.
        return Collections.unmodifiableList(world);
    }

    List<NewsEntry> personalOf(UUID owner) {
        // An owner with no page gets an empty immutable list rather than null.
        return Collections.unmodifiableList(personal.getOrDefault(owner, List.of()));
    }
}
