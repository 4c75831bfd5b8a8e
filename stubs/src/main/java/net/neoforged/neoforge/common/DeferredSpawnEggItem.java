// Stand-in for NeoForge's net.neoforged.neoforge.common.DeferredSpawnEggItem (not served by any registry): only what
// slrdungeons calls. A spawn egg whose entity type is read from a supplier when needed, not at construction.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.SpawnEggItem;

public class DeferredSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> typeSupplier;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor,
            int highlightColor, Properties props) {
        super(null, backgroundColor, highlightColor, props);
        this.typeSupplier = type;
    }

    /** The entity type this egg spawns, resolved now. */
    @Override
    protected EntityType<?> getDefaultType() {
        return typeSupplier.get();
    }
}
