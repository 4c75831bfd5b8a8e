package fr.jallanor.slrdungeons.army;

import fr.jallanor.slrdungeons.SlrDungeons;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.util.SlrPoll;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.solocraft.util.ShadowMonarchManager;

/**
 * General aura: a shadow of {@link ShadowGrade#GENERAL} or {@link ShadowGrade#MARSHAL} grade makes
 * nearby allied shadows hit harder and move faster.
 * <p>
 * Not a per-hit damage hook: every general in the field <b>pulses</b> the buff onto the allies inside
 * its radius, on a slow cadence and with a short linger -- so an ally that walks out of range, or whose
 * general falls, loses the bonus within a second or two.
 * <p>
 * An aura is <em>owner-only</em>: it only reaches shadows with the same owner as the general. The bonus
 * scales with grade, and auras from several generals don't stack -- the ally wears the strongest bonus
 * in reach, never a sum.
 * <p>
 * A general that is gone simply stops pulsing, and its bonus lapses within {@link #LINGER} ticks
 * (plus a periodic sweep) -- no cleanup hook needed.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class GeneralAura {

    /** Modifier ids on an allied shadow. */
    public static final ResourceLocation DAMAGE_ID = SlrDungeons.id("shadow_general_damage");

    public static final ResourceLocation SPEED_ID = SlrDungeons.id("shadow_general_speed");

    /** Radius of the aura, in blocks. The bonus lands at full strength anywhere inside it. */
    public static final double RADIUS = 12.0;

    /** A General's bonus to allied attack damage and speed (0.10 = +10% of base). */
    public static final double GENERAL_BONUS = 0.10;

    /** A Marshal's bonus -- the apex grade commands a stronger aura. */
    public static final double MARSHAL_BONUS = 0.15;

    /** Ticks between pulses: ~1s. */
    public static final int PULSE = 20;

    /**
     * How long a pulse's bonus lingers on an ally that is no longer near a general (ticks, ~1.5s). Just
     * past one {@link #PULSE}, so the bonus holds between pulses.
     */
    public static final int LINGER = 30;

    /**
     * Per-ally expiry stamps for the two bonus levels, plus the amount last written to the ally.
     */
    private static final class Slots {
        /** Game-time past which the GENERAL bonus has lapsed (pulse stamp + {@link #LINGER}). */
        long generalUntil;

        /** Same, for the MARSHAL bonus -- kept separate so it falls back to a General's bonus while that one still lasts. */
        long marshalUntil;

        /** What was last written to the ally's modifiers (0 = nothing); a change triggers a rewrite. */
        double wearing;
    }

    /** Per dimension -> per ally -> when the bonus expires. */
    private static final Map<ResourceKey<Level>, Map<UUID, Slots>> GRANTS = new HashMap<>();

    private GeneralAura() {
    }

    /** The pulse strength of a grade (0 for non-generals). */
    public static double bonusOf(ShadowGrade grade) {
        return switch (grade) {
            case MARSHAL -> MARSHAL_BONUS;
            case GENERAL -> GENERAL_BONUS;
            default -> 0.0;
        };
    }

    /** Shadows pulse every {@link #PULSE} ticks; anything else returns on one instanceof. */
    @SubscribeEvent
    public static void onShadowTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof DungeonShadowEntity soldier)) return;
        if (!(soldier.level() instanceof ServerLevel level)) return;
        // Only every PULSE ticks per shadow, so LINGER must stay longer than PULSE or the bonus
        // flickers between pulses.
        if (!SlrPoll.due(soldier, PULSE)) return;
        pulse(soldier, level.getGameTime());
    }

    /**
     * One general's pulse: stamp the bonus on every owned ally in reach.
     *
     * @return how many allies the pulse reached (0 when the gate is off, it's not a general, or it has no owner)
     */
    public static int pulse(DungeonShadowEntity general, long gameTime) {
        if (!(general.level() instanceof ServerLevel level)) return 0;
        // A dead general or a disabled rule stops pulsing, and the allies' stamps lapse within
        // LINGER.
        if (!general.isAlive() || !level.getGameRules().getBoolean(SlrGameRules.SHADOW_GENERALS)) return 0;
        ShadowGrade grade = ShadowPromotionHandler.gradeOf(general);
        double bonus = bonusOf(grade);
        if (bonus <= 0.0) return 0;
        UUID owner = general.ownerId();
        if (owner == null) return 0;

        // The inflated box is a cube. The squared-distance test (144) trims it to a 12-block
        // sphere.
        List<Mob> allies = level.getEntitiesOfClass(Mob.class,
                general.getBoundingBox().inflate(RADIUS),
                mob -> mob != general && mob.isAlive()
                        && mob.distanceToSqr(general) <= RADIUS * RADIUS
                        && ShadowMonarchManager.isShadowEntity(mob)
                        && owner.equals(ShadowMonarchManager.getShadowOwnerUUID(mob)));
        if (allies.isEmpty()) return 0;

        // Keyed by dimension because the sweep resolves UUIDs through one level only.
        Map<UUID, Slots> grants = GRANTS.computeIfAbsent(level.dimension(), key -> new HashMap<>());
        boolean marshal = grade == ShadowGrade.MARSHAL;
        for (Mob ally : allies) {
            Slots slots = grants.computeIfAbsent(ally.getUUID(), key -> new Slots());
            // A Marshal and a General in reach each refresh their own stamp. wear() then picks the
            // stronger one, never a sum.
            if (marshal) slots.marshalUntil = gameTime + LINGER;
            else slots.generalUntil = gameTime + LINGER;
            wear(ally, slots, gameTime);
        }
        return allies.size();
    }

    /** Periodic sweep -- drops a grant whose ally died / despawned (so {@link #GRANTS} never leaks). */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        // Sweeps once every 20 game ticks per level.
        if (!(event.getLevel() instanceof ServerLevel level) || level.getGameTime() % 20 != 0) return;
        sweep(level, level.getGameTime());
    }

    /** Clears lapsed grants, drops unresolvable ones, and keeps the live ones' modifiers in step. */
    public static void sweep(ServerLevel level, long gameTime) {
        Map<UUID, Slots> grants = GRANTS.get(level.dimension());
        if (grants == null || grants.isEmpty()) return;
        Iterator<Map.Entry<UUID, Slots>> it = grants.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Slots> grant = it.next();
            Entity found = level.getEntity(grant.getKey());
            // Any UUID that doesn't resolve to a living entity in this level is dropped, whether
            // it died, despawned or left.
            if (!(found instanceof LivingEntity ally) || !ally.isAlive()) {
                it.remove();
                continue;
            }
            Slots slots = grant.getValue();
            wear(ally, slots, gameTime);
            // Removed only after wear() has written 0, so an ally whose stamps lapse is stripped
            // before its grant is forgotten.
            if (slots.wearing <= 0.0) it.remove();
        }
    }

    /** Writes what the live stamps call for -- only when the number actually changed (no per-tick churn). */
    private static void wear(LivingEntity ally, Slots slots, long gameTime) {
        // The Marshal stamp wins while live, and the General's takes over once it lapses.
        double want = slots.marshalUntil > gameTime ? MARSHAL_BONUS
                : (slots.generalUntil > gameTime ? GENERAL_BONUS : 0.0);
        // A restart keeps the ally's modifiers but drops the in-memory stamp: compare against the ALLY,
        // not just the stamp, so a stale modifier is still rewritten.
        if (Math.abs(want - slots.wearing) < 1.0e-6
                && Math.abs(ArmyModifiers.amount(ally, Attributes.ATTACK_DAMAGE, DAMAGE_ID) - want) < 1.0e-6) {
            return;
        }
        // ADD_MULTIPLIED_BASE scales the base value: 0.10 on a base attack of 6 adds 0.6, and on a
        // base speed of 0.25 adds 0.025.
        ArmyModifiers.set(ally, Attributes.ATTACK_DAMAGE, DAMAGE_ID, want,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE, false);
        ArmyModifiers.set(ally, Attributes.MOVEMENT_SPEED, SPEED_ID, want,
                AttributeModifier.Operation.ADD_MULTIPLIED_BASE, false);
        slots.wearing = want;
    }

    /** What an ally is currently wearing from the aura (0 = none). */
    public static double wearing(LivingEntity shadow) {
        // Reads the damage modifier only. Both modifiers are always written together with the same
        // amount.
        return ArmyModifiers.amount(shadow, Attributes.ATTACK_DAMAGE, DAMAGE_ID);
    }

    /** Server stop: drop every grant -- transient runtime state, not saved data. */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        GRANTS.clear();
    }
}
