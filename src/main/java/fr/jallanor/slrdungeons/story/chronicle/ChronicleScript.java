package fr.jallanor.slrdungeons.story.chronicle;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * The Gate Chronicle's scripts.
 * <p>
 * A chapter is nothing more than an id and who says each line, in order. The text key
 * and the sound path of a line both derive from one {@code (chapter, index)} pair.
 */
public final class ChronicleScript {

    private ChronicleScript() {
    }

    /**
     * The voice a line is spoken in, with its colour.
     */
    public enum Speaker {
        /**
         * Colours are 24-bit 0xRRGGBB values with no alpha byte.
         */
        ARCHIVIST(0xE8C35A),
        SYSTEM(0x6FD8FF),
        BERU(0xB45CFF),
        DONGSOO(0xFF5A4A),
        LIU(0xF2D16B),
        REED(0x7FB2FF),
        SIDDHARTH(0x9BE37A),
        BELLION(0xA88BFF);

        private final int colour;

        Speaker(int colour) {
            this.colour = colour;
        }

        /** The lowercase id used in language keys. */
        public String id() {
            // Derived from the constant name using Locale.ROOT, so a default locale such as
            // Turkish cannot change the letters. For example, DONGSOO gives
            // chronicle.slrdungeons.speaker.dongsoo, so renaming a constant moves its key.
            return name().toLowerCase(Locale.ROOT);
        }

        /** The speaker's colour. */
        public int colour() {
            return this.colour;
        }

        /** Translation key for the speaker's name. */
        public String nameKey() {
            return "chronicle.slrdungeons.speaker." + this.id();
        }
    }

    /** Aliases for the speakers used in the chapter table below. */
    private static final Speaker ARCHIVIST = Speaker.ARCHIVIST;
    private static final Speaker SYSTEM = Speaker.SYSTEM;
    private static final Speaker BERU = Speaker.BERU;
    private static final Speaker DONGSOO = Speaker.DONGSOO;
    private static final Speaker LIU = Speaker.LIU;
    private static final Speaker REED = Speaker.REED;
    private static final Speaker SIDDHARTH = Speaker.SIDDHARTH;
    private static final Speaker BELLION = Speaker.BELLION;

    /**
     * Every chapter the Chronicle can play, each with the speaker of every line in order.
     * <p>
     * <b>Main</b> chapters belong to the main story; the others are specials.
     */
    public enum Chapter {
        // ── Main story ─────────────────────────────────────────────────────────
        OPENING("opening", true, ARCHIVIST, ARCHIVIST, ARCHIVIST, SYSTEM),
        /**
         * Each speaker argument is one line, in order. For example, FIRST_CLEAR has three lines,
         * keyed .1 to .3.
         */
        FIRST_CLEAR("first_clear", true, ARCHIVIST, ARCHIVIST, SYSTEM),
        RANK_D("rank_d", true, ARCHIVIST, ARCHIVIST, ARCHIVIST),
        RANK_C("rank_c", true, ARCHIVIST, ARCHIVIST, SYSTEM),
        RANK_B("rank_b", true, ARCHIVIST, ARCHIVIST, SYSTEM),
        RANK_A("rank_a", true, ARCHIVIST, ARCHIVIST, ARCHIVIST),
        RANK_S("rank_s", true, ARCHIVIST, ARCHIVIST, SYSTEM),
        BEYOND_S("beyond_s", true, SYSTEM, SYSTEM, ARCHIVIST),
        GOD("god", true, SYSTEM, SYSTEM, ARCHIVIST),
        MONARCH_FALLS("monarch_falls", true, ARCHIVIST, SYSTEM, ARCHIVIST),

        // ── Specials ───────────────────────────────────────────────────────────
        RED_GATE("red_gate", false, ARCHIVIST, ARCHIVIST),
        GOLDEN_GATE("golden_gate", false, ARCHIVIST, SYSTEM),
        INVASION("invasion", false, ARCHIVIST, ARCHIVIST),
        CAMP("camp", false, ARCHIVIST, ARCHIVIST),
        RED_MOON("red_moon", false, ARCHIVIST, SYSTEM, ARCHIVIST),
        JEJU_RISEN("jeju_risen", false, SYSTEM, ARCHIVIST, ARCHIVIST),
        JEJU_NEST("jeju_nest", false, ARCHIVIST, SYSTEM),

        BERU_WAKE("beru_wake", false, BERU, BERU),
        BERU_RAGE("beru_rage", false, BERU),
        BERU_FALLS("beru_falls", false, BERU, SYSTEM),
        BERU_ARISE("beru_arise", false, BERU, SYSTEM),

        DONGSOO_ARRIVES("dongsoo_arrives", false, DONGSOO, DONGSOO, DONGSOO),
        DONGSOO_KNEELS("dongsoo_kneels", false, DONGSOO, DONGSOO, SYSTEM),

        /**
         * The speaker may change from line to line; here each of the three lines has its own
         * voice.
         */
        NATIONALS_ARRIVE("nationals_arrive", false, LIU, REED, SIDDHARTH),
        NATIONALS_VICTORY("nationals_victory", false, REED),

        BELLION_ARRIVES("bellion_arrives", false, BELLION, BELLION, BELLION),
        BELLION_UNBOUND("bellion_unbound", false, BELLION),
        BELLION_KNEELS("bellion_kneels", false, BELLION, BELLION, SYSTEM),
        BELLION_SWORN("bellion_sworn", false, BELLION),

        CARTENON_CLOSED("cartenon_closed", false, ARCHIVIST, SYSTEM, ARCHIVIST);

        private final String id;
        private final boolean main;
        private final List<Speaker> speakers;

        /**
         * List.of copies the varargs into an immutable list and throws on a null speaker. Passing
         * no speakers would give a chapter of zero lines.
         */
        Chapter(String id, boolean main, Speaker... speakers) {
            this.id = id;
            this.main = main;
            this.speakers = List.of(speakers);
        }

        /** The stable id used in language keys and sound paths. */
        public String id() {
            // Text keys and sound paths all derive from this id, so changing it renames both sets
            // of resources at once.
            return this.id;
        }

        /** Whether this is a main-story chapter rather than a special. */
        public boolean main() {
            return this.main;
        }

        /** Number of lines. */
        public int lines() {
            return this.speakers.size();
        }

        /** The speaker of a line. */
        public Speaker speaker(int line) {
            // Not bounds-checked: a line below 0, or at or above lines(), throws
            // IndexOutOfBoundsException.
            return this.speakers.get(line);
        }

        /** Translation key for the chapter's title. */
        public String titleKey() {
            return "chronicle.slrdungeons." + this.id + ".title";
        }

        /** Translation key for the hint shown while the chapter is not yet heard. */
        public String hintKey() {
            return "chronicle.slrdungeons." + this.id + ".hint";
        }

        /** The translation key for line {@code line} (0-based): a flat
         *  {@code chronicle.slrdungeons.<chapter>.<n>}. */
        public String lineKey(int line) {
            // Takes a 0-based index and writes a 1-based number. For example, line 0 of opening is
            // chronicle.slrdungeons.opening.1.
            return "chronicle.slrdungeons." + this.id + "." + (line + 1);
        }

        /** The sound path for line {@code line} (0-based) in one language:
         *  {@code chronicle.<chapter>.<n>.<fr|en>}. */
        public String soundPath(int line, boolean french) {
            // Uses the same 1-based numbering as lineKey. For example, soundPath(2, true) on
            // first_clear gives chronicle.first_clear.3.fr, and false always picks .en.
            return "chronicle." + this.id + "." + (line + 1) + (french ? ".fr" : ".en");
        }

        /** Look a chapter up by id. */
        public static Optional<Chapter> byId(@Nullable String id) {
            // A null id gives empty rather than throwing. Otherwise this returns the first chapter
            // whose id equals it exactly, case included.
            if (id != null) {
                for (Chapter chapter : values()) {
                    if (chapter.id.equals(id)) {
                        return Optional.of(chapter);
                    }
                }
            }
            return Optional.empty();
        }
    }
}
