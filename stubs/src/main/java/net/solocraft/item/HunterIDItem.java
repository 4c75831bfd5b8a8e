// Stand-in for SoloCraft's net.solocraft.item.HunterIDItem (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.solocraft.network.SololevelingModVariables;

/** A hunter's licence card: shows the holder's name, rank and level, written into its custom data. */
public class HunterIDItem extends Item {

    public HunterIDItem(Item.Properties properties) {
        super(properties);
    }

    /** Rewrites every Hunter ID the player carries with their current rank and level. */
    public static void refreshAll(ServerPlayer player) {
        SololevelingModVariables.PlayerVariables vars = SololevelingModVariables.of(player);
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() instanceof HunterIDItem) {
                CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                    tag.putString("hunter", player.getGameProfile().getName());
                    tag.putString("ranking", vars.ranking);
                    tag.putDouble("rank", vars.HunterRank);
                    tag.putDouble("level", vars.Level);
                });
            }
        }
    }
}
