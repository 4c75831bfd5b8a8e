// Stand-in for Minecraft's net.minecraft.world.entity.OwnableEntity (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity;

import java.util.UUID;

import javax.annotation.Nullable;

/** An entity with an owner, known by UUID. */
public interface OwnableEntity {

    @Nullable
    UUID getOwnerUUID();

    @Nullable
    default LivingEntity getOwner() {
        UUID owner = getOwnerUUID();
        if (owner == null || !(this instanceof Entity self)) {
            return null;
        }
        return self.level().getPlayerByUUID(owner);
    }
}
