package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.config.SlrGameRules;
import fr.jallanor.slrdungeons.progress.MonarchPowerHandler;
import fr.jallanor.slrdungeons.util.SlrLog;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Gate-scaled attrition: damage taken from high-rank dungeon mobs widens a debt against the
 * player's MAX_HEALTH, stored as a single {@link AttributeModifier.Operation#ADD_VALUE} modifier.
 * The debt is capped at 40% of the base max health and is closed by {@link #mend(ServerPlayer)}.
 * Attribute modifiers are saved with the player, so the debt survives a relog.
 */
public final class Attrition {

    /** Single modifier id — re-applied in place so the debt grows instead of stacking. */
    private static final ResourceLocation WOUND =
            ResourceLocation.fromNamespaceAndPath("slrdungeons", "dungeon_wound");

    /** Extra share of damage turned into debt inside a Red Gate. */
    public static final double RED_GATE_EXTRA = 0.08;

    public static final double FLOOR = 0.6;

    private Attrition() {}

    /**
     * Turns one hit taken from a dungeon mob into debt: {@code taken} times the rank's share
     * (plus the Red Gate extra), scaled by the player's wound scale, capped at 40% of base max health.
     */
    public static void wound(ServerPlayer player, DungeonRank rank, boolean redGate, float taken) {
        // Non-positive damage, or the ATTRITION game rule being off, leaves the debt unchanged.
        if (taken <= 0f || !enabled(player)) return;

        final double wound;
        // Example: an S-rank hit inside a Red Gate gives 0.24 + 0.08 = 0.32 of the damage, before
        // woundScale.
        final double portion = share(rank) + (redGate ? RED_GATE_EXTRA : 0.0);
        wound = portion * MonarchPowerHandler.woundScale(player);
        if (wound <= 0.0) return;

        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;

        double base = maxHealth.getBaseValue();
        double current = current(maxHealth);
        // The modifier is negative. With base 20 the floor is -8, so this wound alone never lowers
        // max health below 12.
        double floored = -base * 0.4;
        // Example: base 20, current -2, taken 10, wound 0.32 gives -2 - 3.2 = -5.2.
        double next = Math.max(floored, current - taken * wound);
        if (Math.abs(next - current) < 0.01) return; // already at the cap

        set(maxHealth, next);
        // Pulls current health down to the new maximum, but never below 1, so the wound itself
        // cannot kill.
        if (player.getHealth() > player.getMaxHealth()) {
            player.setHealth(Math.max(1f, player.getMaxHealth()));
        }
    }

    /** The debt's depth right now, in health points (0 when unwounded). */
    public static double depth(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        // The modifier amount is negative, so it is negated to report a positive depth.
        return maxHealth == null ? 0.0 : -current(maxHealth);
    }

    /** Closes the whole wound, if there is one. */
    public static void mend(ServerPlayer player) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null || maxHealth.getModifier(WOUND) == null) return;
        maxHealth.removeModifier(WOUND);
        SlrLog.debug("attrition: closed {}'s wounds", player.getGameProfile().getName());
    }

    /**
     * Shrinks the debt by {@code points} (removing the modifier once it reaches 0) and returns
     * whether there was any debt to shrink.
     */
    public static boolean mend(ServerPlayer player, double points) {
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return false;
        double current = current(maxHealth);
        // A debt within 0.01 of zero counts as healed. This matches the tolerance used when
        // mending.
        if (current >= -0.01) return false; // nothing to soften
        // Math.abs makes negative points heal too. The min with 0 keeps the modifier from ever
        // becoming a bonus.
        double softened = Math.min(0.0, current + Math.abs(points));
        if (softened >= -0.01) {
            maxHealth.removeModifier(WOUND);
        } else {
            set(maxHealth, softened);
        }
        return true;
    }

    private static boolean enabled(ServerPlayer player) {
        return SlrGameRules.enabled(player.level(), SlrGameRules.ATTRITION, true);
    }

    private static double current(AttributeInstance maxHealth) {
        AttributeModifier present = maxHealth.getModifier(WOUND);
        return present == null ? 0.0 : present.amount();
    }

    private static void set(AttributeInstance maxHealth, double amount) {
        // Remove-then-add so the same id can be written again.
        maxHealth.removeModifier(WOUND);
        // A permanent modifier is saved with the player, which is why the debt lasts across a
        // relog.
        maxHealth.addPermanentModifier(new AttributeModifier(WOUND, amount, AttributeModifier.Operation.ADD_VALUE));
    }

    /** Fraction of each damage point turned into debt for a mob of {@code rank}; 0 below A. */
    public static double share(DungeonRank rank) {
        // A null rank yields no debt. The default covers every rank below A.
        if (rank == null) return 0.0;
        return switch (rank) {
            case A        -> 0.18;
            case S        -> 0.24;
            case SS       -> 0.26;
            case NATIONAL -> 0.28;
            case GOD      -> 0.30;
            default       -> 0.0;
        };
    }
}
