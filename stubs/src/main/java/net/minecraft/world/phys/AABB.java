// Stand-in for Minecraft's net.minecraft.world.phys.AABB (not served by any registry): only what slrdungeons calls.
package net.minecraft.world.phys;

import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

/** An immutable axis-aligned box; constructors sort the corners. */
public class AABB {
    private static final double EPSILON = 1.0E-7;

    public final double minX;
    public final double minY;
    public final double minZ;
    public final double maxX;
    public final double maxY;
    public final double maxZ;

    public AABB(double x1, double y1, double z1, double x2, double y2, double z2) {
        this.minX = Math.min(x1, x2);
        this.minY = Math.min(y1, y2);
        this.minZ = Math.min(z1, z2);
        this.maxX = Math.max(x1, x2);
        this.maxY = Math.max(y1, y2);
        this.maxZ = Math.max(z1, z2);
    }

    public AABB(BlockPos pos) {
        this(pos.getX(), pos.getY(), pos.getZ(), pos.getX() + 1, pos.getY() + 1, pos.getZ() + 1);
    }

    public AABB(Vec3 from, Vec3 to) {
        this(from.x, from.y, from.z, to.x, to.y, to.z);
    }

    public static AABB unitCubeFromLowerCorner(Vec3 corner) {
        return new AABB(corner.x, corner.y, corner.z, corner.x + 1.0, corner.y + 1.0, corner.z + 1.0);
    }

    /** The box covering both blocks and everything between them. */
    public static AABB encapsulatingFullBlocks(BlockPos a, BlockPos b) {
        return new AABB(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()),
                Math.max(a.getX(), b.getX()) + 1, Math.max(a.getY(), b.getY()) + 1, Math.max(a.getZ(), b.getZ()) + 1);
    }

    public static AABB ofSize(Vec3 centre, double xSize, double ySize, double zSize) {
        return new AABB(centre.x - xSize / 2.0, centre.y - ySize / 2.0, centre.z - zSize / 2.0,
                centre.x + xSize / 2.0, centre.y + ySize / 2.0, centre.z + zSize / 2.0);
    }

    public AABB setMinX(double value) {
        return new AABB(value, minY, minZ, maxX, maxY, maxZ);
    }

    public AABB setMinY(double value) {
        return new AABB(minX, value, minZ, maxX, maxY, maxZ);
    }

    public AABB setMinZ(double value) {
        return new AABB(minX, minY, value, maxX, maxY, maxZ);
    }

    public AABB setMaxX(double value) {
        return new AABB(minX, minY, minZ, value, maxY, maxZ);
    }

    public AABB setMaxY(double value) {
        return new AABB(minX, minY, minZ, maxX, value, maxZ);
    }

    public AABB setMaxZ(double value) {
        return new AABB(minX, minY, minZ, maxX, maxY, value);
    }

    public double min(Direction.Axis axis) {
        return axis.choose(minX, minY, minZ);
    }

    public double max(Direction.Axis axis) {
        return axis.choose(maxX, maxY, maxZ);
    }

    public AABB contract(double dx, double dy, double dz) {
        double x0 = minX;
        double y0 = minY;
        double z0 = minZ;
        double x1 = maxX;
        double y1 = maxY;
        double z1 = maxZ;
        if (dx < 0.0) {
            x0 -= dx;
        } else if (dx > 0.0) {
            x1 -= dx;
        }
        if (dy < 0.0) {
            y0 -= dy;
        } else if (dy > 0.0) {
            y1 -= dy;
        }
        if (dz < 0.0) {
            z0 -= dz;
        } else if (dz > 0.0) {
            z1 -= dz;
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB expandTowards(Vec3 by) {
        return expandTowards(by.x, by.y, by.z);
    }

    /** Grown on the side each component points to. */
    public AABB expandTowards(double dx, double dy, double dz) {
        double x0 = minX;
        double y0 = minY;
        double z0 = minZ;
        double x1 = maxX;
        double y1 = maxY;
        double z1 = maxZ;
        if (dx < 0.0) {
            x0 += dx;
        } else if (dx > 0.0) {
            x1 += dx;
        }
        if (dy < 0.0) {
            y0 += dy;
        } else if (dy > 0.0) {
            y1 += dy;
        }
        if (dz < 0.0) {
            z0 += dz;
        } else if (dz > 0.0) {
            z1 += dz;
        }
        return new AABB(x0, y0, z0, x1, y1, z1);
    }

    public AABB inflate(double dx, double dy, double dz) {
        return new AABB(minX - dx, minY - dy, minZ - dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB inflate(double amount) {
        return inflate(amount, amount, amount);
    }

    public AABB deflate(double dx, double dy, double dz) {
        return inflate(-dx, -dy, -dz);
    }

    public AABB deflate(double amount) {
        return inflate(-amount);
    }

    public AABB intersect(AABB other) {
        return new AABB(Math.max(minX, other.minX), Math.max(minY, other.minY), Math.max(minZ, other.minZ),
                Math.min(maxX, other.maxX), Math.min(maxY, other.maxY), Math.min(maxZ, other.maxZ));
    }

    public AABB minmax(AABB other) {
        return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
                Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
    }

    public AABB move(double dx, double dy, double dz) {
        return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
    }

    public AABB move(BlockPos pos) {
        return move(pos.getX(), pos.getY(), pos.getZ());
    }

    public AABB move(Vec3 by) {
        return move(by.x, by.y, by.z);
    }

    public boolean intersects(AABB other) {
        return intersects(other.minX, other.minY, other.minZ, other.maxX, other.maxY, other.maxZ);
    }

    public boolean intersects(double x0, double y0, double z0, double x1, double y1, double z1) {
        return minX < x1 && maxX > x0 && minY < y1 && maxY > y0 && minZ < z1 && maxZ > z0;
    }

    public boolean intersects(Vec3 from, Vec3 to) {
        return intersects(Math.min(from.x, to.x), Math.min(from.y, to.y), Math.min(from.z, to.z),
                Math.max(from.x, to.x), Math.max(from.y, to.y), Math.max(from.z, to.z));
    }

    public boolean contains(Vec3 point) {
        return contains(point.x, point.y, point.z);
    }

    /** Min inclusive, max exclusive. */
    public boolean contains(double x, double y, double z) {
        return x >= minX && x < maxX && y >= minY && y < maxY && z >= minZ && z < maxZ;
    }

    public double getSize() {
        return (getXsize() + getYsize() + getZsize()) / 3.0;
    }

    public double getXsize() {
        return maxX - minX;
    }

    public double getYsize() {
        return maxY - minY;
    }

    public double getZsize() {
        return maxZ - minZ;
    }

    public double distanceToSqr(Vec3 point) {
        double dx = Math.max(Math.max(minX - point.x, point.x - maxX), 0.0);
        double dy = Math.max(Math.max(minY - point.y, point.y - maxY), 0.0);
        double dz = Math.max(Math.max(minZ - point.z, point.z - maxZ), 0.0);
        return Mth.lengthSquared(dx, dy, dz);
    }

    /** Where the segment from..to first enters this box, if it does. */
    public Optional<Vec3> clip(Vec3 from, Vec3 to) {
        double[] t = {1.0};
        Direction face = clipFace(this, from, to, t);
        if (face == null) {
            return Optional.empty();
        }
        return Optional.of(from.add(to.subtract(from).scale(t[0])));
    }

    @Nullable
    public static BlockHitResult clip(Iterable<AABB> boxes, Vec3 from, Vec3 to, BlockPos pos) {
        double[] t = {1.0};
        Direction face = null;
        for (AABB box : boxes) {
            Direction hit = clipFace(box.move(pos), from, to, t);
            if (hit != null) {
                face = hit;
            }
        }
        if (face == null) {
            return null;
        }
        return new BlockHitResult(from.add(to.subtract(from).scale(t[0])), face, pos, false);
    }

    /** Slab test; on a hit nearer than t[0], stores the fraction in t[0] and returns the face entered. */
    @Nullable
    private static Direction clipFace(AABB box, Vec3 from, Vec3 to, double[] t) {
        // Unlike Minecraft's AABB.clip, which counts an entry point lying up to 1.0E-7 outside the
        // edges of the face it crosses as a hit, this stub allows no such margin, so a segment
        // that passes just outside an edge or corner of the box misses here.
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double enter = 0.0;
        double exit = 1.0;
        Direction face = null;
        double[][] slabs = {{box.minX, box.maxX, from.x, dx}, {box.minY, box.maxY, from.y, dy},
                {box.minZ, box.maxZ, from.z, dz}};
        Direction[][] faces = {{Direction.WEST, Direction.EAST}, {Direction.DOWN, Direction.UP},
                {Direction.NORTH, Direction.SOUTH}};
        for (int axis = 0; axis < 3; axis++) {
            double min = slabs[axis][0];
            double max = slabs[axis][1];
            double start = slabs[axis][2];
            double delta = slabs[axis][3];
            if (Math.abs(delta) < EPSILON) {
                if (start < min || start > max) {
                    return null;
                }
                continue;
            }
            double t0 = (min - start) / delta;
            double t1 = (max - start) / delta;
            Direction near = delta > 0 ? faces[axis][0] : faces[axis][1];
            if (t0 > t1) {
                double swap = t0;
                t0 = t1;
                t1 = swap;
            }
            if (t0 > enter) {
                enter = t0;
                face = near;
            }
            exit = Math.min(exit, t1);
            if (enter > exit) {
                return null;
            }
        }
        if (face == null || enter >= t[0]) {
            return null;
        }
        t[0] = enter;
        return face;
    }

    public boolean hasNaN() {
        return Double.isNaN(minX) || Double.isNaN(minY) || Double.isNaN(minZ) || Double.isNaN(maxX)
                || Double.isNaN(maxY) || Double.isNaN(maxZ);
    }

    public boolean isInfinite() {
        return Double.isInfinite(minX) || Double.isInfinite(minY) || Double.isInfinite(minZ)
                || Double.isInfinite(maxX) || Double.isInfinite(maxY) || Double.isInfinite(maxZ);
    }

    public Vec3 getCenter() {
        return new Vec3(Mth.lerp(0.5, minX, maxX), Mth.lerp(0.5, minY, maxY), Mth.lerp(0.5, minZ, maxZ));
    }

    public Vec3 getBottomCenter() {
        return new Vec3(Mth.lerp(0.5, minX, maxX), minY, Mth.lerp(0.5, minZ, maxZ));
    }

    public Vec3 getMinPosition() {
        return new Vec3(minX, minY, minZ);
    }

    public Vec3 getMaxPosition() {
        return new Vec3(maxX, maxY, maxZ);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof AABB other
                && Double.compare(other.minX, minX) == 0 && Double.compare(other.minY, minY) == 0
                && Double.compare(other.minZ, minZ) == 0 && Double.compare(other.maxX, maxX) == 0
                && Double.compare(other.maxY, maxY) == 0 && Double.compare(other.maxZ, maxZ) == 0;
    }

    @Override
    public int hashCode() {
        int hash = Double.hashCode(minX);
        hash = 31 * hash + Double.hashCode(minY);
        hash = 31 * hash + Double.hashCode(minZ);
        hash = 31 * hash + Double.hashCode(maxX);
        hash = 31 * hash + Double.hashCode(maxY);
        return 31 * hash + Double.hashCode(maxZ);
    }

    @Override
    public String toString() {
        return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
    }
}
