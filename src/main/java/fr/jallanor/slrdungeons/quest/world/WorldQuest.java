package fr.jallanor.slrdungeons.quest.world;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * One open-world quest. Only {@code deed} is required; the builder leaves
 * the rest empty by default.
 *
 * <p>A quest with a {@code trigger} is hidden until that deed reveals it.
 */
public record WorldQuest(
        String id,
        WorldBand band,
        WorldGiver giver,
        DungeonRank minRank,
        int minLevel,
        List<String> requires,
        /** Famous-hunter quests only: the rank tied to their bounty. */
        @Nullable DungeonRank famous,
        /** Hidden quests only: what reveals the quest. */
        @Nullable Deed trigger,
        /** What the hunter has to do. */
        Deed deed,
        List<Stack> gives,
        List<Stack> takes,
        List<Reward> rewards,
        List<Choice> choices) {
    /**
     * The signal of delivery deeds. delivery() tests for it.
     */
    public static final String DELIVER = "deliver";

    /**
     * The record holds unmodifiable copies. List.copyOf rejects a null list or a null element.
     */
    public WorldQuest {
        requires = List.copyOf(requires);
        gives = List.copyOf(gives);
        takes = List.copyOf(takes);
        rewards = List.copyOf(rewards);
        choices = List.copyOf(choices);
    }

    public boolean hidden() {
        // A quest is hidden exactly when it has a trigger.
        return trigger != null;
    }

    /** The lang keys the book names and tells a quest by. */
    public String nameKey() {
        return "worldquest.slrdungeons." + id + ".name";
    }

    public String tellKey() {
        return "worldquest.slrdungeons." + id + ".tell";
    }

    /** The choice with this id, or null. */
    @Nullable
    public Choice choice(String choiceId) {
        for (Choice choice : choices) {
            if (choice.id().equals(choiceId)) {
                return choice;
            }
        }
        return null;
    }

    /** Every relic this quest may pay, from its own rewards or any choice's. */
    public List<String> relics() {
        // Own rewards come first, then each choice's rewards in order. A relic named in more than
        // one place appears more than once.
        List<String> out = new ArrayList<>();
        for (Reward reward : rewards) {
            if (reward.kind() == Reward.Kind.RELIC) {
                out.add(reward.id());
            }
        }
        for (Choice choice : choices) {
            for (Reward reward : choice.rewards()) {
                if (reward.kind() == Reward.Kind.RELIC) {
                    out.add(reward.id());
                }
            }
        }
        return out;
    }

    /** How a deed must have been done for it to count. */
    public enum Condition {
        /** No constraint — the act alone. */
        NONE,
        FLAWLESS,
        SOLO,
        UNTOUCHED,
        /** Done within {@code param} seconds. */
        SWIFT,
        /** Done while holding {@code item}. */
        HOLDING
    }

    /**
     * Something the hunter does: a {@code signal}, optionally with a
     * {@code subject}, a minimum rank, a {@link Condition} and a count.
     * {@link #deliver(String, int)} asks for {@code required} of one item.
     */
    public record Deed(String signal, @Nullable String subject, @Nullable DungeonRank minRank,
                       Condition condition, int param, @Nullable String item, int required) {
        /** The act alone, once. */
        public static Deed of(String signal, @Nullable String subject) {
            // required defaults to 1.
            return new Deed(signal, subject, null, Condition.NONE, 0, null, 1);
        }

        public static Deed deliver(String item, int count) {
            // The delivered item is stored in the same field that holding() overwrites.
            return new Deed(WorldQuest.DELIVER, null, null, Condition.NONE, 0, item, count);
        }

        /** The same deed, at this rank or above. */
        public Deed rank(DungeonRank rank) {
            return new Deed(signal, subject, rank, condition, param, item, required);
        }

        /** The same deed, this many times. */
        public Deed times(int count) {
            return new Deed(signal, subject, minRank, condition, param, item, count);
        }

        /** Qualified by how it was done — see {@link Condition}. */
        public Deed when(Condition constraint) {
            // Keeps the current param, so when(SWIFT) leaves the seconds unchanged; within sets
            // them.
            return new Deed(signal, subject, minRank, constraint, param, item, required);
        }

        /** The same deed, inside {@code seconds}. */
        public Deed within(int seconds) {
            // Replaces any earlier condition with SWIFT.
            return new Deed(signal, subject, minRank, Condition.SWIFT, seconds, item, required);
        }

        /** The same deed, with {@code held} in the hunter's hands. */
        public Deed holding(String held) {
            // Overwrites item, so holding() on a delivery deed replaces the delivered item.
            return new Deed(signal, subject, minRank, Condition.HOLDING, param, held, required);
        }

        public boolean delivery() {
            return WorldQuest.DELIVER.equals(signal);
        }

        /**
         * Does {@code heard} count as this deed's {@code subject}? No subject
         * matches anything; one starting with {@code @} matches anything until a
         * subject is {@code remembered}, then only that one; one ending in
         * {@code *} matches by prefix.
         */
        public boolean matches(@Nullable String heard, @Nullable String remembered) {
            if (subject == null) {
                return true;
            }
            if (heard == null) {
                return false;
            }
            // The "@" test comes before the "*" test, so "@x*" is a remembered subject, not a
            // prefix.
            if (subject.startsWith("@")) {
                // An empty remembered subject counts as none.
                return remembered == null || remembered.isEmpty() || remembered.equals(heard);
            }
            if (subject.endsWith("*")) {
                // For example, "goblin_*" matches "goblin_king", and "*" alone matches any
                // non-null subject.
                return heard.startsWith(subject.substring(0, subject.length() - 1));
            }
            return subject.equals(heard);
        }
    }

    /** An item and a count. */
    public record Stack(String item, int count) {
    }

    /** What a quest pays. */
    public record Reward(Kind kind, String id, int amount) {
        public enum Kind {
            ITEM, RELIC, POINTS
        }

        public static Reward points(int amount) {
            // A points reward always has an empty id.
            return new Reward(Kind.POINTS, "", amount);
        }

        public static Reward item(String id, int count) {
            return new Reward(Kind.ITEM, id, count);
        }

        public static Reward relic(String id) {
            return new Reward(Kind.RELIC, id, 1);
        }
    }

    /**
     * One choice of a quest, with what it takes and pays. {@code at} names
     * the giver it is offered at; null means any.
     */
    public record Choice(String id, @Nullable WorldGiver at, List<Stack> takes, List<Reward> rewards) {
        public Choice {
            // Same copying rule as the quest itself: no null list and no null element.
            takes = List.copyOf(takes);
            rewards = List.copyOf(rewards);
        }

        /** The lang keys this choice is named and told by. */
        public String nameKey(String questId) {
            return "worldquest.slrdungeons." + questId + ".choice." + id + ".name";
        }

        public String tellKey(String questId) {
            return "worldquest.slrdungeons." + questId + ".choice." + id + ".tell";
        }
    }

    // --- building --------------------------------------------------------------

    static Builder builder(String id, WorldBand band, WorldGiver giver, DungeonRank minRank, int minLevel) {
        return new Builder(id, band, giver, minRank, minLevel);
    }

    static final class Builder {
        private final String id;
        private final WorldBand band;
        private final WorldGiver giver;
        private final DungeonRank minRank;
        private final int minLevel;
        private final List<String> requires = new ArrayList<>();
        private DungeonRank famous;
        private Deed trigger;
        private Deed deed;
        private final List<Stack> gives = new ArrayList<>();
        private final List<Stack> takes = new ArrayList<>();
        private final List<Reward> rewards = new ArrayList<>();
        private final List<Choice> choices = new ArrayList<>();

        private Builder(String id, WorldBand band, WorldGiver giver, DungeonRank minRank, int minLevel) {
            this.id = id;
            this.band = band;
            this.giver = giver;
            this.minRank = minRank;
            this.minLevel = minLevel;
        }

        Builder after(String... what) {
            // Requirements are appended in the given order. A null element is rejected.
            requires.addAll(List.of(what));
            return this;
        }

        Builder famous(DungeonRank breakRank) {
            this.famous = breakRank;
            return this;
        }

        Builder foundBy(Deed reveal) {
            this.trigger = reveal;
            return this;
        }

        Builder deed(Deed what) {
            this.deed = what;
            return this;
        }

        Builder gives(String item, int count) {
            gives.add(new Stack(item, count));
            return this;
        }

        Builder takes(String item, int count) {
            takes.add(new Stack(item, count));
            return this;
        }

        Builder pays(Reward... what) {
            rewards.addAll(List.of(what));
            return this;
        }

        Builder choice(String choiceId, @Nullable WorldGiver at, List<Stack> choiceTakes, Reward... pay) {
            // The choice's rewards are copied in the order given.
            choices.add(new Choice(choiceId, at, choiceTakes, List.of(pay)));
            return this;
        }

        WorldQuest build() {
            // Only the deed is checked here. The list fields are checked for null elements by the
            // record's constructor.
            if (deed == null) {
                throw new IllegalStateException("world quest " + id + " has nothing to do");
            }
            return new WorldQuest(id, band, giver, minRank, minLevel, requires, famous, trigger,
                    deed, gives, takes, rewards, choices);
        }
    }
}
