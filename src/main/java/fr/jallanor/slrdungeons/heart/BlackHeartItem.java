package fr.jallanor.slrdungeons.heart;

import fr.jallanor.slrdungeons.loot.hunter.LoreItem;

import net.minecraft.ChatFormatting;
import net.minecraft.world.item.Item;

/**
 * The Black Heart as an item: the keepsake the Monarch's plate is issued with. The heart's state
 * and rules are the player's, in {@link BlackHeart} and {@link BlackHeartHandler}; the item only
 * carries them in hand.
 */
public class BlackHeartItem extends LoreItem {

    public BlackHeartItem(Item.Properties properties) {
        super(properties, "black_heart", ChatFormatting.DARK_PURPLE, true);
    }
}
