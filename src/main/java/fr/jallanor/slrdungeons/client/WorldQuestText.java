package fr.jallanor.slrdungeons.client;

import fr.jallanor.slrdungeons.quest.world.WorldGiver;
import fr.jallanor.slrdungeons.quest.world.WorldQuest;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Items;

/**
 * Text helpers for the world quest screens: reward lines, item names and giver names.
 */
final class WorldQuestText {
        /**
         * Static helpers only, so no instances are made.
         */
        private WorldQuestText() {}

        /**
         * The reward of a quest as one line: items in order, relics marked unique, and points summed
         * and listed last. Empty when there is nothing to list.
         */
        static String rewards(List<WorldQuest.Reward> rewards) {
                StringBuilder out = new StringBuilder();
                int points = 0;
                for (WorldQuest.Reward reward : rewards) {
                        if (reward.kind() == WorldQuest.Reward.Kind.POINTS) {
                                // Points are summed across all point rewards and shown once, last.
                                points += reward.amount();
                                continue;
                        }
                        if (out.length() > 0)
                                out.append(", ");
                        String name = itemName(reward.id());
                        // An amount of 1 or less shows only the name. Larger amounts use the
                        // counted form.
                        out.append(reward.amount() > 1 ? Component.translatable("worldquest.slrdungeons.reward.items", reward.amount(), name).getString() : name);
                        if (reward.kind() == WorldQuest.Reward.Kind.RELIC)
                                out.append(' ').append(Component.translatable("screen.slrdungeons.worldquests.unique").getString());
                }
                // The points, summed, come last.
                if (points > 0) {
                        if (out.length() > 0)
                                out.append(", ");
                        out.append(Component.translatable("worldquest.slrdungeons.reward.points", points).getString());
                }
                return out.toString();
        }

        /**
         * The name of an item id, read in the mod's namespace when it has none; the id itself when no
         * item is found.
         */
        static String itemName(String id) {
                // An id without a namespace is read in the mod's own namespace. An id that does
                // not parse comes back as is.
                ResourceLocation key = ResourceLocation.tryParse(id.indexOf(':') >= 0 ? id : "slrdungeons:" + id);
                if (key == null)
                        return id;
                // Air counts as no item, so an unknown or air id shows the raw id.
                return BuiltInRegistries.ITEM.getOptional(key).filter(item -> item != Items.AIR).map(item -> item.getDescription().getString()).orElse(id);
        }

        /** The translated name of a giver. */
        static String giver(WorldGiver away) {
                return Component.translatable(away.nameKey()).getString();
        }
}
