// Stand-in for Minecraft's net.minecraft.client.Minecraft (not served by any registry): only what slrdungeons calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import javax.imageio.ImageIO;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The game client without a window or GPU. {@link #runTick} is one client tick and {@link #renderFrame} one frame:
 * the HUD and the open screen are drawn into a picture ({@link #lastFrame}, {@link #saveFrame}); the world itself
 * is not drawn, but the level-stage events fire. Input comes from the device stand-in methods ({@link #keyPress},
 * {@link #charTyped}, {@link #mouseClick}).
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options options;
    public final Font font;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Thread gameThread;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public MultiPlayerGameMode gameMode;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final LanguageManager languageManager;
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final Set<Integer> heldKeys = new HashSet<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private Entity cameraEntity;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    /**
     * The partial tick stays at 1 unless replaced, whereas the game's timer moves between 0 and 1
     * every frame.
     */
    private DeltaTracker timer = DeltaTracker.ONE;
    private BufferedImage lastFrame;
    private boolean pause;
    private int frameCount;

    public Minecraft(int windowWidth, int windowHeight, int guiScale) {
        instance = this;
        this.gameThread = Thread.currentThread();
        this.options = new Options();
        this.font = new Font();
        this.window = new Window(windowWidth, windowHeight, guiScale);
        this.languageManager = new LanguageManager(options.languageCode);
        this.gameRenderer = new GameRenderer();
        this.entityRenderDispatcher = new EntityRenderDispatcher(font);
        this.gui = new Gui(this);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    // ----- the game's state ---------------------------------------------------------------------------

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public ClientPacketListener getConnection() {
        // With no player this returns the connection kept by setLevel, whereas the game returns
        // null.
        return player == null ? connection : player.connection;
    }

    /** Joins (or, with nulls, leaves) a level: the connection, the level and the local player. */
    public void setLevel(ClientPacketListener connection, ClientLevel level, LocalPlayer player,
            MultiPlayerGameMode gameMode) {
        this.connection = connection;
        this.level = level;
        this.player = player;
        this.gameMode = gameMode;
        this.cameraEntity = player;
        particleEngine.setLevel(level);
        if (connection != null) {
            connection.setLevel(level);
        }
        if (level != null && player != null) {
            level.addEntity(player);
        }
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    public MinecraftServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public boolean isLocalServer() {
        return hasSingleplayerServer();
    }

    public boolean isPaused() {
        return pause;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /** Runs the task at the start of the next tick (on the client thread). */
    public void execute(Runnable task) {
        // Tasks are always queued here, even from the client thread, whereas the game runs the
        // task at once when called on its own thread outside a running task.
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    public void tell(Runnable task) {
        execute(task);
    }

    // ----- screens ------------------------------------------------------------------------------------

    /** Opens a screen (or closes the open one with null), with NeoForge's Opening and Closing events. */
    public void setScreen(Screen newScreen) {
        // Unlike the game, a null screen is not swapped for the title or death screen, and the
        // mouse is neither grabbed nor released.
        Screen old = this.screen;
        if (newScreen != null) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, newScreen));
            if (opening.isCanceled()) {
                return;
            }
            newScreen = opening.getNewScreen();
        }
        if (old != null && newScreen != old) {
            old.removed();
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
        }
        this.screen = newScreen;
        if (newScreen != null) {
            KeyMapping.releaseAll();
            newScreen.added();
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
        updatePause();
    }

    private void updatePause() {
        // The game also stays unpaused while the world is opened to LAN and pauses for a pausing
        // overlay; this check ignores both.
        pause = hasSingleplayerServer() && screen != null && screen.isPauseScreen();
    }

    // ----- the tick -----------------------------------------------------------------------------------

    /** One client tick, in the game's order. */
    public void runTick() {
        Runnable task;
        while (true) {
            synchronized (tasks) {
                task = tasks.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        updatePause();
        if (!pause) {
            gui.tick(false);
        }
        if (screen != null) {
            screen.tick();
        } else if (player != null) {
            handleKeybinds();
        }
        if (!pause && player != null) {
            player.clientTick();
            particleEngine.tick();
        }
        soundManager.tick(pause);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /**
     * Attack / use clicks, as the game turns them into interactions (NeoForge's InteractionKeyMappingTriggered); a use
     * click not cancelled uses the hand's item, main hand first.
     */
    private void handleKeybinds() {
        // Only attack and use clicks are handled; the game's hotbar, inventory, chat and other
        // keys are not.
        while (options.keyAttack.consumeClick()) {
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack,
                    InteractionHand.MAIN_HAND));
        }
        while (options.keyUse.consumeClick()) {
            for (InteractionHand hand : InteractionHand.values()) {
                InputEvent.InteractionKeyMappingTriggered use = NeoForge.EVENT_BUS.post(
                        new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
                // The item is used straight away, whereas the game first tries the entity or block
                // under the crosshair.
                if (use.isCanceled() || gameMode.useItem(player, hand).consumesAction()) {
                    break;
                }
            }
        }
    }

    // ----- the frame ----------------------------------------------------------------------------------

    /** One frame: level stages (nothing drawn), the HUD when in a level, then the open screen; returns the picture. */
    public BufferedImage renderFrame(int mouseX, int mouseY) {
        RenderFrameEvent.Pre framePre = new RenderFrameEvent.Pre(timer);
        NeoForge.EVENT_BUS.post(framePre);
        GuiGraphics graphics = new GuiGraphics(window.getGuiScaledWidth(), window.getGuiScaledHeight(),
                GuiGraphics.DEFAULT_SCALE);
        if (level != null && cameraEntity != null) {
            gameRenderer.getMainCamera().setup(cameraEntity, !options.getCameraType().isFirstPerson(),
                    timer.getGameTimeDeltaPartialTick(true));
            entityRenderDispatcher.prepare(gameRenderer.getMainCamera());
            renderLevelStages();
            // A flat colour stands in for the world, which is not drawn.
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF78A7FF);
            if (!options.hideGui) {
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Pre(graphics, timer));
                gui.render(graphics, timer);
                graphics.flush();
                NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, timer));
                graphics.flush();
            }
        } else {
            graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), 0xFF202020);
        }
        if (screen != null) {
            float partial = timer.getGameTimeDeltaPartialTick(false);
            if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(screen, graphics, mouseX, mouseY, partial))
                    .isCanceled()) {
                screen.renderWithTooltip(graphics, mouseX, mouseY, partial);
                graphics.flush();
            }
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics, mouseX, mouseY, partial));
            graphics.flush();
        }
        NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post(timer));
        lastFrame = graphics.image();
        frameCount++;
        return lastFrame;
    }

    private void renderLevelStages() {
        Camera camera = gameRenderer.getMainCamera();
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate());
        // The field of view is fixed at 70 degrees, whereas the game takes it from the options and
        // its modifiers.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), window.getWidth()
                / (float) Math.max(1, window.getHeight()), 0.05F, 512.0F);
        Frustum frustum = new Frustum();
        int tick = player == null ? 0 : player.tickCount;
        // Every stage fires in declaration order with the same matrices and nothing drawn between
        // them, unlike the game, which fires each stage around its own rendering pass.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, new PoseStack(), modelView, projection, tick,
                    timer, camera, frustum));
        }
        renderBuffers.bufferSource().endBatch();
    }

    public BufferedImage lastFrame() {
        return lastFrame;
    }

    public int frameCount() {
        return frameCount;
    }

    /** Renders a frame and writes it as a PNG. */
    public Path saveFrame(Path path, int mouseX, int mouseY) throws IOException {
        BufferedImage frame = renderFrame(mouseX, mouseY);
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        ImageIO.write(frame, "png", path.toFile());
        return path;
    }

    // ----- the devices (keyboard and mouse stand-ins) -------------------------------------------------

    public boolean isKeyHeld(int keyCode) {
        return heldKeys.contains(keyCode);
    }

    /** A key event, as the keyboard handler routes it: to the open screen, else to the key mappings. */
    public void keyPress(int keyCode, int scanCode, int action, int modifiers) {
        InputConstants.Key key = InputConstants.getKey(keyCode, scanCode);
        if (action == GLFW.GLFW_PRESS) {
            heldKeys.add(keyCode);
        } else if (action == GLFW.GLFW_RELEASE) {
            heldKeys.remove(keyCode);
        }
        if (screen != null) {
            if (action == GLFW.GLFW_PRESS || action == GLFW.GLFW_REPEAT) {
                screen.keyPressed(keyCode, scanCode, modifiers);
            } else {
                screen.keyReleased(keyCode, scanCode, modifiers);
            }
        } else if (action == GLFW.GLFW_PRESS) {
            KeyMapping.click(key);
            KeyMapping.set(key, true);
            if (keyCode == GLFW.GLFW_KEY_ESCAPE && level != null) {
                setScreen(new net.minecraft.client.gui.screens.PauseScreen(true));
            }
        } else if (action == GLFW.GLFW_RELEASE) {
            KeyMapping.set(key, false);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.Key(keyCode, scanCode, action, modifiers));
    }

    /** A typed character, sent to the open screen. */
    public void charTyped(char codePoint, int modifiers) {
        if (screen != null) {
            screen.charTyped(codePoint, modifiers);
        }
    }

    /**
     * A mouse click (press then release) at a GUI position: to the open screen, else to the mouse mappings. True when
     * the open screen took the press.
     */
    public boolean mouseClick(double x, double y, int button) {
        boolean handled = false;
        if (screen != null) {
            handled = screen.mouseClicked(x, y, button);
            if (screen != null) {
                screen.mouseReleased(x, y, button);
            }
        } else {
            InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
            KeyMapping.click(key);
        }
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_PRESS, 0));
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Post(button, GLFW.GLFW_RELEASE, 0));
        return handled;
    }
}
