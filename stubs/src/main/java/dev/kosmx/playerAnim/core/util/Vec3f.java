// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Vec3f (not served by any registry): only what slrdungeons calls.
package dev.kosmx.playerAnim.core.util;

/** An immutable float triple. */
public class Vec3f {
    public static final Vec3f ZERO = new Vec3f(0.0F, 0.0F, 0.0F);
    private final float x;
    private final float y;
    private final float z;

    public Vec3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Float getX() {
        return x;
    }

    public Float getY() {
        return y;
    }

    public Float getZ() {
        return z;
    }

    public Vec3f add(Vec3f other) {
        return new Vec3f(x + other.x, y + other.y, z + other.z);
    }

    public Vec3f scale(float scale) {
        return new Vec3f(x * scale, y * scale, z * scale);
    }

    @Override
    public String toString() {
        return "Vec3f[" + x + ", " + y + ", " + z + "]";
    }
}
