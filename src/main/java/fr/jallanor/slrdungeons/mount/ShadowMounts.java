package fr.jallanor.slrdungeons.mount;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.duel.DuelState;
import fr.jallanor.slrdungeons.dungeon.DivineAltars;
import fr.jallanor.slrdungeons.entity.CreatureDefinition;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.progress.GodDominion;
import fr.jallanor.slrdungeons.progress.MonarchIdentity;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Shadow mounts.
 *
 * <p>Rules:</p>
 * <ul>
 *   <li><b>Speed and jump grow with the shadow's grade</b> and depend on its size band.</li>
 *   <li><b>Size dictates the seat</b>: its height and its backward shift, see
 *       {@link #seatHeight} and {@link #seatBack}.</li>
 *   <li><b>Climbing has rules:</b> only onto one's own shadow, as a Monarch commanding the
 *       legion, never in a duel, not onto an occupied saddle, not near a living divine creature
 *       whose altar isn't open.</li>
 *   <li><b>Put down:</b> a rider put down from an airborne shadow gets Slow Falling.</li>
 * </ul>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ShadowMounts {

    // ---- The size bands ----

    /** Below this width, a shadow is SMALL. */
    public static final float SMALL_BELOW = 1.1f;

    /** From this width on, a shadow is LARGE. */
    public static final float LARGE_FROM = 1.7f;

    /** Minimum width for a BEAST-sounding creature to be ridable without a mount archetype. */
    public static final float LARGE_BEAST_WIDTH = 1.2f;

    // ---- Reference speeds ----

    /** Base speed of a MEDIUM shadow of the lowest grade. */
    public static final double BASE_SPEED = 0.24;

    /** Speed ceiling. */
    public static final double SPEED_CEILING = 0.34;

    /** Speed multiplier while sprinting. */
    public static final double SPRINT_BONUS = 1.15;

    /** Sprint ceiling. */
    public static final double SPRINT_CEILING = 0.38;

    /** Base jump of a MEDIUM shadow of the lowest grade. */
    public static final double BASE_LEAP = 0.55;

    /** Jump ceiling. */
    public static final double LEAP_CEILING = 0.78;

    /** Terminal falling speed of a gliding mount. */
    public static final double GLIDE_FALL_SPEED = -0.12;

    /** Fall distance allowance of a leaping mount, in blocks. */
    public static final float LEAP_FALL_ALLOWANCE = 3.0f;

    /** Radius, in blocks, around the shadow within which a living divine creature forbids riding. */
    public static final double GOD_ARENA_RADIUS = 48.0;

    // ---- Grade multiplier ----

    /** Speed multiplier by grade, indexed by the grade's ordinal. */
    private static final double[] GRADE_SPEED = {
            1.00,
            1.08,
            1.16,
            1.26,
            1.38
    };

    /** Jump multiplier by grade, indexed by the grade's ordinal. */
    private static final double[] GRADE_LEAP = {
            1.00,
            1.05,
            1.10,
            1.18,
            1.26
    };

    // ---- Size multiplier ----

    /** Speed multiplier by size band: small, medium, large. */
    private static final double[] SIZE_SPEED = {1.05, 1.00, 0.92};

    /** Jump multiplier by size band: small, medium, large. */
    private static final double[] SIZE_LEAP = {1.05, 1.00, 0.92};

    // ---- The rider's seat ----

    /** Seat height by size band. */
    private static final double[] SEAT_HEIGHT = {0.95, 0.88, 0.82};

    /** Backward shift of the seat by size band. */
    private static final double[] SEAT_BACK = {0.08, 0.10, 0.12};

    private ShadowMounts() {}

    // ---- Riding ----

    /**
     * Can this creature be ridden ? The {@code wolf} and {@code bear} archetypes, gliding
     * creatures, and BEAST-sounding creatures at least {@link #LARGE_BEAST_WIDTH} wide.
     */
    public static boolean mountable(@Nullable CreatureDefinition def) {
        if (def == null) {
            return false;
        }
        // A missing archetype reads as an empty string, which matches neither name.
        String archetype = def.shadowArchetype().orElse("");
        if ("wolf".equals(archetype) || "bear".equals(archetype)) {
            return true;
        }
        if (glides(def)) {
            return true;
        }
        return def.sounds() == CreatureDefinition.SoundProfile.BEAST && def.width() >= LARGE_BEAST_WIDTH;
    }

    /**
     * Does this creature glide ? Drakes and wyverns, and dragons other than dragonkin, mages and
     * humanoid-sounding ones.
     */
    public static boolean glides(@Nullable CreatureDefinition def) {
        if (def == null) {
            return false;
        }
        String id = def.id();
        // These are substring tests on the id, so any id containing one of these words matches. A
        // dragonkin id is excluded only by the explicit check below.
        if (id.contains("drake") || id.contains("wyvern")) {
            return true;
        }
        return id.contains("dragon")
                && !id.contains("dragonkin") && !id.contains("mage")
                && def.sounds() != CreatureDefinition.SoundProfile.HUMANOID;
    }

    // ---- Size and performance ----

    /** The size band, from the width only (1.0 when there is no definition). */
    public static Size size(@Nullable CreatureDefinition def) {
        // The lower bounds are inclusive: width 1.1 is MEDIUM and 1.7 is LARGE.
        float width = def == null ? 1.0f : def.width();
        if (width < SMALL_BELOW) {
            return Size.SMALL;
        }
        return width < LARGE_FROM ? Size.MEDIUM : Size.LARGE;
    }

    /** Speed for this grade and size, capped at {@link #SPEED_CEILING}. */
    public static double speed(ShadowGrade grade, Size size) {
        // For example, top grade and SMALL give 0.24 × 1.38 × 1.05 ≈ 0.348, which is capped to
        // 0.34.
        double raw = BASE_SPEED * GRADE_SPEED[gradeIndex(grade)] * SIZE_SPEED[size.ordinal()];
        return Math.min(SPEED_CEILING, raw);
    }

    /** Jump for this grade and size, capped at {@link #LEAP_CEILING}. */
    public static double leap(ShadowGrade grade, Size size) {
        // For example, top grade and LARGE give 0.55 × 1.26 × 0.92 ≈ 0.638.
        double raw = BASE_LEAP * GRADE_LEAP[gradeIndex(grade)] * SIZE_LEAP[size.ordinal()];
        return Math.min(LEAP_CEILING, raw);
    }

    /** Speed while sprinting. */
    public static double sprinting(double speed) {
        // For example, 0.34 × 1.15 = 0.391, which is capped to 0.38.
        return Math.min(SPRINT_CEILING, speed * SPRINT_BONUS);
    }

    /** Seat height for this size band. */
    public static double seatHeight(Size size) {
        return SEAT_HEIGHT[size.ordinal()];
    }

    /** Backward shift of the seat for this size band. */
    public static double seatBack(Size size) {
        return SEAT_BACK[size.ordinal()];
    }

    /**
     * A null grade counts as the lowest one.
     */
    private static int gradeIndex(@Nullable ShadowGrade grade) {
        int index = grade == null ? 0 : grade.ordinal();
        // Clamped to GRADE_SPEED's length, so a grade past the fifth reuses the top multiplier.
        // GRADE_LEAP must be at least as long.
        return Math.max(0, Math.min(GRADE_SPEED.length - 1, index));
    }

    // ---- Embarkation ----

    /** Whether the shadow mounts game rule is on in the entity's level. */
    public static boolean enabled(Entity level) {
        return SlrGameRules.enabled(level.level(), SlrGameRules.SHADOW_MOUNTS, true);
    }

    /**
     * Can the player ride the shadow ? Returns the reason for the refusal otherwise,
     * to be translated under {@code message.slrdungeons.mount.cannot.} -- or {@code null} if he can.
     *
     * @param climbing false for a rider already seated: the occupied saddle is then not checked
     */
    @Nullable
    public static String refusal(ServerPlayer rider, DungeonShadowEntity shadow, boolean climbing) {
        // The first failing check picks the message key, so reordering these checks changes which
        // reason the player sees.
        if (rider == null || shadow == null || !rider.isAlive() || rider.isSpectator() || !shadow.isAlive()) {
            return "unable";
        }
        if (!enabled(shadow)) {
            return "off";
        }
        if (!mountable(shadow.definition())) {
            return "not_a_beast";
        }
        UUID owner = shadow.ownerId();
        // A shadow with no owner can never be ridden.
        if (owner == null || !owner.equals(rider.getUUID())) {
            return "not_yours";
        }
        if (!MonarchIdentity.commandsTheLegion(rider)) {
            return "not_monarch";
        }
        if (DuelState.inDuel(rider)) {
            return "duel";
        }
        // The entity scan below runs only once every cheaper check has passed.
        if (climbing && shadow.isVehicle()) {
            return "occupied";
        }
        if (inGodArena(shadow)) {
            return "god_arena";
        }
        return null;
    }

    /**
     * Does a living divine creature whose altar isn't open stand within
     * {@link #GOD_ARENA_RADIUS} of the shadow, in a dungeon ?
     */
    public static boolean inGodArena(DungeonShadowEntity shadow) {
        if (!SlrWorlds.inADungeon(shadow)) {
            return false;
        }
        // The box is inflated by 48 on every axis, so the zone is a cube, not a sphere.
        return !shadow.level().getEntitiesOfClass(
                DungeonMobEntity.class,
                shadow.getBoundingBox().inflate(GOD_ARENA_RADIUS),
                god -> god.isAlive() && GodDominion.isDivine(god) && !DivineAltars.isOpen(god)).isEmpty();
    }

    /** Sneaking right click with the main hand on a ridable shadow: we climb onto it. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onInteract(PlayerInteractEvent.EntityInteract event) {
        if (!(event.getTarget() instanceof DungeonShadowEntity shadow)) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer rider)) {
            return;
        }
        // Only a sneaking main-hand click by someone not already riding counts. A plain click, or
        // the off-hand event, goes on to other handlers.
        if (event.getHand() != InteractionHand.MAIN_HAND || !rider.isSecondaryUseActive() || rider.isPassenger()) {
            return;
        }
        // Returns before cancelling, so a non-ridable shadow keeps its normal interaction.
        if (!mountable(shadow.definition())) {
            return;
        }

        // Consumed even when refused, so the interaction goes no further.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);

        String reason = refusal(rider, shadow, true);
        if (reason != null) {
            tell(rider, "message.slrdungeons.mount.cannot." + reason, ChatFormatting.RED, shadow.getDisplayName());
            return;
        }
        // startRiding fires EntityMountEvent, which onMount checks again. If it fails there, no
        // message is sent.
        if (rider.startRiding(shadow)) {
            // Stop sneaking once seated.
            rider.setShiftKeyDown(false);
            tell(rider, "message.slrdungeons.mount.mounted", ChatFormatting.DARK_PURPLE, shadow.getDisplayName());
            SlrLog.debug("mount: {} climbed on {} ({})",
                    rider.getGameProfile().getName(), shadow.sourceId(), shadow.getUUID());
        }
    }

    /**
     * Mount barrier on the server: only a player the shadow accepts may climb onto it; any other
     * entity is refused.
     */
    @SubscribeEvent
    public static void onMount(EntityMountEvent event) {
        // Only mount attempts on the server are checked here. Dismounting is never blocked.
        if (!event.isMounting() || event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntityBeingMounted() instanceof DungeonShadowEntity shadow)) {
            return;
        }
        // Any non-player entity is always refused.
        if (!(event.getEntityMounting() instanceof ServerPlayer rider)) {
            event.setCanceled(true);
            return;
        }
        // Applies the same checks as onInteract, so any other call to startRiding is held to the
        // same rules.
        if (refusal(rider, shadow, true) != null) {
            event.setCanceled(true);
        }
    }

    // ---- The ride ----

    /** We board: the shadow drops its target, stops, and takes its ride stats. */
    public static void mounted(DungeonShadowEntity shadow) {
        // The target is cleared and navigation stopped, so the shadow no longer chases anything
        // once it carries a rider.
        shadow.setTarget(null);
        shadow.getNavigation().stop();
        refresh(shadow);
    }

    /** The rider is gone: we reset the ride stats and the aggressive state. */
    public static void dismounted(DungeonShadowEntity shadow) {
        // Zero ride stats mark the shadow as unridden. ridingPoll tests rideSpeed() > 0 to spot
        // leftovers.
        shadow.setRideStats(0, 0);
        shadow.setAggressive(false);
    }

    /**
     * The poll while the shadow is ridden.
     *
     * <p>A rider who may no longer ride is thrown off; otherwise the ride stats are refreshed and
     * the rider's sprinting is mirrored as the shadow's aggressive state.</p>
     */
    public static void ridingPoll(DungeonShadowEntity shadow) {
        if (!(shadow.getFirstPassenger() instanceof ServerPlayer rider)) {
            // A positive ride speed with no player aboard is left over from a ride, so reset it
            // once.
            if (shadow.rideSpeed() > 0) {
                dismounted(shadow);
            }
            return;
        }
        // climbing is false because the rider's own seat must not count as an occupied saddle.
        String reason = refusal(rider, shadow, false);
        if (reason != null) {
            rider.stopRiding();
            tell(rider, "message.slrdungeons.mount.cannot." + reason, ChatFormatting.RED, shadow.getDisplayName());
            return;
        }
        // Refreshed on every poll, so a grade change mid-ride takes effect straight away.
        refresh(shadow);
        shadow.setAggressive(rider.isSprinting());
    }

    /** We recompute the running speed and the jump from the shadow's grade and size. */
    public static void refresh(DungeonShadowEntity shadow) {
        ShadowGrade grade = ShadowPromotionHandler.gradeOf(shadow);
        Size size = size(shadow.definition());
        shadow.setRideStats((float) speed(grade, size), (float) leap(grade, size));
    }

    /** We drop every passenger, with Slow Falling for players if the shadow is airborne. */
    public static void putDown(DungeonShadowEntity shadow) {
        // Iterates over a copy, because stopRiding removes the passenger from the live list.
        for (Entity passenger : shadow.getPassengers().toArray(new Entity[0])) {
            passenger.stopRiding();
            // Fall damage is then counted only from the point where the passenger was put down.
            passenger.resetFallDistance();
            if (passenger instanceof ServerPlayer rider) {
                if (!shadow.onGround()) {
                    // Amplifier 0, not ambient, no particles, icon shown.
                    rider.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING,
                            PUT_DOWN_SLOW_FALL, 0, false, false, true));
                }
                tell(rider, "message.slrdungeons.mount.fell", ChatFormatting.GRAY, shadow.getDisplayName());
            }
        }
    }

    /**
     * In ticks: 60 is 3 seconds at 20 ticks per second.
     */
    private static final int PUT_DOWN_SLOW_FALL = 60;

    private static void tell(Player player, String key, ChatFormatting colour, Object... args) {
        // true sends the message to the action bar instead of the chat.
        player.displayClientMessage(Component.translatable(key, args).withStyle(colour), true);
    }

    // ---- Size ----

    /** Size band, computed on the width only. */
    public enum Size {
        /**
         * The order matters: the ordinal indexes SIZE_SPEED, SIZE_LEAP, SEAT_HEIGHT and SEAT_BACK.
         */
        SMALL,
        MEDIUM,
        LARGE;

        /** Lower-case id of the band. */
        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
