package fr.jallanor.slrdungeons.army;

import fr.jallanor.slrdungeons.compat.solocraft.ShadowLegion;
import fr.jallanor.slrdungeons.compat.solocraft.SoloCraftCompat;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.entity.shadow.ShadowGrade;
import fr.jallanor.slrdungeons.entity.shadow.ShadowPromotionHandler;
import fr.jallanor.slrdungeons.network.ShadowPost;
import fr.jallanor.slrdungeons.power.PowerRules;
import fr.jallanor.slrdungeons.registry.ModSounds;
import fr.jallanor.slrdungeons.util.SlrLog;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Shadow step - the hunter steps from where he stands to one of his shadow soldiers.
 *
 * Inside a dungeon the reach is limited to {@link #DUNGEON_REACH}; the trip costs the soldier's
 * summon mana and is followed by a cooldown.
 */
@EventBusSubscriber(modid = "slrdungeons")
public final class ShadowTravel {

    private ShadowTravel() {}

    /** Server ticks a hunter rests between steps (about ten seconds). */
    public static final int COOLDOWN_TICKS = 200;

    /** How far, in blocks, the hunter can reach for his army while a dungeon is involved. */
    public static final double DUNGEON_REACH = 1024.0;

    /** Why a step failed, or {@code DONE} when it succeeded. */
    public enum Result { DONE, UNKNOWN, OTHER_WORLD, TOO_FAR, BOUND, SEALED, RESTING, NO_MANA, UNABLE }

    /** What a step to a soldier would cost, and the seconds left before the next one. */
    public record Quote(int cost, int cooldownSeconds) {}

    /** Server tick of each hunter's last step; cleared on logout and on server stop. */
    private static final Map<UUID, Integer> LAST_STEP = new HashMap<>();

    /**
     * Everything the hunter can see of his roster, as rows for the client.
     *
     * <p>{@link ShadowLegion#standing} is the roster draw, {@link ShadowPromotionHandler} gives the
     * rank, and activity is read off the body.
     */
    public static List<ShadowPost> posts(ServerPlayer hunter) {
        List<ShadowPost> out = new ArrayList<>();
        if (hunter == null) {
            return out;
        }
        // Free mana is read once for the whole roster, and then every row shows a cost of 0.
        boolean free = SoloCraftCompat.hasFreeMana(hunter);
        for (ShadowLegion.Standing standing : ShadowLegion.standing(hunter)) {
            CompoundTag entry = standing.entry();
            Entity body = standing.body();
            // Distance only makes sense inside the same level. A soldier in another level gets -1
            // instead, and the distance is otherwise rounded to whole blocks.
            boolean here = body.level() == hunter.level();
            out.add(new ShadowPost(
                    standing.rosterId(),
                    entry.getString("slrdungeons_source"),
                    ShadowLegion.wireName(entry),
                    ShadowLegion.levelOf(entry),
                    gradeOf(entry, body),
                    activityOf(body),
                    body.level().dimension().location().toString(),
                    here ? (int) Math.round(hunter.position().distanceTo(body.position())) : ShadowPost.ELSEWHERE,
                    free ? 0 : ShadowLegion.summonCost(hunter, entry)));
        }
        return out;
    }

    /** The higher of the rank carried in the record and the rank of the soldier's body. */
    private static ShadowGrade gradeOf(CompoundTag entry, Entity body) {
        ShadowGrade grade = ShadowPromotionHandler.carriedGrade(entry);
        if (body instanceof DungeonShadowEntity soldier) {
            // The rank never drops below the one carried in the record, so a freshly summoned body
            // cannot show a lower rank than before.
            grade = grade.atLeast(ShadowPromotionHandler.gradeOf(soldier));
        }
        return grade;
    }

    /**
     * Activity code: 2 holding a post, 3 guarding, 1 on attack orders, 0 otherwise, and 4 for a
     * body that is not a shadow soldier.
     */
    private static int activityOf(Entity body) {
        if (body instanceof DungeonShadowEntity soldier) {
            // Checks run in priority order: a held post wins over guarding, and guarding wins over
            // attack orders.
            if (ArmyOrders.heldPost(soldier) != null) {
                return ShadowPost.HOLDING;
            }
            if (ArmyOrders.guarded(soldier) != null) {
                return ShadowPost.GUARDING;
            }
            return ArmyOrders.standingFor(soldier).order() == ArmyOrder.ATTACK
                    ? ShadowPost.ATTACKING : ShadowPost.FOLLOWING;
        }
        return ShadowPost.STANDING;
    }

    /** What a step would cost, without taking it. */
    public static Quote quote(ServerPlayer hunter, String rosterId) {
        ShadowLegion.Standing standing = find(hunter, rosterId);
        // An unknown roster id quotes a cost of 0 rather than failing; only travel reports it as
        // UNKNOWN.
        int cost = standing == null || SoloCraftCompat.hasFreeMana(hunter)
                ? 0 : ShadowLegion.summonCost(hunter, standing.entry());
        return new Quote(cost, cooldownSeconds(hunter));
    }

    /** Whole seconds left before another step. */
    public static int cooldownSeconds(ServerPlayer hunter) {
        // Rounds up so any leftover tick shows at least one second. For example, 50 ticks gives
        // 2.5, shown as 3; 1 tick shows as 1.
        return (int) Math.ceil(cooldownTicks(hunter) / 20.0);
    }

    /** Ticks left before another step; 0 when ready. */
    private static int cooldownTicks(ServerPlayer hunter) {
        if (hunter == null || hunter.getServer() == null) {
            return 0;
        }
        Integer last = LAST_STEP.get(hunter.getUUID());
        if (last == null) {
            return 0;
        }
        int now = hunter.getServer().getTickCount();
        // A recorded tick ahead of the server's count is treated as expired rather than as a very
        // long wait.
        if (now < last) {
            return 0;
        }
        // For example, a step at tick 1000 checked at tick 1150 leaves 200 - 150 = 50 ticks.
        return Math.max(0, COOLDOWN_TICKS - (now - last));
    }

    /**
     * Steps the hunter to the soldier they name.
     *
     * @return {@link Result#DONE} on a step, anything else explains the refusal
     */
    public static Result travel(ServerPlayer hunter, String rosterId) {
        // The order of these checks decides which Result is reported. For example, a resting
        // hunter gets RESTING even for an unknown roster id.
        if (hunter == null || !hunter.isAlive() || hunter.isSpectator() || hunter.isPassenger()) {
            return Result.UNABLE;
        }
        if (!PowerRules.allowed(hunter)) {
            return Result.SEALED;
        }
        if (SoloCraftCompat.isDungeonBound(hunter) && !SlrWorlds.inADungeon(hunter)) {
            return Result.BOUND;
        }
        if (cooldownTicks(hunter) > 0) {
            return Result.RESTING;
        }
        ShadowLegion.Standing standing = find(hunter, rosterId);
        if (standing == null) {
            return Result.UNKNOWN;
        }
        Entity body = standing.body();
        // Both the hunter and the soldier must be in the same server level; the pattern also binds
        // the level that step needs.
        if (!(hunter.level() instanceof ServerLevel level) || body.level() != level) {
            return Result.OTHER_WORLD;
        }
        Vec3 destination = body.position();
        // The reach limit only applies when the hunter or the soldier is in a dungeon.
        if (SlrWorlds.inADungeon(hunter) || SlrWorlds.inADungeon(body)) {
            // Compares squared distances, so no square root is needed: 1024 blocks squared is
            // 1,048,576.
            if (hunter.position().distanceToSqr(destination) > DUNGEON_REACH * DUNGEON_REACH) {
                return Result.TOO_FAR;
            }
        }
        int cost = SoloCraftCompat.hasFreeMana(hunter) ? 0 : ShadowLegion.summonCost(hunter, standing.entry());
        // Refuses before spending anything. The spend below is still checked, since it can fail on
        // its own.
        if (cost > 0 && SoloCraftCompat.getCurrentMana(hunter) < cost) {
            return Result.NO_MANA;
        }
        if (cost > 0 && !SoloCraftCompat.spendMana(hunter, cost)) {
            return Result.NO_MANA;
        }
        step(level, hunter, destination);
        // The cooldown starts only after a completed step; a refusal never starts it.
        LAST_STEP.put(hunter.getUUID(), hunter.getServer().getTickCount());
        if (LAST_STEP.size() > 64) {
            // Once the table is large, drop entries whose cooldown is over.
            int now = hunter.getServer().getTickCount();
            // Removes both expired and future-dated entries. The table can stay above 64 while
            // every hunter in it is still resting.
            LAST_STEP.values().removeIf(tick -> now < tick || now - tick >= COOLDOWN_TICKS);
        }
        SlrLog.debug("{} stepped to soldier {} ({} MP)",
                hunter.getGameProfile().getName(), rosterId, cost);
        return Result.DONE;
    }

    /** Moves the hunter to the destination, clears his motion and fall, and plays the effects at both ends. */
    private static void step(ServerLevel level, ServerPlayer hunter, Vec3 destination) {
        Vec3 was = hunter.position();
        hunter.teleportTo(destination.x, destination.y, destination.z);
        hunter.setDeltaMovement(Vec3.ZERO);
        // Marks the player so the zeroed motion reaches the client.
        hunter.hurtMarked = true;
        hunter.fallDistance = 0.0f;
        hunter.resetFallDistance();
        // The departure point was captured before the teleport. The departure sound plays a little
        // lower than the arrival one.
        level.playSound(null, was.x, was.y, was.z, ModSounds.FX_TELEPORT.get(), SoundSource.PLAYERS, 0.7f, 0.82f);
        level.playSound(null, destination.x, destination.y, destination.z, ModSounds.FX_TELEPORT.get(), SoundSource.PLAYERS, 0.7f, 0.9f);
        level.sendParticles(ParticleTypes.SQUID_INK,
                was.x, was.y + 1.0, was.z, 14, 0.3, 0.6, 0.3, 0.02);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                destination.x, destination.y + 1.0, destination.z, 18, 0.35, 0.7, 0.35, 0.03);
    }

    /** Resolves a roster id into a standing, or null when it is unknown. */
    @Nullable
    private static ShadowLegion.Standing find(ServerPlayer hunter, String rosterId) {
        // A null or blank id never matches any soldier.
        if (hunter == null || rosterId == null || rosterId.isBlank()) {
            return null;
        }
        // The roster is re-read on every call, and the first matching roster id wins.
        for (ShadowLegion.Standing standing : ShadowLegion.standing(hunter)) {
            if (standing.rosterId().equals(rosterId)) {
                return standing;
            }
        }
        return null;
    }

    /** Forgets a hunter's cooldown. */
    public static void forget(UUID hunter) {
        if (hunter != null) {
            LAST_STEP.remove(hunter);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        forget(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // A static map outlives a single server within the same game session, so it is emptied
        // here.
        LAST_STEP.clear();
    }
}
