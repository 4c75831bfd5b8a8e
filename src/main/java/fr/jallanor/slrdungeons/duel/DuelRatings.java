package fr.jallanor.slrdungeons.duel;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The overworld {@link SavedData} ledger: one {@link Entry} per hunter, holding wins, losses,
 * draws and a single Elo {@linkplain #rating rating}.
 *
 * <p>One instance lives on the overworld; {@link #get} routes every save through
 * {@code overworld().getDataStorage()} so all dimensions read and write the same ledger.
 */
public final class DuelRatings extends SavedData {

    /** Starting Elo for every hunter. */
    public static final int START = 1000;
    /** Max Elo swing per duel. */
    public static final int K = 32;

    /**
     * Storage key for the saved ledger. Changing it makes get start a fresh, empty ledger and
     * leaves the old data unread.
     */
    private static final String NAME = "slrdungeons_duels";

    /** One hunter's standing. */
    public record Entry(UUID hunter, String name, int rating, int wins, int losses, int draws) {
        /** Total wins + losses + draws combined. */
        public int duels() {
            return wins + losses + draws;
        }
    }

    /** Result of a {@link #record}: both sides' ratings before and after. */
    public record Change(int firstBefore, int firstAfter, int secondBefore, int secondAfter) {}

    /** All known hunters keyed by UUID. */
    final Map<UUID, Entry> entries = new HashMap<>();
    /** The stored champion, if any. */
    @Nullable UUID champion;

    /** Returns the duel ledger stored on {@code server}'s overworld, creating it if absent. */
    public static DuelRatings get(MinecraftServer server) {
        return server.overworld().getDataStorage()
                .computeIfAbsent(new Factory<>(DuelRatings::new, DuelRatings::load), NAME);
    }

    // --- the maths ------------------------------------------------------------------------------

    /** Expected score for a hunter of {@code self} rating against {@code other}, in {@code [0,1]}. */
    public static double expected(int self, int other) {
        // Equal ratings give 0.5. An opponent rated 400 higher gives 1 / (1 + 10) ≈ 0.091, and one
        // rated 400 lower gives ≈ 0.909.
        return 1.0 / (1.0 + Math.pow(10.0, (other - self) / 400.0));
    }

    /** Rating delta for the first hunter when a duel puts {@code self} vs {@code other} and ends with {@code score}. */
    public static int change(int self, int other, double score) {
        // Example: 1000 vs 1000 with a win gives round(32 * (1 - 0.5)) = 16. A draw between equal
        // ratings gives 0. The result is never more than K in size.
        return (int) Math.round(K * (score - expected(self, other)));
    }

    /** A hunter's current rating, or {@link #START} for someone who has never dueled. */
    public int rating(UUID hunter) {
        Entry entry = entries.get(hunter);
        return entry == null ? START : entry.rating();
    }

    /** {@code hunter}'s {@link Entry}; {@code null} for someone who has no entry yet. */
    @Nullable
    public Entry of(UUID hunter) {
        return entries.get(hunter);
    }

    /**
     * Settles a finished duel in place and returns both sides' before/after ratings.
     * {@code first} is the winner (score 1) unless {@code draw}, in which case both score 0.5.
     */
    public Change record(UUID first, String firstName, UUID second, String secondName, boolean draw) {
        int firstBefore = rating(first);
        int secondBefore = rating(second);
        // One delta, taken from the first side's view. The second side gets its negation, so the
        // two ratings together are unchanged. In a draw where first is rated higher, moved is
        // negative and first loses points.
        int moved = change(firstBefore, secondBefore, draw ? 0.5 : 1.0);

        // Both entries are read before either is written. If first and second are the same UUID,
        // the second put replaces the first, so only the loss and the lower rating remain.
        Entry a = entries.get(first);
        Entry b = entries.get(second);
        entries.put(first, new Entry(first, firstName, firstBefore + moved,
                (a == null ? 0 : a.wins()) + (draw ? 0 : 1), a == null ? 0 : a.losses(),
                (a == null ? 0 : a.draws()) + (draw ? 1 : 0)));
        entries.put(second, new Entry(second, secondName, secondBefore - moved,
                b == null ? 0 : b.wins(), (b == null ? 0 : b.losses()) + (draw ? 0 : 1),
                (b == null ? 0 : b.draws()) + (draw ? 1 : 0)));
        // Matches exactly what was just stored in both entries.
        return new Change(firstBefore, firstBefore + moved, secondBefore, secondBefore - moved);
    }

    /** Sets {@code hunter}'s rating directly, keeping their win/loss/draw counters. */
    public void set(UUID hunter, String name, int rating) {
        Entry had = entries.get(hunter);
        // Only the rating and name change. A new hunter starts with 0/0/0, so top and leader do
        // not list them.
        entries.put(hunter, had == null ? new Entry(hunter, name, rating, 0, 0, 0)
                : new Entry(hunter, name, rating, had.wins(), had.losses(), had.draws()));
    }

    /**
     * The current ladder, best rating first (ties by name), capped to the top {@code limit}
     * entries. Only hunters who have actually fought are listed.
     */
    public List<Entry> top(int limit) {
        // Hunters with no duels, such as those added only through set, are left out. A negative
        // limit makes Stream.limit throw IllegalArgumentException.
        return entries.values().stream()
                .filter(entry -> entry.duels() > 0)
                .sorted(Comparator.comparingInt(Entry::rating).reversed().thenComparing(Entry::name))
                .limit(limit)
                .toList();
    }

    /**
     * The highest-ranked hunter on the ladder with at least one win, or {@code null} if nobody
     * has won a duel yet.
     */
    @Nullable
    public UUID leader() {
        // Walks the full ladder, so a hunter with only draws or losses is skipped even when rated
        // highest.
        for (Entry entry : top(Integer.MAX_VALUE)) {
            if (entry.wins() > 0) {
                return entry.hunter();
            }
        }
        return null;
    }

    // --- SavedData ---------------------------------------------------------------------------

    public static DuelRatings load(CompoundTag tag, HolderLookup.Provider registries) {
        DuelRatings data = new DuelRatings();
        ListTag list = tag.getList("hunters", CompoundTag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag row = list.getCompound(i);
            // Rows without an id are dropped. A missing rating falls back to START, and missing
            // counters read as 0.
            if (!row.hasUUID("id")) continue;
            UUID id = row.getUUID("id");
            data.entries.put(id, new Entry(id, row.getString("name"),
                    row.contains("rating") ? row.getInt("rating") : START,
                    row.getInt("wins"), row.getInt("losses"), row.getInt("draws")));
        }
        // champion is only read and written by load and save here.
        if (tag.hasUUID("champion")) data.champion = tag.getUUID("champion");
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (Entry entry : entries.values()) {
            CompoundTag row = new CompoundTag();
            row.putUUID("id", entry.hunter());
            row.putString("name", entry.name());
            row.putInt("rating", entry.rating());
            row.putInt("wins", entry.wins());
            row.putInt("losses", entry.losses());
            row.putInt("draws", entry.draws());
            list.add(row);
        }
        tag.put("hunters", list);
        // Left out when null, so a reload also leaves it null.
        if (champion != null) tag.putUUID("champion", champion);
        return tag;
    }
}
