/*
 * Adds rune items to the drops of dungeon bosses. A drop event passes only for a boss-tier dungeon
 * mob that is not a shadow, on a server level, with a player credited for the kill and the
 * RUNE_DROPS rule on. Each skill whose fromRank the boss's rank reaches is then rolled on its own,
 * at its tier's base chance scaled by the RUNE_DROP_PERCENT rule and clamped to 0..1. Every
 * success adds one rune item at the boss and sends the killer a message.
 */
package fr.jallanor.slrdungeons.loot.rune;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.api.MobTier;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.progress.SystemAuthority;
import fr.jallanor.slrdungeons.registry.ModItems;
import fr.jallanor.slrdungeons.util.SlrKills;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Who can drop a rune, and how often.
 *
 * Only dungeon bosses killed by a player, never shadows. A rune can only drop
 * from a boss whose dungeon rank is at least the rune's own rank.
 */
public final class RuneDropHandler {

    private RuneDropHandler() {}

    @SubscribeEvent
    public static void onBossDrops(final LivingDropsEvent event) {
        if (event.getEntity() instanceof DungeonMobEntity boss
                && !(boss instanceof DungeonShadowEntity)
                && boss.tier() == MobTier.BOSS
                && boss.level() instanceof ServerLevel level) {
            // A kill with no player credited drops no runes, even from an eligible boss.
            final ServerPlayer player = killerOf(event.getSource(), event.getEntity());
            if (player == null) {
                return;
            }

            if (!SlrGameRules.enabled(level, SlrGameRules.RUNE_DROPS, true)) {
                return;
            }

            final DungeonRank rank = boss.dungeonRank();
            final List<RuneSkill> dropped = new ArrayList<>();
            // Rolls are independent, so one boss can drop several runes at once, or none.
            for (final RuneSkill skill : RuneSkill.values()) {
                // A skill whose fromRank is numerically above the boss's rank is never rolled.
                if (rank.numeric() < skill.fromRank().numeric()) {
                    continue;
                }
                // Example: an EPIC skill at base 0.06 with a scale of 1.0 drops when the draw is
                // below 0.06, six times in a hundred.
                if (level.getRandom().nextDouble() < chanceFor(level, skill)) {
                    dropped.add(skill);
                }
            }
            if (dropped.isEmpty()) {
                return;
            }

            for (final RuneSkill skill : dropped) {
                final ItemStack rune = new ItemStack(ModItems.runeFor(skill));
                // The rune item spawns half a block above the boss's position and joins the
                // event's drop list with the other loot.
                event.getDrops()
                        .add(new ItemEntity(level, boss.getX(), boss.getY() + 0.5, boss.getZ(), rune));

                // One message per rune, coloured with the skill's accent.
                player.sendSystemMessage(SystemAuthority.say(
                        player,
                        Component.translatable(
                                "message.slrdungeons.rune.dropped",
                                Component.literal(skill.displayName())),
                        skill.accent()));
                SlrLog.debug("{} dropped the {} rune for {}", boss.definition().id(), skill.id(), player.getGameProfile().getName());
            }
        }
    }

    private static double chanceFor(final ServerLevel level, final RuneSkill skill) {
        final double scale = SlrGameRules.scale(level, SlrGameRules.RUNE_DROP_PERCENT, 1.0);
        // The clamp caps the chance at certainty: RARE's 0.100 at a scale of 15 gives 1.5, which
        // becomes 1.0, and a negative scale gives 0.
        return Math.max(0.0, Math.min(1.0, skill.tier().dropChance() * scale));
    }

    // The player credited with the kill, or null.
    private static ServerPlayer killerOf(final DamageSource source, final LivingEntity victim) {
        // Kill credit is decided by SlrKills.credit from the damage source and the victim.
        return SlrKills.credit(source, victim);
    }
}
