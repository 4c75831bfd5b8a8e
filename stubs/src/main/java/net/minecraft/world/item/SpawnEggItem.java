// Stand-in for Minecraft's net.minecraft.world.item.SpawnEggItem (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public class SpawnEggItem extends Item {
    private final EntityType<? extends Mob> defaultType;
    private final int backgroundColor;
    private final int highlightColor;

    public SpawnEggItem(EntityType<? extends Mob> defaultType, int backgroundColor, int highlightColor, Properties properties) {
        super(properties);
        this.defaultType = defaultType;
        this.backgroundColor = backgroundColor;
        this.highlightColor = highlightColor;
    }

    /**
     * This always returns the egg's default type. Minecraft first checks the stack's entity data
     * for an entity id.
     */
    public EntityType<?> getType(ItemStack stack) {
        return getDefaultType();
    }

    protected EntityType<?> getDefaultType() {
        return defaultType;
    }

    /** Used on a block: spawns the egg's creature against the clicked face (MobSpawnType.SPAWN_EGG). */
    @Override
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        if (!(context.getLevel() instanceof net.minecraft.server.level.ServerLevel level)) {
            return net.minecraft.world.InteractionResult.SUCCESS;
        }
        ItemStack stack = context.getItemInHand();
        // The stub always spawns one block out from the clicked face. Minecraft spawns inside a
        // clicked block that has no collision shape, and it changes a clicked spawner's entity
        // type instead of spawning.
        net.minecraft.core.BlockPos at = context.getClickedPos().relative(context.getClickedFace());
        if (getType(stack).spawn(level, at, net.minecraft.world.entity.MobSpawnType.SPAWN_EGG) == null) {
            return net.minecraft.world.InteractionResult.PASS;
        }
        if (context.getPlayer() == null || !context.getPlayer().getAbilities().instabuild) {
            stack.shrink(1);
        }
        return net.minecraft.world.InteractionResult.CONSUME;
    }

    public int getColor(int tintIndex) {
        return tintIndex == 0 ? backgroundColor : highlightColor;
    }
}
