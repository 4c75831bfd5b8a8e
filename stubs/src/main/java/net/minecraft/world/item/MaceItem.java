// Stand-in for Minecraft's net.minecraft.world.item.MaceItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

public class MaceItem extends Item {
    public MaceItem(Properties properties) {
        super(properties);
    }
}
