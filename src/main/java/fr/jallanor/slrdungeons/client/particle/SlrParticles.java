package fr.jallanor.slrdungeons.client.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jallanor.slrdungeons.registry.ModParticles;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;

import org.joml.Quaternionf;

/**
 * Client-side particle providers and implementations for the dungeon particle types.
 *
 * <p>Most types are camera-facing billboards; {@link Shockwave}, {@link SystemRing} and
 * {@link Slash} are drawn with an explicit world orientation instead.
 */
public final class SlrParticles {
    /**
     * Packed lightmap value with both the block and the sky halves at their maximum, so the
     * particle ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0x00F000F0;
    /** Default tint (the system's blue) for types sent with no colour (see {@link #tint}). */
    private static final int SYSTEM_BLUE = 0x4FB8FF;

    private SlrParticles() {
    }

    public static void register(RegisterParticleProvidersEvent event) {
        // Each factory reads only the velocity slots its particle uses. Shockwave and Peril take
        // only the first slot, and Deflect takes none.
        event.registerSpriteSet(ModParticles.SHADOW_WISP.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Wisp(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.VIOLET_RUNE.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Rune(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.SOUL_EMBER.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Ember(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.SHADOW_SHARD.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Shard(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.SHOCKWAVE.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Shockwave(level, x, y, z, dx, sprites));
        event.registerSpriteSet(ModParticles.SLASH.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Slash(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.TRAIL.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Trail(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.SPARK.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Spark(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.DEFLECT.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Deflect(level, x, y, z, sprites));
        event.registerSpriteSet(ModParticles.PERIL.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new Peril(level, x, y, z, dx, sprites));
        event.registerSpriteSet(ModParticles.SYSTEM_RING.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new SystemRing(level, x, y, z, dx, dy, dz, sprites));
        event.registerSpriteSet(ModParticles.SYSTEM_MOTE.get(),
                sprites -> (type, level, x, y, z, dx, dy, dz) -> new SystemMote(level, x, y, z, dx, dy, dz, sprites));
    }

    /**
     * Tints the particle with an RGB colour sent as a double in a velocity slot. Values below 1
     * mean "unspecified" and fall back to the system blue.
     */
    private static void tint(Particle particle, double sent) {
        // A sent value of 0 (black) or anything negative reads as "unspecified" and becomes blue,
        // so pure black cannot be sent here. Example: 16711680.0 (0xFF0000) rounds to red 1.0,
        // green 0 and blue 0. Bits above the low 24 are dropped by the masks.
        int colour = sent >= 1.0 ? (int) Math.round(sent) : SYSTEM_BLUE;
        particle.setColor(((colour >> 16) & 0xFF) / 255.0f, ((colour >> 8) & 0xFF) / 255.0f, (colour & 0xFF) / 255.0f);
    }

    // ─────────────────────────── eases & envelopes ───────────────────────────

    /** Fast out, slow into rest: rises quickly, settles without a snap. */
    private static float easeOutCubic(float t) {
        float inv = 1.0f - t;
        // Example: t 0.5 gives 0.875, so most of the change happens early.
        return 1.0f - inv * inv * inv;
    }

    /** A small overshoot then settle (back.out). */
    private static float easeOutBack(float t) {
        final float c = 1.70158f;
        float u = t - 1.0f;
        // This is 0 at t 0 and 1 at t 1, and it peaks at about 1.1 in between. For t in [0, 1] it
        // stays non-negative.
        return 1.0f + (c + 1.0f) * u * u * u + c * u * u;
    }

    /**
     * Shared opacity envelope: an eased rising edge over the first {@code in} fraction, a
     * full-alpha plateau, then a quadratic fade over the final {@code out} fraction.
     */
    private static float envelope(float t, float in, float out) {
        // An in of 0 skips the rising edge, because life never goes below 0, so t / in is never
        // evaluated with a zero divisor. The rising edge is tested first, so it wins if in + out
        // exceeds 1.
        if (t < in) {
            return easeOutCubic(t / in);
        }
        // An out of 0 never fades, because life is clamped to 1. Example: t 0.8 with out 0.4 gives
        // k 0.5 and an alpha of 0.75.
        if (t > 1.0f - out) {
            float k = (t - (1.0f - out)) / out;
            return 1.0f - k * k;
        }
        return 1.0f;
    }

    // ─────────────────────────────── base ───────────────────────────────

    /**
     * Camera-facing particle with a random starting roll and a constant spin, drawn between
     * {@code minSpin} and {@code maxSpin} radians per tick in either direction.
     */
    private abstract static class Base extends TextureSheetParticle {
        protected final SpriteSet sprites;
        protected final float spin;
        protected float baseSize;

        Base(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites,
                float minSpin, float maxSpin) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.xd = dx;
            this.yd = dy;
            this.zd = dz;
            // oRoll is copied so the first frame does not interpolate from a roll of 0.
            this.roll = this.random.nextFloat() * ((float) Math.PI * 2F);
            this.oRoll = this.roll;

            float magnitude = minSpin + this.random.nextFloat() * (maxSpin - minSpin);
            // Spin magnitude lies in [minSpin, maxSpin) with a random sign. Subclasses passing 0
            // and 0 do not spin.
            this.spin = this.random.nextBoolean() ? magnitude : -magnitude;
            // Particles pass through blocks by default; Shard and Spark turn collisions back on.
            this.hasPhysics = false;
        }

        /** Normalised age in this partial tick: 0 at birth, 1 at death. */
        protected float life(float partialTick) {
            // The max(1, …) keeps a zero lifetime from dividing by zero. The clamp covers the last
            // frame, where age plus partialTick can pass the lifetime. Example: lifetime 20, age
            // 10, partialTick 0.5 gives 0.525.
            return Mth.clamp((this.age + partialTick) / Math.max(1, this.lifetime), 0.0f, 1.0f);
        }

        @Override
        public void tick() {
            // super.tick() moves and ages the particle first. The roll is then stepped so render
            // interpolates between the previous tick's roll and this tick's roll.
            super.tick();
            this.oRoll = this.roll;
            this.roll += this.spin;
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }
    }

    // ──────────────────────────── wisps & runes ────────────────────────────

    /**
     * A drifting wisp: it rises slowly under light friction with a weak anti-gravity, swells as it
     * ages and steps through its sprite frames.
     */
    static final class Wisp extends Base {
        Wisp(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites, 0.01f, 0.05f);
            this.lifetime = 30 + this.random.nextInt(22);
            this.friction = 0.93f;
            // Negative gravity makes the wisp accelerate upward, while friction caps how fast it
            // rises.
            this.gravity = -0.015f;
            this.baseSize = 0.28f + this.random.nextFloat() * 0.22f;

            float shade = 0.85f + this.random.nextFloat() * 0.15f;
            this.setColor(shade, shade, shade);
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick() may have just removed the particle on its final tick, so the frame is
            // only advanced while it is still alive.
            if (!this.removed) {
                this.setSpriteFromAge(sprites);
            }
        }

        @Override
        public float getQuadSize(float partialTick) {
            // Grows from 0.55× base size at birth to 1.6× at death.
            return this.baseSize * (0.55f + 1.05f * easeOutCubic(life(partialTick)));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // Alpha peaks at 0.82. The fade takes the last 55% of life.
            this.alpha = 0.82f * envelope(life(partialTick), 0.12f, 0.55f);
            super.render(buffer, camera, partialTick);
        }
    }

    /** A fully bright glyph that pops in with an overshoot, holds, and fades out. */
    static final class Rune extends Base {
        Rune(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites, 0.02f, 0.06f);
            this.lifetime = 22 + this.random.nextInt(12);
            this.friction = 0.88f;
            this.gravity = 0.0f;
            this.baseSize = 0.16f + this.random.nextFloat() * 0.08f;
            this.pickSprite(sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            float t = life(partialTick);
            float pop = t < 0.18f ? easeOutBack(t / 0.18f) : 1.0f;
            return this.baseSize * Math.max(0.0f, pop);
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            this.alpha = envelope(life(partialTick), 0.08f, 0.45f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    // ──────────────────────────── embers & shards ────────────────────────────

    /** Flickering cinders that drift upward with a slight random sideways jitter. */
    static final class Ember extends Base {
        private float flicker = 1.0f;

        Ember(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites, 0.0f, 0.02f);
            this.lifetime = 16 + this.random.nextInt(18);
            this.friction = 0.95f;
            this.gravity = -0.025f;
            this.baseSize = 0.045f + this.random.nextFloat() * 0.04f;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // Each horizontal axis gains up to ±0.003 per tick, and friction damps the result.
            this.xd += (this.random.nextFloat() - 0.5f) * 0.006f;
            this.zd += (this.random.nextFloat() - 0.5f) * 0.006f;
            // Rerolled once per tick in [0.65, 1.0), so the flicker steps per tick rather than per
            // frame.
            this.flicker = 0.65f + this.random.nextFloat() * 0.35f;
            // On about one tick in four, the ember switches to a random frame.
            if (!this.removed && this.random.nextInt(4) == 0) {
                this.pickSprite(sprites);
            }
        }

        @Override
        public float getQuadSize(float partialTick) {
            return this.baseSize * (1.0f - 0.6f * life(partialTick));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            this.alpha = this.flicker * envelope(life(partialTick), 0.05f, 0.35f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    /** Dark debris: fast spin, heavy gravity, and it collides with blocks. */
    static final class Shard extends Base {
        Shard(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites, 0.15f, 0.4f);
            this.lifetime = 12 + this.random.nextInt(10);
            this.friction = 0.96f;
            this.gravity = 0.9f;
            this.hasPhysics = true;
            this.baseSize = 0.07f + this.random.nextFloat() * 0.06f;
            this.pickSprite(sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            return this.baseSize;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // An in of 0 means the shard appears at full alpha.
            this.alpha = envelope(life(partialTick), 0.0f, 0.35f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            // Keeps a minimum block light so the shards stay visible in the dark.
            int world = super.getLightColor(partialTick);
            // The low 16 bits hold block light and the high 16 bits hold sky light; only the block
            // half is raised to the floor, never lowered.
            int block = Math.max(world & 0xFFFF, 0x000B0);
            // Sky light passes through untouched, so a shard under open sky keeps the world's sky
            // brightness.
            return (world & 0xFFFF0000) | block;
        }
    }

    // ──────────────────────────── motion trail ────────────────────────────

    /**
     * One still sample of a trail: the velocity slots carry an RGB colour and a size. It stays in
     * place, shrinks and fades within a few ticks.
     */
    static final class Trail extends Base {
        /**
         * The velocity slots arrive as colour, size and an ignored third value.
         */
        Trail(ClientLevel level, double x, double y, double z, double rgb, double size, double unused, SpriteSet sprites) {
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, 0.0f, 0.0f);
            this.xd = this.yd = this.zd = 0.0;
            this.gravity = 0.0f;
            this.lifetime = 6 + this.random.nextInt(2);
            // Sizes at or below 0.01 fall back to 0.11.
            this.baseSize = size > 0.01 ? (float) size : 0.11f;

            // Unlike tint, this has no fallback: the value is truncated, and a sent 0 renders
            // black.
            int colour = (int) rgb;
            this.setColor(((colour >> 16) & 0xFF) / 255.0f, ((colour >> 8) & 0xFF) / 255.0f, (colour & 0xFF) / 255.0f);
            this.pickSprite(sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            return this.baseSize * (1.0f - 0.7f * life(partialTick));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            float t = life(partialTick);
            // Alpha falls quadratically from 0.9 to 0 over the 6 or 7 ticks of life.
            this.alpha = 0.9f * (1.0f - t * t);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    /** Hot sparks that fall under gravity, collide with blocks and flicker as they fade. */
    static final class Spark extends Base {
        Spark(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
            super(level, x, y, z, dx, dy, dz, sprites, 0.0f, 0.0f);
            this.lifetime = 8 + this.random.nextInt(8);
            this.friction = 0.9f;
            this.gravity = 0.7f;
            this.hasPhysics = true;
            this.baseSize = 0.05f + this.random.nextFloat() * 0.035f;
            this.pickSprite(sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            return this.baseSize * (1.0f - 0.5f * life(partialTick));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            // The random factor is drawn on every rendered frame, so a spark flickers faster than
            // the tick rate.
            this.alpha = envelope(life(partialTick), 0.0f, 0.4f) * (0.75f + this.random.nextFloat() * 0.25f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    // ───────────────────────── combat punctuation ─────────────────────────

    /**
     * A short deflect flash: it pops in with an overshoot and a slight spin, keeps growing a
     * little and fades out.
     */
    static final class Deflect extends Base {
        Deflect(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, 0.05f, 0.12f);
            this.xd = this.yd = this.zd = 0.0;
            this.gravity = 0.0f;
            this.lifetime = 6;
            this.baseSize = 0.85f;
            this.pickSprite(sprites);
        }

        @Override
        public float getQuadSize(float partialTick) {
            float t = life(partialTick);
            // This is continuous at t 0.3, where both branches give 1.1. The overshoot first peaks
            // near 1.2; the size then grows linearly to 1.31 at death.
            return this.baseSize * (t < 0.3f ? easeOutBack(t / 0.3f) * 1.1f : 1.1f + 0.3f * (t - 0.3f));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            float t = life(partialTick);
            // Alpha holds at full for the first 30% of life, then eases to 0 at death.
            this.alpha = t < 0.3f ? 1.0f : 1.0f - easeOutCubic((t - 0.3f) / 0.7f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    /**
     * A warning marker: it pops in, drifts slowly upward without rolling, and fades. The size is
     * sent in the first velocity slot.
     */
    static final class Peril extends Base {
        Peril(ClientLevel level, double x, double y, double z, double size, SpriteSet sprites) {
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, 0.0f, 0.0f);
            this.xd = 0.0;
            this.yd = 0.012;
            this.zd = 0.0;
            this.gravity = 0.0f;
            // With friction 1 and no gravity the upward speed stays at 0.012 per tick, about 0.26
            // blocks over the 22 ticks.
            this.friction = 1.0f;
            this.lifetime = 22;
            // Sizes at or below 0.05 fall back to 0.7.
            this.baseSize = size > 0.05 ? (float) size : 0.7f;
            // This clears the random roll Base's constructor chose, so the marker starts upright.
            this.roll = 0.0f;
            this.oRoll = 0.0f;
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            // The roll is zeroed after super.tick() so the marker stays upright every tick.
            this.oRoll = 0.0f;
            this.roll = 0.0f;
        }

        @Override
        public float getQuadSize(float partialTick) {
            float t = life(partialTick);
            return this.baseSize * (t < 0.2f ? Math.max(0.0f, easeOutBack(t / 0.2f)) : 1.0f);
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            this.alpha = envelope(life(partialTick), 0.05f, 0.3f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    // ─────────────────────────── world-oriented ───────────────────────────

    /**
     * Stationary, fully bright particle drawn as two back-to-back quads through
     * {@link #renderRotatedQuad} with an explicit world orientation instead of facing the camera,
     * so it is visible from both sides.
     */
    private abstract static class Oriented extends TextureSheetParticle {
        protected final SpriteSet sprites;

        Oriented(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
            super(level, x, y, z);
            this.sprites = sprites;
            this.xd = this.yd = this.zd = 0.0;
            this.gravity = 0.0f;
            this.hasPhysics = false;
        }

        /** Normalised age in this partial tick: 0 at birth, 1 at death. */
        protected float life(float partialTick) {
            return Mth.clamp((this.age + partialTick) / Math.max(1, this.lifetime), 0.0f, 1.0f);
        }

        /** World-space orientation of the front quad. */
        protected abstract Quaternionf orientation(float partialTick);

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            Quaternionf front = orientation(partialTick);
            renderRotatedQuad(buffer, camera, front, partialTick);
            // The copy is turned half a turn about its own Y axis so the back quad faces the
            // opposite way. The front orientation is left unmodified.
            renderRotatedQuad(buffer, camera, new Quaternionf(front).rotateY((float) Math.PI), partialTick);
        }

        @Override
        public ParticleRenderType getRenderType() {
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    /**
     * An expanding ring laid flat on the ground. The radius is sent in the first velocity slot and
     * also lengthens the lifetime.
     */
    static final class Shockwave extends Oriented {
        private final float radius;
        private final float turn;

        Shockwave(ClientLevel level, double x, double y, double z, double radius, SpriteSet sprites) {
            // The ring is lifted slightly so it sits above the block surface instead of sharing
            // its plane.
            super(level, x, y + 0.05, z, sprites);
            // A non-positive radius means "unspecified" and becomes 3. Any radius is then held to
            // [0.5, 24].
            this.radius = (float) Mth.clamp(radius <= 0.0 ? 3.0 : radius, 0.5, 24.0);
            // Example: radius 3 gives 14 ticks; the largest ring, radius 24, gives 46.
            this.lifetime = 10 + (int) (this.radius * 1.5f);
            this.turn = this.random.nextFloat() * ((float) Math.PI * 2F);
            this.pickSprite(sprites);
        }

        @Override
        protected Quaternionf orientation(float partialTick) {
            // Lays the quad flat on the ground, turned by a fixed random yaw per ring.
            return new Quaternionf().rotateX(-(float) Math.PI / 2F).rotateZ(this.turn);
        }

        @Override
        public float getQuadSize(float partialTick) {
            // The quad size is the half-width of the quad, so the ring grows from 12% of the
            // radius to the full radius.
            return this.radius * (0.12f + 0.88f * easeOutCubic(life(partialTick)));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            float t = life(partialTick);
            // Alpha rises linearly over the first 8%, then eases down to 0.02 at death.
            this.alpha = t < 0.08f ? t / 0.08f : 1.0f - easeOutCubic((t - 0.08f) / 0.92f) * 0.98f;
            super.render(buffer, camera, partialTick);
        }
    }

    /**
     * A flat, tinted ground ring that slowly turns and opens with an overshoot. Radius, colour and
     * lifetime are sent in the velocity slots.
     */
    static final class SystemRing extends Oriented {
        private final float radius;
        private final float turn;
        private final float rate;

        SystemRing(ClientLevel level, double x, double y, double z, double radius, double colour, double ticks, SpriteSet sprites) {
            super(level, x, y + 0.02, z, sprites);
            // A non-positive radius becomes 2.5. Any radius is then held to [0.4, 16].
            this.radius = (float) Mth.clamp(radius <= 0.0 ? 2.5 : radius, 0.4, 16.0);
            // Values below 4, including 0, mean "unspecified" and give 34 ticks. Fractional tick
            // counts are truncated.
            this.lifetime = ticks >= 4.0 ? (int) ticks : 34;
            this.turn = this.random.nextFloat() * ((float) Math.PI * 2F);
            // The ring turns 0.02 to 0.04 radians per tick in a random direction.
            this.rate = (this.random.nextBoolean() ? 1.0f : -1.0f) * (0.02f + this.random.nextFloat() * 0.02f);
            tint(this, colour);
            this.pickSprite(sprites);
        }

        @Override
        protected Quaternionf orientation(float partialTick) {
            // Using age plus partialTick keeps the turning smooth between ticks.
            float angle = this.turn + this.rate * (this.age + partialTick);
            return new Quaternionf().rotateX(-(float) Math.PI / 2F).rotateZ(angle);
        }

        @Override
        public float getQuadSize(float partialTick) {
            float t = life(partialTick);
            float open = t < 0.3f ? Math.max(0.0f, easeOutBack(t / 0.3f)) : 1.0f;
            // The ring opens from 35% of its radius to the full radius, overshooting slightly on
            // the way.
            return this.radius * (0.35f + 0.65f * open);
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            this.alpha = 0.95f * envelope(life(partialTick), 0.1f, 0.4f);
            super.render(buffer, camera, partialTick);
        }
    }

    /**
     * Small tinted motes rising gently with a slight random drift. Colour, size and rise speed are
     * sent in the velocity slots.
     */
    static final class SystemMote extends Base {
        SystemMote(ClientLevel level, double x, double y, double z, double colour, double size, double rise, SpriteSet sprites) {
            super(level, x, y, z, 0.0, 0.0, 0.0, sprites, 0.0f, 0.0f);
            this.xd = (this.random.nextDouble() - 0.5) * 0.012;
            // Only an exact 0 takes the default rise. Negative values make the mote sink.
            this.yd = rise != 0.0 ? rise : 0.035;
            this.zd = (this.random.nextDouble() - 0.5) * 0.012;
            this.gravity = 0.0f;
            this.friction = 0.97f;
            this.lifetime = 20 + this.random.nextInt(16);
            // Sizes at or below 0.005 fall back to 0.06.
            this.baseSize = size > 0.005 ? (float) size : 0.06f;
            this.roll = 0.0f;
            this.oRoll = 0.0f;
            tint(this, colour);
            this.pickSprite(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            this.oRoll = 0.0f;
            this.roll = 0.0f;
            if (!this.removed && this.random.nextInt(3) == 0) {
                this.pickSprite(sprites);
            }
        }

        @Override
        public float getQuadSize(float partialTick) {
            float t = life(partialTick);
            // The mote pops in over the first 15% of life, then shrinks linearly to 45% of its
            // size at death.
            float pop = t < 0.15f ? Math.max(0.0f, easeOutBack(t / 0.15f)) : 1.0f - 0.55f * (t - 0.15f) / 0.85f;
            return this.baseSize * pop;
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            this.alpha = envelope(life(partialTick), 0.1f, 0.5f);
            super.render(buffer, camera, partialTick);
        }

        @Override
        protected int getLightColor(float partialTick) {
            return FULL_BRIGHT;
        }
    }

    /**
     * A sword-sweep arc oriented by the sent yaw and tilt. It sweeps slightly and grows as it ages
     * while stepping through its sprite frames; the size is sent in the third velocity slot.
     */
    static final class Slash extends Oriented {
        private final float yaw;
        private final float tilt;
        private final float size;

        Slash(ClientLevel level, double x, double y, double z, double yaw, double tilt, double size, SpriteSet sprites) {
            super(level, x, y, z, sprites);
            this.yaw = (float) yaw;
            this.tilt = (float) tilt;
            // A non-positive size becomes 1.5. Any size is then held to [0.3, 12].
            this.size = (float) Mth.clamp(size <= 0.0 ? 1.5 : size, 0.3, 12.0);
            this.lifetime = 7 + this.random.nextInt(3);
            this.setSpriteFromAge(sprites);
        }

        @Override
        public void tick() {
            super.tick();
            if (!this.removed) {
                this.setSpriteFromAge(sprites);
            }
        }

        @Override
        protected Quaternionf orientation(float partialTick) {
            float sweep = 0.35f * easeOutCubic(life(partialTick));
            // Each rotation applies in the frame left by the previous one: yaw, then tilt, then
            // laying the quad flat, then a sweep of up to 0.35 radians about its normal.
            // Reordering them changes the arc's pose.
            return new Quaternionf().rotateY(-this.yaw).rotateZ(this.tilt)
                    .rotateX(-(float) Math.PI / 2F).rotateZ(sweep);
        }

        @Override
        public float getQuadSize(float partialTick) {
            return this.size * (0.7f + 0.3f * easeOutCubic(life(partialTick)));
        }

        @Override
        public void render(VertexConsumer buffer, Camera camera, float partialTick) {
            float t = life(partialTick);
            // Alpha holds at full for the first 15% of life, then falls linearly to 0.
            this.alpha = t < 0.15f ? 1.0f : 1.0f - (t - 0.15f) / 0.85f;
            super.render(buffer, camera, partialTick);
        }
    }

}
