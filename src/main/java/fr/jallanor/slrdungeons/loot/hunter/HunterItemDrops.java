package fr.jallanor.slrdungeons.loot.hunter;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrConfig;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.dungeon.variety.GateAffixes;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Gives non-normal dungeon mobs the chance to drop the hunter kit.
 *
 * <p>The loot goes through {@link LivingDropsEvent#getDrops()}, so it follows the ordinary drop rules
 * like any other death drop.
 */
public final class HunterItemDrops {

    private HunterItemDrops() {}

    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Shadows are also DungeonMobEntity, so they are excluded by name here.
        if (!(event.getEntity() instanceof DungeonMobEntity mob) || mob instanceof DungeonShadowEntity) return;
        if (mob.level().isClientSide() || mob.tier() == MobTier.NORMAL || !SlrWorlds.inADungeon(mob)) return;
        // Mobs added by an ability drop nothing.
        if (mob.getPersistentData().getBoolean("slrdungeons_ability_add")) return;
        if (!SlrGameRules.enabled(mob.level(), SlrGameRules.NEW_ITEM_DROPS, true)) return;

        // Drops need a credited hunter; a death nobody is credited with drops nothing.
        ServerPlayer credited = SlrKills.credit(event.getSource(), mob);
        // This returns before any roll, so a death with no credited hunter draws nothing from the
        // mob's random.
        if (credited == null) return;

        boolean materials = SlrGameRules.enabled(mob.level(), SlrGameRules.MATERIAL_DROPS,
                SlrConfig.materialDropsEnabled());
        List<ItemStack> drops = roll(mob.getRandom(), mob.tier(), mob.dungeonRank(), materials);
        // Bosses add whatever bonus their gate's affixes grant.
        if (mob.tier() == MobTier.BOSS) {
            // The boss bonus is added after the table and receives the same materials flag.
            drops.addAll(GateAffixes.bossBonus(mob, mob.getRandom(), materials));
        }
        for (ItemStack drop : drops) {
            // Drops spawn half a block above the mob's feet and are handed to the event's list
            // rather than placed in the world directly.
            event.getDrops().add(new ItemEntity(mob.level(), mob.getX(), mob.getY() + 0.5D, mob.getZ(), drop));
        }
        // Nothing is logged for a kill that dropped nothing.
        if (!drops.isEmpty()) {
            SlrLog.debug("hunter kit: {} ({}) dropped {} for {}",
                    mob.definition().id(), mob.tier().id(), drops, credited.getGameProfile().getName());
        }
    }

    /**
     * The full table, as a pure function of its inputs so it can be tested without a level. {@code
     * materials} gates the essence drops; keys, scrolls, stones, relics and map fragments drop regardless.
     */
    public static List<ItemStack> roll(RandomSource random, MobTier tier,
                                        DungeonRank rank, boolean materials) {
        List<ItemStack> drops = new ArrayList<>();
        // Every chance is rolled on its own, so one boss can drop a key, a scroll, a stone and a
        // relic together. Draws come from the same random in a fixed order, so reordering them
        // changes what a seeded random produces.
        switch (tier) {
            case BOSS -> {
                // Essence is only gated by materials and is never rolled. It takes no draw from
                // the random, and its amount comes from essenceFor.
                if (materials) drops.add(new ItemStack(ModItems.GATE_ESSENCE.get(), HunterItemRules.essenceFor(rank)));
                if (random.nextDouble() < HunterItemRules.GOLDEN_KEY_CHANCE) {
                    drops.add(new ItemStack(ModItems.GOLDEN_KEY.get()));
                }
                if (random.nextDouble() < HunterItemRules.RETURN_SCROLL_CHANCE) {
                    drops.add(new ItemStack(ModItems.RETURN_SCROLL.get()));
                }
                if (random.nextDouble() < HunterItemRules.AWAKENING_STONE_CHANCE) {
                    drops.add(new ItemStack(ModItems.AWAKENING_STONE.get()));
                }
                // Below RELIC_FROM the && stops before the relic draw, so lower ranks consume one
                // fewer random value.
                if (rank.numeric() >= HunterItemRules.RELIC_FROM.numeric()
                        && random.nextDouble() < HunterItemRules.RELIC_CHANCE) {
                    // Each relic is equally likely.
                    Relic relic = Relic.values()[random.nextInt(Relic.values().length)];
                    drops.add(new ItemStack(ModItems.relic(relic)));
                }
            }
            case MINI_BOSS -> {
                // With materials off, the && skips the essence draw, so the fragment roll takes
                // the first value instead.
                if (materials && random.nextDouble() < HunterItemRules.MINI_BOSS_ESSENCE_CHANCE) {
                    drops.add(new ItemStack(ModItems.GATE_ESSENCE.get()));
                }
                if (random.nextDouble() < HunterItemRules.MINI_BOSS_FRAGMENT_CHANCE) {
                    drops.add(new ItemStack(ModItems.MAP_FRAGMENT.get()));
                }
            }
            case ELITE -> {
                if (random.nextDouble() < HunterItemRules.ELITE_FRAGMENT_CHANCE) {
                    drops.add(new ItemStack(ModItems.MAP_FRAGMENT.get()));
                }
            }
            // NORMAL and any other tier drop nothing.
            default -> {
            }
        }
        return drops;
    }
}
