package fr.jallanor.slrdungeons.jeju;

import java.util.EnumSet;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
Extra goals for the island's colony ants: they avenge whoever last struck the King, take on the King's own
target, hunt nearby players without needing line of sight, and one ant in four moves back to guard the King.
*/
public final class ColonyAI {
    private ColonyAI() {}

    /** Range within which ants pick up hunting players. */
    public static final double HEARING = 24.0D;

    /** Radius around the King within which ants defend it; also the minimum follow range. */
    public static final double DEFENCE = 48.0D;

    /** A grudge stands for ten seconds after the last blow, then the nest can forget. */
    private static final long GRUDGE_TICKS = 200L;

    /** One ant in four stands guard by the King. */
    private static final int GUARD_ONE_IN = 4;

    /** Last hunter to strike the King, per King, with the tick it struck. */
    private static final Map<UUID, Threat> THREATS = new ConcurrentHashMap<>();

    private record Threat(UUID attacker, long at) {}

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // The ant must be a PathfinderMob, since GuardTheKing walks it with its navigation.
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof PathfinderMob ant) || !JejuHandler.isColony(ant)) {
            return;
        }
        // Only ants tagged as island spawns or standing on the island.
        if (!(event.getLevel() instanceof ServerLevel level)
                || (!ant.getPersistentData().getBoolean("slrdungeons_jeju_ant") && !JejuHandler.onIsland(level, ant.blockPosition()))) {
            return;
        }
        // Ants that already carry the colony goals are left alone.
        for (WrappedGoal wrapped : ant.goalSelector.getAvailableGoals()) {
            if (wrapped.getGoal() instanceof GuardTheKing) {
                return;
            }
        }
        // Widen the follow range so the ant can see across the whole defence radius.
        AttributeInstance follow = ant.getAttribute(Attributes.FOLLOW_RANGE);
        // Only raises the range. A base value already wider than DEFENCE is kept.
        if (follow != null && follow.getBaseValue() < DEFENCE) {
            follow.setBaseValue(DEFENCE);
        }
        // Defending the King comes first, then the King's own target, then nearby hunters.
        ant.targetSelector.addGoal(0, new DefendTheKing(ant));
        ant.targetSelector.addGoal(1, new TheKingsQuarry(ant));
        // Searches at random, about one try in ten. The predicate limits it to hunted players
        // within HEARING.
        ant.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(ant, Player.class, 10, false, false,
                player -> hunts(player) && player.distanceToSqr(ant) <= HEARING * HEARING) {
            {
                // Hunters in range are found without line of sight; see hunts() for who is never a target.
                targetConditions = targetConditions.ignoreLineOfSight();
            }
        });
        ant.goalSelector.addGoal(3, new GuardTheKing(ant));
    }

    /** The King was struck: his colony remembers who to kill. */
    public static void kingStruck(ServerLevel level, Entity king, LivingEntity attacker) {
        // Ignores the King hurting himself and damage from colony members.
        if (attacker == king || JejuHandler.isColony(attacker)) {
            return;
        }
        // Creative and spectator players are never remembered.
        if (attacker instanceof Player player && !hunts(player)) {
            return;
        }
        // Only the latest attacker per King is kept. Each blow overwrites the entry and restarts
        // the grudge.
        THREATS.put(king.getUUID(), new Threat(attacker.getUUID(), level.getGameTime()));
        for (Mob ant : level.getEntitiesOfClass(Mob.class, king.getBoundingBox().inflate(DEFENCE), JejuHandler::isColony)) {
            LivingEntity current = ant.getTarget();
            // An ant switches unless it is busy with a live player within 12 blocks. Non-player
            // targets are always replaced.
            boolean free = current == null || !current.isAlive() || current.distanceToSqr(ant) > 12.0D * 12.0D || !(current instanceof Player);
            if (free) {
                ant.setTarget(attacker);
            }
        }
    }

    /** Forgets the remembered attacker of a fallen King. */
    public static void forgetKing(UUID king) {
        THREATS.remove(king);
    }

    static boolean hunts(LivingEntity target) {
        return target instanceof Player player && player.isAlive() && !player.isCreative() && !player.isSpectator();
    }

    /** The island's live King, if the ant is in the overworld and the King stands. */
    @Nullable
    static Mob king(Mob ant) {
        if (!(ant.level() instanceof ServerLevel level)) {
            return null;
        }
        UUID id = JejuIslandData.get(level.getServer().overworld()).kingId();
        // The King id comes from the overworld's data, so ants in any other dimension get no King.
        if (id == null || level.dimension() != Level.OVERWORLD) {
            return null;
        }
        return level.getEntity(id) instanceof Mob king && king.isAlive() ? king : null;
    }

    /**
    Targets whoever last struck the King, while the grudge lasts and the attacker is within the defence radius.
    */
    static final class DefendTheKing extends TargetGoal {
        private LivingEntity avenging;
        private int wait;

        DefendTheKing(Mob ant) {
            super(ant, false, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            // Rechecks only once per reducedTickDelay(10), not on every goal tick.
            if (--wait > 0) {
                return false;
            }
            wait = reducedTickDelay(10);
            if (!(mob.level() instanceof ServerLevel level)) {
                return false;
            }
            Mob king = king(mob);
            if (king == null) {
                return false;
            }
            Threat threat = THREATS.get(king.getUUID());
            // Struck at tick 5000, the grudge holds through tick 5200.
            if (threat == null || level.getGameTime() - threat.at() > GRUDGE_TICKS) {
                return false;
            }
            Entity who = level.getEntity(threat.attacker());
            if (!(who instanceof LivingEntity living) || !living.isAlive()
                    || living instanceof Player player && (player.isCreative() || player.isSpectator())
                    || living.distanceToSqr(mob) > DEFENCE * DEFENCE
                    || living == mob.getTarget()) {
                return false;
            }
            avenging = living;
            return true;
        }

        @Override
        public void start() {
            mob.setTarget(avenging);
            super.start();
        }
    }

    /**
    An ant without a live target takes on the King's target, when the King is active and within 32 blocks.
    Colony members, creative and spectator players are never taken.
    */
    static final class TheKingsQuarry extends TargetGoal {
        private LivingEntity quarry;
        private int wait;

        TheKingsQuarry(Mob ant) {
            super(ant, false, false);
            setFlags(EnumSet.of(Flag.TARGET));
        }

        @Override
        public boolean canUse() {
            if (--wait > 0) {
                return false;
            }
            wait = reducedTickDelay(20);
            // An ant with a live target keeps it.
            if (mob.getTarget() != null && mob.getTarget().isAlive()) {
                return false;
            }
            Mob king = king(mob);
            // While the King is frozen after waking, his target is not passed on. The ant must
            // also be within 32 blocks of him.
            if (king == null || king.isNoAi() || king.distanceToSqr(mob) > 32.0D * 32.0D) {
                return false;
            }
            LivingEntity target = king.getTarget();
            if (target == null || !target.isAlive() || JejuHandler.isColony(target)
                    || target instanceof Player player && (player.isCreative() || player.isSpectator())) {
                return false;
            }
            quarry = target;
            return true;
        }

        @Override
        public void start() {
            mob.setTarget(quarry);
            super.start();
        }
    }

    /**
    A fixed quarter of the ants, chosen by UUID, walk back towards the King when between 7 and 96 blocks away
    and without a live target.
    */
    static final class GuardTheKing extends Goal {
        private final PathfinderMob ant;
        private final boolean guard;
        private Mob king;
        private int wait;

        GuardTheKing(PathfinderMob ant) {
            this.ant = ant;
            // floorMod keeps the result in 0 to 3 even for negative bits. The choice is tied to
            // the UUID, so the same ants guard after a reload.
            this.guard = Math.floorMod(ant.getUUID().getLeastSignificantBits(), GUARD_ONE_IN) == 0;
            setFlags(EnumSet.of(Flag.MOVE));
        }

        @Override
        public boolean canUse() {
            if (!guard || --wait > 0) {
                return false;
            }
            wait = reducedTickDelay(20);
            if (ant.getTarget() != null && ant.getTarget().isAlive()) {
                return false;
            }
            king = ColonyAI.king(ant);
            // Closer than 7 blocks the ant is already guarding, and past 96 blocks it is left
            // alone.
            return king != null && ant.distanceToSqr(king) > 7.0D * 7.0D && ant.distanceToSqr(king) < 96.0D * 96.0D;
        }

        @Override
        public boolean canContinueToUse() {
            // Stops at 5 blocks, inside the 7-block start, so the ant does not flip between
            // starting and stopping at the edge. It also stops when a live target appears or the
            // path ends.
            return king != null && king.isAlive() && (ant.getTarget() == null || !ant.getTarget().isAlive()) && ant.distanceToSqr(king) > 5.0D * 5.0D
                    && !ant.getNavigation().isDone();
        }

        @Override
        public void start() {
            ant.getNavigation().moveTo(king, 1.15D);
        }

        @Override
        public void stop() {
            // Cleared so no King is held between runs.
            king = null;
        }
    }
}
