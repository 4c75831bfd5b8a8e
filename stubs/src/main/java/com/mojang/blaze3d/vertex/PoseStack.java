// Stand-in for Mojang's com.mojang.blaze3d.vertex.PoseStack (not served by any registry): only what slrdungeons calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** A stack of transforms (position matrix and normal matrix), held in JOML matrices. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    public void translate(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        Pose last = poses.getLast();
        last.pose.scale(x, y, z);
        if (x != 0 && y != 0 && z != 0 && !(x == y && y == z)) {
            last.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        } else if (x < 0 || y < 0 || z < 0) {
            last.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        }
    }

    public void mulPose(Quaternionf rotation) {
        Pose last = poses.getLast();
        last.pose.rotate(rotation);
        last.normal.rotate(rotation);
    }

    public void rotateAround(Quaternionf rotation, float x, float y, float z) {
        Pose last = poses.getLast();
        last.pose.rotateAround(rotation, x, y, z);
        last.normal.rotate(rotation);
    }

    /**
     * Only the position matrix changes here; the game also updates the normal matrix unless the
     * matrix is a pure translation.
     */
    public void mulPose(Matrix4f matrix) {
        poses.getLast().pose.mul(matrix);
    }

    public void pushPose() {
        Pose last = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /**
     * Popping the last pose throws here, while the game's stack removes it without a check.
     */
    public void popPose() {
        if (poses.size() <= 1) {
            throw new IllegalStateException("Pose stack underflow");
        }
        poses.removeLast();
    }

    public Pose last() {
        return poses.getLast();
    }

    public boolean clear() {
        return poses.size() == 1;
    }

    public void setIdentity() {
        Pose last = poses.getLast();
        last.pose.identity();
        last.normal.identity();
    }

    /** One entry: the position matrix and the normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }
    }
}
