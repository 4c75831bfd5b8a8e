package fr.jallanor.slrdungeons.army;

import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.ArmyNetwork;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.solocraft.util.ShadowMonarchManager;

/**
 * Standing orders for a hunter's shadow legion: who may give one, what each order does to the
 * shadows right away, how it is persisted, and the checks the soldier AI asks before it engages
 * ({@link #mayEngage}) and on every evaluation ({@link #enforce}).
 *
 * <p>Whether a hunter may command at all is answered by {@link ShadowLegion#refusal}.</p>
 *
 * <h3>What each order commits the soldiers to</h3>
 * <dl>
 *   <dt>{@link ArmyOrder#ATTACK}</dt>
 *   <dd>Every soldier is pointed at one mob, re-asserted while it lives and stays within
 *       {@link #ATTACK_CHASE} of the soldier.</dd>
 *   <dt>{@link ArmyOrder#DEFEND}</dt>
 *   <dd>The post is the player's position at the moment of the order, in their dimension, and it
 *       does not move with them. Soldiers engage only what comes within {@link #DEFEND_RADIUS} of
 *       the post.</dd>
 *   <dt>{@link ArmyOrder#GUARD}</dt>
 *   <dd>Soldiers engage only what is attacking their owner, within {@link #GUARD_LEASH}.</dd>
 *   <dt>{@link ArmyOrder#RETURN}</dt>
 *   <dd>Stop fighting and follow.</dd>
 * </dl>
 *
 * <p>Legion mobs of other types only ever get {@code setTarget} for Attack and Return.</p>
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ArmyOrders {

    /**
     * Key of the compound under PlayerPersisted that holds the order. Changing it leaves orders
     * already saved unread by load.
     */
    private static final String TAG_ORDER = "slrdungeons_army_order";

    /** How far the look ray reaches when picking an attack target. */
    public static final double ATTACK_REACH = 32.0;
    /** How far an attack-stance soldier may be from its target for the order to be re-asserted. */
    public static final double ATTACK_CHASE = 48.0;
    /** Defend-stance engagement range around the post. */
    public static final double DEFEND_RADIUS = 8.0;
    /** Defend-stance chase leash: a target further than this from the post is dropped. */
    public static final double DEFEND_LEASH = 16.0;
    /** How far from the post a defending shadow still counts as holding it. */
    public static final double POST_REACH = 64.0;
    /** Guard-stance engagement range around the owner. */
    public static final double GUARD_RADIUS = 4.0;
    /** Beyond this from the owner a guarding shadow stands down. */
    public static final double GUARD_LEASH = 12.0;

    /**
     * A hunter's active order plus everything that modifies it — the dimension + position for
     * {@link ArmyOrder#DEFEND}, and the resolved target for {@link ArmyOrder#ATTACK}.
     */
    public record Standing(ArmyOrder order, @Nullable ResourceKey<Level> dimension,
            @Nullable Vec3 anchor, @Nullable UUID target) {
    }

    /** The default standing order: nothing to guard, nothing to attack. */
    public static final Standing FOLLOW =
            new Standing(ArmyOrder.RETURN, null, null, null);

    /** What {@link #give} did, for the caller to word its own confirmation line. */
    public enum Outcome { GIVEN, NO_TARGET, DISABLED, REFUSED }

    /** Detailed result of an {@link #give} call; callers may ignore it and use the chat line. */
    public record Report(Outcome outcome, ArmyOrder order, int obeying,
            @Nullable ShadowLegion.Result refusal) {
    }

    /** Standing orders by commander UUID. Runtime cache of the persisted tag — see {@link #standing}. */
    private static final Map<UUID, Standing> STANDING = new HashMap<>();

    private ArmyOrders() {
    }

    // ═══════════════════════════════════════════════════════════════
    //  Giving orders
    // ═══════════════════════════════════════════════════════════════

    /**
     * Issue an order to the hunter's entire legion. An {@link ArmyOrder#ATTACK} resolves its own
     * target: the mob under the crosshair, else the mob the hunter last hurt.
     */
    public static Report give(ServerPlayer hunter, ArmyOrder order) {
        // Crosshair first, then the last-hit mob. If both are null, give refuses with NO_TARGET.
        LivingEntity target = null;
        if (order == ArmyOrder.ATTACK && hunter != null) {
            target = lookedAt(hunter);
            if (target == null) {
                target = lastHit(hunter);
            }
        }
        return give(hunter, order, target);
    }

    /**
     * The context-sensitive order: aiming at a mob orders an attack on it; aiming at nothing moves
     * on to the next order that needs no target.
     */
    public static Report cycle(ServerPlayer hunter) {
        LivingEntity aimed = hunter == null ? null : lookedAt(hunter);
        if (aimed != null) {
            // A mob under the crosshair always means attack, whatever the current stance.
            return give(hunter, ArmyOrder.ATTACK, aimed);
        }
        // With nothing under the crosshair, the next order comes from the current standing, which
        // is loaded if not yet cached. A null hunter still reaches give and is refused there.
        return give(hunter, standing(hunter).order().nextWithoutTarget(), null);
    }

    /**
     * Issue an order to the hunter's entire legion. Refusals tell the hunter why: the
     * {@code shadow_orders} game rule, then {@link ShadowLegion#refusal}, then — for
     * {@link ArmyOrder#ATTACK} — a missing or invalid {@code target} ({@link Outcome#NO_TARGET}).
     */
    public static Report give(ServerPlayer hunter, ArmyOrder order, @Nullable LivingEntity target) {
        // A null hunter or order is refused with UNABLE and nothing is sent, since there is no one
        // to tell.
        if (hunter == null || order == null) {
            return new Report(Outcome.REFUSED, order, 0, ShadowLegion.Result.UNABLE);
        }
        // Checks run in a fixed order, and the first failure reports and returns: game rule,
        // legion refusal, then the Attack target. A refusal changes neither the cache nor the
        // saved tag. The rule counts as on when unset.
        if (!SlrGameRules.enabled(hunter.level(), SlrGameRules.SHADOW_ORDERS, true)) {
            tell(hunter, Component.translatable("army.slrdungeons.order.disabled"), ChatFormatting.RED);
            return new Report(Outcome.DISABLED, order, 0, null);
        }
        ShadowLegion.Result gate = ShadowLegion.refusal(hunter, true);
        if (gate != null) {
            tell(hunter, Component.translatable(refusalKey(gate)), ChatFormatting.RED);
            return new Report(Outcome.REFUSED, order, 0, gate);
        }
        if (order == ArmyOrder.ATTACK
                && (target == null || !validTarget(hunter, target))) {
            // Attack without a valid target refuses and changes nothing.
            tell(hunter, Component.translatable("army.slrdungeons.order.no_target"), ChatFormatting.RED);
            return new Report(Outcome.NO_TARGET, order, 0, null);
        }

        Standing standing = switch (order) {
            // target is non-null here because the Attack check above has already returned for a
            // null or invalid target. Only the UUID is kept, so the standing holds no reference to
            // the entity.
            case ATTACK -> new Standing(order, null, null, target.getUUID());
            // The post is fixed at the hunter's position when the order is given. Moving
            // afterwards does not move it.
            case DEFEND -> new Standing(order, hunter.level().dimension(), hunter.position(), null);
            case GUARD, RETURN -> new Standing(order, null, null, null);
        };
        // The new standing replaces the cached one and is written to the player's data before any
        // shadow is steered. Soldiers that evaluate later read the same order through standingFor.
        STANDING.put(hunter.getUUID(), standing);
        save(hunter, standing);
        // Steer the shadows that are actually in the world *now*, so the order reads as a
        // command rather than going quiet until each soldier's next AI evaluation.
        int obeying = applyNow(hunter, standing, target);

        // Attack's confirm key takes the target's name as a second argument; the other orders take
        // only the count.
        Component line = order == ArmyOrder.ATTACK
                ? Component.translatable(order.confirmKey(), obeying, target.getDisplayName())
                : Component.translatable(order.confirmKey(), obeying);
        tell(hunter, line, ChatFormatting.DARK_AQUA);
        // Keep the client's view of the standing order in sync.
        ArmyNetwork.sendOrder(hunter, order);
        SlrLog.debug("Army: {} ordered {} ({} obeying)",
                hunter.getGameProfile().getName(), order, obeying);
        return new Report(Outcome.GIVEN, order, obeying, null);
    }

    /**
     * The immediate half of issuing an order: steers every living shadow that is out, marks each
     * one that obeyed with the order's particle, and draws the target mark or the post ring.
     * Returns how many shadows obeyed.
     */
    private static int applyNow(ServerPlayer hunter, Standing standing, @Nullable LivingEntity target) {
        List<Entity> out = ShadowLegion.outShadows(hunter);
        net.minecraft.server.level.ServerLevel cast = hunter.serverLevel();
        fr.jallanor.slrdungeons.util.ParticleBatch dust =
                fr.jallanor.slrdungeons.util.ParticleBatch.broadcast(cast);
        net.minecraft.core.particles.ParticleOptions flavour = particleFor(standing.order());
        int obeying = 0;
        for (Entity entity : out) {
            if (!(entity instanceof net.minecraft.world.entity.Mob mob) || !mob.isAlive()) {
                continue;
            }
            // said marks a mob that took the order and is counted in obeying. Every living
            // DungeonShadowEntity counts, even when the Attack branch skips setTarget because of
            // another level or a failed canAttack. Other mob types count only for Attack with a
            // same-level target, or for Return.
            boolean said = true;
            if (mob instanceof DungeonShadowEntity soldier) {
                switch (standing.order()) {
                    case ATTACK -> {
                        if (target != null && soldier.level() == target.level()
                                && soldier.canAttack(target)) {
                            soldier.setTarget(target);
                        }
                    }
                    case RETURN -> {
                        soldier.setTarget(null);
                        soldier.getNavigation().stop();
                    }
                    case GUARD -> {
                        // Drop an engagement that is not with the owner's attacker.
                        LivingEntity engaged = soldier.getTarget();
                        // When the owner has no recorded attacker, getLastHurtByMob is null and
                        // any current engagement is dropped.
                        if (engaged != null && engaged != hunter.getLastHurtByMob()) {
                            soldier.setTarget(null);
                        }
                    }
                    case DEFEND -> {
                        // Only an engagement that strayed off the post is dropped; a shadow
                        // already fighting ON the post keeps its fight.
                        LivingEntity engaged = soldier.getTarget();
                        // Distance is measured from the target, not the soldier. With 8² = 64, a
                        // target 9 blocks from the post is dropped even if the soldier stands on
                        // it. Without an anchor nothing is dropped, but navigation still stops.
                        if (engaged != null && standing.anchor() != null
                                && engaged.position().distanceToSqr(standing.anchor())
                                > DEFEND_RADIUS * DEFEND_RADIUS) {
                            soldier.setTarget(null);
                        }
                        soldier.getNavigation().stop();
                    }
                }
            } else if (standing.order() == ArmyOrder.ATTACK && target != null
                    && mob.level() == target.level()) {
                // Other legion mob types only take Attack and Return, as a plain setTarget.
                mob.setTarget(target);
            } else if (standing.order() == ArmyOrder.RETURN) {
                mob.setTarget(null);
            } else {
                said = false;
            }
            if (!said) {
                continue;
            }
            obeying++;
            // The batch broadcasts in the hunter's level, so shadows in other levels still count
            // as obeying but get no particle.
            if (mob.level() == cast) {
                dust.particles(flavour, mob.getX(),
                        mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(),
                        6, 0.25, 0.15, 0.25, 0.01);
            }
        }
        if (standing.order() == ArmyOrder.ATTACK && target != null
                && target.level() == cast) {
            // Mark the target once when the order is given.
            dust.particles(net.minecraft.core.particles.ParticleTypes.CRIT,
                    target.getX(), target.getY() + target.getBbHeight() * 0.6, target.getZ(),
                    16, 0.35, 0.4, 0.35, 0.15);
        }
        if (standing.order() == ArmyOrder.DEFEND && standing.anchor() != null) {
            net.minecraft.world.phys.Vec3 post = standing.anchor();
            // 24 flames spaced 360 / 24 = 15° apart on a circle of DEFEND_RADIUS around the post.
            // Dot 6 gives angle π/2, which places the flame at (post.x, post.z + 8).
            for (int dot = 0; dot < 24; dot++) {
                double angle = Math.PI * 2 * dot / 24.0;
                dust.particles(net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME,
                        post.x + Math.cos(angle) * DEFEND_RADIUS,
                        post.y + 0.2,
                        post.z + Math.sin(angle) * DEFEND_RADIUS,
                        1, 0.0, 0.05, 0.0, 0.0);
            }
        }
        dust.send();
        return obeying;
    }

    /** The order's signature particle, shown above each shadow that obeyed it. */
    private static net.minecraft.core.particles.ParticleOptions particleFor(ArmyOrder order) {
        return switch (order) {
            case ATTACK -> net.minecraft.core.particles.ParticleTypes.SOUL_FIRE_FLAME;
            case GUARD -> net.minecraft.core.particles.ParticleTypes.SOUL;
            case RETURN -> net.minecraft.core.particles.ParticleTypes.REVERSE_PORTAL;
            case DEFEND -> net.minecraft.core.particles.ParticleTypes.ENCHANT;
        };
    }

    // ═══════════════════════════════════════════════════════════════
    //  Targeting
    // ═══════════════════════════════════════════════════════════════

    /**
     * The valid target the hunter's look ray meets within {@link #ATTACK_REACH}, stopping at the
     * first block in the way, or null.
     */
    @Nullable
    public static LivingEntity lookedAt(ServerPlayer hunter) {
        net.minecraft.world.phys.Vec3 eye = hunter.getEyePosition();
        net.minecraft.world.phys.Vec3 look = hunter.getViewVector(1.0F);
        net.minecraft.world.phys.Vec3 end = eye.add(look.scale(ATTACK_REACH));
        net.minecraft.world.phys.HitResult block = hunter.level().clip(new net.minecraft.world.level.ClipContext(
                eye, end, net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, hunter));
        // A hit block shortens the ray so mobs behind a wall are not picked. Fluids do not stop
        // it.
        if (block.getType() != net.minecraft.world.phys.HitResult.Type.MISS) {
            end = block.getLocation();
        }
        // The search box spans the full 32-block sweep from the hunter's box. It is grown by one
        // block on every side so entities grazing the ray are included; the ray test then narrows
        // the result.
        net.minecraft.world.phys.AABB box = hunter.getBoundingBox()
                .expandTowards(look.scale(ATTACK_REACH)).inflate(1.0D);
        // The last argument is the squared reach, 32² = 1024. Only entities that pass validTarget
        // are considered, so a closer invalid entity does not hide a valid one behind it.
        net.minecraft.world.phys.EntityHitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(hunter,
                eye, end, box,
                entity -> entity instanceof LivingEntity living && validTarget(hunter, living),
                ATTACK_REACH * ATTACK_REACH);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * The last mob the hunter struck, if it is still alive, in the same level, nearby and a
     * valid target.
     */
    @Nullable
    public static LivingEntity lastHit(ServerPlayer hunter) {
        LivingEntity last = hunter.getLastHurtMob();
        // 1024 is 32², the same horizon as ATTACK_REACH.
        return last != null && last.isAlive() && last.level() == hunter.level()
                && last.distanceToSqr(hunter) <= 1024.0D // 32-block horizon
                && validTarget(hunter, last) ? last : null;
    }

    /**
     * Whether {@code target} is a legitimate thing for this hunter's legion to be pointed at: a
     * living, attackable entity that is not an armor stand, not one of the hunter's own shadows,
     * and — for players — not a spectator/creative and only while PvP is allowed. With PvP off,
     * other owners' shadows and pets are off-limits too.
     */
    public static boolean validTarget(ServerPlayer hunter, LivingEntity target) {
        if (target == null || target == hunter || !target.isAlive() || !target.isAttackable()
                || target instanceof net.minecraft.world.entity.decoration.ArmorStand) {
            return false;
        }
        if (target instanceof Player player) {
            if (player.isSpectator() || player.isCreative()) {
                return false;
            }
            // No player targets while PvP is off.
            if (!hunter.server.isPvpAllowed()) {
                return false;
            }
        }
        // The owner lookup runs for every target, player or not. The hunter's own shadows are
        // therefore refused whatever the PvP setting.
        java.util.UUID targetOwner = ShadowMonarchManager.getShadowOwnerUUID(target);
        if (hunter.getUUID().equals(targetOwner)) {
            return false; // one of your own
        }
        // With PvP on, mobs owned by other players pass this method. With it off, any shadow with
        // an owner is refused, as is a pet whose owner is another player.
        if (!hunter.server.isPvpAllowed()) {
            // PvE-only servers: any mob a player owns is off-limits, pets included.
            if (targetOwner != null) {
                return false;
            }
            if (target instanceof OwnableEntity ownable
                    && ownable.getOwnerUUID() != null
                    && !hunter.getUUID().equals(ownable.getOwnerUUID())) {
                return false;
            }
        }
        return true;
    }

    // ═══════════════════════════════════════════════════════════════
    //  Storage + the steering read-side
    // ═══════════════════════════════════════════════════════════════

    /**
     * The hunter's standing order. Defaults to {@link #FOLLOW}. Cached by UUID and loaded from
     * the hunter's persistent data on first use.
     */
    public static Standing standing(ServerPlayer hunter) {
        if (hunter == null) {
            return FOLLOW;
        }
        Standing standing = STANDING.get(hunter.getUUID());
        if (standing == null) {
            standing = load(hunter);
            STANDING.put(hunter.getUUID(), standing);
        }
        return standing;
    }

    /**
     * The order that steers {@code soldier}, resolved through its owner: the cached order, else
     * the online owner's standing order. With no owner, an offline owner, or the
     * {@code shadow_orders} rule off, the legion is loose: {@link #FOLLOW}.
     */
    public static Standing standingFor(DungeonShadowEntity soldier) {
        if (soldier == null || !(soldier.level() instanceof ServerLevel level)) {
            return FOLLOW;
        }
        java.util.UUID ownerId = soldier.ownerId();
        // A missing owner and a disabled rule both return FOLLOW before the cache is read.
        if (ownerId == null || !level.getGameRules().getBoolean(SlrGameRules.SHADOW_ORDERS)) {
            // Steering disabled by the game rule: hand back the loose standing. Cached orders stay
            // cached, they are just not obeyed while the rule is off.
            return FOLLOW;
        }
        // The cache is read before checking whether the owner is online, so a cached order keeps
        // steering the soldier. Only an owner with no cache entry who is not on this server falls
        // back to FOLLOW, and that path never loads an offline player's tag. onLogout removes the
        // entry, so an offline owner normally has none.
        Standing cached = STANDING.get(ownerId);
        if (cached != null) {
            return cached;
        }
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(ownerId);
        return owner == null ? FOLLOW : standing(owner);
    }

    /**
     * The post a {@link ArmyOrder#DEFEND}ing soldier holds, or null when it has no post to hold
     * (other stance, another dimension, or too far from the post).
     */
    @Nullable
    public static net.minecraft.world.phys.Vec3 heldPost(DungeonShadowEntity soldier) {
        return heldPost(soldier, standingFor(soldier));
    }

    /** {@link #heldPost} against an already-resolved standing. */
    @Nullable
    private static net.minecraft.world.phys.Vec3 heldPost(
            DungeonShadowEntity soldier, Standing standing) {
        if (standing.order() != ArmyOrder.DEFEND || standing.anchor() == null
                || !soldier.level().dimension().equals(standing.dimension())) {
            return null;
        }
        // 16 * 4 = 64, the same distance as POST_REACH. A defender up to 64 blocks from the post
        // still holds it (heldPost is non-null). Engagement itself stays limited to DEFEND_RADIUS
        // in mayEngage.
        double leash = DEFEND_LEASH * 4.0; // post-keeping range, not chasing
        if (soldier.position().distanceToSqr(standing.anchor()) > leash * leash) {
            return null;
        }
        return standing.anchor();
    }

    /**
     * The player a {@link ArmyOrder#GUARD}ing soldier escorts — its owner, if present in the
     * soldier's level and not spectating — or null.
     */
    @Nullable
    public static net.minecraft.world.entity.player.Player guarded(DungeonShadowEntity soldier) {
        return guarded(soldier, standingFor(soldier));
    }

    /** {@link #guarded} against an already-resolved standing. */
    @Nullable
    private static net.minecraft.world.entity.player.Player guarded(
            DungeonShadowEntity soldier, Standing standing) {
        if (standing.order() != ArmyOrder.GUARD || soldier.ownerId() == null) {
            return null;
        }
        net.minecraft.world.entity.player.Player owner =
                soldier.level().getPlayerByUUID(soldier.ownerId());
        return owner == null || owner.isSpectator() ? null : owner;
    }

    /** Whether {@code soldier} currently holds a post (Defend) or guards its owner (Guard). */
    public static boolean holdsPosition(DungeonShadowEntity soldier) {
        Standing standing = standingFor(soldier);
        return heldPost(soldier, standing) != null || guarded(soldier, standing) != null;
    }

    /**
     * Whether {@code soldier} is allowed to engage {@code candidate} under its standing order:
     * Defend accepts only candidates within {@link #DEFEND_RADIUS} of the post; Guard accepts only
     * the owner's attacker within {@link #GUARD_LEASH} of the owner; anything else accepts all.
     */
    public static boolean mayEngage(DungeonShadowEntity soldier, LivingEntity candidate,
            boolean ownersAttacker) {
        // Defend's post is checked before Guard's owner. When the soldier has no post (another
        // dimension, or more than 64 blocks out) and no present owner to guard, every candidate is
        // accepted.
        Standing standing = standingFor(soldier);
        net.minecraft.world.phys.Vec3 post = heldPost(soldier, standing);
        if (post != null) {
            return candidate.position().distanceToSqr(post) <= DEFEND_RADIUS * DEFEND_RADIUS;
        }
        net.minecraft.world.entity.player.Player guarded = guarded(soldier, standing);
        if (guarded != null) {
            // Under Guard, a candidate must be the owner's attacker, as the caller reports it, and
            // also lie within 12 blocks (144 squared) of the owner.
            return ownersAttacker && candidate.distanceToSqr(guarded) <= GUARD_LEASH * GUARD_LEASH;
        }
        return true;
    }

    /**
     * Re-asserts the standing order against the live world on each AI evaluation:
     *
     * <ul>
     *   <li><strong>Attack</strong> — point the soldier at the ordered target while it is alive,
     *       within {@link #ATTACK_CHASE} and attackable.</li>
     *   <li><strong>Defend</strong> — drop a target that is too far off the post.</li>
     *   <li><strong>Guard</strong> — drop the target when the soldier or its target is beyond
     *       {@link #GUARD_LEASH} of the owner.</li>
     * </ul>
     */
    public static void enforce(DungeonShadowEntity soldier) {
        if (!(soldier.level() instanceof ServerLevel level)) {
            return;
        }
        Standing standing = standingFor(soldier);
        LivingEntity current = soldier.getTarget();
        switch (standing.order()) {
            case ATTACK -> {
                if (standing.target() == null) {
                    return;
                }
                net.minecraft.world.entity.Entity resolved = level.getEntity(standing.target());
                // The order is re-asserted only while the target is loaded in this level, alive,
                // within 48 blocks (2304 squared) of the soldier, and attackable. Otherwise the
                // soldier keeps whatever target it has.
                if (!(resolved instanceof LivingEntity victim)
                        || !victim.isAlive()
                        || victim == current
                        || soldier.distanceToSqr(victim) > ATTACK_CHASE * ATTACK_CHASE
                        || !soldier.canAttack(victim)) {
                    // Already on it, or dead, gone or out of chase range: nothing to re-assert.
                    return;
                }
                if (victim != current) {
                    soldier.setTarget(victim);
                }
            }
            case DEFEND -> {
                net.minecraft.world.phys.Vec3 post = heldPost(soldier);
                if (post != null && current != null) {
                    double dist = current.position().distanceToSqr(post);
                    // (8 * 2)² = 256, so a target more than 16 blocks from the post is dropped,
                    // the same distance as DEFEND_LEASH. Engagement starts only inside 8 blocks
                    // (mayEngage), so a target may be chased from 8 out to 16 blocks before it is
                    // let go.
                    if (dist > (DEFEND_RADIUS * 2) * (DEFEND_RADIUS * 2)) {
                        // Chased too far off the post: drop it.
                        soldier.setTarget(null);
                    }
                }
            }
            case GUARD -> {
                net.minecraft.world.entity.player.Player guarded = guarded(soldier);
                // The target is dropped if either the soldier or the target is more than 12 blocks
                // from the owner. With no target or no present owner, nothing happens.
                if (guarded != null && current != null
                        && (soldier.distanceToSqr(guarded) > GUARD_LEASH * GUARD_LEASH
                        || current.distanceToSqr(guarded) > GUARD_LEASH * GUARD_LEASH)) {
                    // Off the ward's leash, or fighting away from them: stand down.
                    soldier.setTarget(null);
                }
            }
            default -> { /* Return / follow: nothing to enforce */ }
        }
    }

    // ── Persistence (namespaced tag under PlayerPersisted) ──

    private static void save(ServerPlayer hunter, Standing standing) {
        CompoundTag tag = new CompoundTag();
        tag.putString("order", standing.order().id());
        // Only Defend carries both a dimension and an anchor, so only Defend stores coordinates.
        if (standing.dimension() != null && standing.anchor() != null) {
            tag.putString("dim", standing.dimension().location().toString());
            tag.putDouble("x", standing.anchor().x);
            tag.putDouble("y", standing.anchor().y);
            tag.putDouble("z", standing.anchor().z);
        }
        persisted(hunter).put(TAG_ORDER, tag);
    }

    /**
     * Rebuilds a standing from the player's persisted tag. Attack comes back with a null target
     * because save never writes one, and enforce then returns early for it. Guard comes back as
     * plain Guard. Defend needs a parseable dimension, or the result is FOLLOW.
     */
    private static Standing load(ServerPlayer hunter) {
        CompoundTag persisted = persisted(hunter);
        if (!persisted.contains(TAG_ORDER, Tag.TAG_COMPOUND)) {
            return FOLLOW;
        }
        CompoundTag tag = persisted.getCompound(TAG_ORDER);
        ArmyOrder order = ArmyOrder.byId(tag.getString("order"));
        if (order == null || order == ArmyOrder.RETURN) {
            // An unreadable id, or a stored Return, is the same loose standing.
            return FOLLOW;
        }
        if (order == ArmyOrder.DEFEND) {
            ResourceLocation dimensionId = ResourceLocation.tryParse(tag.getString("dim"));
            if (dimensionId == null) {
                return FOLLOW; // missing or corrupt dimension: hold the default
            }
            ResourceKey<net.minecraft.world.level.Level> dimension =
                    ResourceKey.create(Registries.DIMENSION, dimensionId);
            Vec3 anchor = new Vec3(tag.getDouble("x"), tag.getDouble("y"), tag.getDouble("z"));
            return new Standing(order, dimension, anchor, null);
        }
        // Other orders reload without a target; none is stored.
        return new Standing(order, null, null, null);
    }

    private static CompoundTag persisted(Player hunter) {
        CompoundTag root = hunter.getPersistentData();
        // getCompound returns a detached empty tag when the key is missing. Storing the compound
        // first makes writes through the returned tag land in the player's data.
        if (!root.contains("PlayerPersisted", Tag.TAG_COMPOUND)) {
            root.put("PlayerPersisted", new CompoundTag());
        }
        return root.getCompound("PlayerPersisted");
    }

    /** Drop a hunter's cached order. */
    public static void forget(UUID hunter) {
        // Only the cache entry is dropped; the persisted order stays on the player.
        STANDING.remove(hunter);
    }

    // ─────────────────────────────────────────────────────────────────
    //  Internals
    // ─────────────────────────────────────────────────────────────────

    private static void tell(ServerPlayer hunter, Component line, ChatFormatting colour) {
        // true sends the line to the action bar rather than chat. copy leaves the caller's
        // component unstyled.
        hunter.displayClientMessage(line.copy().withStyle(colour), true);
    }

    /** Translation key for a refusal from {@link ShadowLegion#refusal}. */
    private static String refusalKey(ShadowLegion.Result gate) {
        return switch (gate) {
            case NOT_MONARCH -> "commands.slrdungeons.legion_not_monarch";
            case SUPPRESSED -> "commands.slrdungeons.legion_suppressed";
            default -> "commands.slrdungeons.legion_unable";
        };
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer joined) {
            // Drop any stale cache entry, then push the persisted (or FOLLOW) order to the client.
            STANDING.remove(joined.getUUID());
            // The entry was just removed, so this reads the persisted tag again, or FOLLOW when
            // none is stored.
            ArmyNetwork.sendOrder(joined, standing(joined).order());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(net.neoforged.neoforge.event.server.ServerStoppingEvent event) {
        // Release the in-memory cache; the orders themselves are persisted on the players.
        STANDING.clear();
    }
}
