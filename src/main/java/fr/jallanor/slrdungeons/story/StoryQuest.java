/*
 * Defines the fixed, ordered story path as an unmodifiable list of quest records, built once when
 * the class initialises and never changed afterwards. Each record pairs a chapter and a goal with
 * an optional rank or target aim, a required count and a point value. Callers read the path by
 * position through at(), by id through byId(), or whole through all(), while the record and its
 * chapter derive their translation keys from their id strings.
 */
package fr.jallanor.slrdungeons.story;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The deeds that carry a hunter along the story path.
 * <p>
 * A quest names a {@link StoryGoal deed}, an optional aim ({@code rank}, {@code target})
 * and how many times it must happen, along with the points it is worth.
 */
public record StoryQuest(String id, StoryQuest.StoryChapter chapter, StoryGoal goal,
                         @Nullable DungeonRank rank, @Nullable String target, int required, int points) {

    /**
     * The plot lines of the path, grouping the deeds that belong together.
     */
    public enum StoryChapter {
        /**
         * Each constant carries its lowercase id by hand, and nameKey() builds its key from that
         * id. For THE_DOUBLE_DUNGEON the key is "chapter.slrdungeons.the_double_dungeon".
         */
        AWAKENING("awakening"),
        THE_WEAKEST("the_weakest"),
        LICENCE("licence"),
        PROVING_GROUND("proving_ground"),
        THE_DOUBLE_DUNGEON("the_double_dungeon"),
        THE_ARMY("the_army"),
        RED_GATES("red_gates"),
        JEJU("jeju"),
        THE_MONARCH("the_monarch"),
        THE_COURT("the_court"),
        LEGACY("legacy");

        private final String id;

        StoryChapter(String id) {
            this.id = id;
        }

        public String id() {
            return this.id;
        }

        /** Translation key for the chapter's name. */
        public String nameKey() {
            // The key is built from the stored id, not from name(), so renaming a constant leaves
            // its language key unchanged.
            return "chapter.slrdungeons." + this.id;
        }
    }

    /** Translation key for the quest's name. */
    public String nameKey() {
        // The key is built from the record's id. For "first_blood" it is
        // "quest.slrdungeons.first_blood.name", and tellKey() gives the same key ending in
        // ".tell".
        return "quest.slrdungeons." + this.id + ".name";
    }

    /** Translation key for the quest's telling. */
    public String tellKey() {
        return "quest.slrdungeons." + this.id + ".tell";
    }

    /**
     * Initialised by build() while the class loads, so every lookup below sees the finished path
     * and build() runs only once.
     */
    private static final List<StoryQuest> ALL = build();

    /** The whole path, in the order a hunter walks it. Never empty. */
    public static List<StoryQuest> all() {
        // Returns the same read-only list each time. A caller that tries add or remove gets
        // UnsupportedOperationException.
        return ALL;
    }

    /** The number of deeds on the path. */
    public static int count() {
        // The size is also the first step that at() treats as outside the path.
        return ALL.size();
    }

    /**
     * The deed at {@code step}, or empty when the step is outside the path.
     */
    public static Optional<StoryQuest> at(int step) {
        // Both bounds are checked, so a negative step or one equal to count() gives empty instead
        // of throwing. at(0) is first_blood, and at(count() - 1) is the last Legacy deed.
        return step >= 0 && step < ALL.size() ? Optional.of(ALL.get(step)) : Optional.empty();
    }

    /** The deed with this id, if one of that name is on the path. */
    public static Optional<StoryQuest> byId(String id) {
        // A linear scan in path order, so if two rows shared an id the earlier one would win;
        // build() does not check ids for uniqueness. A null id matches nothing, because
        // String.equals(null) is false, so the result is empty.
        return ALL.stream().filter(q -> q.id().equals(id)).findFirst();
    }

    /**
     * A short alias for the record constructor that keeps each table row below on one line.
     */
    private static StoryQuest q(String id, StoryChapter chapter, StoryGoal goal,
                                @Nullable DungeonRank rank, @Nullable String target,
                                int required, int points) {
        return new StoryQuest(id, chapter, goal, rank, target, required, points);
    }

    /**
     * The order of the add calls below is the path order. A quest's index in the list is the step
     * that at() uses, so inserting or moving a row shifts the step of every later quest.
     */
    private static List<StoryQuest> build() {
        List<StoryQuest> out = new ArrayList<>();

        // ── Awakening ──────────────────────────────────────────────────────────
        StoryChapter c = StoryChapter.AWAKENING;
        // Rows read as id, chapter, goal, rank, target, required, points. A null rank or target
        // means the deed has no aim of that kind.
        out.add(q("first_blood", c, StoryGoal.SLAY, DungeonRank.E, null, 10, 40));
        out.add(q("something_watched", c, StoryGoal.CULL, DungeonRank.E, null, 3, 80));
        out.add(q("the_first_door", c, StoryGoal.CLEAR, DungeonRank.E, null, 1, 100));
        out.add(q("a_name_of_your_own", c, StoryGoal.HUNT, DungeonRank.E, null, 1, 120));
        out.add(q("still_standing", c, StoryGoal.FLAWLESS, DungeonRank.E, null, 1, 140));
        out.add(q("read_the_room", c, StoryGoal.SWIFT, DungeonRank.E, null, 420, 160));

        // ── The Weakest ────────────────────────────────────────────────────────
        c = StoryChapter.THE_WEAKEST;
        out.add(q("deeper_in", c, StoryGoal.UNTOUCHED, DungeonRank.D, null, 40, 170));
        out.add(q("what_grows_in_the_walls", c, StoryGoal.HARVEST, DungeonRank.D, null, 6, 170));
        out.add(q("horns_down", c, StoryGoal.HUNT, DungeonRank.D, null, 2, 190));
        out.add(q("worth_the_walk", c, StoryGoal.FLAWLESS, DungeonRank.D, null, 1, 210));
        // Goals that are not tied to a dungeon pass null for both rank and target.
        out.add(q("a_better_knife", c, StoryGoal.COLLECT, null, null, 2, 220));
        out.add(q("what_the_stone_says", c, StoryGoal.LEARN, null, null, 1, 240));

        // ── Licence ────────────────────────────────────────────────────────────
        c = StoryChapter.LICENCE;
        out.add(q("rank_up", c, StoryGoal.RANK, null, null, 3, 260));
        out.add(q("paper_and_blood", c, StoryGoal.CLEAR, DungeonRank.C, null, 1, 280));
        out.add(q("the_market_opens", c, StoryGoal.TRADE, null, null, 1, 200));
        out.add(q("carry_a_name", c, StoryGoal.BEAR, null, null, 1, 260));
        out.add(q("thirty_and_counting", c, StoryGoal.SWIFT, DungeonRank.C, null, 480, 300));
        out.add(q("the_ones_they_lost", c, StoryGoal.PURGE, null, null, 5, 320));

        // ── Proving Ground ─────────────────────────────────────────────────────
        c = StoryChapter.PROVING_GROUND;
        out.add(q("worth_recruiting", c, StoryGoal.FLAWLESS, DungeonRank.C, null, 1, 340));
        out.add(q("the_hunters_hunted", c, StoryGoal.CHAMPION, null, null, 2, 380));
        out.add(q("a_seat_at_the_table", c, StoryGoal.RANK, null, null, 4, 400));
        out.add(q("their_best_room", c, StoryGoal.UNTOUCHED, DungeonRank.C, null, 25, 430));

        // ── The Double Dungeon ─────────────────────────────────────────────────
        c = StoryChapter.THE_DOUBLE_DUNGEON;
        out.add(q("a_wall_that_was_not", c, StoryGoal.CLEAR, DungeonRank.B, null, 1, 440));
        out.add(q("the_commandments", c, StoryGoal.TRIAL, null, null, 1, 460));
        out.add(q("do_not_kneel", c, StoryGoal.TRIAL, null, null, 3, 520));
        out.add(q("the_statue_of_god", c, StoryGoal.TRIAL, null, null, 4, 600));
        out.add(q("who_built_this", c, StoryGoal.TRIAL, null, null, 5, 700));

        // ── The Army ───────────────────────────────────────────────────────────
        c = StoryChapter.THE_ARMY;
        out.add(q("arise", c, StoryGoal.EXTRACT, null, null, 1, 300));
        out.add(q("a_second_pair_of_hands", c, StoryGoal.EXTRACT, null, null, 3, 340));
        // For PROMOTE the aim is carried in target as a plain string ("elite", "knight",
        // "general", "marshal") and the rank is left null.
        out.add(q("promoted_in_the_field", c, StoryGoal.PROMOTE, null, "elite", 1, 380));
        out.add(q("a_knight_of_your_own", c, StoryGoal.PROMOTE, null, "knight", 1, 460));
        out.add(q("a_standing_army", c, StoryGoal.SHADOWS_ONLY, DungeonRank.C, null, 1, 520));
        out.add(q("a_general", c, StoryGoal.PROMOTE, null, "general", 1, 620));
        out.add(q("the_full_set", c, StoryGoal.COLLECT, null, null, 6, 660));

        // ── Red Gates ──────────────────────────────────────────────────────────
        c = StoryChapter.RED_GATES;
        out.add(q("the_sky_went_wrong", c, StoryGoal.CRIMSON, null, null, 1, 480));
        out.add(q("nothing_here_is_normal", c, StoryGoal.ENDURE, null, null, 180, 540));
        // EXPEDITION also names its aim through target rather than a rank.
        out.add(q("the_road_in_the_storm", c, StoryGoal.EXPEDITION, null, "storm_highway", 1, 640));
        out.add(q("cut_the_head_off", c, StoryGoal.HUNT, DungeonRank.A, null, 3, 680));
        out.add(q("hold_the_line", c, StoryGoal.FLAWLESS, DungeonRank.A, null, 1, 690));
        out.add(q("put_them_away", c, StoryGoal.SOLO, DungeonRank.A, null, 1, 700));
        out.add(q("an_a_rank_name", c, StoryGoal.RANK, null, null, 5, 720));
        out.add(q("no_gate_left_open", c, StoryGoal.SWIFT, DungeonRank.A, null, 600, 780));

        // ── Jeju ───────────────────────────────────────────────────────────────
        c = StoryChapter.JEJU;
        out.add(q("the_island_falls", c, StoryGoal.SWARM, null, null, 1, 600));
        out.add(q("they_are_not_animals", c, StoryGoal.BESIEGED, null, null, 120, 680));
        out.add(q("into_the_mountain", c, StoryGoal.SWARM, null, null, 30, 760));
        out.add(q("break_the_nest", c, StoryGoal.SWARM, null, null, 60, 840));
        out.add(q("he_is_awake", c, StoryGoal.REGICIDE, null, null, 1, 1000));
        out.add(q("the_island_is_quiet", c, StoryGoal.CLEAR, DungeonRank.S, null, 1, 1050));

        // ── The Monarch ────────────────────────────────────────────────────────
        c = StoryChapter.THE_MONARCH;
        out.add(q("s_rank_at_last", c, StoryGoal.RANK, null, null, 6, 900));
        out.add(q("everything_they_have", c, StoryGoal.SHADOWS_ONLY, DungeonRank.S, null, 1, 1050));
        out.add(q("a_marshal", c, StoryGoal.PROMOTE, null, "marshal", 1, 1100));
        out.add(q("the_last_door", c, StoryGoal.EXPEDITION, null, "architect", 1, 1200));
        out.add(q("the_system_has_no_author", c, StoryGoal.AUTHORITY, null, null, 1, 2000));
        out.add(q("sovereign", c, StoryGoal.ASCEND, null, null, 7, 2500));

        // ── The Court ──────────────────────────────────────────────────────────
        c = StoryChapter.THE_COURT;
        out.add(q("a_seat_you_bought", c, StoryGoal.COURT, null, null, 1, 2700));
        out.add(q("everything_the_court_offers", c, StoryGoal.COURT, null, null, 6, 3200));

        // ── Legacy ─────────────────────────────────────────────────────────────
        c = StoryChapter.LEGACY;
        // The Legacy rows are the last on the path, so the final one here is what at(count() - 1)
        // returns.
        out.add(q("a_wound_worn_open", c, StoryGoal.SCARRED, DungeonRank.A, null, 30, 3400));
        out.add(q("the_wider_ledger", c, StoryGoal.CODEX, null, null, 12, 3600));
        out.add(q("the_colony_returns", c, StoryGoal.SWARM, null, null, 30, 3800));

        // The list is wrapped and the local reference is then dropped, so nothing else holds a
        // writable view of it.
        return Collections.unmodifiableList(out);
    }
}
