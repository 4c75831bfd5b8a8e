package fr.jallanor.slrdungeons.client.cinematic;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.network.CinematicNetwork;
import fr.jallanor.slrdungeons.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * One cinematic in playback, built from a {@link CinematicNetwork.Play}. It owns its own playback
 * clock and synthesises the camera pose it wants, fires its sound, shake and flash accents and
 * holds the resolved presentation text.
 */
final class CinematicScene {

    /** Ticks of smoothstep blend from the live camera into this scene's path and back. */
    static final int BLEND_TICKS = 12;

    final CinematicNetwork.Play play;
    final Cinematics.Kind kind;

    /** The local player, captured when the scene builds. */
    final LocalPlayer player;
    /** The level the participants live in, captured when the scene builds. */
    final ClientLevel level;

    /** Whether the camera is under scene control. */
    boolean cameraTaken;

    /** The camera this scene blends from, captured when the scene is built. */
    final Vec3 startEye;
    final float startYaw;
    final float startPitch;

    /** Playback clock, in ticks since the scene started. */
    private int ticks;

    /** Presentation text and accent colour, resolved once when the scene is built. */
    final String titleText;
    final String kickerText;
    final String subtitleText;
    final int subtitleColour;

    /** Triggered shake spikes, as {tick, strength} pairs. */
    private final List<float[]> shakes = new ArrayList<>(3);

    /** Triggered fill flashes, as {tick, strength, colour} triples. */
    private final List<float[]> flashes = new ArrayList<>(3);

    CinematicScene(CinematicNetwork.Play play, Cinematics.Kind kind, LocalPlayer player,
                   ClientLevel level) {
        this.play = play;
        this.kind = kind;
        this.player = player;
        this.level = level;
        // The start camera is frozen at build time, so the blend-in starts from a fixed pose even
        // if the player moves.
        this.startEye = player.getEyePosition();
        this.startYaw = player.getYRot();
        this.startPitch = player.getXRot();
        // Presentation is resolved once here.
        this.titleText = play.title().getString().toUpperCase(Locale.ROOT);
        this.kickerText = play.kicker().getString().toUpperCase(Locale.ROOT);
        this.subtitleText = play.subtitle().getString();
        Integer styled = play.subtitle().getStyle().getColor() == null
            ? null : play.subtitle().getStyle().getColor().getValue();
        // Used when the subtitle carries no styled colour.
        this.subtitleColour = styled != null ? styled : 0xD8DCEA;
    }

    int duration() { return play.duration(); }

    int ticks() { return ticks; }

    /** Playback clock including the partial tick, clamped to the scene length. */
    float age(float partialTick) {
        // Clamped so that frames past the end keep evaluating the final pose and text state.
        return Math.min(duration(), ticks + partialTick);
    }

    boolean finished() { return ticks >= duration(); }

    /**
     * Advances the playback clock one tick and fires any SFX, shake and flash accents that land on
     * it. All sound notes go through {@link SimpleSoundInstance#forUI} so they play without
     * world positioning.
     */
    void tick(Minecraft minecraft) {
        switch (kind) {
            case BOSS -> {
                if (ticks == 0) {
                    sound(minecraft, ModSounds.FX_SUMMON.get(), 0.7F, 0.82F);
                    addFlash(0.25F, 0x000000);
                }
                if (ticks == 14) {
                    sound(minecraft, ModSounds.FX_ROAR.get(), 0.9F, 0.9F);
                    addShake(2.4F);
                    addFlash(0.45F, play.colour());
                }
            }
            case ARISE -> {
                if (ticks == 0) sound(minecraft, ModSounds.FX_SOUL.value(), 1.0F, 0.78F);
                if (ticks == 10) {
                    sound(minecraft, ModSounds.FX_SHOCKWAVE.get(), 0.7F, 0.8F);
                    sound(minecraft, ModSounds.FX_DARK_RISE.get(), 0.35F, 0.78F);
                    addShake(1.1F);
                    addFlash(0.35F, 0x9B5CFF);
                }
            }
            case AWAKEN, TIER -> {
                if (ticks == 0) sound(minecraft, ModSounds.FX_POWER_UP.get(), 0.8F, 1.2F);
                if (ticks == 8) {
                    sound(minecraft, ModSounds.FX_CHIME.get(), 1.0F, 0.86F);
                    addFlash(0.4F, play.colour());
                }
                if (ticks == 12) {
                    sound(minecraft, ModSounds.FX_POWER_UP.get(), 1.0F, 0.82F);
                    addShake(0.6F);
                }
                if (ticks == 18) sound(minecraft, ModSounds.FX_SUCCESS.get(), 0.7F, 0.9F);
            }
            case CLEAR -> {
                if (ticks == 0) sound(minecraft, ModSounds.FX_POWER_DOWN.get(), 0.5F, 0.8F);
                if (ticks == 14) {
                    sound(minecraft, ModSounds.FX_SUCCESS.get(), 0.8F, 1.0F);
                    addFlash(0.3F, play.colour());
                    addShake(0.4F);
                }
            }
            case GATE -> {
                if (ticks == 0) sound(minecraft, ModSounds.FX_POWER_UP.get(), 0.45F, 0.8F);
                if (ticks == 12) {
                    sound(minecraft, ModSounds.FX_POWER_UP.get(), 0.5F, 0.86F);
                    addFlash(0.26F, play.colour());
                    addShake(0.5F);
                }
                if (ticks == 20) sound(minecraft, ModSounds.FX_CHIME.get(), 0.4F, 0.82F);
            }
            case ASCENSION -> {
                if (ticks == 0) sound(minecraft, ModSounds.FX_POWER_UP.get(), 0.7F, 0.78F);
                if (ticks == 12) {
                    sound(minecraft, ModSounds.FX_CHIME.get(), 0.9F, 0.82F);
                    addFlash(0.35F, play.colour());
                    addShake(0.5F);
                }
                if (ticks == 26) sound(minecraft, ModSounds.FX_POWER_UP.get(), 0.9F, 1.4F);
                if (ticks == 38) {
                    sound(minecraft, ModSounds.FX_SUCCESS.get(), 0.85F, 1.0F);
                    addFlash(0.28F, 0xFFFFFF);
                }
            }
        }
        // The clock advances only after the accents, so the first call fires the tick-0 cues, and
        // shakes and flashes are stamped with the tick they fired on.
        ticks++;
    }

    private static void sound(Minecraft minecraft, SoundEvent sound, float volume, float pitch) {
        // forUI takes pitch before volume, so this helper's arguments are passed in swapped order
        // on purpose.
        minecraft.getSoundManager().play(SimpleSoundInstance.forUI(sound, pitch, volume));
    }

    private void addShake(float strength) {
        shakes.add(new float[] { ticks, strength });
    }

    private void addFlash(float strength, int colour) {
        // A float holds integers exactly only up to 2^24, so only a 24-bit RGB colour survives
        // this round trip; a colour with an alpha byte would lose low bits.
        flashes.add(new float[] { ticks, strength, colour });
    }

    /** Sum of every shake spike, eased down over 20 ticks. */
    float shake(float age) {
        float total = 0F;
        for (float[] shake : shakes) {
            // Quadratic falloff over 20 ticks, and spikes add up, so overlapping shakes can exceed
            // any single strength. A 2.4 spike at tick 14 gives 2.4 * 0.5 * 0.5 = 0.6 at age 24.
            float dt = (age - shake[0]) / 20F;
            if (dt >= 0F && dt < 1F) {
                total += shake[1] * (1F - dt) * (1F - dt);
            }
        }
        return total;
    }

    /**
     * Dead-simple signed noise built from two incommensurate sines, so spins read as irregular
     * without any state or seeds. {@code axis} desynchronises the three channels.
     */
    static float wobble(float age, int axis) {
        // The weights 0.6 and 0.4 bound the result to [-1, 1].
        return (float) (Math.sin(age * (1.9 + axis * 0.7) + axis * 1.3) * 0.6
            + Math.sin(age * (4.7 + axis * 1.1) + axis * 2.1) * 0.4);
    }

    /** The single strongest fill flash, as {alpha, colour}, or null when nothing is flashing. */
    @Nullable
    float[] flash(float age) {
        float[] best = null;
        float bestAlpha = 0F;
        for (float[] flash : flashes) {
            // Linear fade over 6 ticks. Flashes are not summed; only the brightest wins. A 0.45
            // flash at tick 14 gives alpha 0.225 at age 17.
            float dt = (age - flash[0]) / 6F;
            if (dt >= 0F && dt < 1F) {
                float alpha = flash[1] * (1F - dt);
                if (alpha > bestAlpha) {
                    bestAlpha = alpha;
                    best = new float[] { alpha, flash[2] };
                }
            }
        }
        return best;
    }

    /** Presence curve for the text and the bars: fade in, hold, fade out, in ticks. */
    float presence(float age, float fadeIn, float fadeOut) {
        float in = ease(Mth.clamp(age / fadeIn, 0F, 1F));
        // Fading out starts at duration - fadeOut and reaches zero at the end; with duration 60
        // and fadeOut 10, it fades over ages 50 to 60. Both fade lengths are divisors, so they
        // must be above zero.
        float out = 1F - ease(Mth.clamp((age - (duration() - fadeOut)) / fadeOut, 0F, 1F));
        return Math.min(in, out);
    }

    /** A camera position, orientation and field-of-view scale. */
    record Pose(Vec3 position, float yaw, float pitch, float fovScale) {
    }

    /**
     * Samples the scene's authored path at {@code age}, then smooth-blends from the frozen start
     * camera in and back to the player over {@link #BLEND_TICKS}, so the take never hard-cuts.
     */
    Pose pose(float age, float partialTick, Vec3[] focusOut) {
        Vec3 liveEye = player.getEyePosition(partialTick);
        Pose path = path(age, partialTick, focusOut);
        // Blend in over the opening ticks, back out over the closing ticks; override in between.
        float in = ease(Mth.clamp(age / BLEND_TICKS, 0F, 1F));
        // When duration is under 2 * BLEND_TICKS, fade-in and fade-out overlap, and the out blend
        // wins because it is applied last.
        float out = ease(Mth.clamp((age - (duration() - BLEND_TICKS)) / BLEND_TICKS, 0F, 1F));
        Pose start = new Pose(startEye, startYaw, startPitch, 1F);
        // The return pose tracks the player's live eye but keeps the captured orientation, so the
        // camera lands where the player now stands.
        Pose end = new Pose(liveEye, startYaw, startPitch, 1F);
        Pose blended = blend(start, path, in);
        return blend(blended, end, out);
    }

    private static Pose blend(Pose from, Pose to, float amount) {
        // These shortcuts return the exact endpoint poses, so a finished blend carries no
        // interpolation drift.
        if (amount <= 0F) return from;
        if (amount >= 1F) return to;
        return new Pose(
            from.position().lerp(to.position(), amount),
            Mth.rotLerp(amount, from.yaw(), to.yaw()),
            Mth.lerp(amount, from.pitch(), to.pitch()),
            Mth.lerp(amount, from.fovScale(), to.fovScale())
        );
    }

    /** Dispatches to the per-kind camera path. */
    private Pose path(float age, float partialTick, Vec3[] focusOut) {
        // Most paths take normalised progress; the boss path takes raw age because its hold and
        // end are in ticks.
        float t = Mth.clamp(age / duration(), 0F, 1F);
        return switch (kind) {
            case BOSS -> bossPath(age, partialTick, focusOut);
            case ARISE -> arisePath(t, partialTick, focusOut);
            case AWAKEN, TIER -> systemPath(t, partialTick, focusOut);
            case CLEAR -> clearPath(t, partialTick, focusOut);
            case GATE -> gatePath(t, partialTick, focusOut);
            case ASCENSION -> ascensionPath(t, partialTick, focusOut);
        };
    }

    /** A slow arc from the captured angle toward the boss, pulling in toward its body. */
    private Pose bossPath(float age, float partialTick, Vec3[] focusOut) {
        // A negative id means no entity; an id not loaded on this client also falls back to the
        // packet's coordinates and default size.
        Entity boss = play.entityId() >= 0 ? level.getEntity(play.entityId()) : null;
        Vec3 bossPos = boss != null ? boss.getPosition(partialTick)
            : new Vec3(play.x(), play.y(), play.z());
        // The height floor keeps small bosses from being framed from too close.
        double bossHeight = boss != null ? Math.max(1.5, boss.getBbHeight()) : 3.0;
        double bossWidth = boss != null ? boss.getBbWidth() : 1.2;

        Vec3 focus = bossPos.add(0, bossHeight * 0.62, 0);
        // focusOut is an out-parameter; every path writes slot 0, so callers must pass an array of
        // at least one element.
        focusOut[0] = focus;

        double startAngle = Math.atan2(startEye.z - bossPos.z, startEye.x - bossPos.x);
        // Radius is clamped so a camera captured far away or right against the boss still starts
        // from a readable framing distance.
        double startRadius = Mth.clamp(Math.sqrt(sq(startEye.x - bossPos.x) + sq(startEye.z - bossPos.z)), 4, 18);
        // The framing distance grows with the boss's size.
        double endRadius = bossWidth * 1.3 + Math.max(3.5, bossHeight * 1.1);

        // Hold the opening shot for 2 ticks before committing to the approach.
        float u = ease(Mth.clamp((age - 2F) / (duration() - 14F), 0F, 1F));
        double angle = startAngle + 0.9 * u;
        // Radius uses cubicOut while the angle uses smoothstep, so the camera closes in before the
        // orbit finishes.
        double radius = Mth.lerp(cubicOut(u), startRadius, endRadius);
        // End at about a third of the boss's height, looking up at it.
        double targetY = bossPos.y + bossHeight * 0.35;
        double y = Mth.lerp(u, startEye.y, targetY);

        Vec3 pos = new Vec3(bossPos.x + Math.cos(angle) * radius, y, bossPos.z + Math.sin(angle) * radius);
        return look(pos, focus, Mth.lerp(u, 1F, 0.82F));
    }

    /** Starts at the hunter's eye and pulls back and up while turning toward the arising souls. */
    private Pose arisePath(float t, float partialTick, Vec3[] focusOut) {
        // A pitch of 0 keeps the facing horizontal, ignoring where the player was looking up or
        // down.
        Vec3 facing = Vec3.directionFromRotation(0F, startYaw);
        Vec3 center = centroid();
        Vec3 hunter = player.getPosition(partialTick);
        // Aim the framing between the hunter and the arising victims.
        Vec3 subject = center == null ? hunter.add(facing.scale(3)) : hunter.lerp(center, 0.5);

        // The arise motion completes at 70% of the duration and holds still for the rest.
        float u = cubicOut(Mth.clamp(t / 0.7F, 0F, 1F));
        Vec3 focus = startEye.add(facing.scale(6)).lerp(subject.add(0, 0.9, 0), ease(u));
        focusOut[0] = focus;

        Vec3 pos = startEye.add(facing.scale(-6.5 * u)).add(0, 3.8 * u, 0);
        return look(pos, focus, Mth.lerp(u, 1F, 1.12F));
    }

    /** Pulls straight back and up on the hunter — pure overview, no subject. */
    private Pose clearPath(float t, float partialTick, Vec3[] focusOut) {
        Vec3 hunter = player.getPosition(partialTick);
        Vec3 focus = hunter.add(0, 1.2, 0);
        focusOut[0] = focus;
        float u = ease(t);
        Vec3 facing = Vec3.directionFromRotation(0F, startYaw);
        Vec3 pos = startEye.add(facing.scale(-3 * u)).add(0, 4.5 * u, 0);
        return look(pos, focus, Mth.lerp(u, 1F, 1.08F));
    }

    /** Sweeps an arc around the hunter to frame the point ahead of him. */
    private Pose gatePath(float t, float partialTick, Vec3[] focusOut) {
        Vec3 hunter = player.getPosition(partialTick);
        Vec3 facing = Vec3.directionFromRotation(0F, startYaw);
        float u = ease(t);
        Vec3 focus = hunter.add(0, 1.5, 0).lerp(hunter.add(facing.scale(9)).add(0, 2.4, 0), u);
        focusOut[0] = focus;
        // Swing half a turn around the hunter while slipping a little closer and lower.
        double startAngle = Math.atan2(facing.z, facing.x);
        // Starting at the facing angle puts the camera ahead of the hunter. Half a turn ends
        // behind him, looking past him to the point 9 blocks ahead.
        double angle = startAngle + Math.PI * cubicOut(u);
        double radius = Mth.lerp(u, 5, 3);
        double y = hunter.y + Mth.lerp(u, 3.2, 1.8);
        Vec3 pos = new Vec3(hunter.x + Math.cos(angle) * radius, y, hunter.z + Math.sin(angle) * radius);
        return look(pos, focus, Mth.lerp(u, 1.05F, 0.92F));
    }

    /** An arc floating up around the hunter. */
    private Pose ascensionPath(float t, float partialTick, Vec3[] focusOut) {
        Vec3 hunter = player.getPosition(partialTick);
        float u = ease(t);
        // The focus drifts up the hunter while the camera rises and widens beside him.
        Vec3 focus = hunter.add(0, Mth.lerp(u, 1.3, 1.8), 0);
        focusOut[0] = focus;
        // Adding 90 degrees turns a Minecraft yaw into a math angle along the facing, so the orbit
        // starts directly in front of the hunter.
        double startAngle = Math.toRadians(startYaw + 90F);
        double angle = startAngle + (Math.PI * 0.45) * u;
        double radius = Mth.lerp(cubicOut(u), 2, 3.6);
        double y = hunter.y + Mth.lerp(u, 0.15, 1.15);
        Vec3 pos = new Vec3(hunter.x + Math.cos(angle) * radius,
            y,
            hunter.z + Math.sin(angle) * radius);
        return look(pos, focus, Mth.lerp(u, 1F, 0.88F));
    }

    /** A tight orbit around the hunter for player-local events. */
    private Pose systemPath(float t, float partialTick, Vec3[] focusOut) {
        Vec3 hunter = player.getPosition(partialTick);
        float u = ease(t);
        Vec3 focus = hunter.add(0, Mth.lerp(u, 1.1, 1.9), 0);
        focusOut[0] = focus;
        double startAngle = Math.toRadians(startYaw + 90F);
        double angle = startAngle + (Math.PI * 0.85) * u;
        double radius = Mth.lerp(u, 2.4, 3.8);
        Vec3 pos = new Vec3(hunter.x + Math.cos(angle) * radius,
            hunter.y + Mth.lerp(u, 1.5, 1.1),
            hunter.z + Math.sin(angle) * radius);
        return look(pos, focus, 0.95F);
    }

    @Nullable
    private Vec3 centroid() {
        // With no points there is no centroid, and the arise path falls back to 3 blocks ahead;
        // this also avoids dividing by zero.
        if (play.points().isEmpty()) return null;
        double x = 0, y = 0, z = 0;
        for (Vec3 point : play.points()) {
            x += point.x;
            y += point.y;
            z += point.z;
        }
        int n = play.points().size();
        return new Vec3(x / n, y / n, z / n);
    }

    /** Build a pose at {@code position} looking toward {@code target}. */
    static Pose look(Vec3 position, Vec3 target, float fovScale) {
        Vec3 delta = target.subtract(position);
        double groundDist = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
        // Radians to degrees.
        float yaw = (float) (Mth.atan2(delta.z, delta.x) * 57.2957763671875) - 90F;
        // Negated because Minecraft pitch is positive when looking down.
        float pitch = (float) -(Mth.atan2(delta.y, groundDist) * 57.2957763671875);
        return new Pose(position, yaw, pitch, fovScale);
    }

    /** Smoothstep easing for in/out phases. */
    static float ease(float x) {
        // This is only meaningful on [0, 1], so callers clamp first; ease(0.25) = 0.15625.
        return x * x * (3F - 2F * x);
    }

    /**
     * This front-loads the motion; cubicOut(0.5) = 0.875.
     */
    static float cubicOut(float x) {
        float inverse = 1F - x;
        return 1F - inverse * inverse * inverse;
    }

    private static double sq(double v) { return v * v; }
}
