// Stand-in for SoloCraft's net.solocraft.util.MagicReadingHelper (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.util;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.solocraft.init.SololevelingModItems;

/** Whether a player holds the magic reader (in either hand). */
public final class MagicReadingHelper {
    private MagicReadingHelper() {}

    public static boolean isHoldingMagicReader(ServerPlayer player) {
        return player.getItemInHand(InteractionHand.MAIN_HAND).is(SololevelingModItems.MAGIC_READER.get())
                || player.getItemInHand(InteractionHand.OFF_HAND).is(SololevelingModItems.MAGIC_READER.get());
    }
}
