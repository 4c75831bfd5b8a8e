// Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone (not served by any registry): only what slrdungeons calls.
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;

/** A bone of a baked model: its pivot, cubes, child bones and (when tracked) its matrices. */
public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private float pivotX;
    private float pivotY;
    private float pivotZ;
    private boolean trackingMatrices;
    private final Matrix4f localSpaceMatrix = new Matrix4f();
    private final Matrix4f modelSpaceMatrix = new Matrix4f();
    private final Matrix4f worldSpaceMatrix = new Matrix4f();

    /**
     * The mirror, inflate, dontRender and reset arguments are dropped here, whereas GeckoLib's
     * GeoBone stores them.
     */
    public GeoBone(GeoBone parent, String name, Boolean mirror, Double inflate, Boolean dontRender, Boolean reset) {
        this.parent = parent;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public GeoBone getParent() {
        return parent;
    }

    public List<GeoBone> getChildBones() {
        return children;
    }

    public List<GeoCube> getCubes() {
        return cubes;
    }

    public float getPivotX() {
        return pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public float getPivotZ() {
        return pivotZ;
    }

    public void updatePivot(float x, float y, float z) {
        this.pivotX = x;
        this.pivotY = y;
        this.pivotZ = z;
    }

    public boolean isTrackingMatrices() {
        return trackingMatrices;
    }

    public void setTrackingMatrices(boolean trackingMatrices) {
        this.trackingMatrices = trackingMatrices;
    }

    public Matrix4f getLocalSpaceMatrix() {
        return localSpaceMatrix;
    }

    public void setLocalSpaceMatrix(Matrix4f matrix) {
        localSpaceMatrix.set(matrix);
    }

    public Matrix4f getModelSpaceMatrix() {
        return modelSpaceMatrix;
    }

    public Matrix4f getWorldSpaceMatrix() {
        return worldSpaceMatrix;
    }
}
