package fr.jallanor.slrdungeons.dungeon.variety;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateModifier;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.loot.hunter.HunterItemRules;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Gate affixes — optional modifiers rolled onto a gate run. Each carries a
 * danger of 1-3; the run's total danger raises loot (+10% per point) and pays
 * bonus essence (+20% of the rank's essence per point).
 */
public enum GateAffix {
    /**
     * Affixes without an override keep the no-op apply().
     */
    MIST("mist", 1, ChatFormatting.GRAY),
    /** Applies the Red Gate Frenzy modifier. */
    HASTE("haste", 1, ChatFormatting.YELLOW) {
        @Override
        public void apply(DungeonMobEntity creature) {
            RedGateModifier.FRENZY.apply(creature);
        }
    },
    BLOOD("blood", 2, ChatFormatting.DARK_RED),
    HUNGRY_SHADOWS("hungry_shadows", 2, ChatFormatting.DARK_PURPLE),
    /** +25% base max health, as a permanent multiply-base modifier. */
    FORTIFIED("fortified", 2, ChatFormatting.BLUE) {
        @Override
        public void apply(DungeonMobEntity creature) {
            AttributeInstance health = creature.getAttribute(Attributes.MAX_HEALTH);
            // The modifier id doubles as an "already applied" marker, so applying twice adds only
            // one +25%.
            if (health == null || health.getModifier(ID_FORTIFIED) != null) {
                return;
            }
            // keep the mob at the same fraction of its health after the pool grows
            float max = creature.getMaxHealth();
            // For example, 30/40 health gives a share of 0.75. With base 40 the max becomes 50 and
            // health 37.5.
            float share = max > 0 ? Math.min(1.0f, creature.getHealth() / max) : 1.0f;
            health.addPermanentModifier(new AttributeModifier(ID_FORTIFIED,
                    FORTIFIED_HEALTH, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            // Dead mobs are not healed back.
            if (creature.isAlive()) {
                creature.setHealth(creature.getMaxHealth() * share);
            }
        }
    },
    VOLATILE("volatile", 3, ChatFormatting.GOLD);

    public static final int MAX_AFFIXES = 2;
    public static final int MAX_AFFIXES_LOW = 1;
    /** Chance a capable run carries a second one. */
    public static final int SECOND_AFFIX_PERCENT = 30;

    private final String id;
    private final int score;
    private final ChatFormatting colour;

    GateAffix(String id, int score, ChatFormatting colour) {
        this.id = id;
        this.score = score;
        this.colour = colour;
    }

    public String id() {
        return id;
    }

    /** Danger 1-3; lower danger is picked more often, and rewards scale with it. */
    public int danger() {
        return score;
    }

    public Component displayName() {
        return Component.translatable("affix.slrdungeons." + id + ".name").withStyle(colour);
    }

    public Component description() {
        return Component.translatable("affix.slrdungeons." + id).withStyle(colour);
    }

    /** Applies the affix to a dungeon mob. Does nothing by default. */
    public void apply(DungeonMobEntity creature) {
    }

    /** Rolls a run's affixes: none for God rank or a failed chance roll, else a weighted pick. */
    public static Set<GateAffix> roll(RandomSource random, DungeonRank rank, boolean redGate, int chance) {
        Set<GateAffix> rolled = EnumSet.noneOf(GateAffix.class);
        // The chance is a percent checked against 0-99, so 100 or more always passes. God rank
        // never rolls.
        if (rank == DungeonRank.GOD || chance <= 0 || random.nextInt(100) >= chance) {
            return rolled;
        }
        boolean low = rank == DungeonRank.E || redGate; // E-rank and red gates carry at most one
        // Short-circuit: the second-affix draw is made only when the run is not low, which changes
        // the random sequence.
        int want = low || random.nextInt(100) >= SECOND_AFFIX_PERCENT ? 1 : 2;
        // E-rank gates can't hold danger-3 affixes
        List<GateAffix> pool = new ArrayList<>();
        for (GateAffix affix : values()) {
            // Only danger 3 (VOLATILE) is excluded for E rank.
            if (rank != DungeonRank.E || affix.score < 3) {
                pool.add(affix);
            }
        }
        for (int i = 0; i < want && !pool.isEmpty(); i++) {
            int total = 0;
            for (GateAffix affix : pool) {
                // The full pool weighs 3+3+2+2+2+1 = 13, so MIST is picked 3 times in 13 and
                // VOLATILE once. The E pool weighs 12.
                total += 4 - affix.score; // weight 1-3: light affixes come more often
            }
            int pick = random.nextInt(Math.max(1, total));
            for (GateAffix affix : pool) {
                pick -= 4 - affix.score;
                if (pick < 0) {
                    rolled.add(affix);
                    // The pick leaves the pool at once, so a run's two affixes always differ. The
                    // break avoids iterating a modified list.
                    pool.remove(affix);
                    break;
                }
            }
        }
        return rolled;
    }

    public static int danger(Set<GateAffix> affixes) {
        int total = 0;
        for (GateAffix affix : affixes) {
            total += affix.score;
        }
        return total;
    }

    /** +10% loot per point of danger. */
    public static double lootMultiplier(Set<GateAffix> affixes) {
        // For example, BLOOD + VOLATILE gives danger 5, a 1.5x multiplier.
        return 1.0 + LOOT_PER_DANGER * danger(affixes);
    }

    /** Bonus essence: 20% of the rank's essence per point of danger, at least 1. */
    public static int bonusEssence(Set<GateAffix> affixes, DungeonRank rank) {
        int danger = danger(affixes);
        if (danger <= 0) {
            return 0;
        }
        double fraction = 0.2 * danger;
        // If essenceFor(rank) is 10, danger 3 pays round(10 × 0.6) = 6. Any positive danger pays
        // at least 1.
        return Math.max(1, (int) Math.round(HunterItemRules.essenceFor(rank) * fraction));
    }

    /** Stored form: comma-joined affix ids. */
    public static String encode(Set<GateAffix> affixes) {
        StringBuilder out = new StringBuilder();
        // EnumSet iterates in declaration order, so the same set always encodes to the same
        // string.
        for (GateAffix affix : affixes) {
            if (out.length() > 0) {
                out.append(',');
            }
            out.append(affix.id);
        }
        return out.toString();
    }

    public static Set<GateAffix> decode(String stored) {
        Set<GateAffix> affixes = EnumSet.noneOf(GateAffix.class);
        if (stored == null || stored.isBlank()) {
            return affixes;
        }
        // Unknown ids are skipped, and duplicates collapse into the set.
        for (String part : stored.split(",")) {
            GateAffix affix = byId(part.trim());
            if (affix != null) {
                affixes.add(affix);
            }
        }
        return affixes;
    }

    public static GateAffix byId(String id) {
        // Matching ignores case. A null id matches nothing and returns null.
        String wanted = id == null ? "" : id.toLowerCase(Locale.ROOT);
        for (GateAffix affix : values()) {
            if (affix.id.equals(wanted)) {
                return affix;
            }
        }
        return null;
    }

    /** Chat rendering of a run's affixes, separated by " · ". */
    public static MutableComponent names(Set<GateAffix> affixes) {
        MutableComponent out = Component.empty();
        boolean first = true;
        for (GateAffix affix : affixes) {
            if (!first) {
                out.append(Component.literal(" · ").withStyle(ChatFormatting.DARK_GRAY));
            }
            out.append(affix.displayName());
            first = false;
        }
        return out;
    }

    public static final double LOOT_PER_DANGER = 0.10;
    public static final double HASTE_XP = 0.30;
    public static final double FORTIFIED_HEALTH = 0.25;
    /**
     * The guard in FORTIFIED.apply finds earlier applications by this id. Changing it stops that
     * check from recognising mobs already carrying the old one.
     */
    private static final ResourceLocation ID_FORTIFIED =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "gate_affix_fortified");
}
