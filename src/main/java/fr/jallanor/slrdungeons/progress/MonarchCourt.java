package fr.jallanor.slrdungeons.progress;

import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;
import fr.jallanor.slrdungeons.network.ModNetwork;
import fr.jallanor.slrdungeons.progress.system.PurchaseReport;
import fr.jallanor.slrdungeons.progress.system.SystemEvolution;
import fr.jallanor.slrdungeons.util.SlrLog;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * The Monarch powers ({@link MonarchPower}) a System bearer buys with skill points, and what was
 * taken ({@link PurchaseReport}).
 *
 * <p>What is bought is kept until {@link #forget} wipes it.
 *
 * <p>Storage: a comma-separated list of power ids in the player's persisted data
 * ({@code "PlayerPersisted"}).
 */
public final class MonarchCourt {

    private static final String OWNED = "slrdungeons_monarch_powers";
    /**
     * The search box grows by this much on every side, about 256 blocks across plus the player's
     * own box.
     */
    private static final double REACH_LOOK = 128.0;

    private MonarchCourt() {
    }

    public enum Result {
        BOUGHT,
        ALREADY_HELD,
        TOO_POOR,
        /** The player does not hold the System. */
        NO_SYSTEM,
        /** No power was given, or skill points are turned off. */
        DISABLED
    }

    /** The persisted sub-tag ({@code PlayerPersisted}), created on demand. */
    private static CompoundTag persisted(Player player) {
        CompoundTag data = player.getPersistentData();
        // getCompound hands back a detached empty tag when the key is missing, so the tag is
        // stored first for writes to stick.
        if (!data.contains("PlayerPersisted")) {
            data.put("PlayerPersisted", new CompoundTag());
        }
        return data.getCompound("PlayerPersisted");
    }

    public static boolean holds(Player player, MonarchPower power) {
        if (power == null) {
            return false;
        }
        String owned = persisted(player).getString(OWNED);
        if (owned.isEmpty()) {
            return false;
        }
        String id = power.id();
        int length = id.length();
        // Walks the comma-separated ids in place; the empty string was already handled above.
        for (int from = 0; from <= owned.length();) {
            int comma = owned.indexOf(',', from);
            int end = comma < 0 ? owned.length() : comma;
            // Length and position together make an exact match: id "ab" does not match inside
            // "abc" or "xab".
            if (end - from == length && owned.startsWith(id, from)) {
                return true;
            }
            if (comma < 0) {
                return false;
            }
            from = comma + 1;
        }
        return false;
    }

    public static Set<MonarchPower> all(Player player) {
        Set<MonarchPower> held = EnumSet.noneOf(MonarchPower.class);
        // Goes by the enum, so an unknown id in the stored string is ignored and a repeated one
        // counts once.
        for (MonarchPower power : MonarchPower.values()) {
            if (holds(player, power)) {
                held.add(power);
            }
        }
        return held;
    }

    /** The points sunk here, for the points line. */
    public static int spent(Player player) {
        int total = 0;
        for (MonarchPower power : all(player)) {
            // Current costs, not the price paid at the time of purchase.
            total += power.cost();
        }
        return total;
    }

    /** Erases every power. */
    public static void forget(ServerPlayer player) {
        // Only the list is wiped; no points are handed back here.
        persisted(player).putString(OWNED, "");
        ModNetwork.sendSystemTo(player);
        SystemEvolution.onInvested(player);
    }

    /**
     * Takes a power, if the player holds the System, does not own it yet and has the points.
     */
    public static Result buy(ServerPlayer player, MonarchPower power) {
        if (power == null) {
            return Result.DISABLED;
        }
        // A null power or disabled skill points report DISABLED before the System is even checked.
        if (!SlrGameRules.enabled(player.level(), SlrGameRules.SKILL_POINTS, true)) {
            return Result.DISABLED;
        }

        // No System, no Court.
        if (!SystemAuthority.held(player)) {
            return Result.NO_SYSTEM;
        }
        if (holds(player, power)) {
            return Result.ALREADY_HELD;
        }
        if (SkillHandler.points(player) < power.cost()) {
            return Result.TOO_POOR;
        }

        // The points check above guarantees at least the cost is there before it is taken.
        SkillHandler.take(player, power.cost());
        CompoundTag data = persisted(player);
        String owned = data.getString(OWNED);
        data.putString(OWNED, owned.isEmpty() ? power.id() : owned + "," + power.id());

        // The message in the power's colour, its name looked up on the player's side.
        player.sendSystemMessage(SystemAuthority.say(player,
                Component.translatable("message.slrdungeons.power.taken",
                        Component.translatable(power.nameKey())), power.colour()));
        SystemNotices.acquired(player, Component.translatable(power.nameKey()));

        // Soldiers raised before this power was taken are marked now.
        int soldiers = power == MonarchPower.LEGION_REACH
                ? reachSoldiersOut(player)
                : 0;
        PurchaseReport.powerTaken(player, power, soldiers);

        ModNetwork.sendSystemTo(player);
        SystemEvolution.onInvested(player);
        SlrLog.debug("{} took the power {}", player.getGameProfile().getName(), power.id());
        return Result.BOUGHT;
    }

    /**
     * Marks every living shade of this bearer within {@link #REACH_LOOK} blocks, and returns how
     * many there were.
     */
    private static int reachSoldiersOut(ServerPlayer player) {
        // Only the bearer's own level, and only living shades whose owner is this player.
        List<DungeonShadowEntity> soldiers = player.serverLevel().getEntitiesOfClass(
                DungeonShadowEntity.class, player.getBoundingBox().inflate(REACH_LOOK),
                shadow -> shadow.isAlive() && player.getUUID().equals(shadow.ownerId()));
        for (DungeonShadowEntity soldier : soldiers) {
            MonarchPowerHandler.onShadowRaised(player, soldier);
        }
        return soldiers.size();
    }
}
