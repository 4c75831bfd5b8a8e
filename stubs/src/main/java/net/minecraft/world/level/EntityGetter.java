// Stand-in for Minecraft's net.minecraft.world.level.EntityGetter (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

public interface EntityGetter {
    List<Entity> getEntities(@Nullable Entity except, AABB box, Predicate<? super Entity> filter);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter);

    List<? extends Player> players();

    default List<Entity> getEntities(@Nullable Entity except, AABB box) {
        return getEntities(except, box, entity -> !entity.isSpectator());
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> !entity.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, @Nullable Predicate<Entity> filter) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (filter != null && !filter.test(player)) {
                continue;
            }
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best == -1.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    @Nullable
    default Player getNearestPlayer(Entity entity, double distance) {
        // This stub skips only the entity itself and spectators, unlike Minecraft, which passes
        // creativePlayers as false and so also skips creative players.
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, other -> other != entity && !other.isSpectator());
    }

    @Nullable
    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        return getNearestPlayer(x, y, z, distance,
                creativePlayers ? other -> !other.isSpectator() : other -> other instanceof Player p && !p.isSpectator() && !p.isCreative());
    }

    @Nullable
    default <T extends LivingEntity> T getNearestEntity(Class<? extends T> type, TargetingConditions conditions,
            @Nullable LivingEntity source, double x, double y, double z, AABB box) {
        T nearest = null;
        double best = -1.0;
        for (T entity : getEntitiesOfClass(type, box, candidate -> true)) {
            if (!conditions.test(source, entity)) {
                continue;
            }
            double d = entity.distanceToSqr(x, y, z);
            if (best == -1.0 || d < best) {
                best = d;
                nearest = entity;
            }
        }
        return nearest;
    }

    @Nullable
    default Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (id.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    /**
     * Always true in this stub, unlike Minecraft, which checks the box against blocks, entities
     * and the world border.
     */
    default boolean noCollision(@Nullable Entity entity, AABB box) {
        return true;
    }
}
