package fr.jallanor.slrdungeons.news;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * One line of the journal.
 *
 * <p>Every field is an identifier, a number or a position; the client builds the text when it shows
 * the entry.
 *
 * <p>The three generic integer slots keep the wire format one shape for every category. Their meaning
 * is set by {@link #gate}, {@link #jejuAwakened} and the rest.
 */
public record NewsEntry(
        long time,
        Category category,
        String subject,
        String rank,
        boolean flag,
        BlockPos pos,
        int primary,
        int secondary,
        int tertiary
) {
    /** Enough for a dungeon id or an entity type. */
    public static final int SUBJECT_MAX = 64;
    public static final int RANK_MAX = 16;

    public static final StreamCodec<RegistryFriendlyByteBuf, NewsEntry> STREAM_CODEC = StreamCodec.of(
            (buf, e) -> {
                buf.writeVarLong(e.time());
                // writeEnum sends the ordinal, not id(). Reordering or inserting categories
                // therefore changes the wire format, while saves, which use id(), are unaffected.
                // New categories belong at the end.
                buf.writeEnum(e.category());
                // writeUtf refuses a string longer than its cap. The factories that pass the
                // subject through fit or pair keep it within SUBJECT_MAX.
                buf.writeUtf(e.subject(), SUBJECT_MAX);
                buf.writeUtf(e.rank(), RANK_MAX);
                buf.writeBoolean(e.flag());
                buf.writeBlockPos(e.pos());
                // A varint takes one byte for values under 128 and five for any negative value.
                buf.writeVarInt(e.primary());
                buf.writeVarInt(e.secondary());
                buf.writeVarInt(e.tertiary());
            },
            buf -> new NewsEntry(
                    buf.readVarLong(),
                    buf.readEnum(Category.class),
                    buf.readUtf(SUBJECT_MAX),
                    buf.readUtf(RANK_MAX),
                    buf.readBoolean(),
                    buf.readBlockPos(),
                    buf.readVarInt(),
                    buf.readVarInt(),
                    buf.readVarInt()));

    /** The kind of event; {@link #id()} is the word persisted in saves. */
    public enum Category {
        /**
         * Each id is written into saves; changing one makes older entries of that category drop on
         * load.
         */
        GATE("gate"),
        RED_GATE("red_gate"),
        BREAK("break"),
        JEJU_ROSE("jeju_rose"),
        JEJU_AWAKENED("jeju_awakened"),
        FAMOUS_HUNTER("famous_hunter"),
        CLEARED("cleared"),
        BREAK_CLEARED("break_cleared"),
        SHADOW_PROMOTED("shadow_promoted"),
        MONARCH_TIER("monarch_tier"),
        GOD_SLAIN("god_slain"),
        FAMOUS_HELPED("famous_helped"),
        CONTRACT_DONE("contract_done"),
        WORLD_QUEST("world_quest"),
        /** A golden gate opened: {@code subject} the dungeon id, {@code rank} the rank word. */
        GOLDEN_GATE("golden_gate"),
        /**
         * An escapee camp found. {@code subject} the dungeon id, {@code rank} the rank word,
         * {@code primary} the number of members.
         */
        ESCAPEE_CAMP("escapee_camp"),
        /** A camp was cleared. */
        CAMP_CLEARED("camp_cleared"),
        /** An invasion began. {@code primary} the time in minutes. */
        INVASION("invasion"),
        /** An invasion was repelled. */
        INVASION_REPELLED("invasion_repelled"),
        /**
         * Hired hunters back from an expedition. {@code subject} the dungeon id, {@code rank} the
         * crystals' rank word, {@code flag} success, {@code primary}/{@code secondary} survived/sent,
         * {@code tertiary} the crystals.
         */
        EXPEDITION("expedition"),
        /**
         * A guild moved in the league. {@code subject} its name, {@code flag} a players' guild,
         * {@code primary}/{@code secondary} the place before/after.
         */
        LEAGUE("league"),
        /** A guild claimed a gate. {@code subject} the guild, {@code rank} the gate's rank word. */
        GATE_CLAIMED("gate_claimed"),
        /**
         * A guild's gate team came back out. {@code subject} the guild, {@code rank} the gate's,
         * {@code flag} success, {@code primary}/{@code secondary} returned/total.
         */
        CLAIM_TEAM("claim_team");

        private final String id;

        Category(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }

    // ---- Named constructors --------------------------------------------------------------------

    /** {@code subject} the dungeon id, {@code rank} the rank word. */
    public static NewsEntry gate(long time, String dungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.GATE, dungeonId, rank, false, pos, 0, 0, 0);
    }

    /** {@code subject} the cave id, {@code rank} the rank word. */
    public static NewsEntry redGate(long time, String caveDungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.RED_GATE, caveDungeonId, rank, false, pos, 0, 0, 0);
    }

    /** {@code subject} the cave id, {@code rank} the rank word, {@code primary} the mobs it threw out. */
    public static NewsEntry dungeonBreak(long time, String caveDungeonId, String rank, BlockPos pos, int released) {
        return new NewsEntry(time, Category.BREAK, caveDungeonId, rank, false, pos, released, 0, 0);
    }

    public static NewsEntry jejuRose(long time, BlockPos entry) {
        return new NewsEntry(time, Category.JEJU_ROSE, "", "", false, entry, 0, 0, 0);
    }

    public static NewsEntry jejuAwakened(long time, BlockPos entry) {
        return new NewsEntry(time, Category.JEJU_AWAKENED, "", "", false, entry, 0, 0, 0);
    }

    /** {@code subject} the entity type id, {@code rank} the rank word. */
    public static NewsEntry famousHunter(long time, String entityTypeId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.FAMOUS_HUNTER, NewsEntry.fit(entityTypeId), rank, false, pos, 0, 0, 0);
    }

    /** {@code subject} the dungeon, {@code rank} the hunter's, {@code primary} seconds underground. */
    public static NewsEntry cleared(long time, String dungeonId, String hunterRank, int seconds) {
        return new NewsEntry(time, Category.CLEARED, NewsEntry.fit(dungeonId), hunterRank, false, BlockPos.ZERO,
                Math.max(0, seconds), 0, 0);
    }

    /** {@code subject} the dungeon it broke out of, {@code rank} its, {@code pos} where it broke. */
    public static NewsEntry breakCleared(long time, String dungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.BREAK_CLEARED, NewsEntry.fit(dungeonId), rank, false, pos, 0, 0, 0);
    }

    /** {@code subject} the "grade/creature" pair. */
    public static NewsEntry shadowPromoted(long time, String gradeId, String creatureId) {
        return new NewsEntry(time, Category.SHADOW_PROMOTED, pair(gradeId, creatureId), "", false,
                BlockPos.ZERO, 0, 0, 0);
    }

    /** {@code subject} the new tier's name. */
    public static NewsEntry monarchTier(long time, String tierName) {
        return new NewsEntry(time, Category.MONARCH_TIER, NewsEntry.fit(tierName), "", false, BlockPos.ZERO, 0, 0, 0);
    }

    /** {@code subject} the "god/dungeon" pair, {@code rank} the rank word. */
    public static NewsEntry godSlain(long time, String bossId, String dungeonId, String rank) {
        return new NewsEntry(time, Category.GOD_SLAIN, pair(bossId, dungeonId), rank, false, BlockPos.ZERO, 0, 0, 0);
    }

    /** {@code subject} the helped hunter's entity type, {@code rank} their own rank word. */
    public static NewsEntry famousHelped(long time, String entityTypeId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.FAMOUS_HELPED, NewsEntry.fit(entityTypeId), rank, false, pos, 0, 0, 0);
    }

    /**
     * {@code subject} the objective id, or the "objective/dungeon" pair when a dungeon is given,
     * {@code rank} the contract rank, {@code primary} the required quantity.
     */
    public static NewsEntry contractDone(long time, String objectiveId, String dungeonId, String rank, int quantity) {
        // A null or empty dungeon id leaves the objective id on its own, trimmed to SUBJECT_MAX.
        String subject = dungeonId == null || dungeonId.isEmpty() ? NewsEntry.fit(objectiveId)
                : NewsEntry.pair(objectiveId, dungeonId);
        return new NewsEntry(time, Category.CONTRACT_DONE, subject, rank, false, BlockPos.ZERO, quantity, 0, 0);
    }

    /** {@code subject} the "kind/quest" pair. */
    public static NewsEntry worldQuest(long time, String kind, String questId) {
        // Nulls become empty here so the joined subject never contains the text "null".
        String k = kind == null ? "" : kind;
        String q = questId == null ? "" : questId;
        // When too long, the kind is shortened first so the quest id is kept whole.
        String subject = k + "/" + q;
        if (subject.length() > SUBJECT_MAX) {
            // Example: a 10-character kind and a 60-character quest id join to 71 characters. Room
            // is 64 - 60 - 1 = 3, giving the kind's first 3 characters, the slash and the whole
            // quest id, 64 in all.
            int room = SUBJECT_MAX - q.length() - 1;
            // When the quest id alone fills the cap (room 0 or less, as with a 63-character id),
            // the kind and slash are dropped and the quest id is cut to at most 64 characters.
            subject = room > 0 ? k.substring(0, Math.min(k.length(), room)) + "/" + q : NewsEntry.fit(q);
        }
        return new NewsEntry(time, Category.WORLD_QUEST, subject, "", false, BlockPos.ZERO, 0, 0, 0);
    }

    /** A golden gate. {@code subject} the cave dungeon id, {@code rank} the rank word, {@code pos} the door. */
    public static NewsEntry goldenGate(long time, String caveDungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.GOLDEN_GATE, NewsEntry.fit(caveDungeonId), rank, false, pos, 0, 0, 0);
    }

    /**
     * An escapee camp, found. {@code subject} the cave dungeon id, {@code rank} the rank word,
     * {@code primary} the number of members.
     */
    public static NewsEntry escapeeCamp(long time, String caveDungeonId, String rank, BlockPos pos, int population) {
        return new NewsEntry(time, Category.ESCAPEE_CAMP, NewsEntry.fit(caveDungeonId), rank, false, pos,
                Math.max(0, population), 0, 0);
    }

    /** A camp cleared. {@code subject} the cave dungeon id, {@code rank} the rank word. */
    public static NewsEntry campCleared(long time, String caveDungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.CAMP_CLEARED, NewsEntry.fit(caveDungeonId), rank, false, pos, 0, 0, 0);
    }

    /**
     * An invasion. {@code subject} the cave dungeon id, {@code rank} the rank word, {@code primary} the
     * time in minutes.
     */
    public static NewsEntry invasion(long time, String caveDungeonId, String rank, BlockPos pos, int goalMinutes) {
        return new NewsEntry(time, Category.INVASION, NewsEntry.fit(caveDungeonId), rank, false, pos,
                Math.max(0, goalMinutes), 0, 0);
    }

    /** An invasion repelled. {@code subject} the cave dungeon id, {@code rank} the rank word. */
    public static NewsEntry invasionRepelled(long time, String caveDungeonId, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.INVASION_REPELLED, NewsEntry.fit(caveDungeonId), rank, false, pos, 0, 0, 0);
    }

    /** Hired hunters back from {@code dungeonId}; see {@link Category#EXPEDITION}. */
    public static NewsEntry expedition(long time, String dungeonId, String crystalRank, boolean success,
                                       int survived, int sent, int crystals) {
        return new NewsEntry(time, Category.EXPEDITION, NewsEntry.fit(dungeonId), crystalRank, success,
                BlockPos.ZERO, Math.max(0, survived), Math.max(0, sent), Math.max(0, crystals));
    }

    /** A guild's new place in the league; see {@link Category#LEAGUE}. */
    public static NewsEntry league(long time, String guild, boolean players, int before, int after) {
        return new NewsEntry(time, Category.LEAGUE, NewsEntry.fit(guild), "", players, BlockPos.ZERO,
                before, after, 0);
    }

    /** A gate claimed by {@code guild}; see {@link Category#GATE_CLAIMED}. */
    public static NewsEntry gateClaimed(long time, String guild, String rank, BlockPos pos) {
        return new NewsEntry(time, Category.GATE_CLAIMED, NewsEntry.fit(guild), rank, false, pos, 0, 0, 0);
    }

    /** A guild's gate team back out; see {@link Category#CLAIM_TEAM}. */
    public static NewsEntry claimTeam(long time, String guild, String rank, BlockPos pos, boolean success,
                                      int returned, int total) {
        return new NewsEntry(time, Category.CLAIM_TEAM, NewsEntry.fit(guild), rank, success, pos,
                Math.max(0, returned), Math.max(0, total), 0);
    }

    /**
     * Unlike worldQuest, an overlong pair keeps only the first part, cut to SUBJECT_MAX, and drops
     * the second entirely. For example, parts of 40 and 30 characters join to 71, so only the
     * 40-character first part remains. A null part is joined as the text "null".
     */
    private static String pair(String a, String b) {
        String joined = a + "/" + b;
        return joined.length() <= SUBJECT_MAX ? joined : NewsEntry.fit(a);
    }

    /**
     * Null becomes empty, and longer strings keep their first SUBJECT_MAX characters, so the
     * result always fits the subject cap on the wire.
     */
    private static String fit(String s) {
        if (s == null) {
            return "";
        }
        return s.length() <= SUBJECT_MAX ? s : s.substring(0, SUBJECT_MAX);
    }
}
