// Stand-in for Minecraft's net.minecraft.client.Camera (not served by any registry): only what slrdungeons calls.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;

/** The view point: follows the camera entity's eyes; no rendering. */
public class Camera {
    private Entity entity;
    private Vec3 position = Vec3.ZERO;
    private float xRot;
    private float yRot;
    private boolean detached;
    private boolean initialized;

    /** Moves the camera to the entity's eyes (what the game does each frame). */
    public void setup(Entity entity, boolean detached, float partialTick) {
        this.entity = entity;
        this.detached = detached;
        this.initialized = entity != null;
        if (entity != null) {
            this.position = entity.getEyePosition(partialTick);
            this.xRot = entity.getXRot();
            this.yRot = entity.getYRot();
        }
    }

    public Vec3 getPosition() {
        return position;
    }

    public BlockPos getBlockPosition() {
        return BlockPos.containing(position);
    }

    public float getXRot() {
        return xRot;
    }

    public float getYRot() {
        return yRot;
    }

    /** The camera's rotation (yaw then pitch), as the game builds it. */
    public Quaternionf rotation() {
        return new Quaternionf().rotationYXZ((float) Math.PI - (float) Math.toRadians(yRot),
                (float) -Math.toRadians(xRot), 0.0F);
    }

    /** The fluid the camera is in; the stand-in has no fluids, so none. */
    public FogType getFluidInCamera() {
        return FogType.NONE;
    }

    public Entity getEntity() {
        return entity;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isInitialized() {
        return initialized;
    }
}
