// Stand-in for Minecraft's net.minecraft.world.inventory.InventoryMenu (not served by any registry): only what slrdungeons calls.
// Created by helper C (Player.inventoryMenu needs it); owner: D-world.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

/** The menu of a player's own inventory (always open, window id 0). */
public class InventoryMenu extends AbstractContainerMenu {

    private final Player owner;
    private int syncs;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(0);
        this.owner = owner;
    }

    /** Sends the whole inventory to the client; here it only counts the syncs. */
    public void sendAllDataToRemote() {
        syncs++;
    }

    public void broadcastChanges() {
    }

    public int syncCount() {
        return syncs;
    }
}
