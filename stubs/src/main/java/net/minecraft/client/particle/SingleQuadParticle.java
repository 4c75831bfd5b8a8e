// Stand-in for Minecraft's net.minecraft.client.particle.SingleQuadParticle (not served by any registry): only what slrdungeons calls.
package net.minecraft.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A particle drawn as one camera-facing quad of {@link #getQuadSize} (vertices go to the consumer given). */
public abstract class SingleQuadParticle extends Particle {
    protected float quadSize = 0.1F * (random.nextFloat() * 0.5F + 0.5F) * 2.0F;

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }

    protected SingleQuadParticle(ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
    }

    public float getQuadSize(float partialTick) {
        return quadSize;
    }

    @Override
    public Particle scale(float scale) {
        quadSize *= scale;
        return super.scale(scale);
    }

    protected abstract float getU0();

    protected abstract float getU1();

    protected abstract float getV0();

    protected abstract float getV1();

    /**
     * The rotation here starts as identity and only gets the roll, so quads lie in the XY plane;
     * Minecraft first turns the rotation to face the camera.
     */
    @Override
    public void render(VertexConsumer buffer, Camera camera, float partialTick) {
        Quaternionf rotation = new Quaternionf();
        if (roll != 0.0F) {
            rotation.rotateZ(oRoll + (roll - oRoll) * partialTick);
        }
        renderRotatedQuad(buffer, camera, rotation, partialTick);
    }

    protected void renderRotatedQuad(VertexConsumer buffer, Camera camera, Quaternionf rotation, float partialTick) {
        float px = (float) (xo + (x - xo) * partialTick - camera.getPosition().x);
        float py = (float) (yo + (y - yo) * partialTick - camera.getPosition().y);
        float pz = (float) (zo + (z - zo) * partialTick - camera.getPosition().z);
        float size = getQuadSize(partialTick);
        int light = getLightColor(partialTick);
        vertex(buffer, rotation, px, py, pz, 1.0F, -1.0F, size, getU1(), getV1(), light);
        vertex(buffer, rotation, px, py, pz, 1.0F, 1.0F, size, getU1(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1.0F, 1.0F, size, getU0(), getV0(), light);
        vertex(buffer, rotation, px, py, pz, -1.0F, -1.0F, size, getU0(), getV1(), light);
    }

    private void vertex(VertexConsumer buffer, Quaternionf rotation, float x, float y, float z, float cornerX,
            float cornerY, float size, float u, float v, int light) {
        Vector3f corner = new Vector3f(cornerX, cornerY, 0.0F).rotate(rotation).mul(size).add(x, y, z);
        buffer.addVertex(corner.x(), corner.y(), corner.z()).setUv(u, v).setColor(rCol, gCol, bCol, alpha)
                .setLight(light);
    }
}
