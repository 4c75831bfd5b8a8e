/*
 * Lists the skills a rune can carry, each with an id, display texts, a tier, the lowest dungeon
 * rank that can hold it, and an accent colour. RuneAbilities reads these to register abilities,
 * RuneDropHandler reads the rank and tier to decide drops, and forRank picks one uniformly among
 * skills a given rank reaches. Ranks are compared only through DungeonRank.numeric(), and the
 * nested Tier pairs an item rarity with a base drop chance.
 */
package fr.jallanor.slrdungeons.loot.rune;

import fr.jallanor.slrdungeons.api.DungeonRank;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Rarity;

/**
 * The seven skills a rune can carry.
 *
 * Each has a tier, which sets its rarity and base drop chance, and the lowest
 * dungeon rank a mob must have to hold it.
 */
public enum RuneSkill {
    // id,               name,                   tier,      needs,  colour,        summary,                                                       effect
    SHADOW_STEP(
            "shadow_step",
            "Shadow Step",
            Tier.RARE,
            DungeonRank.C,
            ChatFormatting.DARK_PURPLE,
            "Step through the dark to the far side of what you are looking at.",
            "Ten blocks. Nothing is dealt and nothing is taken on the way."
    ),
    /**
     * Shares SHADOW_STEP's tier and rank, so anything able to hold one can hold the other.
     */
    RUPTURE(
            "rupture",
            "Rupture",
            Tier.RARE,
            DungeonRank.C,
            ChatFormatting.RED,
            "Open a wound that goes on bleeding.",
            "Eight seconds of decay on one target. Reapplying refreshes it."
    ),
    STORMCALL(
            "stormcall",
            "Stormcall",
            Tier.EPIC,
            DungeonRank.A,
            ChatFormatting.AQUA,
            "Call the storm down onto one place.",
            "A bolt, and everything within three blocks of where it lands."
    ),
    BULWARK(
            "bulwark",
            "Bulwark",
            Tier.EPIC,
            DungeonRank.B,
            ChatFormatting.GRAY,
            "Set your guard. For six seconds most of what lands is turned aside.",
            "Sixty per cent of incoming damage. It does not stop what ignores armour."
    ),
    BLOODLUST(
            "bloodlust",
            "Bloodlust",
            Tier.EPIC,
            DungeonRank.B,
            ChatFormatting.DARK_RED,
            "Ten seconds of speed, and a share of what you deal comes back.",
            "Faster swings, and a fifth of the damage you land is returned as health."
    ),
    /**
     * DOMINION and MONARCHS_CALL both need rank S and share the lowest base drop chance.
     */
    DOMINION(
            "dominion",
            "Dominion",
            Tier.LEGENDARY,
            DungeonRank.S,
            ChatFormatting.GOLD,
            "The ground answers you. Everything close is thrown back and slowed.",
            "Eight blocks. Heavier things move less far, but everything is slowed."
    ),
    MONARCHS_CALL(
            "monarchs_call",
            "Monarch's Call",
            Tier.LEGENDARY,
            DungeonRank.S,
            ChatFormatting.LIGHT_PURPLE,
            "Your shadows hear you. For fifteen seconds they hit harder and move faster.",
            "Everything you have raised within thirty blocks."
    );

    private final String id;
    private final String displayName;
    private final Tier tier;
    private final DungeonRank fromRank;
    private final ChatFormatting accent;
    private final String summary;
    private final String detail;

    RuneSkill(
            final String id,
            final String displayName,
            final Tier tier,
            final DungeonRank fromRank,
            final ChatFormatting accent,
            final String summary,
            final String detail) {
        this.id = id;
        this.displayName = displayName;
        this.tier = tier;
        this.fromRank = fromRank;
        this.accent = accent;
        this.summary = summary;
        this.detail = detail;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    public Tier tier() {
        return tier;
    }

    public DungeonRank fromRank() {
        return fromRank;
    }

    public ChatFormatting accent() {
        return accent;
    }

    public String summary() {
        return summary;
    }

    public String detail() {
        return detail;
    }

    /**
     * Item id built from the skill id: shadow_step gives rune_shadow_step.
     */
    public String runeItemId() {
        return "rune_" + id;
    }

    /**
     * A random one of the skills a mob of {@code rank} can hold, or null
     * where no skill is available at this rank.
     */
    @Nullable public static RuneSkill forRank(final RandomSource random, final DungeonRank rank) {
        // Collects every skill whose fromRank is numerically at or below the given rank, in
        // declaration order.
        final List<RuneSkill> able = new ArrayList<>();
        for (final RuneSkill skill : values()) {
            if (rank.numeric() >= skill.fromRank().numeric()) {
                able.add(skill);
            }
        }
        // Uniform pick: a rank that reaches C's threshold but not A's or B's draws from
        // SHADOW_STEP and RUPTURE, each half the time; a rank below every threshold gets null.
        return able.isEmpty() ? null : able.get(random.nextInt(able.size()));
    }

    /**
     * Base chances are 10%, 6% and 3.5%; LEGENDARY shares Rarity.EPIC with EPIC, so only its
     * chance sets it apart.
     */
    public enum Tier {
        RARE(Rarity.RARE, 0.100),
        EPIC(Rarity.EPIC, 0.060),
        LEGENDARY(Rarity.EPIC, 0.035);

        private final Rarity rarity;
        // Base chance; scaled by SlrGameRules.RUNE_DROP_PERCENT when a boss drops.
        private final double dropChance;

        Tier(final Rarity rarity, final double dropChance) {
            this.rarity = rarity;
            this.dropChance = dropChance;
        }

        public Rarity rarity() {
            return rarity;
        }

        public double dropChance() {
            return dropChance;
        }
    }
}
