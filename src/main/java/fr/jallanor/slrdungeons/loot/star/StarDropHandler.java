package fr.jallanor.slrdungeons.loot.star;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.content.LandmarkHandler;
import fr.jallanor.slrdungeons.dungeon.definition.ContentIndex;
import fr.jallanor.slrdungeons.dungeon.definition.DungeonEntry;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.loot.material.DungeonMaterials;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Mana crystal and material drops from dungeon mobs. Only kills credited to a player drop anything.
 */
public final class StarDropHandler {

    private StarDropHandler() {
    }

    /**
     * The per-rank crystal band of a boss: lower and upper bound (inclusive) of the rolled count.
     */
    public static int[] bossCrystalRange(DungeonRank rank) {
        // A switch expression over the enum has no default, so adding a rank without a band fails
        // to compile. Both bounds are inclusive, and equal bounds give a fixed count.
        return switch (rank) {
            case E        -> new int[]{1, 1};
            case D        -> new int[]{1, 2};
            case C        -> new int[]{1, 2};
            case B        -> new int[]{2, 2};
            case A        -> new int[]{2, 3};
            case S        -> new int[]{3, 3};
            case SS       -> new int[]{4, 4};
            case NATIONAL -> new int[]{6, 6};
            case GOD      -> new int[]{9, 9};
        };
    }

    /** Mana Crystal (one per rank) drop roll. */
    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof DungeonMobEntity mob)) {
            return;
        }
        /* Shadow summons and the Instructor / Quartermaster never drop anything. */
        if (mob instanceof DungeonShadowEntity || yardStaff(mob)) {
            return;
        }
        /* Either game rule off disables crystal drops. */
        if (!SlrGameRules.enabled(mob.level(), SlrGameRules.RANK_STARS, SlrConfig.rankStarsEnabled())
                || !SlrGameRules.enabled(mob.level(), SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            return;
        }
        // The killer is checked only after the cheap type and game-rule tests. When no player gets
        // the credit, nothing drops.
        ServerPlayer killer = killerOf(event.getSource(), event.getEntity());
        if (killer == null) {
            return;
        }
        DungeonRank rank = mob.dungeonRank();
        MobTier tier = mob.tier();
        /* Red Gate mobs carry a persistent flag that scales the roll. */
        boolean redGate = mob.getPersistentData().getBoolean("slrdungeons_red_gate");
        /* Regular Jeju mobs use the flat swarm roll instead of the rank chance. */
        int starCount = "jeju".equals(mob.definition().dungeonId())
                && !tier.isBossLike()
                ? rollSwarmCrystal(mob.getRandom(), tier)
                : rollStarCount(mob.getRandom(), rank, tier, redGate);
        // The rolls return 0 on a miss, so most regular kills end here.
        if (starCount <= 0) {
            return;
        }
        // The crystal matches the mob's rank, not the killer's. It spawns half a block up, at the
        // mob's position.
        ItemStack crystals = new ItemStack(ModItems.starFor(rank), starCount);
        event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.5D, mob.getZ(), crystals));
        if (SlrLog.isDebugEnabled()) {
            SlrLog.debug("{} dropped {}x {}-rank mana crystal (tier {}, redGate {})",
                    mob.getName().getString(), starCount, rank.id(), tier.id(), redGate);
        }
    }

    /**
     * Material drops: the dungeon's own family material, Void Shards, Monarch's Sigils and the Crimson Star.
     * Same skip list as the crystal drops.
     */
    @SubscribeEvent
    public static void onMaterialDrops(LivingDropsEvent event) {
        if (!(event.getEntity() instanceof DungeonMobEntity mob)) {
            return;
        }
        if (mob instanceof DungeonShadowEntity || yardStaff(mob)) {
            return;
        }
        // Materials need the dungeon rule and their own rule, but not RANK_STARS. Turning crystals
        // off leaves materials dropping.
        if (!SlrGameRules.enabled(event.getEntity().level(), SlrGameRules.DUNGEONS, SlrConfig.customDungeonsEnabled())) {
            return;
        }
        if (!SlrGameRules.enabled(event.getEntity().level(), SlrGameRules.MATERIAL_DROPS, SlrConfig.materialDropsEnabled())) {
            return;
        }
        if (!(event.getEntity() instanceof DungeonMobEntity liveMob)) {
            return;
        }
        ServerPlayer killer = killerOf(event.getSource(), event.getEntity());
        if (killer == null) {
            return;
        }
        // Here the Red Gate flag becomes a multiplier for the material rolls. The crystal path
        // passes the boolean instead.
        DungeonRank rank = liveMob.dungeonRank();
        MobTier tier = liveMob.tier();
        /* Same Red Gate multiplier as the crystal drops. */
        double redGateMult = liveMob.getPersistentData().getBoolean("slrdungeons_red_gate")
                ? SlrConfig.redGateStarMultiplier() : 1.0;

        /* The dungeon's own family material. */
        int fam = DungeonMaterials.rollFamilyCount(liveMob.getRandom(), tier, redGateMult);
        if (fam > 0) {
            drop(event, liveMob, new ItemStack(DungeonMaterials.familyMaterial(liveMob.definition()), fam));
        }

        /* Void Shards, scaled by rank. */
        if (DungeonMaterials.rollVoidShard(liveMob.getRandom(), rank, redGateMult)) {
            drop(event, liveMob, new ItemStack(ModItems.VOID_SHARD.get()));
        }

        /* Monarch's Sigil, scaled by tier. */
        if (DungeonMaterials.rollMonarchSigil(liveMob.getRandom(), tier, redGateMult)) {
            drop(event, liveMob, new ItemStack(ModItems.MONARCH_SIGIL.get()));
        }

        /* The Crimson Star (see rollCrimsonStar below). */
        if (rollCrimsonStar(liveMob.getRandom(), liveMob, tier)) {
            drop(event, liveMob, new ItemStack(ModItems.CRIMSON_STAR.get()));
        }
    }

    /**
     * Rolls the Crimson Star drop: only boss-like mobs of a dungeon flagged as a Red Gate in its entry.
     * A boss always drops it, other boss-like tiers 35% of the time.
     */
    private static boolean rollCrimsonStar(RandomSource random, DungeonMobEntity mob, MobTier tier) {
        if (!tier.isBossLike()) {
            return false;
        }
        // This reads the dungeon entry's redGate, not the mob's persistent flag. A mob marked by
        // markRedGate outside a Red Gate dungeon never drops it. A missing entry also counts as
        // not a Red Gate.
        boolean redGate = ContentIndex.dungeon(mob.definition().dungeonId())
                .map(DungeonEntry::redGate).orElse(false);
        if (!redGate) {
            return false;
        }
        // BOSS always drops it. Every other boss-like tier gets a 35% roll.
        return tier == MobTier.BOSS || random.nextDouble() < 0.35D;
    }

    /** Drops {@code stack} on top of the mob. */
    private static void drop(LivingDropsEvent event, DungeonMobEntity mob, ItemStack stack) {
        event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.5D, mob.getZ(), stack));
    }

    /** Number of crystals a mob of this rank and tier drops. */
    public static int rollStarCount(RandomSource random, DungeonRank rank, MobTier tier, boolean redGate) {
        double mult = redGate ? SlrConfig.redGateStarMultiplier() : 1.0D;

        /* Boss: a count within the rank's band, unless guaranteed boss stars are switched off. */
        if (tier == MobTier.BOSS) {
            // With guaranteed boss stars off, a boss drops nothing. It does not fall through to
            // the regular chance.
            if (!SlrConfig.bossGuaranteedStars()) {
                return 0;
            }
            int[] band = bossCrystalRange(rank);
            // For example, band {2, 3} gives nextInt(2) = 0 or 1, so 2 or 3 crystals.
            int amount = band[0] + random.nextInt(band[1] - band[0] + 1);
            // With multiplier 1.5, 3 becomes 4.5, which rounds to 5. With 0.2, 1 becomes 0.2,
            // which rounds to 0 and is then raised to 1. So a boss always gets at least one.
            return Math.max(1, (int) Math.round(amount * mult));
        }

        /* Mini-boss: one crystal, with a configured chance of a second. */
        if (tier == MobTier.MINI_BOSS) {
            int amount = random.nextDouble() < SlrConfig.miniBossSecondCrystalChance() ? 2 : 1;
            return Math.max(1, (int) Math.round(amount * mult));
        }
        // Regular and elite mobs drop at most one crystal. The scaled chance is capped at 1, so
        // any chance at or above 1 is a guaranteed single crystal.
        double chance = SlrConfig.normalStarChance(rank) * mult;
        if (tier == MobTier.ELITE) {
            /* An elite is the same roll, with better odds. */
            chance *= SlrConfig.eliteStarMultiplier();
        }
        return random.nextDouble() < Math.min(1.0D, chance) ? 1 : 0;
    }

    /**
     * Flat per-kill crystal roll for Jeju's regular mobs: 2% chance, boosted for elites.
     */
    public static int rollSwarmCrystal(RandomSource random, MobTier tier) {
        // This roll ignores rank and the Red Gate multiplier. With an elite multiplier of 3, an
        // elite rolls 6%.
        double chance = 0.02;
        if (tier == MobTier.ELITE) {
            /* An elite is the same roll, with better odds. */
            chance *= SlrConfig.eliteStarMultiplier();
        }
        return random.nextDouble() < Math.min(1.0D, chance) ? 1 : 0;
    }

    /** A stack of {@code rank}'s mana crystal, at least one. */
    public static ItemStack starStack(DungeonRank rank, int amount) {
        // Zero or a negative amount still yields one crystal.
        return new ItemStack(ModItems.starFor(rank), Math.max(1, amount));
    }

    /** Flags a mob as part of a red-gate dungeon. */
    public static void markRedGate(LivingEntity entity) {
        // This key must match the string both drop handlers read.
        entity.getPersistentData().putBoolean("slrdungeons_red_gate", true);
    }

    /** The Instructor / Quartermaster never drop loot. */
    private static boolean yardStaff(LivingEntity entity) {
        return LandmarkHandler.isInstructor(entity) || LandmarkHandler.isQuartermaster(entity);
    }

    /** The killing player, or null when the death didn't trace back to one. */
    private static ServerPlayer killerOf(DamageSource source, LivingEntity victim) {
        return SlrKills.credit(source, victim);
    }
}
