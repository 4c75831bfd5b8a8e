package fr.jallanor.slrdungeons.api;

import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerPlayer;

/**
 * The voice the soul speaks into, so that quests can hear the Hunter's deeds
 * without the Hunter ever knowing what is listening.
 *
 * <p>Every gameplay outcome of note is reported here as a {@link ServerPlayer}
 * ("who did it"), a signal ("what happened") and a given thing ("of what"),
 * plus an amount for the rare signal that counts more than one. Emitting is
 * cheap to add and silent when nothing is yet listening: a signal lands in the
 * void until a listener is plugged in.
 *
 * <p>The signals are the public contract of the quest engine. Renaming one
 * silently breaks every quest that listens to it, so they are constants rather
 * than loose strings.
 */
public final class QuestSignals {

    // --- Signals ---

    /** A Hunter found an item. */
    public static final String ITEM_FOUND = "item_found";
    /** A Hunter used an item. */
    public static final String ITEM_USED = "item_used";
    /** A Hunter crafted an item. */
    public static final String ITEM_CRAFTED = "item_crafted";
    /** A Hunter discovered a place. */
    public static final String PLACE_DISCOVERED = "place_discovered";
    /** A Hunter witnessed an event. */
    public static final String EVENT_WITNESSED = "event_witnessed";
    /** A Hunter won an event. */
    public static final String EVENT_WON = "event_won";
    /** A Hunter cleared a dungeon. */
    public static final String DUNGEON_CLEARED = "dungeon_cleared";
    /** A Hunter brought a boss down. */
    public static final String BOSS_SLAIN = "boss_slain";
    /** A Hunter rose to a new rank. */
    public static final String HUNTER_ROSE = "hunter_rose";
    /** A Hunter made a choice. */
    public static final String CHOICE_MADE = "choice_made";
    /** A Hunter rated a dungeon. */
    public static final String DUNGEON_RATED = "dungeon_rated";
    /** A Hunter reached a tower floor. */
    public static final String TOWER_FLOOR = "tower_floor";
    /** A Hunter reached a new prestige. */
    public static final String PRESTIGE = "prestige";
    /** A Hunter struck down a Monarch. */
    public static final String MONARCH_SLAIN = "monarch_slain";
    /** A Hunter helped win a raid. */
    public static final String RAID_WON = "raid_won";
    /** A Hunter claimed a bounty. */
    public static final String BOUNTY_CLAIMED = "bounty_claimed";
    /** A shadow of the Legion became a veteran. */
    public static final String SHADOW_VETERAN = "shadow_veteran";
    /** An expedition returned. */
    public static final String EXPEDITION_RETURNED = "expedition_returned";
    /** The Hunter rescued a Hunter. */
    public static final String HUNTER_RESCUED = "hunter_rescued";
    /** The Hunter completed a codex page. */
    public static final String CODEX_PAGE_DONE = "codex_page_done";
    /** The Hunter completed a periodic quest. */
    public static final String PERIODIC_QUEST_DONE = "periodic_quest_done";
    /** The Hunter passed a licence exam. */
    public static final String LICENCE_EXAM_PASSED = "licence_exam_passed";
    /** The Hunter completed a boss rush. */
    public static final String BOSS_RUSH_DONE = "boss_rush_done";
    /** The Hunter won a duel. */
    public static final String DUEL_WON = "duel_won";
    /** The Hunter survived a penalty. */
    public static final String PENALTY_SURVIVED = "penalty_survived";
    /** A shadow was exchanged. */
    public static final String SHADOW_EXCHANGED = "shadow_exchanged";
    /** The Hunter threw a grasp. */
    public static final String GRASP_THROWN = "grasp_thrown";
    /** The Hunter landed a stealth strike. */
    public static final String STEALTH_STRIKE = "stealth_strike";
    /** An extraction ended. */
    public static final String EXTRACTION_ENDED = "extraction_ended";
    /** The Hunter dodged. */
    public static final String DODGED = "dodged";
    /** The Hunter parried. */
    public static final String PARRIED = "parried";
    /** The Hunter broke a creature's posture. */
    public static final String POSTURE_BROKEN = "posture_broken";
    /** The Hunter landed a deathblow. */
    public static final String DEATHBLOW = "deathblow";
    /** An item was upgraded. */
    public static final String ITEM_UPGRADED = "item_upgraded";
    /** The Hunter completed a double dungeon. */
    public static final String DOUBLE_DUNGEON = "double_dungeon";
    /** The Hunter survived a Red Moon. */
    public static final String RED_MOON_SURVIVED = "red_moon_survived";
    /** The Hunter cleared a Cursed Gate. */
    public static final String CURSED_GATE_CLEARED = "cursed_gate_cleared";
    /** The Hunter defended a domain. */
    public static final String DOMAIN_DEFENDED = "domain_defended";
    /** The Hunter unlocked an achievement. */
    public static final String ACHIEVEMENT_UNLOCKED = "achievement_unlocked";
    /** The Hunter awakened a shrine. */
    public static final String SHRINE_AWAKENED = "shrine_awakened";
    /** The Hunter awakened a vestige. */
    public static final String VESTIGE_AWAKENED = "vestige_awakened";

    /**
     * Someone who hears the signals, if anyone does.
     */
    @FunctionalInterface
    public interface Listener {
        /**
         * @param hunter  the Hunter it concerns, never null
         * @param signal  one of the constants on {@link QuestSignals}
         * @param subject what it happened of, or null when it has no subject
         * @param amount  the amount carried by the signal
         */
        void hear(ServerPlayer hunter, String signal, @Nullable String subject, int amount);
    }

    /**
     * Copy-on-write lets emit walk a snapshot while listen runs on another thread or from inside a
     * listener, with no ConcurrentModificationException. A listener added during an emit is not
     * heard by that emit. Each add copies the array, which suits rare registration and frequent
     * emission.
     */
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    /** Signals already reported as broken, so a bad listener costs one line apiece. */
    private static final Set<String> COMPLAINED = ConcurrentHashMap.newKeySet();

    /**
     * Only static members; this class is never instantiated.
     */
    private QuestSignals() {}

    /** Adds an ear to the voice. */
    public static void listen(Listener listener) {
        // There is no duplicate check and no removal. A listener added twice hears every signal
        // twice, for as long as the server runs.
        LISTENERS.add(listener);
    }

    /**
     * Speaks one fact about a Hunter into the voice. Cheap and graceful:
     * nobody listening means it goes nowhere, and a listener that throws
     * cannot take the game's tick down with it - it is reported once and the
     * signal carries on to the rest.
     */
    public static void emit(@Nullable ServerPlayer hunter, String signal, @Nullable String subject, int amount) {
        // A null Hunter is dropped here, so listeners can rely on never receiving one.
        if (hunter == null || LISTENERS.isEmpty()) {
            return;
        }

        for (Listener listener : LISTENERS) {
            // Only RuntimeException is caught. An Error still escapes and skips every listener
            // after this one.
            try {
                // Listeners are heard in the order they were added, on the emitting thread.
                listener.hear(hunter, signal, subject, amount);
            } catch (RuntimeException problem) {
                // A quest on a crash loop must cost one line, not one per event.
                if (COMPLAINED.add(signal)) {
                    // The set is keyed by signal, not by listener. After any listener fails once
                    // on a signal, later failures on that signal by any listener are never logged.
                    // Nothing ever clears the set.
                    SlrLog.warn("a quest listener failed on signal {} ({}): {}",
                            signal, subject, problem.toString());
                }
            }
        }
    }

    /** Speaks one fact about a Hunter; shorthand for a deed done once. */
    public static void emit(@Nullable ServerPlayer hunter, String signal, @Nullable String subject) {
        // A deed done once carries an amount of 1.
        emit(hunter, signal, subject, 1);
    }
}
