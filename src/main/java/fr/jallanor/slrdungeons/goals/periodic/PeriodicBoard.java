package fr.jallanor.slrdungeons.goals.periodic;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;

/**
 * Per-player daily/weekly roll state, stored under {@code PlayerPersisted}. One generic API serves
 * both kinds: a quest is just {@code (id, goal, progress, done, rewards)}, so daily and weekly share
 * the same few primitives instead of two baked-in layouts.
 */
public final class PeriodicBoard {

    /**
     * Key of this mod's compound inside Player.PERSISTED_NBT_TAG. Renaming it, or any key below,
     * orphans data already saved on players.
     */
    public static final String TAG = "slrdungeons_goals";

    private static final String DAY = "day";
    private static final String WEEK = "week";
    private static final String DAILY = "d";
    private static final String WEEKLY = "w";
    private static final String DAILY_BONUS = "db";
    private static final String WEEKLY_BONUS = "wb";
    private static final String REROLL = "rr";
    private static final String ENDED_DAY = "ed";
    private static final String ENDED_DONE = "edd";

    /** Sentinel "no roll yet" so the very first roll of each scope always happens. */
    public static final long NEVER = Long.MIN_VALUE;

    /** One rolled quest: which template it is, how it scales, and how far you are on it. */
    public record Quest(PeriodicTemplate template, int goal, int progress, boolean done,
                        int points, int essence, int rank) {

        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", template.id());
            tag.putInt("g", goal);
            tag.putInt("p", progress);
            tag.putBoolean("done", done);
            tag.putInt("pts", points);
            tag.putInt("ess", essence);
            tag.putInt("r", rank);
            return tag;
        }

        @Nullable
        static Quest fromTag(CompoundTag tag) {
            PeriodicTemplate template = PeriodicTemplate.byId(tag.getString("id"));
            if (template == null) {
                return null; // unknown template id — drop it rather than crash
            }
            // Goal is floored at 1 so the progress clamp has a real range. A goal of 0 would make
            // at() report done at any progress.
            int goal = Math.max(1, tag.getInt("g"));
            // Progress is clamped into [0, goal] and rank floored at 1. Done is read as stored,
            // not re-derived, so it only changes through at().
            return new Quest(template, goal, Math.max(0, Math.min(goal, tag.getInt("p"))),
                    tag.getBoolean("done"), Math.max(0, tag.getInt("pts")),
                    Math.max(0, tag.getInt("ess")), Math.max(1, tag.getInt("r")));
        }

        /** This quest at {@code newProgress} (clamped to its goal), re-deriving {@code done}. */
        public Quest at(int newProgress) {
            // Example: goal 5, at(7) gives progress 5 and done; at(-2) gives 0 and not done.
            int clamped = Math.max(0, Math.min(goal, newProgress));
            return new Quest(template, goal, clamped, clamped >= goal, points, essence, rank);
        }
    }

    private final CompoundTag root;

    /**
     * Setters write straight into the compound that of() attached to the player, with no separate
     * save step.
     */
    private PeriodicBoard(CompoundTag root) {
        this.root = root;
    }

    public static PeriodicBoard of(Player player) {
        CompoundTag persistent = player.getPersistentData();
        // Both levels are created and stored before being fetched, so root is the stored tag
        // rather than a detached empty one.
        if (!persistent.contains(Player.PERSISTED_NBT_TAG, Tag.TAG_COMPOUND)) {
            persistent.put(Player.PERSISTED_NBT_TAG, new CompoundTag());
        }
        CompoundTag persisted = persistent.getCompound(Player.PERSISTED_NBT_TAG);
        if (!persisted.contains(TAG, Tag.TAG_COMPOUND)) {
            CompoundTag fresh = new CompoundTag();
            // Stamps are seeded to NEVER so the first comparison with the current period index
            // always differs. The ended-day key is not seeded; endedDay() falls back to NEVER
            // instead.
            fresh.putLong(DAY, NEVER);
            fresh.putLong(WEEK, NEVER);
            fresh.putLong(REROLL, NEVER);
            persisted.put(TAG, fresh);
        }
        return new PeriodicBoard(persisted.getCompound(TAG));
    }

    /** The current period index stamp for {@code scope}. */
    public long period(PeriodicTemplate.Scope scope) {
        // Any scope other than DAILY maps to the weekly key.
        return root.getLong(scope == PeriodicTemplate.Scope.DAILY ? DAY : WEEK);
    }

    public void period(PeriodicTemplate.Scope scope, long index) {
        root.putLong(scope == PeriodicTemplate.Scope.DAILY ? DAY : WEEK, index);
    }

    public List<Quest> quests(PeriodicTemplate.Scope scope) {
        // A missing list reads as empty. Entries with unknown templates are skipped, so passing
        // this result back to put() removes them for good.
        ListTag list = root.getList(scope == PeriodicTemplate.Scope.DAILY ? DAILY : WEEKLY,
                Tag.TAG_COMPOUND);
        List<Quest> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            Quest quest = Quest.fromTag(list.getCompound(i));
            if (quest != null) {
                out.add(quest);
            }
        }
        return out;
    }

    /**
     * Replaces the whole list for the scope, keeping the given order.
     */
    public void put(PeriodicTemplate.Scope scope, List<Quest> quests) {
        ListTag list = new ListTag();
        for (Quest quest : quests) {
            list.add(quest.toTag());
        }
        root.put(scope == PeriodicTemplate.Scope.DAILY ? DAILY : WEEKLY, list);
    }

    public boolean bonusPaid(PeriodicTemplate.Scope scope) {
        return root.getBoolean(scope == PeriodicTemplate.Scope.DAILY ? DAILY_BONUS : WEEKLY_BONUS);
    }

    public void bonusPaid(PeriodicTemplate.Scope scope, boolean paid) {
        root.putBoolean(scope == PeriodicTemplate.Scope.DAILY ? DAILY_BONUS : WEEKLY_BONUS, paid);
    }

    /** The day-index of the player's last daily-quest reroll ({@link #NEVER} if none). */
    public long rerollDay() {
        // The contains check matters because a missing long reads as 0, which is a valid epoch
        // day.
        return root.contains(REROLL) ? root.getLong(REROLL) : NEVER;
    }

    public void rerollDay(long day) {
        root.putLong(REROLL, day);
    }

    /** The day-index the daily end-of-day bonus was last rolled for ({@link #NEVER} if none). */
    public long endedDay() {
        return root.contains(ENDED_DAY) ? root.getLong(ENDED_DAY) : NEVER;
    }

    /** Whether that day's completion status was "all dailies done". False when no roll was made. */
    public boolean endedDayDone() {
        return root.getBoolean(ENDED_DONE);
    }

    public void endedDay(long day, boolean done) {
        root.putLong(ENDED_DAY, day);
        root.putBoolean(ENDED_DONE, done);
    }

    /** Wipe all stored state and reset the period and reroll stamps to {@link #NEVER}. */
    public void clear() {
        // Keys are copied first, since removing while iterating the live key set would throw.
        for (String key : List.copyOf(root.getAllKeys())) {
            root.remove(key);
        }
        // Only these three are reseeded. Bonus flags and the ended-day entries read as false /
        // NEVER once absent.
        root.putLong(DAY, NEVER);
        root.putLong(WEEK, NEVER);
        root.putLong(REROLL, NEVER);
    }
}
