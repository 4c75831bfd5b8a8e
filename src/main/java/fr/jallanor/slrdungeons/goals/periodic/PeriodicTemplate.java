/*
 * Defines the daily and weekly periodic quest templates. Each template holds a trigger, a pick
 * weight, an optional flag, goal and point formulas over quest rank and tier, and a fixed essence
 * reward. offerable filters templates for a hunter, weight gives each one's chance to be picked,
 * and roll builds a PeriodicBoard.Quest with its goal and points already worked out. Progress
 * flows through Trigger: creditKill handles kills and credit handles named signals, and each
 * returns the amount to add. byId maps a stored id string back to its template.
 */
package fr.jallanor.slrdungeons.goals.periodic;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.DungeonCodex;
import fr.jallanor.slrdungeons.quest.world.HunterSignals;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public enum PeriodicTemplate {

    /**
     * Arguments are id, text id, scope, trigger, weight, optional, goal formula, points formula,
     * essence. At rank 2 and tier 3, HUNT_RANK needs 8 + 3 = 11 kills and pays 30 + 16 + 18 = 64
     * points.
     */
    HUNT_RANK("hunt_rank", "hunt_rank", Scope.DAILY, Trigger.KILL_RANKED, 10, false,
            (r, t) -> 8 + t, (r, t) -> 30 + 8 * r + 6 * t, 1),
    HUNT_ELITE("hunt_elite", "hunt_elite", Scope.DAILY, Trigger.KILL_ELITE, 8, false,
            (r, t) -> 3 + t / 3, (r, t) -> 35 + 8 * r + 6 * t, 1),
    CLEAR_DUNGEONS("clear_dungeons", "clear_dungeons", Scope.DAILY, Trigger.CLEARED, 10, false,
            (r, t) -> 2, (r, t) -> 50 + 10 * r + 8 * t, 1),
    CLEAR_RANK("clear_rank", "clear_rank", Scope.DAILY, Trigger.CLEARED_RANKED, 7, false,
            (r, t) -> 1, (r, t) -> 60 + 12 * r + 8 * t, 2),
    SLAY_BOSS("slay_boss", "slay_boss", Scope.DAILY, Trigger.BOSS, 9, false,
            (r, t) -> 1 + t / 4, (r, t) -> 40 + 10 * r + 6 * t, 1),

    BOSS_DEATHLESS("boss_deathless", "boss_deathless", Scope.DAILY, Trigger.BOSS_DEATHLESS, 7, false,
            (r, t) -> 1, (r, t) -> 55 + 10 * r + 8 * t, 1),

    BOSS_SOLO("boss_solo", "boss_solo", Scope.DAILY, Trigger.BOSS_SOLO, 5, false,
            (r, t) -> 1, (r, t) -> 50 + 10 * r + 8 * t, 1),

    USE_ITEMS("use_items", "use_items", Scope.DAILY, Trigger.ITEM_USED, 2, true,
            (r, t) -> 2, (r, t) -> 35 + 6 * r + 5 * t, 1),
    FIND_FRAGMENT("find_fragment", "find_fragment", Scope.DAILY, Trigger.ITEM_FRAGMENT, 2, true,
            (r, t) -> 1, (r, t) -> 60 + 10 * r + 8 * t, 2),
    GRADE_A("grade_a", "grade_a", Scope.DAILY, Trigger.RATED_A, 2, true,
            (r, t) -> 1, (r, t) -> 60 + 12 * r + 8 * t, 2),
    EVENT_WIN("event_win", "event_win", Scope.DAILY, Trigger.EVENT, 2, true,
            (r, t) -> 1, (r, t) -> 80 + 12 * r + 10 * t, 2),
    TOWER_FLOOR("tower_floor", "tower_floor", Scope.DAILY, Trigger.TOWER, 2, true,
            (r, t) -> 3 + 2 * r, (r, t) -> 60 + 12 * r + 8 * t, 2),

    /**
     * Weekly ids carry a w_ prefix but reuse the daily text ids, so W_ELITES shows the same text
     * key as HUNT_ELITE.
     */
    W_HUNT_RANK("w_hunt_rank", "hunt_rank", Scope.WEEKLY, Trigger.KILL_RANKED, 10, false,
            (r, t) -> 100 + 10 * t, (r, t) -> 250 + 50 * r + 30 * t, 4),
    W_ELITES("w_elites", "hunt_elite", Scope.WEEKLY, Trigger.KILL_ELITE, 7, false,
            (r, t) -> 25 + 2 * t, (r, t) -> 260 + 50 * r + 30 * t, 4),
    W_CLEAR_DUNGEONS("w_clear_dungeons", "clear_dungeons", Scope.WEEKLY, Trigger.CLEARED, 10,
            false, (r, t) -> 7 + t / 3, (r, t) -> 300 + 50 * r + 30 * t, 5),
    W_CLEAR_RANK("w_clear_rank", "clear_rank", Scope.WEEKLY, Trigger.CLEARED_RANKED, 8, false,
            (r, t) -> 4, (r, t) -> 320 + 60 * r + 30 * t, 5),
    W_BOSSES("w_bosses", "slay_boss", Scope.WEEKLY, Trigger.BOSS, 9, false,
            (r, t) -> 8 + t / 2, (r, t) -> 280 + 50 * r + 30 * t, 4),
    W_DEATHLESS("w_deathless", "boss_deathless", Scope.WEEKLY, Trigger.BOSS_DEATHLESS, 7, false,
            (r, t) -> 4, (r, t) -> 320 + 60 * r + 30 * t, 5),
    /**
     * Counts completed quests reported by the periodic_quest_done signal, and only those whose
     * subject starts with "daily:".
     */
    W_DAILIES("w_dailies", "dailies", Scope.WEEKLY, Trigger.DAILIES, 6, false,
            (r, t) -> 12, (r, t) -> 350 + 50 * r + 30 * t, 5),
    W_CODEX("w_codex", "codex_page", Scope.WEEKLY, Trigger.CODEX, 5, false,
            (r, t) -> 1, (r, t) -> 300 + 60 * r + 30 * t, 5),
    W_EVENTS("w_events", "event_win", Scope.WEEKLY, Trigger.EVENT, 2, true,
            (r, t) -> 2, (r, t) -> 400 + 60 * r + 30 * t, 6),
    W_GRADE_S("w_grade_s", "grade_s", Scope.WEEKLY, Trigger.RATED_S, 2, true,
            (r, t) -> 2, (r, t) -> 380 + 60 * r + 30 * t, 6),
    W_RAID("w_raid", "raid", Scope.WEEKLY, Trigger.RAID, 2, true,
            (r, t) -> 1, (r, t) -> 420 + 60 * r + 30 * t, 6),
    W_TOWER("w_tower", "tower_floor", Scope.WEEKLY, Trigger.TOWER, 2, true,
            (r, t) -> 10 + 4 * r, (r, t) -> 380 + 60 * r + 30 * t, 6);

    public enum Scope {
        DAILY, WEEKLY;

        /**
         * Uses Locale.ROOT so the id stays "daily" or "weekly" whatever the server's default
         * locale is.
         */
        public String id() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }

    public enum Trigger {
        /**
         * A null signal makes credit() return 0 at once, so the two kill triggers gain progress
         * only through creditKill.
         */
        KILL_RANKED(null),
        KILL_ELITE(null),
        CLEARED("dungeon_cleared"),
        CLEARED_RANKED("dungeon_cleared"),
        BOSS("boss_slain"),
        BOSS_DEATHLESS("boss_slain"),
        BOSS_SOLO("boss_slain"),
        ITEM_USED("item_used"),
        ITEM_FRAGMENT("item_found"),
        RATED_A("dungeon_rated"),
        RATED_S("dungeon_rated"),
        EVENT("event_won"),
        TOWER("tower_floor"),
        RAID("raid_won"),
        CODEX("codex_page_done"),

        DAILIES("periodic_quest_done");

        @Nullable
        private final String signal;

        Trigger(@Nullable String signal) {
            this.signal = signal;
        }

        @Nullable
        public String signal() {
            return signal;
        }

        /**
         * Only TOWER answers true.
         */
        public boolean keepsHighest() {
            return this == TOWER;
        }

        /**
         * KILL_RANKED gives 1 when the creature's numeric rank is at least the quest rank: quest
         * rank 3 with a rank-4 creature gives 1, and with a rank-2 creature gives 0. KILL_ELITE
         * ignores rank and counts elites and mini-bosses.
         */
        public int creditKill(int questRank, DungeonRank creatureRank, MobTier tier) {
            return switch (this) {
                case KILL_RANKED -> creatureRank.numeric() >= questRank ? 1 : 0;
                case KILL_ELITE -> tier == MobTier.ELITE || tier == MobTier.MINI_BOSS ? 1 : 0;
                default -> 0;
            };
        }

        public int credit(int questRank, ServerPlayer hunter, String heard,
                          @Nullable String subject, int amount) {
            // Several triggers share a signal, for example all three BOSS variants listen to
            // boss_slain, so the signal match alone does not settle credit; the switch below adds
            // each trigger's own check.
            if (signal == null || !signal.equals(heard) || amount <= 0) {
                return 0;
            }
            return switch (this) {
                // These pass the reported amount through unchanged.
                case CLEARED, BOSS, EVENT, TOWER, RAID, CODEX -> amount;
                case CLEARED_RANKED -> {
                    // A missing moment for this hunter, signal and subject gives no credit.
                    HunterSignals.Moment moment = HunterSignals.moment(hunter, heard, subject);
                    yield moment != null && moment.rank().numeric() >= questRank ? amount : 0;
                }
                case BOSS_DEATHLESS -> {
                    HunterSignals.Moment moment = HunterSignals.moment(hunter, heard, subject);
                    // Credits only a boss kill that was watched and had zero deaths recorded.
                    yield moment != null && moment.watched() && moment.deaths() == 0 ? amount : 0;
                }
                case BOSS_SOLO -> {
                    HunterSignals.Moment moment = HunterSignals.moment(hunter, heard, subject);
                    // Credits only when the moment shows exactly one credited participant.
                    yield moment != null && moment.credited() == 1 ? amount : 0;
                }
                // Only item ids in the slrdungeons namespace count, for example "slrdungeons:x"; a
                // null subject gives 0.
                case ITEM_USED -> subject != null && subject.startsWith("slrdungeons:") ? amount : 0;
                case ITEM_FRAGMENT -> MAP_FRAGMENT.equals(subject) ? amount : 0;
                // An S grade also satisfies the A quest. Both rating cases return 1 rather than
                // amount, so one rated run adds at most one.
                case RATED_A -> grade(subject).startsWith("S") || grade(subject).startsWith("A") ? 1 : 0;
                case RATED_S -> grade(subject).startsWith("S") ? 1 : 0;
                case DAILIES -> subject != null && subject.startsWith("daily:") ? 1 : 0;
                default -> 0;
            };
        }

        /**
         * Takes the text after the last colon, trimmed and upper-cased, so "run: a " gives "A". A
         * null subject or one without a colon gives "", which neither rating case accepts.
         */
        private static String grade(@Nullable String subject) {
            if (subject == null) {
                return "";
            }
            int colon = subject.lastIndexOf(':');
            return colon < 0 ? "" : subject.substring(colon + 1).trim().toUpperCase(java.util.Locale.ROOT);
        }
    }

    /**
     * Formula mapping quest rank and tier to a goal or a point value; the result is clamped by
     * goalAt and pointsAt.
     */
    @FunctionalInterface
    interface Scale {
        int at(int rank, int tier);
    }

    private final String id;
    private final String textId;
    private final Scope scope;
    private final Trigger trigger;
    /**
     * Relative chance of being picked; read through weight(boolean).
     */
    private final int weight;
    private final boolean optional;
    private final Scale goal;
    private final Scale points;
    private final int essence;

    PeriodicTemplate(String id, String textId, Scope scope, Trigger trigger, int weight,
                     boolean optional, Scale goal, Scale points, int essence) {
        this.id = id;
        this.textId = textId;
        this.scope = scope;
        this.trigger = trigger;
        this.weight = weight;
        this.optional = optional;
        this.goal = goal;
        this.points = points;
        this.essence = essence;
    }

    public String id() {
        return id;
    }

    public String textKey() {
        return "goals.slrdungeons.quest." + textId;
    }

    public Scope scope() {
        return scope;
    }

    public Trigger trigger() {
        return trigger;
    }

    public boolean optional() {
        return optional;
    }

    public int essence() {
        return essence;
    }

    /**
     * Clamps to at least 1, so a formula can never produce a zero or negative goal.
     */
    public int goalAt(int rank, int tier) {
        return Math.max(1, goal.at(rank, tier));
    }

    /**
     * Applies the same floor of 1 to the points reward.
     */
    public int pointsAt(int rank, int tier) {
        return Math.max(1, points.at(rank, tier));
    }

    /**
     * Optional templates triple their weight when heard is true, so EVENT_WIN goes from 2 to 6.
     * Non-optional weights never change.
     */
    public int weight(boolean heard) {
        return optional && heard ? weight * 3 : weight;
    }

    /**
     * The fragment quest needs the NEW_ITEM_DROPS rule on and no map fragment flag in the player's
     * saved data. Event quests need at least one event rule enabled, with true passed as each
     * default. The codex quest needs fewer distinct clears than dungeons at or below the quest
     * rank. Every other trigger is always offerable.
     */
    public boolean offerable(ServerPlayer hunter, int rank) {
        ServerLevel level = hunter.serverLevel();
        return switch (trigger) {
            case ITEM_FRAGMENT -> level.getGameRules().getBoolean(SlrGameRules.NEW_ITEM_DROPS)
                    && !persisted(hunter).getCompound(ITEMS_FOUND).getBoolean(MAP_FRAGMENT);
            case EVENT -> SlrGameRules.enabled(level, SlrGameRules.GOLDEN_GATES, true)
                    || SlrGameRules.enabled(level, SlrGameRules.SURPRISE_RED_GATES, true)
                    || SlrGameRules.enabled(level, SlrGameRules.ESCAPEE_CAMPS, true)
                    || SlrGameRules.enabled(level, SlrGameRules.INVASIONS, true)
                    || SlrGameRules.enabled(level, SlrGameRules.RED_MOON, true);
            case CODEX -> {
                DungeonRank ceiling = DungeonRank.fromNumeric(rank);
                yield DungeonCodex.distinctClearedUpTo(hunter, ceiling) < DungeonCodex.countUpTo(ceiling);
            }
            default -> true;
        };
    }

    public PeriodicBoard.Quest roll(int rank, int tier) {
        // New quests start with progress 0 and false in the fourth argument, and they keep the
        // rank they were rolled at.
        return new PeriodicBoard.Quest(this, goalAt(rank, tier), 0, false, pointsAt(rank, tier), essence, rank);
    }

    @Nullable
    public static PeriodicTemplate byId(String id) {
        for (PeriodicTemplate template : values()) {
            if (template.id.equals(id)) {
                return template;
            }
        }
        return null;
    }

    private static final String ITEMS_FOUND = "slrdungeons_items_found";
    private static final String MAP_FRAGMENT = "slrdungeons:map_fragment";

    /**
     * getCompound returns an empty tag when the key is absent, so a player with no saved data
     * reads every flag as false.
     */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        return data.getCompound("PlayerPersisted");
    }
}
