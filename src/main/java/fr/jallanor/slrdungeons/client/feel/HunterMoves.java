package fr.jallanor.slrdungeons.client.feel;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationFactory;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;
import dev.kosmx.playerAnim.minecraftApi.layers.LeftHandedHelperModifier;

import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.registry.ModParticles;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.MaceItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * The Hunter's moves, played on the player model through PlayerAnimator.
 *
 * <ul>
 *   <li><b>swing combo</b>: three slash clips alternated by the attacks, only while Better
 *       Combat does not animate attacks;</li>
 *   <li><b>parry</b>: {@code parry_guard} and {@code parry_deflect}, echoed from the server;</li>
 *   <li><b>roll</b>: {@code roll_tuck};</li>
 *   <li><b>Arise</b>: {@code arise};</li>
 *   <li><b>deathblow</b>: {@code deathblow}.</li>
 * </ul>
 *
 * <p>The blade leaves a trail of particles during the fast frames of the striking clips. With
 * Epic Fight loaded, the addon's own moves stand aside entirely.
 */
@EventBusSubscriber(modid = "slrdungeons", value = Dist.CLIENT)
public final class HunterMoves {

    public static final ResourceLocation LAYER =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "hunter_moves");

    private static final int PRIORITY = 1500;

    /** Ticks within which the next blow continues the combo; a longer gap restarts it at the first slash. */
    public static final int COMBO_WINDOW = 22;

    /** Fewest ticks between two blows for the second to start a new slash. */
    public static final int SHORTEST_BLOW = 6;

    /** Ticks the end of a clip fades out over. */
    private static final int FADE_OUT = 3;

    /** Distance beyond which another Hunter's moves are not watched. */
    private static final double SEEN = 60.0;

    /** One clip of the set: file, length in ticks, fade with which the player slips into it. */
    public enum Move {
        SLASH_1("slash_1", 12, 2, true, true),
        SLASH_2("slash_2", 11, 2, true, true),
        SLASH_3("slash_3", 16, 2, true, true),
        GUARD("parry_guard", 13, 1, true, false),
        DEFLECT("parry_deflect", 11, 1, true, true),
        ROLL("roll_tuck", 9, 1, false, false),
        ARISE("arise", 36, 3, true, false),
        DEATHBLOW("deathblow", 22, 1, true, true);

        final String clip;
        /** Ticks from the start to the end frame. */
        final int length;
        final int fadeIn;
        final boolean firstPerson;
        /** Whether the blade leaves a trail during the clip's fast frames. */
        final boolean trail;

        Move(String clip, int length, int fadeIn, boolean firstPerson, boolean trail) {
            this.clip = clip;
            this.length = length;
            this.fadeIn = fadeIn;
            this.firstPerson = firstPerson;
            this.trail = trail;
        }
    }

    /** Per-player memory, client side only, dropped on logging out. */
    private static final class Body {

        /** The clip currently holding the layer, null once it has ended. */
        @Nullable
        Move playing;
        /** Tick the clip started, in the player's clock. */
        int started;
        /** Whether the clip's fade out has begun. */
        boolean fading;
        /** The player's last blow, in the player's clock; drives the combo. */
        int lastBlow = -1000;
        /** Combo step of the last blow, 1 to 3. */
        int comboStep;
        /** Last blade tip sampled; consecutive frames draw the trail between them. */
        @Nullable
        Vec3 lastTip;
        /** Game time (with partial tick) of the last tip sample; gaps split the trail. */
        double lastTipTime = -1.0;
    }

    private static final Map<UUID, Body> BODIES = new HashMap<>();

    /** Client ticks played, the clock of the interaction key. */
    private static long clientTick;

    /** Client tick at which the use key was last pressed. */
    private static long usedAt = -1L;

    private static boolean enabled;

    /** The combo starts are this addon's alone only while Better Combat does not animate attacks. */
    private static boolean combos;

    private static boolean warned;

    private HunterMoves() {
    }

    /**
     * Stands aside when Epic Fight is loaded; registers the animation layer otherwise.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        var epicFight = ModList.get().isLoaded("epicfight");
        enabled = !epicFight;
        combos = enabled && !ModList.get().isLoaded("bettercombat");
        if (!enabled) {
            SlrLog.info("Hunter moves: Epic Fight draws the player; the addon's own moves stand aside");
            return;
        }
        event.enqueueWork(() -> PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                LAYER, PRIORITY, player -> {
                    var layer = new ModifierLayer<IAnimation>();
                    layer.addModifierBefore(new LeftHandedHelperModifier(player));
                    return layer;
                }));
        if (!combos) {
            SlrLog.info("Hunter moves: Better Combat animates attacks; the addon keeps only guard, roll and Arise");
        }
    }

    /**
     * Plays a clip on a player now, unless the moves are switched off with
     * {@code /slrfeel moves off}. A missing layer or clip is reported once.
     */
    public static void play(AbstractClientPlayer player, Move move) {
        if (!enabled || !FeelClient.movesOn()) {
            return;
        }
        var layer = layer(player);
        var playable = PlayerAnimationRegistry.getAnimation(
                ResourceLocation.fromNamespaceAndPath("slrdungeons", move.clip));
        if (layer == null || playable == null) {
            // One flag covers every clip, so only the first failure of any clip is logged.
            if (!warned) {
                warned = true;
                SlrLog.warn("Hunter moves: {} could not be played (layer {}, clip {})",
                        move.clip, layer != null, playable != null);
            }
            return;
        }
        var data = playable instanceof KeyframeAnimation keyframes
                ? new KeyframeAnimationPlayer(keyframes) : playable.playAnimation();
        // An animation that does not yield a KeyframeAnimationPlayer is skipped without a warning.
        if (!(data instanceof KeyframeAnimationPlayer animation)) {
            return;
        }
        if (move.firstPerson) {
            // The clip drives the model in first person too; the left arm stays hidden for
            // the first two slashes and Arise.
            animation.setFirstPersonMode(FirstPersonMode.THIRD_PERSON_MODEL);
            animation.setFirstPersonConfiguration(new FirstPersonConfiguration(
                    true, move != Move.SLASH_1 && move != Move.SLASH_2 && move != Move.ARISE, true, false));
        }
        layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(move.fadeIn, Ease.OUTQUAD), animation, true);

        var body = body(player);
        body.playing = move;
        body.started = player.tickCount;
        body.fading = false;
        // Cleared so the new clip's trail does not join onto the previous clip's last tip.
        body.lastTip = null;
    }

    /**
     * A move the server acted on a player, echoed by {@link FeelNetwork}: plays its clip, and for
     * the local player also shows the deathblow card or the Arise quake.
     */
    public static void remote(FeelNetwork.MoveFx fx) {
        var level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        if (!(level.getEntity(fx.entityId()) instanceof AbstractClientPlayer player)) {
            return;
        }
        // Codes 0 to 3 pick a clip. Code 4 plays nothing and only quakes the local player's
        // screen. Any other code is ignored.
        var move = switch (fx.move()) {
            case FeelNetwork.MOVE_GUARD -> Move.GUARD;
            case FeelNetwork.MOVE_DEFLECT -> Move.DEFLECT;
            case FeelNetwork.MOVE_ARISE -> Move.ARISE;
            case FeelNetwork.MOVE_DEATHBLOW -> Move.DEATHBLOW;
            default -> null;
        };
        if (move != null) {
            play(player, move);
        }
        // The card shows even with moves switched off, because only play() checks the switch.
        if (move == Move.DEATHBLOW && player == Minecraft.getInstance().player) {
            FeelClient.deathblowCard();
        }
        if (fx.move() == FeelNetwork.MOVE_QUAKE && player == Minecraft.getInstance().player) {
            FeelClient.quake();
        }
    }

    /** Plays the roll clip on the rolling player. */
    public static void rolled(Entity entity) {
        if (entity instanceof AbstractClientPlayer player) {
            play(player, Move.ROLL);
        }
    }

    @Nullable
    private static ModifierLayer<IAnimation> layer(AbstractClientPlayer player) {
        var data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        var layer = data.get(LAYER);
        // Null when the layer was never registered, for example with Epic Fight loaded. The
        // factory only ever stores a ModifierLayer<IAnimation>, which makes the cast hold.
        return layer instanceof ModifierLayer<?> modifier
                ? (ModifierLayer<IAnimation>) modifier : null;
    }

    private static Body body(Player player) {
        var body = known(player);
        if (body != null) {
            return body;
        }
        var fresh = new Body();
        BODIES.put(player.getUUID(), fresh);
        return fresh;
    }

    /**
     * The player's memory, dropped when its clock rolled back (a respawned or re-entered
     * player starts counting again).
     */
    @Nullable
    private static Body known(Player player) {
        var body = BODIES.get(player.getUUID());
        // A tickCount below started or lastBlow means the player's clock restarted. A fresh Body
        // (started 0, lastBlow -1000) always passes this check.
        return body == null || player.tickCount >= body.started
                && player.tickCount >= body.lastBlow ? body : rolledBack(player);
    }

    /** Drops the memory of a player whose clock rolled back. */
    @Nullable
    private static Body rolledBack(Player player) {
        BODIES.remove(player.getUUID());
        return null;
    }

    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (event.isUseItem()) {
            usedAt = clientTick;
        }
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        // The clock advances even while disabled or outside a level, so usedAt keeps matching
        // `now`. A use press sets usedAt to the `now` of the next Post.
        var now = clientTick++;
        if (!enabled) {
            return;
        }
        var mc = Minecraft.getInstance();
        var level = mc.level;
        var self = mc.player;
        if (level == null || self == null) {
            // Leaving the level drops all memory, so clocks from the old level are never compared.
            if (!BODIES.isEmpty()) {
                BODIES.clear();
            }
            return;
        }

        // This local shadows the field `enabled`: here it is the /slrfeel moves switch, not the
        // mod-compatibility flag.
        var enabled = FeelClient.movesOn();
        for (var seen : level.players()) {
            // Compared squared, so 60 × 60 = 3600 against the squared distance; players beyond 60
            // blocks get no combo or fade handling.
            if (!(seen instanceof AbstractClientPlayer player) || player.distanceToSqr(self) > SEEN * SEEN) {
                continue;
            }
            var body = known(player);
            // Only a non-slash clip still within its length blocks a new slash; a slash can be cut
            // short by the next one.
            var busy = body != null && body.playing != null && !isSwing(body.playing)
                    && player.tickCount - body.started < body.playing.length;

            // A fresh main-hand swing with a weapon starts the next slash of the combo,
            // unless another clip is still playing.
            if (enabled && combos && !busy && player.swinging && player.swingTime == 0
                    && player.swingingArm == InteractionHand.MAIN_HAND
                    && fights(player, player == self, now)) {
                body = body(player);
                var gap = player.tickCount - body.lastBlow;
                // A swing closer than 6 ticks to the last played blow neither plays a slash nor
                // moves lastBlow, so the gap keeps counting from the last played blow.
                if (gap >= SHORTEST_BLOW) {
                    // A blow within 22 ticks of the last one advances the step 1→2→3→1; a longer
                    // gap restarts at 1. With comboStep 3 and a gap of 10, 3 % 3 + 1 gives 1. A
                    // fresh Body has step 0, which also gives 1.
                    body.comboStep = gap <= COMBO_WINDOW ? body.comboStep % 3 + 1 : 1;
                    body.lastBlow = player.tickCount;
                    play(player, switch (body.comboStep) {
                        case 1 -> Move.SLASH_1;
                        case 2 -> Move.SLASH_2;
                        default -> Move.SLASH_3;
                    });
                }
            }

            // Fade out near the clip's end.
            if (body != null && body.playing != null && !body.fading
                    && player.tickCount - body.started >= body.playing.length - FADE_OUT) {
                body.fading = true;
                var layer = layer(player);
                var firstPerson = player == mc.getCameraEntity() && mc.options.getCameraType().isFirstPerson();
                // The camera player in first person gets no fade-out, so the clip runs to its own
                // end.
                if (layer != null && !firstPerson) {
                    layer.replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(FADE_OUT, Ease.INOUTSINE), null);
                }
            }
            // Past the end and the fade: the clip no longer holds the body.
            if (body != null && body.playing != null
                    && player.tickCount - body.started > body.playing.length + 2) {
                body.playing = null;
            }
        }
        // Pruning runs only above 64 entries, so memory of departed players lingers until then or
        // until logout.
        if (BODIES.size() > 64) {
            // Forget players gone from the level.
            BODIES.keySet().removeIf(id -> level.getPlayerByUUID(id) == null);
        }
    }

    /**
     * Whether the player's swing is a weapon blow. For the local player an axe counts too, and a
     * swing at a block or on the tick the use key was pressed does not; for other players a swing
     * while digging does not.
     */
    private static boolean fights(AbstractClientPlayer player, boolean self, long now) {
        var held = player.getMainHandItem();
        if (held.isEmpty()) {
            return false;
        }
        var blade = held.getItem() instanceof SwordItem || held.getItem() instanceof TridentItem
                || held.getItem() instanceof MaceItem || held.is(ItemTags.SWORDS);
        if (self) {
            // For the local player an axe also counts; a swing at a targeted block, or on the tick
            // use was pressed, does not.
            return (blade || held.getItem() instanceof AxeItem) && notAtABlock() && usedAt != now;
        }
        return blade && !digging(player);
    }

    /**
     * Whether the player aims at a block within reach with no entity between the eye and the
     * block.
     */
    private static boolean digging(AbstractClientPlayer player) {
        HitResult aim = player.pick(player.blockInteractionRange(), 1.0f, false);
        if (aim.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        var eye = player.getEyePosition(1.0f);
        var end = aim.getLocation();
        EntityHitResult struck = ProjectileUtil.getEntityHitResult(player, eye, end,
                new AABB(eye, end).inflate(1.0),
                entity -> !entity.isSpectator() && entity.isPickable(), eye.distanceToSqr(end));
        // Digging only when no pickable, non-spectator entity lies between the eye and the hit
        // block.
        return struck == null;
    }

    private static boolean notAtABlock() {
        var mc = Minecraft.getInstance();
        return mc.hitResult == null || mc.hitResult.getType() != HitResult.Type.BLOCK;
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        BODIES.clear();
    }

    private static boolean isSwing(Move move) {
        return move == Move.SLASH_1 || move == Move.SLASH_2 || move == Move.SLASH_3;
    }

    /**
     * The range of clip ages, in ticks, in which the blade moves fast enough to leave a trail;
     * null for clips without one.
     */
    private static int[] fastFrames(Move move) {
        return switch (move) {
            case SLASH_1 -> new int[]{3, 8};
            case SLASH_2 -> new int[]{2, 7};
            case SLASH_3 -> new int[]{5, 9};
            case DEFLECT -> new int[]{0, 4};
            case DEATHBLOW -> new int[]{3, 6};
            default -> null;
        };
    }

    /**
     * Draws the blade trail of a striking clip as particles beaded between consecutive samples
     * of the blade tip.
     */
    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        // Without any remembered body no clip can be playing, so rendering skips all work.
        if (!enabled || BODIES.isEmpty() || !(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        var mc = Minecraft.getInstance();
        if (player == mc.player && mc.screen instanceof AbstractContainerScreen) {
            return; // the inventory's preview model draws no trail
        }
        var body = known(player);
        if (body == null || body.playing == null || !body.playing.trail || !FeelClient.trailsOn()) {
            return;
        }
        var stack = player.getMainHandItem();
        if (stack.isEmpty()) {
            return;
        }

        var partial = event.getPartialTick();
        var age = player.tickCount - body.started + partial;
        var window = fastFrames(body.playing);
        // Outside the fast frames the last tip is dropped, so the next window starts without a
        // segment.
        if (window == null || age < window[0] || age > window[1]) {
            body.lastTip = null;
            return;
        }
        var layer = layer(player);
        if (layer == null || !layer.isActive()) {
            return;
        }

        var tip = bladeTip(player, layer, partial);
        var previous = body.lastTip;
        body.lastTip = tip;
        // A trail is drawn between consecutive samples only; after a gap the sample stands alone.
        var now = player.tickCount + partial;
        // The gap is in ticks, partial tick included. A gap of 0 or less means the player was
        // drawn again with no time passed. A gap over 1.5 means frames were missed, so no segment
        // is drawn across it.
        var gap = body.lastTipTime < 0.0 ? 0.0 : now - body.lastTipTime;
        body.lastTipTime = now;
        if (previous == null || gap <= 0.0 || gap > 1.5) {
            return;
        }
        // Too slow a tip leaves no trail.
        var velocity = previous.distanceTo(tip) / gap;
        if (velocity < 0.25) {
            return;
        }
        // One bead per 0.09 blocks, at least 1 and at most 16. A 0.5-block step gives ceil(5.56) =
        // 6 beads; steps beyond 1.44 blocks are capped at 16.
        var beads = Mth.clamp((int) Math.ceil(previous.distanceTo(tip) / 0.09), 1, 16);
        var level = (ClientLevel) player.level();
        // Starts at 1 so the previous sample, already drawn as the end of the last segment, is not
        // drawn twice.
        for (var i = 1; i <= beads; i++) {
            var t = (double) i / beads;
            var x = Mth.lerp(t, previous.x, tip.x);
            var y = Mth.lerp(t, previous.y, tip.y);
            var z = Mth.lerp(t, previous.z, tip.z);
            level.addParticle(ModParticles.TRAIL.get(), x, y, z, 0x9fd8ff, 0.11, 0.0);
            level.addParticle(ModParticles.TRAIL.get(), x, y, z, 0xffffff, 0.045, 0.0);
        }
    }

    /**
     * The blade's tip in world space, following the animated body, the main arm and the item
     * bone, then the held item's placement and display transform.
     */
    private static Vec3 bladeTip(AbstractClientPlayer player, ModifierLayer<IAnimation> layer, float partial) {
        var left = player.getMainArm() == HumanoidArm.LEFT;
        var side = left ? -1f : 1f;
        var arm = left ? "leftArm" : "rightArm";
        var pBody = layer.get3DTransform("body", TransformType.POSITION, partial, Vec3f.ZERO);
        var rBody = layer.get3DTransform("body", TransformType.ROTATION, partial, Vec3f.ZERO);
        // Fallback shoulder position when the layer gives none, mirrored by side for a left main
        // arm.
        var pArm = layer.get3DTransform(arm, TransformType.POSITION, partial, new Vec3f(-5f * side, 2f, 0f));
        var rArm = layer.get3DTransform(arm, TransformType.ROTATION, partial, Vec3f.ZERO);
        var rItem = layer.get3DTransform(left ? "leftItem" : "rightItem", TransformType.ROTATION, partial, Vec3f.ZERO);

        // Interpolated with the partial tick so the tip follows the rendered body between ticks.
        var bodyYaw = Mth.rotLerp(partial, player.yBodyRotO, player.yBodyRot);
        var model = new Matrix4f()
                // Body yaw.
                .rotateY((float) Math.toRadians(180f - bodyYaw))
                // The animated body's offset and rotation, about its pivot.
                .translate(f(pBody.getX()), f(pBody.getY()) + 0.7f, f(pBody.getZ()))
                .rotateZ(f(rBody.getZ())).rotateY(f(rBody.getY())).rotateX(f(rBody.getX()))
                .translate(0f, -0.7f, 0f)
                // Into the model's flipped, scaled space.
                .scale(-1f, -1f, 1f).scale(0.9375f).translate(0f, -1.501f, 0f)
                // The arm's shoulder in model pixels and its rotation.
                .translate(f(pArm.getX()) / 16f, f(pArm.getY()) / 16f, f(pArm.getZ()) / 16f)
                .rotateZ(f(rArm.getZ())).rotateY(f(rArm.getY())).rotateX(f(rArm.getX()))
                .rotateX((float) Math.toRadians(-90.0)).rotateY(3.1415927f)
                // The hand's position along the arm.
                .translate(0.0625f * side, 0.125f, -0.03125f * 20)
                // The animated item bone's rotation.
                .rotateZ(f(rItem.getZ())).rotateY(f(rItem.getY())).rotateX(f(rItem.getX()))
                .translate(0f, 0.25f, 0.03125f)
                // The held item's placement in the hand.
                .rotateY((float) Math.toRadians(-90.0 * side)).rotateZ((float) Math.toRadians(55.0 * side))
                .scale(0.85f)
                .translate(-0.5f, -0.5f, -0.5f);

        // The far corner of the item model, where the blade's tip sits.
        var tip = model.transformPosition(new Vector3f(0.95f, 0.95f, 0.5f));
        var stand = player.getPosition(partial);
        return stand.add(tip.x, tip.y, tip.z);
    }

    /**
     * A missing component reads as 0.
     */
    private static float f(Number value) {
        return value == null ? 0f : value.floatValue();
    }
}
