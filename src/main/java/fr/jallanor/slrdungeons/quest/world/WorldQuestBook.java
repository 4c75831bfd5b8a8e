/*
 * Builds the fixed catalogue of world quests once, when the class loads. build() creates every
 * definition in declaration order, and index() keys them by id in a LinkedHashMap, throwing on a
 * repeated id. ALL is copied from that map, so all() lists quests in the same order that byId()
 * looks them up from. Both collections are unmodifiable and are complete before any caller can
 * reach them. Item and event names are shared string constants, and the local band variable is
 * reassigned at each section header, so each quest belongs to the band of the section it is
 * written under.
 */
package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The quests of the whole ladder, grouped by world band.
 */
public final class WorldQuestBook {

    /* ----------------------------------------------------------------- items */

    static final String MANA_DRAUGHT = "mana_draught";
    /**
     * Bare item names are used as they are for gives, takes, holding, deliver and item rewards. In
     * build(), only deed targets of the item_used and item_found kinds get the namespace through
     * ns().
     */
    static final String RETURN_SCROLL = "return_scroll";
    static final String AWAKENING_STONE = "awakening_stone";
    static final String GOLDEN_KEY = "golden_key";
    static final String GATE_ESSENCE = "gate_essence";
    static final String SEALED_LETTER = "sealed_letter";
    static final String MAP_FRAGMENT = "map_fragment";
    static final String STRANGE_CRYSTAL = "strange_crystal";

    /**
     * Each relic is paid exactly once in the book, through Reward.relic: ember heart by the keep
     * choice of wq_famous_favour, frost eye by wq_not_a_scratch, iron will by wq_trophy and
     * hunter's eye by wq_golden_hour.
     */
    static final String RELIC_EMBER_HEART = "relic_ember_heart";
    static final String RELIC_FROST_EYE = "relic_frost_eye";
    static final String RELIC_IRON_WILL = "relic_iron_will";
    static final String RELIC_HUNTERS_EYE = "relic_hunters_eye";

    /* ---------------------------------------------------------------- events */

    static final String GOLDEN_GATE = "golden_gate";
    /**
     * Event names are passed unprefixed as event_won targets, unlike the item targets that go
     * through ns().
     */
    static final String SURPRISE_RED_GATE = "surprise_red_gate";
    static final String ESCAPEE_CAMP = "escapee_camp";
    static final String INVASION = "invasion";
    static final String RED_MOON = "red_moon";

    /* --------------------------------------------------------------- the book */

    private static final Map<String, WorldQuest> BY_ID = index(build());
    /**
     * This field must stay below BY_ID because static fields initialise top to bottom; placed
     * above it, BY_ID would still be null here and class loading would fail. Copying the
     * LinkedHashMap's values keeps build() order, and List.copyOf yields an unmodifiable list.
     */
    private static final List<WorldQuest> ALL = List.copyOf(BY_ID.values());

    /**
     * No instances are made: everything is static and fixed at class load.
     */
    private WorldQuestBook() {
    }

    /**
     * Returns the one shared list on every call; it cannot be modified, so callers need not copy
     * it.
     */
    public static List<WorldQuest> all() {
        return ALL;
    }

    /**
     * A null id short-circuits to empty without touching the map. An unknown id also gives empty,
     * because get returns null and ofNullable wraps that.
     */
    public static Optional<WorldQuest> byId(String id) {
        return Optional.ofNullable(id == null ? null : BY_ID.get(id));
    }

    /** Index the quests, refusing a book with two quests of the same name. */
    private static Map<String, WorldQuest> index(List<WorldQuest> quests) {
        // LinkedHashMap keeps insertion order, which is what lets ALL follow build() order.
        Map<String, WorldQuest> out = new LinkedHashMap<>();
        for (WorldQuest quest : quests) {
            // put returns the quest already stored under that id, so a non-null result means a
            // repeated id. Because this runs in the static initialiser, the exception stops the
            // class from loading instead of letting the later quest replace the earlier one.
            if (out.put(quest.id(), quest) != null) {
                throw new IllegalStateException("two world quests are called " + quest.id());
            }
        }
        // Only the read-only view leaves this method, so the index cannot change after loading.
        return Collections.unmodifiableMap(out);
    }

    /**
     * Prefixes the mod namespace, e.g. ns(GOLDEN_KEY) gives slrdungeons:golden_key. In build() it
     * is applied only to item_used and item_found deed targets.
     */
    private static String ns(String item) {
        return "slrdungeons:" + item;
    }

    private static List<WorldQuest.Stack> one(String item) {
        return List.of(new WorldQuest.Stack(item, 1));
    }

    /**
     * Quests are appended in the order written, which becomes the order of all(). The list is
     * mutable, but only index() reads it.
     */
    private static List<WorldQuest> build() {
        List<WorldQuest> out = new ArrayList<>();

        /* ---- E-D ------------------------------------------------------- */

        WorldBand band = WorldBand.E_D;
        // Every definition follows the same chain: builder(id, band, giver, rank, number), then
        // optional after, foundBy or famous calls, then the deed, then either pays with fixed
        // rewards or one or more choice calls. Deed.of pairs a kind with a target; here the target
        // is null and the deed is narrowed by rank and when.
        out.add(WorldQuest.builder("wq_drill", band, WorldGiver.INSTRUCTOR, DungeonRank.E, 0)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.E)
                        .when(WorldQuest.Condition.FLAWLESS))
                .pays(WorldQuest.Reward.points(60), WorldQuest.Reward.item(MANA_DRAUGHT, 2))
                .build());

        // gives hands over one SEALED_LETTER and takes asks for it back. Each of the two choices
        // names its own giver. Their names, return and sell, are what later after strings join to
        // this id with a colon, as in wq_sealed_letter:return.
        out.add(WorldQuest.builder("wq_sealed_letter", band, WorldGiver.INSTRUCTOR, DungeonRank.E, 5)
                .after("wq_drill")
                .gives(SEALED_LETTER, 1)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.D))
                .takes(SEALED_LETTER, 1)
                .choice("return", WorldGiver.INSTRUCTOR, List.of(),
                        WorldQuest.Reward.points(100), WorldQuest.Reward.item(RETURN_SCROLL, 2))
                .choice("sell", WorldGiver.QUARTERMASTER, List.of(),
                        WorldQuest.Reward.points(40), WorldQuest.Reward.item(GOLDEN_KEY, 1))
                .build());

        /* Unlocks only after the letter was returned to the instructor. */
        out.add(WorldQuest.builder("wq_instructor_trust", band, WorldGiver.INSTRUCTOR, DungeonRank.D, 12)
                .after("wq_sealed_letter:return")
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.D)
                        .when(WorldQuest.Condition.SOLO))
                .pays(WorldQuest.Reward.points(140), WorldQuest.Reward.item(MANA_DRAUGHT, 3),
                        WorldQuest.Reward.item(RETURN_SCROLL, 1))
                .build());

        // This is the other branch of the letter. Its deed targets the namespaced golden key,
        // which is the item the sell choice pays, while wq_instructor_trust above follows return.
        out.add(WorldQuest.builder("wq_quartermaster_errand", band, WorldGiver.QUARTERMASTER, DungeonRank.D, 12)
                .after("wq_sealed_letter:sell")
                .deed(WorldQuest.Deed.of("item_used", ns(GOLDEN_KEY)))
                .pays(WorldQuest.Reward.points(120), WorldQuest.Reward.item(GATE_ESSENCE, 4))
                .build());

        // This quest has no after or foundBy call. deliver takes the bare item name and a count,
        // here 3 essence, one fewer than the 4 that wq_quartermaster_errand pays.
        out.add(WorldQuest.builder("wq_essence_run", band, WorldGiver.QUARTERMASTER, DungeonRank.E, 8)
                .deed(WorldQuest.Deed.deliver(GATE_ESSENCE, 3))
                .pays(WorldQuest.Reward.points(80), WorldQuest.Reward.item(MANA_DRAUGHT, 2))
                .build());

        // The same RED_MOON event later both reveals and drives wq_red_moon_harvest in the C-B
        // band.
        out.add(WorldQuest.builder("wq_red_moon_watch", band, WorldGiver.INSTRUCTOR, DungeonRank.E, 5)
                .deed(WorldQuest.Deed.of("event_won", RED_MOON))
                .pays(WorldQuest.Reward.points(110), WorldQuest.Reward.item(MANA_DRAUGHT, 2),
                        WorldQuest.Reward.item(GATE_ESSENCE, 2))
                .build());

        // As a HIDDEN quest it carries a foundBy deed, and its deed adds holding with the bare
        // crystal name. The crush choice passes null as giver while study names the instructor;
        // study is the branch wq_crystal_study waits on.
        out.add(WorldQuest.builder("wq_strange_crystal", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("item_found", ns(STRANGE_CRYSTAL)))
                .deed(WorldQuest.Deed.of("boss_slain", null).holding(STRANGE_CRYSTAL))
                .takes(STRANGE_CRYSTAL, 1)
                .choice("study", WorldGiver.INSTRUCTOR, List.of(),
                        WorldQuest.Reward.points(120), WorldQuest.Reward.item(MANA_DRAUGHT, 2))
                .choice("crush", null, List.of(), WorldQuest.Reward.item(AWAKENING_STONE, 1))
                .build());

        /* shrines and vestiges */

        out.add(WorldQuest.builder("wq_shrine_pilgrim", band, WorldGiver.INSTRUCTOR, DungeonRank.E, 0)
                .deed(WorldQuest.Deed.of("shrine_awakened", null).times(3))
                .pays(WorldQuest.Reward.points(110), WorldQuest.Reward.item(MANA_DRAUGHT, 2),
                        WorldQuest.Reward.item(GATE_ESSENCE, 1))
                .build());

        // Six hidden quests share this shape. foundBy matches a place_discovered target made of a
        // prefix and :*, and the deed's target is @ followed by the quest's own id. The prefix
        // does not always repeat the id: wq_shrine_seal is found by shrine_sealed:*.
        out.add(WorldQuest.builder("wq_shrine_warden", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_warden:*"))
                .deed(WorldQuest.Deed.of("shrine_awakened", "@wq_shrine_warden"))
                .pays(WorldQuest.Reward.points(90), WorldQuest.Reward.item(MANA_DRAUGHT, 1))
                .build());

        // The same @ form as above, with its own prefix and rewards.
        out.add(WorldQuest.builder("wq_shrine_offering", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_offering:*"))
                .deed(WorldQuest.Deed.of("shrine_awakened", "@wq_shrine_offering"))
                .pays(WorldQuest.Reward.points(80), WorldQuest.Reward.item(RETURN_SCROLL, 1))
                .build());

        // Here the prefix is shrine_sealed, not shrine_seal.
        out.add(WorldQuest.builder("wq_shrine_seal", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_sealed:*"))
                .deed(WorldQuest.Deed.of("shrine_awakened", "@wq_shrine_seal"))
                .pays(WorldQuest.Reward.points(100), WorldQuest.Reward.item(GATE_ESSENCE, 2))
                .build());

        // Vestige quests switch the deed kind to vestige_awakened but keep the shrine_ prefix and
        // the @ target.
        out.add(WorldQuest.builder("wq_vestige_stele", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_stele:*"))
                .deed(WorldQuest.Deed.of("vestige_awakened", "@wq_vestige_stele"))
                .pays(WorldQuest.Reward.points(70), WorldQuest.Reward.item(GATE_ESSENCE, 1))
                .build());

        // This is the only vestige quest that pays two kinds of item.
        out.add(WorldQuest.builder("wq_vestige_breach", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_breach:*"))
                .deed(WorldQuest.Deed.of("vestige_awakened", "@wq_vestige_breach"))
                .pays(WorldQuest.Reward.points(100), WorldQuest.Reward.item(MANA_DRAUGHT, 1),
                        WorldQuest.Reward.item(RETURN_SCROLL, 1))
                .build());

        // The last of the six place-found quests in this band.
        out.add(WorldQuest.builder("wq_vestige_camp", band, WorldGiver.HIDDEN, DungeonRank.E, 0)
                .foundBy(WorldQuest.Deed.of("place_discovered", "shrine_camp:*"))
                .deed(WorldQuest.Deed.of("vestige_awakened", "@wq_vestige_camp"))
                .pays(WorldQuest.Reward.points(70), WorldQuest.Reward.item(MANA_DRAUGHT, 1))
                .build());

        /* ---- C-B ------------------------------------------------------- */

        band = WorldBand.C_B;
        // Follows the study choice of wq_strange_crystal. within(900) adds a bound to the clear;
        // the book uses the same call with 600, 900 and 1200.
        out.add(WorldQuest.builder("wq_crystal_study", band, WorldGiver.INSTRUCTOR, DungeonRank.C, 25)
                .after("wq_strange_crystal:study")
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.C).within(900))
                .pays(WorldQuest.Reward.points(220), WorldQuest.Reward.item(AWAKENING_STONE, 1))
                .build());

        // Found by using a map fragment, it takes 3 of them on completion. In this book, the
        // fragment is paid only by the spare choice of wq_escapee_camp, one at a time.
        out.add(WorldQuest.builder("wq_map_fragments", band, WorldGiver.HIDDEN, DungeonRank.C, 25)
                .foundBy(WorldQuest.Deed.of("item_used", ns(MAP_FRAGMENT)))
                .deed(WorldQuest.Deed.of("event_won", GOLDEN_GATE))
                .takes(MAP_FRAGMENT, 3)
                .pays(WorldQuest.Reward.points(220), WorldQuest.Reward.item(GOLDEN_KEY, 1))
                .build());

        // Revealed by the same golden gate win that wq_map_fragments asks for as its deed, but its
        // own deed is a flawless rank B clear.
        out.add(WorldQuest.builder("wq_golden_hour", band, WorldGiver.HIDDEN, DungeonRank.C, 30)
                .foundBy(WorldQuest.Deed.of("event_won", GOLDEN_GATE))
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.B)
                        .when(WorldQuest.Condition.FLAWLESS))
                .pays(WorldQuest.Reward.points(280), WorldQuest.Reward.relic(RELIC_HUNTERS_EYE))
                .build());

        /* quests carried by world events */

        out.add(WorldQuest.builder("wq_escapee_camp", band, WorldGiver.HIDDEN, DungeonRank.C, 25)
                .foundBy(WorldQuest.Deed.of("place_discovered", "escapee_camp:*"))
                .deed(WorldQuest.Deed.of("event_won", ESCAPEE_CAMP))
                .choice("spare", null, List.of(),
                        WorldQuest.Reward.points(120), WorldQuest.Reward.item(GATE_ESSENCE, 3),
                        WorldQuest.Reward.item(MAP_FRAGMENT, 1))
                .choice("finish", null, List.of(),
                        WorldQuest.Reward.points(200), WorldQuest.Reward.item(AWAKENING_STONE, 1))
                .build());

        // Follows the spare choice. Here the @ target names another quest, wq_escapee_camp, rather
        // than this quest's own id.
        out.add(WorldQuest.builder("wq_chiefs_gate", band, WorldGiver.HIDDEN, DungeonRank.C, 25)
                .after("wq_escapee_camp:spare")
                .deed(WorldQuest.Deed.of("dungeon_cleared", "@wq_escapee_camp"))
                .pays(WorldQuest.Reward.points(260), WorldQuest.Reward.item(RETURN_SCROLL, 2),
                        WorldQuest.Reward.item(GATE_ESSENCE, 2))
                .build());

        // The finish branch wins the ESCAPEE_CAMP event again and pays the iron will relic.
        out.add(WorldQuest.builder("wq_trophy", band, WorldGiver.HIDDEN, DungeonRank.C, 25)
                .after("wq_escapee_camp:finish")
                .deed(WorldQuest.Deed.of("event_won", ESCAPEE_CAMP))
                .pays(WorldQuest.Reward.points(240), WorldQuest.Reward.relic(RELIC_IRON_WILL))
                .build());

        // foundBy and deed name the same event; times(2) sets the count the deed needs.
        out.add(WorldQuest.builder("wq_red_moon_harvest", band, WorldGiver.HIDDEN, DungeonRank.C, 25)
                .foundBy(WorldQuest.Deed.of("event_won", RED_MOON))
                .deed(WorldQuest.Deed.of("event_won", RED_MOON).times(2))
                .pays(WorldQuest.Reward.points(260), WorldQuest.Reward.item(AWAKENING_STONE, 1),
                        WorldQuest.Reward.item(GATE_ESSENCE, 3))
                .build());

        // SURPRISE_RED_GATE is the deed both here and in wq_black_market in band A.
        out.add(WorldQuest.builder("wq_red_warning", band, WorldGiver.INSTRUCTOR, DungeonRank.C, 30)
                .deed(WorldQuest.Deed.of("event_won", SURPRISE_RED_GATE))
                .pays(WorldQuest.Reward.points(260), WorldQuest.Reward.item(AWAKENING_STONE, 1))
                .build());

        // wq_ledger has no choices, so quests that follow it use its bare id.
        out.add(WorldQuest.builder("wq_ledger", band, WorldGiver.QUARTERMASTER, DungeonRank.C, 35)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.C).within(600))
                .pays(WorldQuest.Reward.points(200), WorldQuest.Reward.item(GATE_ESSENCE, 4),
                        WorldQuest.Reward.item(MANA_DRAUGHT, 2))
                .build());

        // after with a bare id has no colon or choice name, since wq_ledger pays a fixed reward.
        out.add(WorldQuest.builder("wq_quartermaster_stock", band, WorldGiver.QUARTERMASTER, DungeonRank.B, 45)
                .after("wq_ledger")
                .deed(WorldQuest.Deed.deliver(GATE_ESSENCE, 3))
                .pays(WorldQuest.Reward.points(240), WorldQuest.Reward.item(GOLDEN_KEY, 1))
                .build());

        // famous takes a rank alongside the FAMOUS giver, as wq_national_call does with S. give is
        // the choice wq_favour_returned follows, while keep pays a relic.
        out.add(WorldQuest.builder("wq_famous_favour", band, WorldGiver.FAMOUS, DungeonRank.B, 45)
                .famous(DungeonRank.B)
                .deed(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.B))
                .choice("give", null, List.of(),
                        WorldQuest.Reward.points(420), WorldQuest.Reward.item(AWAKENING_STONE, 2))
                .choice("keep", null, List.of(), WorldQuest.Reward.relic(RELIC_EMBER_HEART))
                .build());

        // foundBy and deed use the same untouched boss_slain shape, one rank apart: C to reveal, B
        // to complete.
        out.add(WorldQuest.builder("wq_not_a_scratch", band, WorldGiver.HIDDEN, DungeonRank.C, 30)
                .foundBy(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.C)
                        .when(WorldQuest.Condition.UNTOUCHED))
                .deed(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.B)
                        .when(WorldQuest.Condition.UNTOUCHED))
                .pays(WorldQuest.Reward.points(320), WorldQuest.Reward.relic(RELIC_FROST_EYE))
                .build());

        /* ---- A --------------------------------------------------------- */

        band = WorldBand.A;
        // From here on, band is A for every quest until the next reassignment.
        out.add(WorldQuest.builder("wq_examiner", band, WorldGiver.INSTRUCTOR, DungeonRank.A, 70)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.A)
                        .when(WorldQuest.Condition.SOLO))
                .pays(WorldQuest.Reward.points(420), WorldQuest.Reward.item(AWAKENING_STONE, 2))
                .build());

        out.add(WorldQuest.builder("wq_invasion_front", band, WorldGiver.INSTRUCTOR, DungeonRank.A, 75)
                .deed(WorldQuest.Deed.of("event_won", INVASION))
                .pays(WorldQuest.Reward.points(450), WorldQuest.Reward.item(GATE_ESSENCE, 6),
                        WorldQuest.Reward.item(MANA_DRAUGHT, 4))
                .build());

        // Continues the give branch of wq_famous_favour one band higher.
        out.add(WorldQuest.builder("wq_favour_returned", band, WorldGiver.FAMOUS, DungeonRank.A, 70)
                .after("wq_famous_favour:give")
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.A).within(900))
                .pays(WorldQuest.Reward.points(500), WorldQuest.Reward.item(GOLDEN_KEY, 2))
                .build());

        // Three choices, each with its own giver and rewards; keep has a null giver, and report is
        // the one wq_the_buyer follows.
        out.add(WorldQuest.builder("wq_black_market", band, WorldGiver.QUARTERMASTER, DungeonRank.A, 80)
                .deed(WorldQuest.Deed.of("event_won", SURPRISE_RED_GATE))
                .choice("sell", WorldGiver.QUARTERMASTER, List.of(),
                        WorldQuest.Reward.points(250), WorldQuest.Reward.item(GOLDEN_KEY, 2),
                        WorldQuest.Reward.item(GATE_ESSENCE, 2))
                .choice("report", WorldGiver.INSTRUCTOR, List.of(),
                        WorldQuest.Reward.points(450), WorldQuest.Reward.item(AWAKENING_STONE, 1))
                .choice("keep", null, List.of(), WorldQuest.Reward.item(GATE_ESSENCE, 8))
                .build());

        // Reuses the ESCAPEE_CAMP event from the C-B band as its deed.
        out.add(WorldQuest.builder("wq_the_buyer", band, WorldGiver.INSTRUCTOR, DungeonRank.A, 80)
                .after("wq_black_market:report")
                .deed(WorldQuest.Deed.of("event_won", ESCAPEE_CAMP))
                .pays(WorldQuest.Reward.points(520), WorldQuest.Reward.item(MANA_DRAUGHT, 4),
                        WorldQuest.Reward.item(RETURN_SCROLL, 2))
                .build());

        // The builder rank is A, while the deed asks for a rank S clear.
        out.add(WorldQuest.builder("wq_alone_at_the_top", band, WorldGiver.HIDDEN, DungeonRank.A, 70)
                .foundBy(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.A)
                        .when(WorldQuest.Condition.SOLO))
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.S))
                .pays(WorldQuest.Reward.points(600), WorldQuest.Reward.item(AWAKENING_STONE, 3))
                .build());

        /* ---- S --------------------------------------------------------- */

        band = WorldBand.S;
        // From here on, band is S.
        out.add(WorldQuest.builder("wq_s_drill", band, WorldGiver.INSTRUCTOR, DungeonRank.S, 100)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.S)
                        .when(WorldQuest.Condition.FLAWLESS))
                .pays(WorldQuest.Reward.points(700), WorldQuest.Reward.item(AWAKENING_STONE, 3))
                .build());

        // times(2) asks for two golden gate wins.
        out.add(WorldQuest.builder("wq_golden_rush", band, WorldGiver.QUARTERMASTER, DungeonRank.S, 110)
                .deed(WorldQuest.Deed.of("event_won", GOLDEN_GATE).times(2))
                .pays(WorldQuest.Reward.points(650), WorldQuest.Reward.item(GOLDEN_KEY, 3),
                        WorldQuest.Reward.item(GATE_ESSENCE, 10))
                .build());

        // The second quest with famous, here at rank S.
        out.add(WorldQuest.builder("wq_national_call", band, WorldGiver.FAMOUS, DungeonRank.S, 120)
                .famous(DungeonRank.S)
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.S).within(1200))
                .pays(WorldQuest.Reward.points(800), WorldQuest.Reward.item(AWAKENING_STONE, 3))
                .build());

        /* ---- beyond ---------------------------------------------------- */

        band = WorldBand.BEYOND;
        // The fifth builder argument comes from WorldBand.BEYOND.floorLevel() instead of a
        // literal. The builder rank stays S while the deed targets NATIONAL.
        out.add(WorldQuest.builder("wq_beyond_the_ladder", band, WorldGiver.INSTRUCTOR, DungeonRank.S,
                        WorldBand.BEYOND.floorLevel())
                .deed(WorldQuest.Deed.of("dungeon_cleared", null).rank(DungeonRank.NATIONAL))
                .pays(WorldQuest.Reward.points(1100), WorldQuest.Reward.item(AWAKENING_STONE, 4))
                .build());

        // Revealed by an untouched SS boss kill and completed by a GOD boss kill. Like
        // wq_beyond_the_ladder, it keeps S as the builder rank.
        out.add(WorldQuest.builder("wq_what_the_gods_saw", band, WorldGiver.HIDDEN, DungeonRank.S,
                        WorldBand.BEYOND.floorLevel())
                .foundBy(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.SS)
                        .when(WorldQuest.Condition.UNTOUCHED))
                .deed(WorldQuest.Deed.of("boss_slain", null).rank(DungeonRank.GOD))
                .pays(WorldQuest.Reward.points(1400), WorldQuest.Reward.item(AWAKENING_STONE, 5))
                .build());

        // The returned list is mutable, but index() copies it into its own map.
        return out;
    }
}
