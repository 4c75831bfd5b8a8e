// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** The local player's game mode, and the digging / item-use state the client tracks. */
public class MultiPlayerGameMode {
    private GameType localPlayerMode = GameType.SURVIVAL;
    private boolean isDestroying;
    private boolean usingItem;

    public GameType getPlayerMode() {
        return localPlayerMode;
    }

    public void setLocalMode(GameType mode) {
        this.localPlayerMode = mode;
    }

    public boolean canHurtPlayer() {
        return localPlayerMode == GameType.SURVIVAL || localPlayerMode == GameType.ADVENTURE;
    }

    public boolean isDestroying() {
        return isDestroying;
    }

    public void startDestroying() {
        isDestroying = true;
    }

    public void stopDestroyBlock() {
        isDestroying = false;
    }

    /**
     * A right click in the air with a hand's item: the server is told (it runs the item's use), and the item's use
     * runs on the client too, whose result says whether the other hand still gets its turn.
     */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        Minecraft.getInstance().getConnection().send(new ServerboundUseItemPacket(hand));
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.use(player.level(), player, hand).getResult();
    }

    public void startUsingItem() {
        usingItem = true;
    }

    public void releaseUsingItem(Player player) {
        usingItem = false;
        player.releaseUsingItem();
    }

    public boolean isUsingItem() {
        return usingItem;
    }
}
