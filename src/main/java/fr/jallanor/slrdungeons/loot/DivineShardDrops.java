/*
 * Adds divine shards to the drops of dungeon god-creatures that are not bosses, provided the
 * material-drops game rule is on and a player is credited with the kill. The amount comes from
 * roll, scaled by the divine-shard percent game rule; 100 uses the base roll by tier unchanged.
 */
package fr.jallanor.slrdungeons.loot;

import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Divine god-mobs occasionally drop a divine shard.
 */
public final class DivineShardDrops {
    /**
     * Chance a normal mob drops one shard at 100%; elite uses the next value.
     */
    public static final double NORMAL_CHANCE = 0.10;
    public static final double ELITE_CHANCE = 0.25;
    /**
     * Cap on a mini-boss drop, also used by randomRound to bound its input.
     */
    private static final int MAX_STACK = 64;

    private DivineShardDrops() {
    }

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Client-side deaths, non-god mobs, bosses, mobs outside a dungeon and mobs flagged in
        // persistent data as ability adds drop nothing.
        if (!(event.getEntity() instanceof DungeonMobEntity mob) || mob.level().isClientSide()
                || !GodDominion.isGodCreature(mob) || mob.tier() == MobTier.BOSS
                || !SlrWorlds.inADungeon(mob)
                || mob.getPersistentData().getBoolean("slrdungeons_ability_add")) return;
        if (!SlrGameRules.enabled(mob.level(), SlrGameRules.MATERIAL_DROPS,
                SlrConfig.materialDropsEnabled())) return;
        DamageSource source = event.getSource();
        // Kill credit comes from SlrKills first and then from GodDominion; with no credited player
        // nothing drops, and otherwise the killer is only named in the log.
        ServerPlayer killer = SlrKills.credit(source, mob);
        if (killer == null) killer = GodDominion.creditedPlayer(source, mob.getServer());
        if (killer == null) return;
        int amount = roll(mob.getRandom(), mob.tier(),
                SlrGameRules.count(mob.level(), SlrGameRules.DIVINE_SHARD_PERCENT, 100));
        if (amount <= 0) return;
        // The shards spawn half a block above the mob's position.
        event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.5, mob.getZ(),
                new ItemStack((ItemLike) ModItems.DIVINE_SHARD.get(), amount)));
        SlrLog.debug("divine shards: {} ({}) dropped {} for {}", mob.definition().id(),
                mob.tier().id(), amount, killer.getGameProfile().getName());
    }

    /** Divine shards dropped by {@code tier} on the unscaled roll. {@code BOSS} never drops any. */
    public static int roll(RandomSource random, MobTier tier) {
        return switch (tier) {
            case NORMAL -> random.nextDouble() < NORMAL_CHANCE ? 1 : 0;
            case ELITE -> random.nextDouble() < ELITE_CHANCE ? 1 : 0;
            // A mini-boss always drops 1 or 2 shards at 100%.
            case MINI_BOSS -> 1 + random.nextInt(2);
            case BOSS -> 0;
        };
    }

    /**
     * The roll scaled by a percentage. At 100% the unscaled roll is used as is; at or below 0 nothing
     * drops. Otherwise the chance for normal and elite mobs is scaled, and the mini-boss range is
     * scaled with random rounding and capped at a full stack.
     */
    public static int roll(RandomSource random, MobTier tier, int successPercent) {
        // Exactly 100 goes straight to the base roll, so it draws the same random numbers as the
        // unscaled version.
        if (successPercent == 100) return roll(random, tier);
        if (successPercent <= 0) return 0;
        double success = successPercent / 100.0;
        return switch (tier) {
            // The chance scales linearly: at 50% a normal mob drops with 0.05 and an elite with
            // 0.125; at 1000% a normal mob's chance reaches 1.0 and it always drops one.
            case NORMAL -> random.nextDouble() < NORMAL_CHANCE * success ? 1 : 0;
            case ELITE -> random.nextDouble() < ELITE_CHANCE * success ? 1 : 0;
            case MINI_BOSS -> {
                // At 150% the low end rounds 1.5 to 1 or 2 and the high end is 3.0, so the drop is
                // 1–3 or 2–3; the max keeps the high end at or above the low end so the nextInt
                // bound stays at least 1.
                int floor = randomRound(random, success);
                int ceiling = Math.max(floor, randomRound(random, 2 * success));
                yield Math.min(MAX_STACK, floor + random.nextInt(ceiling - floor + 1));
            }
            case BOSS -> 0;
        };
    }

    private static int randomRound(RandomSource random, double value) {
        // Clamping to the stack size before the cast keeps huge percentages in int range; the
        // fraction rounds up with its own probability, so 2.3 gives 2 seven times in ten and 3
        // three times.
        value = Math.min(value, MAX_STACK);
        int whole = (int) Math.floor(value);
        return whole + (random.nextDouble() < value - whole ? 1 : 0);
    }
}
