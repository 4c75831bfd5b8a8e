// Stand-in for SoloCraft's net.solocraft.api.skill.HunterRunestoneItem (mod "sololeveling", not served by any registry): only what slrdungeons calls.
package net.solocraft.api.skill;

import net.minecraft.world.item.Item;

/** A runestone item that teaches an ability; remembers the name it shows. */
public class HunterRunestoneItem extends Item {

    private final String displayName;

    public HunterRunestoneItem(String displayName, Item.Properties properties) {
        super(properties);
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
