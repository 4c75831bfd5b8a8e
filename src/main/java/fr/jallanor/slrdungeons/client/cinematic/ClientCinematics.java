package fr.jallanor.slrdungeons.client.cinematic;

import fr.jallanor.slrdungeons.cinematic.Cinematics;
import fr.jallanor.slrdungeons.network.CinematicNetwork;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;

/**
 * Client-side cinematic playback: starts scenes from {@link CinematicNetwork.Play} packets, queues
 * what arrives mid-scene, and drives the overlay, camera, and HUD suppression.
 *
 * <h2>Queue policy</h2>
 * A packet that arrives while a scene plays is queued. The cap is {@link #MAX_QUEUE}: when full,
 * the OLDEST entry is dropped so the newest always survives. A queued {@link
 * fr.jallanor.slrdungeons.cinematic.Cinematics.Kind#BOSS} scene older than {@link #STALE_BOSS_TICKS}
 * is discarded instead of played. Queued scenes play in order.
 *
 * <h2>HUD rule for camera-taking scenes</h2>
 * Every GUI layer is cancelled while {@code scene.cameraTaken}; otherwise only the title layer is.
 * The cinematic overlay is drawn after the GUI either way.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class ClientCinematics {

    /** Pending scenes beyond the active one; the oldest drops when full. */
    static final int MAX_QUEUE = 3;
    /** A queued boss scene older than this (client ticks) is stale and discarded — 1 second. */
    static final int STALE_BOSS_TICKS = 20;

    /** A queued scene: the packet plus the client tick at which it was queued (for staleness). */
    private record Waiting(CinematicNetwork.Play play, long receivedTick) {}

    private static final Deque<Waiting> QUEUE = new ArrayDeque<>();
    @Nullable
    private static CinematicScene current;
    /** Client ticks counted by this class — staleness uses this, not partial ticks. */
    private static long clientTicks;
    /** Set while a screen that will open ends the active scene, so the next scene leaves the camera. */
    private static boolean screenOpening;
    /** Client tick at which the pause-screen hook last ended a scene. */
    private static long pauseEndTick = -1;

    private ClientCinematics() {}

    /** Entry point for an incoming packet: start now, or queue behind the active scene. */
    public static void accept(CinematicNetwork.Play play) {
        // Unknown kinds are rejected before queuing. start checks the kind again when a queued
        // packet finally plays.
        if (Cinematics.Kind.byOrdinal(play.kind()) == null) return;
        if (current == null) {
            start(play);
            return;
        }
        while (QUEUE.size() >= MAX_QUEUE) QUEUE.pollFirst();
        QUEUE.addLast(new Waiting(play, clientTicks));
    }

    private static void start(CinematicNetwork.Play play) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        Cinematics.Kind kind = Cinematics.Kind.byOrdinal(play.kind());
        // If this check fails, current stays null, so a queued scene that reaches this point is
        // silently dropped.
        if (player == null || mc.level == null || kind == null || !player.isAlive()) {
            return; // world/player state vanished between queueing and starting
        }
        CinematicScene scene = new CinematicScene(play, kind, player, mc.level);
        current = scene;
        // The camera is only taken when no screen is open or opening.
        if (play.camera() && mc.screen == null && !screenOpening) {
            CinematicCamera.take(mc, scene);
            // take may decline, so the flag mirrors the camera's state, and the server is only
            // told when the camera really was taken.
            scene.cameraTaken = CinematicCamera.taken();
            if (scene.cameraTaken) {
                CinematicNetwork.sendCameraState(play.serial(), true);
            }
        }
    }

    @SuppressWarnings("null")
    private static void end(boolean tellServer, boolean startNext) {
        CinematicScene ending = current;
        // Clearing the field before restoring the camera or starting the next scene makes a nested
        // call find no active scene and return early, so a scene is ended and reported at most
        // once.
        current = null;
        if (ending == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (ending.cameraTaken) {
            CinematicCamera.restore(mc);
            if (tellServer && mc.getConnection() != null) {
                CinematicNetwork.sendCameraState(ending.play.serial(), false);
            }
        }
        // Pull the next queued scene in, unless this was a disconnect —
        // logging-out hooks pass startNext=false because the world is gone.
        if (tellServer && startNext) {
            while (!QUEUE.isEmpty()) {
                Waiting next = QUEUE.pollFirst();
                if (next.play().kind() == Cinematics.Kind.BOSS.ordinal()
                        && clientTicks - next.receivedTick() > STALE_BOSS_TICKS) {
                    continue; // stale boss scene: skip it
                }
                start(next.play());
                // A start that fails its checks leaves current null, so the loop moves on to the
                // next queued scene. Once one starts, the rest stay queued.
                if (current != null) return;
            }
        } else {
            // Any end that does not pull the next scene discards everything queued.
            QUEUE.clear();
        }
    }

    // ---- Events ----

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        clientTicks++;
        CinematicScene scene = current;
        if (scene == null) return;
        Minecraft mc = Minecraft.getInstance();
        // The scene ends when the player or level object is replaced or the player dies. This
        // check runs before the pause check, so those scenes end even while paused.
        if (mc.player != scene.player || mc.level != scene.level || !scene.player.isAlive()
                || scene.finished()) {
            end(true, true);
            return;
        }
        if (mc.isPaused()) return; // paused: the world does not advance.
        scene.tick(mc);
        if (scene.cameraTaken) {
            // Re-asserted every tick so a freshly pressed key or click cannot land.
            scene.player.xxa = 0f;
            scene.player.zza = 0f;
            mc.options.keyAttack.setDown(false);
            mc.options.keyUse.setDown(false);
            scene.player.resetAttackStrengthTicker();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        end(false, false);
        // end returns before touching the queue when no scene is active, so the queue is cleared
        // here as well.
        QUEUE.clear();
        // This runs whether or not a scene was active.
        CinematicCamera.restore(Minecraft.getInstance());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onScreenOpening(ScreenEvent.Opening event) {
        CinematicScene scene = current;
        if (scene != null && event.getNewScreen() != null) {
            // Any screen ends the scene; the pause screen itself is suppressed while the camera is taken.
            if (scene.cameraTaken && event.getNewScreen() instanceof PauseScreen) {
                event.setCanceled(true);
                pauseEndTick = clientTicks;
            }
            screenOpening = !event.isCanceled();
            end(true, true);
            screenOpening = false;
        }
    }

    @SubscribeEvent
    public static void onKey(InputEvent.Key event) {
        CinematicScene scene = current;
        // Action 1 is GLFW_PRESS, so key repeats and releases are ignored.
        if (scene == null || !scene.cameraTaken || event.getAction() != 1) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) return; // a screen is open: its keys belong to it
        // Escape that the pause-screen hook already handled this tick does not end a second scene.
        if ((event.getKey() == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE && pauseEndTick != clientTicks)
                || mc.options.keyJump.matches(event.getKey(), event.getScanCode())) {
            end(true, true);
        }
    }

    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Pre event) {
        CinematicScene scene = current;
        if (scene == null || !scene.cameraTaken) return;
        CinematicCamera.frame(Minecraft.getInstance(), scene,
                event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }

    @SuppressWarnings("null")
    @SubscribeEvent
    public static void onRenderFrameDone(RenderFrameEvent.Post event) {
        CinematicScene scene = current;
        if (scene == null || !scene.cameraTaken) return;
        // Nothing may act as if looked at: the crosshair entity is cleared and an entity hit
        // becomes a block miss at the player's eyes.
        Minecraft mc = Minecraft.getInstance();
        mc.crosshairPickEntity = null;
        if (mc.hitResult instanceof EntityHitResult && mc.player != null) {
            mc.hitResult = BlockHitResult.miss(
                    mc.player.getEyePosition(), Direction.UP, mc.player.blockPosition());
        }
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        CinematicScene scene = current;
        if (scene == null) return;
        float age = scene.age((float) event.getPartialTick());
        // Without the camera taken, the wobble is half strength.
        float shake = scene.shake(age) * (scene.cameraTaken ? 1f : 0.5f);
        // A zero or negative shake leaves all three angles untouched.
        if (shake <= 0f) return;
        event.setYaw(event.getYaw() + CinematicScene.wobble(age, 0) * shake);
        event.setPitch(event.getPitch() + CinematicScene.wobble(age, 1) * shake * 0.7f);
        event.setRoll(event.getRoll() + CinematicScene.wobble(age, 2) * shake * 0.5f);
    }

    /**
     * This single-slot array is handed to pose on every call. onFov itself reads only fovScale.
     */
    private static final Vec3[] FOV_FOCUS = new Vec3[1];

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        CinematicScene scene = current;
        if (scene == null || !scene.cameraTaken) return;
        float partial = (float) event.getPartialTick();
        // Scale, not set.
        var pose = scene.pose(scene.age(partial), partial, FOV_FOCUS);
        // Scaling keeps the player's FOV setting and earlier modifiers. For example, 70 with
        // fovScale 0.8 gives 56.
        event.setFOV(event.getFOV() * pose.fovScale());
    }

    @SubscribeEvent
    public static void onMovementInput(MovementInputUpdateEvent event) {
        CinematicScene scene = current;
        // Input events for any other entity are left alone.
        if (scene == null || !scene.cameraTaken || event.getEntity() != scene.player) return;
        Input input = event.getInput();
        input.forwardImpulse = 0f;
        input.leftImpulse = 0f;
        // The key flags are cleared as well as the impulses.
        input.up = input.down = input.left = input.right = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        CinematicScene scene = current;
        if (scene != null && scene.cameraTaken) {
            // Both the hand swing and the action itself are suppressed.
            event.setSwingHand(false);
            event.setCanceled(true); // attack/use/pick: the player character is not in control
        }
    }

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        CinematicScene scene = current;
        if (scene != null && scene.cameraTaken) event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onGuiLayer(RenderGuiLayerEvent.Pre event) {
        CinematicScene scene = current;
        if (scene == null) return;
        // The title layer is hidden during every scene, even when the camera is not taken.
        if (scene.cameraTaken || VanillaGuiLayers.TITLE.equals(event.getName())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onGui(RenderGuiEvent.Post event) {
        CinematicScene scene = current;
        if (scene == null) return;
        // The overlay is drawn for every scene, whether or not the camera was taken.
        CinematicOverlay.render(event.getGuiGraphics(), scene,
                event.getPartialTick().getGameTimeDeltaPartialTick(true));
    }
}
