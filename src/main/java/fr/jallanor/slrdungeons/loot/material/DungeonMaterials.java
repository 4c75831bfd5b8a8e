package fr.jallanor.slrdungeons.loot.material;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.registry.ModItems;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;

/**
 * Material drops from mob kills: each creature family has its material
 * (chitin plate, grave marrow, beast fang, blight spore, demon horn), elites
 * drop it more often, boss-like mobs drop several, S-rank gates add a chance
 * at a <em>void shard</em>, and bosses a chance at a <em>monarch sigil</em>.
 * Every chance is a per-kill roll scaled by the given bonus multiplier.
 */
public final class DungeonMaterials {

    /** Chance a normal kill drops its family material at bonus 1.0. */
    private static final double NORMAL_CHANCE = 0.35;
    /** Chance an elite kill drops its family material at bonus 1.0. */
    private static final double ELITE_CHANCE = 0.6;
    /** Family-material count on a boss-like kill: uniform [min, max]. */
    private static final int BOSS_MIN = 2;
    /**
     * BOSS_MIN and BOSS_MAX are both inclusive: the nextInt bound is 4 - 2 + 1 = 3, which yields
     * 2, 3 or 4.
     */
    private static final int BOSS_MAX = 4;
    /** Per-kill void-shard chance in S-rank and higher gates. */
    private static final double VOID_SHARD_CHANCE = 0.08;
    /** Per-kill monarch-sigil chance on boss kills. */
    private static final double SIGIL_CHANCE = 0.20;

    private DungeonMaterials() {}

    /** The family material for a creature, by its sound profile. */
    public static Item familyMaterial(CreatureDefinition creature) {
        CreatureDefinition.SoundProfile sound = creature.sounds();
        // Profiles not matched below, including any added later, fall through to BEAST_FANG.
        if (sound == CreatureDefinition.SoundProfile.INSECT
                || sound == CreatureDefinition.SoundProfile.SPIDER) {
            return ModItems.CHITIN_PLATE.get();
        }
        if (sound == CreatureDefinition.SoundProfile.SKELETAL) {
            return ModItems.GRAVE_MARROW.get();
        }
        if (sound == CreatureDefinition.SoundProfile.SLIME
                || sound == CreatureDefinition.SoundProfile.FUNGAL) {
            return ModItems.BLIGHT_SPORE.get();
        }
        if (sound == CreatureDefinition.SoundProfile.HUMANOID) {
            return ModItems.DEMON_HORN.get();
        }
        return ModItems.BEAST_FANG.get();
    }

    /** Family-material count to drop for one kill — tier-scaled, 0..N. */
    public static int rollFamilyCount(RandomSource random, MobTier tier, double danger) {
        if (tier.isBossLike()) {
            int base = BOSS_MIN + random.nextInt(BOSS_MAX - BOSS_MIN + 1);
            // The boss count is scaled by danger, rounded, then floored at 1. Base 3 at danger 0.4
            // gives 1.2, which rounds to 1. Base 2 at 0.1 gives 0, which is raised to 1. So a
            // boss-like kill never drops nothing.
            return Math.max(1, (int) Math.round(base * danger));
        }
        // Non-boss kills yield at most one. An elite at danger 2.0 reaches 1.2, which is capped to
        // 1.0 and always drops.
        double chance = (tier == MobTier.ELITE ? ELITE_CHANCE : NORMAL_CHANCE) * danger;
        return random.nextDouble() < Math.min(1.0, chance) ? 1 : 0;
    }

    /** Roll for a void shard (S+ gates only). */
    public static boolean rollVoidShard(RandomSource random, DungeonRank rank, double danger) {
        // The rank comparison is numeric, so S and every rank above it qualify.
        if (rank.numeric() < DungeonRank.S.numeric()) return false;
        return random.nextDouble() < Math.min(1.0, VOID_SHARD_CHANCE * danger);
    }

    /** Roll for a monarch sigil on a boss kill. */
    public static boolean rollMonarchSigil(RandomSource random, MobTier tier, double danger) {
        // Only BOSS qualifies here, not every boss-like tier as in rollFamilyCount.
        if (tier != MobTier.BOSS) return false;
        return random.nextDouble() < Math.min(1.0, SIGIL_CHANCE * danger);
    }
}
