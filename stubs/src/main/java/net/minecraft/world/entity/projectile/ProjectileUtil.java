// Stand-in for Minecraft's net.minecraft.world.entity.projectile.ProjectileUtil (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Ray tests against entities. */
public final class ProjectileUtil {

    private ProjectileUtil() {
    }

    /**
     * The nearest entity (accepted by {@code filter}, inside {@code box}) whose box the segment
     * {@code start}-{@code end} crosses, within {@code maxDistanceSqr} of {@code start}; or null.
     */
    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter, double maxDistanceSqr) {
        double best = maxDistanceSqr;
        Entity hit = null;
        Vec3 location = null;
        for (Entity candidate : shooter.level().getEntities(shooter, box, filter)) {
            AABB bounds = candidate.getBoundingBox().inflate(candidate.getPickRadius());
            Optional<Vec3> clip = bounds.clip(start, end);
            if (bounds.contains(start)) {
                if (best >= 0.0) {
                    hit = candidate;
                    location = clip.orElse(start);
                    best = 0.0;
                }
            } else if (clip.isPresent()) {
                Vec3 point = clip.get();
                double distance = start.distanceToSqr(point);
                if (distance < best || best == 0.0) {
                    if (candidate.getRootVehicle() == shooter.getRootVehicle()) {
                        if (best == 0.0) {
                            hit = candidate;
                            location = point;
                        }
                    } else {
                        hit = candidate;
                        location = point;
                        best = distance;
                    }
                }
            }
        }
        return hit == null ? null : new EntityHitResult(hit, location);
    }

    @Nullable
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 start, Vec3 end, AABB box,
            Predicate<Entity> filter) {
        return getEntityHitResult(shooter, start, end, box, filter, Double.MAX_VALUE);
    }
}
