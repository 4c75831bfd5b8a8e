package fr.jallanor.slrdungeons.client.cinematic;

import javax.annotation.Nullable;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Marker;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Drives the {@linkplain CinematicScene scripted shot} through the vanilla camera: it owns an invisible
 *  {@code Marker} placed at the eye position the scene computes and makes it the camera entity, rendered in
 *  first person. {@link #restore} hands the camera back to the player, puts back the previous view mode and
 *  the player's rotation, and discards the marker. */
final class CinematicCamera {

    /** The invisible camera point: a tiny marker with the player's eye height. Its interpolation history is
     *  seeded to the placed spot so the view does not lerp in from where it was before. */
    static final class Rig extends Marker {
        private final float eye;

        Rig(Level level, float eye) {
            super(EntityType.MARKER, level);
            this.eye = eye;
            // Runs after eye is assigned, so the dimensions are recomputed with the real eye
            // height.
            refreshDimensions();
        }

        @Override
        public EntityDimensions getDimensions(Pose pose) {
            // A tiny box whose eye height matches the player's.
            return EntityDimensions.fixed(0.01f, 0.01f).withEyeHeight(eye);
        }

        /** Pins the rig to one eye position for this frame, with yaw/pitch already computed by the scene. */
        void place(Vec3 eyePosition, float yaw, float pitch) {
            // setPos takes the feet position, so the eye height comes off first: an eye at y 65.62
            // with eye 1.62 puts the feet at 64.0.
            double y = eyePosition.y - eye;
            setPos(eyePosition.x, y, eyePosition.z);
            // Both the previous-position and old-position fields get the same spot, so
            // interpolation between last and current position always lands exactly on this point,
            // and the view does not slide in from the previous frame.
            xo = eyePosition.x; yo = y; zo = eyePosition.z;
            xOld = eyePosition.x; yOld = y; zOld = eyePosition.z;
            setYRot(yaw); setXRot(pitch);
            yRotO = yaw; xRotO = pitch;
        }
    }

    /** The live rig, or null between scenes. */
    @Nullable
    private static Rig rig;
    /** Saved so {@link #restore} can hand the player their view mode back. */
    @Nullable
    private static CameraType previousType;
    /** The player's own yaw/pitch at {@link #take} time, put back by {@link #restore}. */
    private static float savedYaw, savedPitch;
    /** The player whose rotation was saved; {@link #restore} only writes it back if this is still the
     *  current player. */
    @Nullable
    private static LocalPlayer owner;
    /** Reused for the per-frame look-at probe — never held past {@link #frame}. */
    private static final Vec3[] FOCUS = new Vec3[1];

    private CinematicCamera() {}

    /** True while a rig is taking over the camera. */
    static boolean taken() {
        return rig != null;
    }

    /** Takes the camera over. */
    static void take(Minecraft minecraft, CinematicScene scene) {
        LocalPlayer player = scene.player;
        // A second take while a rig is live is ignored, so the saved rotation and view mode are
        // never overwritten with the rig's own state.
        if (rig != null || minecraft.level == null) {
            return;
        }
        Rig made = new Rig(minecraft.level, player.getEyeHeight());
        made.place(scene.startEye, scene.startYaw, scene.startPitch);
        rig = made;
        owner = player;
        // Remember the player's rotation so it can be put back when the scene ends.
        savedYaw = player.getYRot();
        savedPitch = player.getXRot();
        previousType = minecraft.options.getCameraType();
        // Zero the movement input: WASD may have been held when the scene started.
        player.xxa = 0.0f;
        player.zza = 0.0f;
        player.setJumping(false);
        player.setSprinting(false);
        // Stop mining / using an item the player may have been in the middle of.
        if (minecraft.gameMode != null) {
            minecraft.gameMode.stopDestroyBlock();
            if (player.isUsingItem()) {
                minecraft.gameMode.releaseUsingItem(player);
            }
        }
        player.resetAttackStrengthTicker();
        // Release the attack/use keybinds so a held button does not carry on under the scene.
        minecraft.options.keyAttack.setDown(false);
        minecraft.options.keyUse.setDown(false);
        // Under a third-person mode the camera is pushed back from the entity — first person renders from the
        // rig itself.
        minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        // Setting the camera entity is what actually moves the view to the rig.
        minecraft.setCameraEntity(made);
    }

    /** Moves the rig to this frame's shot, pulling it in front of anything that would put it inside geometry. */
    static void frame(Minecraft minecraft, CinematicScene scene, float partial) {
        Rig current = rig;
        if (current == null) {
            return;
        }
        // Reassert first person if something switched the view mode.
        if (!minecraft.options.getCameraType().isFirstPerson()) {
            minecraft.options.setCameraType(CameraType.FIRST_PERSON);
        }
        // Leave the rig alone once the camera follows something else.
        if (minecraft.getCameraEntity() != current) {
            return;
        }
        float age = scene.age(partial);
        // The scene writes the look-at point into FOCUS[0], and it may be null, in which case no
        // clipping or re-aiming happens.
        CinematicScene.Pose pose = scene.pose(age, partial, FOCUS);
        // Keep the rig out of blocks standing between the focus and the wanted position.
        Vec3 position = clip(minecraft, current, FOCUS[0], pose.position());
        // A clamped position invalidates the aim: the scene's yaw/pitch point from the *unclamped* eye. Re-aim
        // from the clamped eye so the frame still composes around the focus.
        CinematicScene.Pose aimed = FOCUS[0] != null && position != pose.position()
                ? blendToward(pose, position, FOCUS[0]) : pose;
        current.place(aimed.position(), aimed.yaw(), aimed.pitch());
    }

    /** Returns {@code wanted}, or a point on the way back to {@code focus} where a block face stands in the
     *  straight line between them. */
    private static Vec3 clip(Minecraft minecraft, Rig current, @Nullable Vec3 focus, Vec3 wanted) {
        // Below 0.01 squared (a focus within 0.1 blocks) there is no useful ray, and normalizing a
        // near-zero offset would give an unreliable direction.
        if (focus == null || minecraft.level == null || focus.distanceToSqr(wanted) < 0.01) {
            return wanted;
        }
        BlockHitResult hit = minecraft.level.clip(new ClipContext(
                focus, wanted, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, current));
        if (hit.getType() == HitResult.Type.MISS) {
            return wanted;
        }
        // Back off 0.35 blocks from the hit toward the focus.
        Vec3 direction = wanted.subtract(focus).normalize();
        // With a hit 5 blocks from the focus, the rig sits about 4.65 blocks from it, just in
        // front of the face.
        return hit.getLocation().subtract(direction.scale(0.35));
    }

    /** Holds {@code pose}'s FOV but uses the corrected position and turns the rotation to face {@code focus}
     *  from it — used by {@link #frame} when occlusion pulled the camera off the scripted point. */
    private static CinematicScene.Pose blendToward(CinematicScene.Pose pose, Vec3 position, Vec3 focus) {
        // Only the yaw and pitch of this result are used.
        CinematicScene.Pose aimed = CinematicScene.look(position, focus, pose.fovScale());
        return new CinematicScene.Pose(position, aimed.yaw(), aimed.pitch(), pose.fovScale());
    }

    /** Hands the view back to the player and forgets the rig. Idempotent; the saved rotation is only written
     *  back if the player it was taken from is still the current player. */
    static void restore(Minecraft minecraft) {
        Rig current = rig;
        // The rig is cleared before anything else, so a repeated or re-entrant call returns at
        // once.
        rig = null;
        if (current == null) {
            return;
        }
        // If something else took the camera over, it is left where it is.
        if (minecraft.getCameraEntity() == current && minecraft.player != null) {
            minecraft.setCameraEntity(minecraft.player);
        }
        if (previousType != null && minecraft.options.getCameraType() != previousType) {
            minecraft.options.setCameraType(previousType);
        }
        previousType = null;
        // Put the player's own rotation back before the marker goes.
        if (owner != null && owner == minecraft.player) {
            owner.setYRot(savedYaw);
            owner.setXRot(savedPitch);
            // The camera interpolates between yRotO/xRotO, so without these a one-frame lerp spins the view
            // from the rig's last angle back to the player's.
            owner.yRotO = savedYaw;
            owner.xRotO = savedPitch;
        }
        owner = null;
        // The marker is discarded last, after the camera no longer points at it.
        current.discard();
    }
}
