// Stand-in for Minecraft's net.minecraft.world.entity.projectile.Projectile (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.entity.projectile;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Something shot or thrown, with an owner. */
public abstract class Projectile extends Entity {

    @Nullable
    private UUID ownerUUID;
    @Nullable
    private Entity cachedOwner;
    private boolean leftOwner;
    private boolean hasBeenShot;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        if (owner != null) {
            ownerUUID = owner.getUUID();
            cachedOwner = owner;
        } else {
            ownerUUID = null;
            cachedOwner = null;
        }
    }

    @Nullable
    public Entity getOwner() {
        if (cachedOwner != null && !cachedOwner.isRemoved()) {
            return cachedOwner;
        }
        if (ownerUUID != null && level() instanceof ServerLevel level) {
            cachedOwner = level.getEntity(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    public boolean ownedBy(Entity entity) {
        return entity.getUUID().equals(ownerUUID);
    }

    /** Sets the motion toward (x, y, z) at {@code velocity}, spread by {@code inaccuracy}. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 motion = new Vec3(x, y, z).normalize().add(
                random.triangle(0.0, 0.0172275 * inaccuracy),
                random.triangle(0.0, 0.0172275 * inaccuracy),
                random.triangle(0.0, 0.0172275 * inaccuracy)).scale(velocity);
        setDeltaMovement(motion);
        double horizontal = motion.horizontalDistance();
        setYRot((float) (Math.atan2(motion.x, motion.z) * 180.0 / Math.PI));
        setXRot((float) (Math.atan2(motion.y, horizontal) * 180.0 / Math.PI));
        yRotO = getYRot();
        xRotO = getXRot();
        // The shot flag is set here and no game event is raised, whereas Minecraft sets it on the
        // first tick and emits its projectile-shoot event.
        hasBeenShot = true;
    }

    public void shootFromRotation(Entity shooter, float xRot, float yRot, float roll, float velocity,
            float inaccuracy) {
        float dx = -(float) Math.sin(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        float dy = -(float) Math.sin((xRot + roll) * (Math.PI / 180.0));
        float dz = (float) Math.cos(yRot * (Math.PI / 180.0)) * (float) Math.cos(xRot * (Math.PI / 180.0));
        // The shooter's own motion is ignored, whereas Minecraft adds it to the velocity, adding
        // the vertical part only when the shooter is off the ground.
        shoot(dx, dy, dz, velocity, inaccuracy);
    }

    protected boolean canHitEntity(Entity target) {
        if (!target.canBeHitByProjectile()) {
            return false;
        }
        Entity owner = getOwner();
        return owner == null || leftOwner || !owner.isPassengerOfSameVehicle(target);
    }

    @Override
    public void tick() {
        if (!leftOwner) {
            Entity owner = getOwner();
            leftOwner = owner == null || !owner.getBoundingBox().intersects(getBoundingBox().inflate(1.0));
        }
        super.tick();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            tag.putUUID("Owner", ownerUUID);
        }
        if (leftOwner) {
            tag.putBoolean("LeftOwner", true);
        }
        tag.putBoolean("HasBeenShot", hasBeenShot);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.hasUUID("Owner")) {
            ownerUUID = tag.getUUID("Owner");
            cachedOwner = null;
        }
        leftOwner = tag.getBoolean("LeftOwner");
        hasBeenShot = tag.getBoolean("HasBeenShot");
    }
}
