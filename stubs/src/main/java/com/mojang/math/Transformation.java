// Stand-in for Mojang's com.mojang.math.Transformation (not served by any registry): only what slrdungeons calls.
package com.mojang.math;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * An affine transform as translation, left rotation, scale, right rotation (matrix = T * L * S * R).
 * {@link #EXTENDED_CODEC} writes the four parts as a map of float lists, as display entities store it.
 */
public final class Transformation {
    /**
     * This codec only reads the map of translation, left_rotation, scale and right_rotation lists.
     * The game's EXTENDED_CODEC also accepts a flat list of 16 matrix floats, and its CODEC is the
     * map form alone rather than the same object.
     */
    public static final Codec<Transformation> EXTENDED_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Transformation input, DynamicOps<T> ops, T prefix) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("translation"), floats(ops, input.getTranslation()));
            map.put(ops.createString("left_rotation"), floats(ops, input.getLeftRotation()));
            map.put(ops.createString("scale"), floats(ops, input.getScale()));
            map.put(ops.createString("right_rotation"), floats(ops, input.getRightRotation()));
            return DataResult.success(ops.createMap(map));
        }

        @Override
        public <T> DataResult<Transformation> parse(DynamicOps<T> ops, T input) {
            try {
                float[] translation = readFloats(ops, input, "translation", 3);
                float[] left = readFloats(ops, input, "left_rotation", 4);
                float[] scale = readFloats(ops, input, "scale", 3);
                float[] right = readFloats(ops, input, "right_rotation", 4);
                return DataResult.success(new Transformation(
                        new Vector3f(translation[0], translation[1], translation[2]),
                        new Quaternionf(left[0], left[1], left[2], left[3]),
                        new Vector3f(scale[0], scale[1], scale[2]),
                        new Quaternionf(right[0], right[1], right[2], right[3])));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };
    public static final Codec<Transformation> CODEC = EXTENDED_CODEC;

    private static final Transformation IDENTITY = new Transformation(new Matrix4f());

    private final Matrix4f matrix;
    private final Vector3f translation;
    private final Quaternionf leftRotation;
    private final Vector3f scale;
    private final Quaternionf rightRotation;

    public Transformation(@Nullable Matrix4fc matrix) {
        this.matrix = matrix == null ? new Matrix4f() : new Matrix4f(matrix);
        this.translation = this.matrix.getTranslation(new Vector3f());
        this.leftRotation = this.matrix.getUnnormalizedRotation(new Quaternionf()).normalize();
        this.scale = this.matrix.getScale(new Vector3f());
        // This stub always sets the right rotation to identity and reads the left rotation and
        // scale straight off the matrix. The game instead splits the matrix by singular value
        // decomposition. So a matrix with scale between two rotations, such as one built by
        // compose, comes apart differently here, and its four parts need not rebuild the matrix.
        this.rightRotation = new Quaternionf();
    }

    public Transformation(@Nullable Vector3f translation, @Nullable Quaternionf leftRotation, @Nullable Vector3f scale,
            @Nullable Quaternionf rightRotation) {
        this.translation = translation != null ? new Vector3f(translation) : new Vector3f();
        this.leftRotation = leftRotation != null ? new Quaternionf(leftRotation) : new Quaternionf();
        this.scale = scale != null ? new Vector3f(scale) : new Vector3f(1.0F, 1.0F, 1.0F);
        this.rightRotation = rightRotation != null ? new Quaternionf(rightRotation) : new Quaternionf();
        this.matrix = new Matrix4f().translation(this.translation).rotate(this.leftRotation).scale(this.scale)
                .rotate(this.rightRotation);
    }

    public static Transformation identity() {
        return IDENTITY;
    }

    public Transformation compose(Transformation other) {
        return new Transformation(new Matrix4f(matrix).mul(other.getMatrix()));
    }

    @Nullable
    public Transformation inverse() {
        if (this == IDENTITY) {
            return this;
        }
        Matrix4f inverted = new Matrix4f(matrix).invert();
        return inverted.isFinite() ? new Transformation(inverted) : null;
    }

    public Matrix4f getMatrix() {
        return new Matrix4f(matrix);
    }

    public Vector3f getTranslation() {
        return new Vector3f(translation);
    }

    public Quaternionf getLeftRotation() {
        return new Quaternionf(leftRotation);
    }

    public Vector3f getScale() {
        return new Vector3f(scale);
    }

    public Quaternionf getRightRotation() {
        return new Quaternionf(rightRotation);
    }

    private static <T> T floats(DynamicOps<T> ops, Vector3f vector) {
        return ops.createList(Stream.of(vector.x(), vector.y(), vector.z()).map(ops::createFloat));
    }

    private static <T> T floats(DynamicOps<T> ops, Quaternionf quaternion) {
        return ops.createList(Stream.of(quaternion.x, quaternion.y, quaternion.z, quaternion.w).map(ops::createFloat));
    }

    private static <T> float[] readFloats(DynamicOps<T> ops, T input, String key, int size) {
        T value = ops.get(input, key).getOrThrow(IllegalArgumentException::new);
        List<T> elements = ops.getStream(value).getOrThrow(IllegalArgumentException::new).toList();
        if (elements.size() != size) {
            throw new IllegalArgumentException("Expected " + size + " floats under " + key + ", got " + elements.size());
        }
        float[] out = new float[size];
        for (int i = 0; i < size; i++) {
            out[i] = ops.getNumberValue(elements.get(i)).getOrThrow(IllegalArgumentException::new).floatValue();
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Transformation other && Objects.equals(matrix, other.matrix);
    }

    @Override
    public int hashCode() {
        return Objects.hash(matrix);
    }
}
