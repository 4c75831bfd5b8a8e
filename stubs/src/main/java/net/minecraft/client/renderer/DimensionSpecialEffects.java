// Stand-in for Minecraft's net.minecraft.client.renderer.DimensionSpecialEffects (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.renderer;

/** How a dimension's sky looks: the stand-in keeps the sky type and cloud height. */
public class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
    }

    /** The effects for a dimension type's effects id: overworld, the_nether, the_end. */
    public static DimensionSpecialEffects forDimension(String effects) {
        return switch (effects) {
            case "the_nether" -> new DimensionSpecialEffects(Float.NaN, true, SkyType.NONE, false, true);
            case "the_end" -> new DimensionSpecialEffects(Float.NaN, false, SkyType.END, true, false);
            default -> new DimensionSpecialEffects(192.0F, true, SkyType.NORMAL, false, false);
        };
    }

    public float getCloudHeight() {
        return cloudLevel;
    }

    public boolean hasGround() {
        return hasGround;
    }

    public SkyType skyType() {
        return skyType;
    }

    public enum SkyType {
        NONE,
        NORMAL,
        END
    }
}
