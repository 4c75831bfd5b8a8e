package fr.jallanor.slrdungeons.combat.feel;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.network.FeelNetwork;
import fr.jallanor.slrdungeons.progress.GodDominion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * <b>Damage numbers</b> — floaters over the body a blow lands on:
 *
 * <ul>
 *   <li>your <b>dealt</b> blows (a crit or an over-quarter-health strike is
 *       flagged heavy);</li>
 *   <li>your <b>received</b> blows (heavy and shaking when it was a big share
 *       of your health);</li>
 *   <li><b>heals</b>;</li>
 *   <li><b>words</b> — Dodge, Parry, Shadow, Immune.</li>
 * </ul>
 *
 * <p><b>Server-authoritative</b> — the server reads the amounts that actually
 * landed. Entries on one body of one kind within a tick aggregate into one
 * floater, and each recipient's floaters are sent once per tick.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class FeelDamageNumbers {

    /**
     * Kinds occupy the low 8 bits of the pending key and travel unchanged in each packet.
     */
    public static final byte KIND_DEALT = 0;
    public static final byte KIND_RECEIVED = 1;
    public static final byte KIND_HEAL = 2;
    public static final byte KIND_DODGE = 3;
    public static final byte KIND_PARRY = 4;
    public static final byte KIND_SHADOW = 5;
    public static final byte KIND_IMMUNE = 6;

    /**
     * Flags are bits and combine by OR.
     */
    public static final byte FLAG_HEAVY = 1;
    public static final byte FLAG_SHAKE = 2;

    /** Share of the victim's max health from which a dealt blow reads heavy. */
    private static final float HEAVY_SHARE = 0.25f;
    /** Share of your max health from which a received blow reads heavy and shakes. */
    private static final float SHAKE_SHARE = 0.2f;
    /** Smallest heal that is shown. */
    private static final float SMALLEST_HEAL = 1.5f;
    /** Smallest blow that is shown. */
    private static final float SMALLEST_BLOW = 0.05f;

    /** Farthest a credited player may be from the victim to see the number. */
    private static final double RANGE = 48.0;
    /** Per-player floaters a tick at most. */
    private static final int PER_TICK = 128;

    private FeelDamageNumbers() {
    }

    /** prefs of one hunter — the toggles, defaulting to everything on. */
    record Prefs(boolean numbers, boolean received, boolean healing) {
        static final Prefs DEFAULT = new Prefs(true, true, true);
    }

    /** amounts still being summed, per target, for one recipient this tick. */
    private static final class Pending {
        final float x;
        final float y;
        final float z;
        final byte kind;
        float amount;
        byte flags;

        Pending(float x, float y, float z, byte kind) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
        }
    }

    /** recipient UUID → their toggles. */
    private static final Map<UUID, Prefs> PREFS = new HashMap<>();
    /** recipient UUID → (target id, kind) → the floater being summed this tick. */
    private static final Map<UUID, LinkedHashMap<Long, Pending>> PENDING = new HashMap<>();
    /** attacker UUID → id of a body that blow critted this tick (one entry per tick). */
    private static final Map<UUID, Integer> CRITS = new HashMap<>();

    // -----------------------------------------------------------------
    //  Toggles
    // -----------------------------------------------------------------

    /** Store {@code hunter}'s toggles. */
    public static void setPrefs(ServerPlayer hunter, boolean numbers, boolean received, boolean healing) {
        if (hunter != null) {
            PREFS.put(hunter.getUUID(), new Prefs(numbers, received, healing));
        }
    }

    /**
     * Players who never sent toggles see everything.
     */
    static Prefs prefs(ServerPlayer hunter) {
        return PREFS.getOrDefault(hunter.getUUID(), Prefs.DEFAULT);
    }

    // -----------------------------------------------------------------
    //  Recording
    // -----------------------------------------------------------------

    private static boolean on(@Nullable ServerLevel level) {
        return SlrGameRules.enabled(level, SlrGameRules.DAMAGE_NUMBERS, true);
    }

    /** A blow that landed on {@code victim} for {@code amount} — shown to {@code hunter} if they dealt it. */
    public static void dealt(ServerPlayer hunter, Entity victim, float amount, boolean heavy) {
        if (amount < SMALLEST_BLOW || !prefs(hunter).numbers()) {
            return;
        }
        add(hunter, victim, KIND_DEALT, amount, heavy ? FLAG_HEAVY : 0);
    }

    /** A word over {@code at}'s body for {@code recipient} (dodge / parry / immune). */
    public static void word(@Nullable ServerPlayer recipient, Entity at, byte kind) {
        if (recipient == null || at == null) {
            return;
        }
        // Words carry no amount, so repeats of one word on one body in a tick show once.
        add(recipient, at, kind, 0f, (byte) 0);
    }

    /** Remember that {@code attacker} critted {@code victim} this tick (set on the crit event). */
    @SubscribeEvent
    public static void onCritical(CriticalHitEvent event) {
        // Only the latest crit per attacker per tick is kept; a second crit overwrites the first
        // target.
        if (event.isCriticalHit() && event.getEntity() instanceof ServerPlayer hunter
                && event.getTarget() != null) {
            CRITS.put(hunter.getUUID(), event.getTarget().getId());
        }
    }

    /** Dealt blows, taken blows and Shadow blows — all read off the settled damage. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamaged(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        float amount = event.getNewDamage();
        // Zero and near-zero damage, and client-side levels, are skipped.
        if (amount < SMALLEST_BLOW || !(victim.level() instanceof ServerLevel level)) {
            return;
        }
        // Taken: shown to the victim; a big share of max health is heavy and shakes.
        if (victim instanceof ServerPlayer hunter && prefs(hunter).received()) {
            // With 20 max health, 4 damage or more is heavy and shakes.
            byte flags = amount >= hunter.getMaxHealth() * SHAKE_SHARE ? (byte) (FLAG_HEAVY | FLAG_SHAKE) : 0;
            add(hunter, hunter, KIND_RECEIVED, amount, flags);
        }
        // Dealt: shown to the player the blow is credited to, if near enough.
        DamageSource source = event.getSource();
        ServerPlayer judged = GodDominion.creditedPlayer(source, level.getServer());
        // Dealt numbers need a credited player other than the victim, in the same level and within
        // 48 blocks (2304 squared). Self-hits thus show only as received.
        if (judged == null || judged == victim || judged.level() != level
                || judged.distanceToSqr(victim) > RANGE * RANGE || !prefs(judged).numbers()) {
            return;
        }
        boolean shadow = GodDominion.isShadowBlow(source);
        Integer killingBlow = CRITS.get(judged.getUUID());
        // A crit counts only when the recorded crit target is this victim; Shadow blows never
        // count as crits.
        boolean crit = !shadow && killingBlow != null && killingBlow == victim.getId();
        // Against 40 max health, 10 damage or more reads heavy even without a crit.
        boolean big = crit || amount >= victim.getMaxHealth() * HEAVY_SHARE;
        add(judged, victim, shadow ? KIND_SHADOW : KIND_DEALT, amount, big ? FLAG_HEAVY : 0);
    }

    /** A heal on a player. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHealed(LivingHealEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer hunter) || !prefs(hunter).healing()) {
            return;
        }
        // Count only what fits under max health.
        float amount = Math.min(event.getAmount(), hunter.getMaxHealth() - hunter.getHealth());
        if (amount >= SMALLEST_HEAL) {
            add(hunter, hunter, KIND_HEAL, amount, (byte) 0);
        }
    }

    /** Sum one blow/word into the recipient's floater for this tick. */
    private static void add(ServerPlayer recipient, Entity target, byte kind, float amount, byte flags) {
        // The game rule is read from the recipient's level on every entry.
        if (!(recipient.level() instanceof ServerLevel level) || !on(level)) {
            return;
        }
        LinkedHashMap<Long, Pending> tick = PENDING.computeIfAbsent(recipient.getUUID(), id -> new LinkedHashMap<>());
        // The key packs the entity id above the kind. Id 5 with kind 3 gives 1283, so each kind on
        // a body gets its own floater.
        long key = ((long) target.getId() << 8) | (kind & 0xFF);
        Pending pending = tick.get(key);
        if (pending == null) {
            // The cap stops new floaters only; ones already started keep summing.
            if (tick.size() >= PER_TICK) {
                return;
            }
            // The floater sits 0.2 blocks above the top of the body.
            pending = new Pending((float) target.getX(),
                    (float) (target.getY() + target.getBbHeight() + 0.2d), (float) target.getZ(), kind);
            tick.put(key, pending);
        }
        pending.amount += amount;
        // Any heavy entry in the tick makes the whole floater heavy.
        pending.flags |= flags;
    }

    // -----------------------------------------------------------------
    //  Flush — once per server tick
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Crits are cleared every tick, even when nothing is pending, so none match a later tick's
        // damage.
        CRITS.clear();
        if (PENDING.isEmpty()) {
            return;
        }
        flush(event.getServer());
    }

    /**
     * Ship every pending floater to its recipient and empty the buffers. The
     * flushed lists are returned as well, also when no server is given.
     */
    public static Map<UUID, List<FeelNetwork.Num>> flush(@Nullable MinecraftServer server) {
        // Recipients no longer online, or every recipient when the server is null, get nothing
        // sent. Their lists are still returned and the buffers still emptied.
        Map<UUID, List<FeelNetwork.Num>> sent = new HashMap<>();
        for (Map.Entry<UUID, LinkedHashMap<Long, Pending>> entry : PENDING.entrySet()) {
            List<FeelNetwork.Num> nums = new ArrayList<>(entry.getValue().size());
            for (Pending p : entry.getValue().values()) {
                nums.add(new FeelNetwork.Num(p.x, p.y, p.z, p.amount, p.kind, p.flags));
            }
            sent.put(entry.getKey(), nums);
            ServerPlayer recipient = server == null ? null
                    : server.getPlayerList().getPlayer(entry.getKey());
            if (recipient != null) {
                FeelNetwork.sendNumbers(recipient, nums);
            }
        }
        // Cleared after the loop rather than entry by entry during it.
        PENDING.clear();
        return sent;
    }

    // -----------------------------------------------------------------
    //  Bookkeeping
    // -----------------------------------------------------------------

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().getUUID();
        PREFS.remove(id);
        PENDING.remove(id);
        CRITS.remove(id);
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        PREFS.clear();
        PENDING.clear();
        CRITS.clear();
    }
}
