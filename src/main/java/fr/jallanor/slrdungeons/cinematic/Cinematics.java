package fr.jallanor.slrdungeons.cinematic;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.CinematicNetwork;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.solocraft.util.ShadowMonarchManager;

/**
 * The cinematic layer's single door: which beats may be shown, when they may take the camera,
 * and which incoming damage is refused while a hunter's camera is taken.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class Cinematics {
    /** The longest stretch of incoming damage a camera may cancel, however long the scene runs. */
    public static final int MAX_PROTECTION_TICKS = 80;

    /** A grant only counts inside this many ticks of the moment the offer was sent. */
    public static final int OFFER_WINDOW = 200;

    /** The most camera offers one hunter may hold open at once; the oldest are dropped first. */
    private static final int MAX_OFFERS = 4;

    /** Ticks after player-vs-player damage during which the camera is not taken. */
    public static final int FIGHT_WINDOW = 100;

    /** Persisted opt-out — only the "off" is stored, so every hunter defaults to watching. */
    private static final String TAG_OFF = "slrdungeons_cinematics_off";

    /** The kinds of beat a client can be asked to play. */
    public enum Kind {
        BOSS,
        ARISE,
        AWAKEN,
        TIER,
        CLEAR,
        GATE,
        ASCENSION;

        /** Null for an ordinal outside the known kinds. */
        @Nullable
        public static Kind byOrdinal(int ordinal) {
            Kind[] all = values();
            return ordinal >= 0 && ordinal < all.length ? all[ordinal] : null;
        }
    }

    /** A sent camera offer: its serial, the tick it left, and the scene's length. */
    private record Offer(int serial, long sentAt, int duration) {
    }

    /**
     * Protection for the scene with this serial, lasting while the game time is below until. A
     * hunter holds at most one, and a new grant replaces it.
     */
    private record Protection(int serial, long until) {
    }

    /** A queued beat, run once per server tick; returning true keeps it for the next tick. */
    @FunctionalInterface
    public interface Script {
        boolean tick(MinecraftServer server);
    }

    /**
     * Every map here is keyed by player UUID and held only in memory. Logout and server stop clear
     * all of them; a dimension change drops protection and combat stamps but keeps open offers.
     */
    private static final Map<UUID, List<Offer>> OFFERS = new HashMap<>();
    private static final Map<UUID, Protection> PROTECTED = new HashMap<>();
    private static final List<Script> SCRIPTS = new ArrayList<>();
    private static final Map<UUID, Long> HURT_AT = new HashMap<>();
    private static final Map<UUID, Long> PVP_AT = new HashMap<>();

    /** The last serial handed out; wraps back to 1. */
    private static int serials;

    private Cinematics() {
    }

    /** Whether the cinematics game rule is on, defaulting to true. */
    public static boolean enabled(@Nullable Level level) {
        return SlrGameRules.enabled(level, SlrGameRules.CINEMATICS, true);
    }

    /**
     * Only an explicit "off" hides beats, so a hunter with no stored flag watches.
     */
    public static boolean wants(Player player) {
        return !persisted(player).getBoolean(TAG_OFF);
    }

    public static void setWanted(Player player, boolean wanted) {
        if (wanted) {
            persisted(player).remove(TAG_OFF);
        } else {
            persisted(player).putBoolean(TAG_OFF, true);
        }
    }

    /**
     * The sub-tag is put in place before it is read, so the tag returned is the one held in the
     * player's data and writes to it are kept.
     */
    private static net.minecraft.nbt.CompoundTag persisted(Player player) {
        net.minecraft.nbt.CompoundTag data = player.getPersistentData();
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new net.minecraft.nbt.CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    /** Whether a beat may be shown to this player at all. */
    public static boolean canShow(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isSpectator()
                && enabled(player.level())
                && wants(player)
                && CinematicNetwork.reaches(player);
    }

    // --- Combat gating ------------------------------------------------------------------------

    /** Ticks since the player's stamp in this map; {@code Long.MAX_VALUE} when absent or ahead. */
    private static long since(Map<UUID, Long> stamps, ServerPlayer player, long now) {
        Long at = stamps.get(player.getUUID());
        if (at == null) {
            return Long.MAX_VALUE;
        }
        // A stamp later than now counts as no stamp at all, not as a fight still in progress.
        long elapsed = now - at;
        return elapsed < 0L ? Long.MAX_VALUE : elapsed;
    }

    /** This hunter was hurt by a living attacker within {@code window} ticks. */
    public static boolean inFight(ServerPlayer player, int window) {
        return inFight(player, window, player.level().getGameTime());
    }

    /** As {@link #inFight}, with the level's clock passed in for a tick already in flight. */
    public static boolean inFight(ServerPlayer player, int window, long now) {
        // With window 100 and a hit at tick 1000, this is true through tick 1099 and false from
        // 1100.
        return since(HURT_AT, player, now) < window;
    }

    /** This hunter dealt or took player-vs-player damage within {@link #FIGHT_WINDOW} ticks. */
    public static boolean pvpRecently(ServerPlayer player) {
        return pvpRecently(player, player.level().getGameTime());
    }

    /** As {@link #pvpRecently}, with the level's clock passed in for a tick already in flight. */
    public static boolean pvpRecently(ServerPlayer player, long now) {
        return since(PVP_AT, player, now) < FIGHT_WINDOW;
    }

    /**
     * Whether a scene may take this hunter's camera: not in a recent fight or PvP, not riding,
     * not gliding, and on the ground, in water or flying.
     */
    public static boolean mayTakeCamera(ServerPlayer player, int fightWindow) {
        return mayTakeCamera(player, fightWindow, player.level().getGameTime());
    }

    /** As {@link #mayTakeCamera}, with the level's clock passed in for a tick already in flight. */
    public static boolean mayTakeCamera(ServerPlayer player, int fightWindow, long now) {
        if (inFight(player, fightWindow, now) || pvpRecently(player, now)) {
            return false;
        }
        if (player.isPassenger() || player.isFallFlying()) {
            return false;
        }
        // Any other state, such as falling or mid-jump, refuses the camera.
        return player.onGround() || player.isInWater() || player.getAbilities().flying;
    }

    // --- Send + grant -------------------------------------------------------------------------

    /**
     * Sends a beat to the player under a fresh serial, recording a camera offer when the beat may
     * take the camera.
     */
    public static int send(ServerPlayer player, Kind kind, boolean camera, int entityId, Vec3 at,
                           Component kicker, Component title, Component subtitle, int colour,
                           int duration, List<Vec3> points) {
        // Serials run 1 to Integer.MAX_VALUE and then wrap back to 1, so 0 and negatives are never
        // handed out.
        serials = serials == Integer.MAX_VALUE ? 1 : serials + 1;
        int serial = serials;
        if (camera) {
            recordOffer(player, serial, duration, player.serverLevel().getGameTime());
        }
        // The colour is masked to its low 24 bits, so 0xFFB01818 goes out as 0xB01818.
        CinematicNetwork.send(player, new CinematicNetwork.Play(
                serial, kind.ordinal(), camera, entityId,
                at.x, at.y, at.z, kicker, title, subtitle, colour & 0xFFFFFF, duration,
                points));
        return serial;
    }

    /**
     * Records an offer of the given length at the given tick, dropping offers that aged out and
     * the oldest ones beyond {@link #MAX_OFFERS}.
     */
    public static void recordOffer(ServerPlayer player, int serial, int duration, long now) {
        List<Offer> offers = OFFERS.computeIfAbsent(player.getUUID(), id -> new ArrayList<>(2));
        // An offer sent at tick 1000 is kept at tick 1200 and dropped at tick 1201.
        offers.removeIf(offer -> now - offer.sentAt() > OFFER_WINDOW);
        // This trims to three before the add, so a hunter never holds more than MAX_OFFERS.
        while (offers.size() >= MAX_OFFERS) {
            offers.remove(0);
        }
        // A zero or negative length still grants one tick of protection.
        offers.add(new Offer(serial, now, Math.max(1, duration)));
    }

    /**
     * Called when the client reports it took the camera for this serial. Only a recently offered
     * serial counts; it then protects the hunter for the scene's length, capped at
     * {@link #MAX_PROTECTION_TICKS}.
     *
     * @return whether protection was granted
     */
    public static boolean cameraTaken(ServerPlayer player, int serial, long now) {
        List<Offer> offers = OFFERS.get(player.getUUID());
        if (offers == null) {
            return false;
        }
        for (Iterator<Offer> iterator = offers.iterator(); iterator.hasNext();) {
            Offer offer = iterator.next();
            if (offer.serial() != serial) {
                continue;
            }
            // The offer is used up even when it turns out stale, so each serial can grant at most
            // once.
            iterator.remove();
            if (offers.isEmpty()) {
                OFFERS.remove(player.getUUID());
            }
            // A clock earlier than the send tick is refused, as is one past the window.
            if (now < offer.sentAt() || now - offer.sentAt() > OFFER_WINDOW) {
                return false;
            }
            // Replaces any earlier protection, so only the latest scene's serial can release it. A
            // 66-tick scene granted at tick 500 protects until 566; a 120-tick scene is capped to
            // 580.
            PROTECTED.put(player.getUUID(), new Protection(
                    serial, now + Math.min(MAX_PROTECTION_TICKS, offer.duration())));
            return true;
        }
        return false;
    }

    /** Called when the client says it gave the camera back; drops the protection for that scene. */
    public static void cameraReleased(ServerPlayer player, int serial) {
        Protection protection = PROTECTED.get(player.getUUID());
        // A release for an older serial leaves the newer protection in place.
        if (protection != null && protection.serial() == serial) {
            PROTECTED.remove(player.getUUID());
        }
    }

    /**
     * An expired protection stays in the map until release, logout, dimension change or server
     * stop. Only this check looks at the clock.
     */
    public static boolean isProtected(ServerPlayer player, long now) {
        Protection protection = PROTECTED.get(player.getUUID());
        return protection != null && now < protection.until();
    }

    /**
     * Whether this damage is cancelled for a protected hunter. Damage that bypasses invulnerability
     * always gets through, as does damage whose attacker or direct source is a player or answers to
     * one.
     */
    public static boolean shields(ServerPlayer player, DamageSource source, long now) {
        if (!isProtected(player, now)) {
            return false;
        }
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            return false;
        }
        // Both the credited attacker and the direct source are checked, so a projectile or pet
        // that answers to a player still hurts.
        return !causedByPlayer(source.getEntity()) && !causedByPlayer(source.getDirectEntity());
    }

    /** Whether this entity is a player or is owned by one. */
    static boolean causedByPlayer(@Nullable Entity attacker) {
        if (attacker == null) {
            return false;
        }
        if (attacker instanceof Player) {
            return true;
        }
        if (attacker instanceof DungeonShadowEntity shadow && shadow.ownerId() != null) {
            return true;
        }
        if (attacker instanceof OwnableEntity owned && owned.getOwnerUUID() != null) {
            return true;
        }
        // Anything not caught above is credited to a player when the shadow manager knows an owner
        // for it.
        return ShadowMonarchManager.getShadowOwnerUUID(attacker) != null;
    }

    // --- Event wiring -------------------------------------------------------------------------

    /**
     * Records when a hunter was hurt by a living attacker and when players took part in
     * player-vs-player damage.
     */
    private static void stampCombat(LivingIncomingDamageEvent event, long now) {
        Entity struck = event.getEntity();
        Entity attacker = event.getSource().getEntity();
        if (struck instanceof ServerPlayer hunter) {
            // Self-inflicted damage and damage with no living attacker do not count as a fight.
            if (attacker instanceof net.minecraft.world.entity.LivingEntity && attacker != hunter) {
                HURT_AT.put(hunter.getUUID(), now);
            }
            if (attacker != hunter
                    && (causedByPlayer(attacker) || causedByPlayer(event.getSource().getDirectEntity()))) {
                PVP_AT.put(hunter.getUUID(), now);
            }
        }
        // A player who hits another player is stamped as in PvP too.
        if (struck instanceof Player && attacker instanceof ServerPlayer dealer && attacker != struck) {
            PVP_AT.put(dealer.getUUID(), now);
        }
    }

    /**
     * Stamps combat, then cancels damage to a protected hunter or to an entity that
     * {@link BossArrival} refuses to let be hurt.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        Entity struck = event.getEntity();
        long now = struck.level().getGameTime();
        // Stamping runs before the early return, so fights are recorded even when nothing is
        // protected.
        stampCombat(event, now);
        if (PROTECTED.isEmpty() && !BossArrival.anyHeld()) {
            return;
        }
        if (struck instanceof ServerPlayer player) {
            if (!PROTECTED.isEmpty() && shields(player, event.getSource(), now)) {
                event.setCanceled(true);
            }
            // A player is never passed to BossArrival, even when no shield applies.
            return;
        }
        if (BossArrival.refuses(struck, event.getSource(), now)) {
            event.setCanceled(true);
        }
    }

    /** Queues a script; it runs each server tick until it returns false. */
    public static void run(Script script) {
        SCRIPTS.add(script);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        AriseScene.flush(event.getServer());
        if (SCRIPTS.isEmpty()) {
            return;
        }
        // A script may itself queue more work; run what we swapped out, keep what asked to carry on,
        // and let anything queued during this pass stand whole for the next.
        List<Script> running = new ArrayList<>(SCRIPTS);
        SCRIPTS.clear();
        for (Script script : running) {
            boolean more;
            try {
                more = script.tick(event.getServer());
            } catch (RuntimeException failure) {
                SlrLog.warn("A cinematic script failed and was dropped: {}", failure.toString());
                more = false;
            }
            if (more) {
                SCRIPTS.add(script);
            }
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        OFFERS.remove(id);
        PROTECTED.remove(id);
        HURT_AT.remove(id);
        PVP_AT.remove(id);
        AriseScene.forget(id);
        SummonEffect.forget(id);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        UUID id = event.getEntity().getUUID();
        // Open offers survive travel, so a grant still counts within the offer window.
        PROTECTED.remove(id);
        HURT_AT.remove(id);
        PVP_AT.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        OFFERS.clear();
        PROTECTED.clear();
        HURT_AT.clear();
        PVP_AT.clear();
        SCRIPTS.clear();
        AriseScene.forgetAll();
        SummonEffect.forgetAll();
    }
}
