package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.loot.material.DungeonMaterials;
import fr.jallanor.slrdungeons.registry.CreatureRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

/**
 * A party of hired hunters sent into a dungeon on their own.
 *
 * <p>A party goes out, time passes, and something comes back. It may be
 * crystals. It may be fewer hunters than left. It may be nothing. The dice are
 * rolled when the party is due back, not on departure.</p>
 *
 * <p>The crystal reward is a fraction of the hire cost for the rank the party
 * is paid at, scaled up when the party was outmatched by the gate.</p>
 *
 * @param id          unique id within its retinue
 * @param dungeonId   <i>where</i> they went
 * @param hunterIds   who went, copied into an immutable list; never empty
 * @param departureTick when they left
 * @param returnTick   when they come back
 */
public record Expedition(int id, String dungeonId, List<Integer> hunterIds,
                         long departureTick, long returnTick) {

    /** The strength a party is measured against, in the units a gate speaks. */
    private static final int BASELINE_TEAM_SIZE = 3;

    /** A reward for walking in is worth a fraction of a paid contract. */
    private static final double REWARD_MARGIN = 0.75;

    /**
     * The party must name a dungeon, hold at least one hunter and come back strictly after it
     * leaves. The hunter list is copied, so later changes to the caller's list do not reach it,
     * and a null id inside it throws.
     */
    public Expedition {
        if (dungeonId == null || dungeonId.isBlank()) {
            throw new IllegalArgumentException("An expedition must name a dungeon");
        }
        if (hunterIds == null || hunterIds.isEmpty()) {
            throw new IllegalArgumentException("Expedition to " + dungeonId + " has nobody in it");
        }
        if (returnTick <= departureTick) {
            throw new IllegalArgumentException("Expedition to " + dungeonId + " returns before it leaves");
        }
        hunterIds = List.copyOf(hunterIds);
    }

    /** @return true once it is time to find out what came back */
    public boolean due(long now) {
        // Inclusive, so a party is due on the very tick of its return.
        return now >= returnTick;
    }

    /** @return ticks left until return, for the hall's ledger */
    public long ticksRemaining(long now) {
        // Never negative: once a party is due this reads 0 until it is resolved.
        return Math.max(0L, returnTick - now);
    }

    /**
     * How long a party is gone for: the harder the gate, the longer the
     * hunters are out. Measured in minutes of 1200 ticks.
     */
    private static long durationTicks(DungeonRank rank) {
        // The switch has no default, so a new rank will not compile until it is given a duration
        // here.
        int minutes = switch (rank) {
            case E -> 3;
            case D -> 5;
            case C -> 8;
            case B -> 12;
            case A -> 18;
            case S -> 25;
            case SS -> 32;
            case NATIONAL -> 40;
            case GOD -> 50;
        };
        // For example, a B gate is 12 × 1200 = 14400 ticks. Every rank gives at least 3600, so
        // depart always passes the constructor's return-after-departure check.
        return minutes * 1200L;
    }

    /** Sends a party toward the gate and gives you back a slip of paper. */
    public static Expedition depart(int id, String dungeonId, List<Integer> hunterIds,
                                    long now, DungeonRank rank) {
        return new Expedition(id, dungeonId, hunterIds, now, now + durationTicks(rank));
    }

    /**
     * What came back, rolled when the party was due.
     *
     * @param success        whether the party cleared the gate
     * @param lostHunterIds  the fallen, who never come home
     * @param crystalRank    the tier of crystal they claim
     * @param crystals       how many
     * @param bonusMaterial  a carried-home material, or null
     * @param bonusMaterialCount how many of {@link #bonusMaterial}
     */
    public record Outcome(boolean success, List<Integer> lostHunterIds,
                          DungeonRank crystalRank, int crystals,
                          @Nullable Item bonusMaterial, int bonusMaterialCount) {
        public Outcome {
            // Copied so the outcome cannot change after it is built. A null list throws here.
            lostHunterIds = List.copyOf(lostHunterIds);
        }
    }

    /**
     * Rolls whether a party returns, and what they bring.
     *
     * <p>Success is driven by the party's strength against the gate's.
     * Deaths do <b>not</b> require failure: a successful party can still lose
     * hunters and bring back crystals.</p>
     *
     * @param team  the rank of every hunter sent, keyed by their id
     * @param dungeon what they walked into
     */
    public static Outcome resolve(RandomSource random, Map<Integer, DungeonRank> team,
                                  DungeonEntry dungeon) {
        // An empty team fails with nothing lost and no crystals, and draws nothing from the random
        // source.
        if (team.isEmpty()) {
            return new Outcome(false, List.of(), dungeon.rank(), 0, null, 0);
        }

        int count = team.size();
        int party = team.values().stream().mapToInt(DungeonRank::numeric).sum();
        int resistance = dungeon.rank().numeric() * BASELINE_TEAM_SIZE;
        // A ratio of 1.0 means the summed ranks equal three hunters of the gate's own rank.
        double ratio = (double) party / resistance;

        // An even party against an even gate is a coin toss.
        // More bodies help a little.
        double chance = 0.5 + (ratio - 1.0) * 0.35 + Math.min(0.15, (count - 1) * 0.05);
        // A party at ratio 1.0 with three hunters gets 0.5 + 0 + 0.10 = 0.60. The bonus for extra
        // bodies stops growing at four hunters, and no roll is ever certain either way.
        chance = clamp(0.1, 0.95, chance);
        boolean success = random.nextDouble() < chance;

        List<Integer> lost = new ArrayList<>();
        for (var hunter : team.entrySet()) {
            // Only hunters below the gate's rank pay a deficit. Ranking above it gives no
            // protection beyond the base chance.
            int deficit = Math.max(0, dungeon.rank().numeric() - hunter.getValue().numeric());
            double deathChance = success ? 0.03 : 0.30;
            deathChance += deficit * 0.06;
            // For example, a hunter two ranks under the gate on a failed run has 0.30 + 0.12 =
            // 0.42. However far under, the chance tops out at 0.9.
            deathChance = clamp(0.0, 0.9, deathChance);
            if (random.nextDouble() < deathChance) {
                lost.add(hunter.getKey());
            }
        }

        // Deaths are rolled before this check, so a failed party still reports its losses.
        if (!success) {
            return new Outcome(false, lost, dungeon.rank(), 0, null, 0);
        }

        // Overmatched parties earn more.
        double overmatch = clamp(1.0, 2.5, resistance / (double) party);
        // The rank the party is paid at is its summed strength over three, rounded. It is at least
        // 1 and never above the gate. For example, a sum of 10 gives 3.
        int cost = Retinue.hireCost(DungeonRank.fromNumeric(
                Math.min(dungeon.rank().numeric(), Math.max(1, Math.round(party / (float) BASELINE_TEAM_SIZE)))));
        // For example, a cost of 10 at ×2 gives round(10 × 2 × 0.75) = 15. A successful party
        // always brings at least one crystal.
        int crystals = Math.max(1, Math.round((float) (cost * overmatch * REWARD_MARGIN)));
        // This uses the same expression as the paid rank above, so the crystals' tier always
        // matches the rank the cost was taken at.
        DungeonRank crystalRank = DungeonRank.fromNumeric(
                Math.min(dungeon.rank().numeric(), Math.max(1, Math.round(party / (float) BASELINE_TEAM_SIZE))));

        Item bonus = null;
        int bonusCount = 0;
        List<String> creatures = dungeon.creatureIds();
        // One hunter has 0.25, three have 0.41, and the cap of 0.75 is reached at eight. With at
        // least one hunter the lower bound is never hit.
        double bonusChance = clamp(0.15, 0.75, 0.25 + (count - 1) * 0.08);
        // The bonus roll is only drawn when the gate lists creatures, so the number of random
        // draws per resolve varies.
        if (!creatures.isEmpty() && random.nextDouble() < bonusChance) {
            String pick = creatures.get(random.nextInt(creatures.size()));
            bonus = CreatureRegistry.find(pick).map(DungeonMaterials::familyMaterial).orElse(null);
            // A creature with no family material yields no bonus at all. Otherwise 1 or 2 are
            // carried home.
            bonusCount = bonus == null ? 0 : 1 + random.nextInt(2);
        }

        return new Outcome(true, lost, crystalRank, crystals, bonus, bonusCount);
    }

    private static double clamp(double min, double max, double value) {
        return Math.max(min, Math.min(max, value));
    }
}
