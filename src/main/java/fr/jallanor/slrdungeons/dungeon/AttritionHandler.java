package fr.jallanor.slrdungeons.dungeon;

import fr.jallanor.slrdungeons.api.DungeonRank;
import fr.jallanor.slrdungeons.dungeon.redgate.RedGateRuntime;
import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;
import fr.jallanor.slrdungeons.util.SlrPoll;
import fr.jallanor.slrdungeons.util.SlrWorlds;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Event wiring for {@link Attrition}: wounds players hit by dungeon mobs, warns when the debt
 * crosses a band, and mends the debt outside dungeons, on dimension change, respawn and login.
 */
public final class AttritionHandler {

    private AttritionHandler() {}

    /** Debt fractions (of the base max health) that trigger a warning when crossed. */
    private static final double[] MARKS = {0.15, 0.30, 0.40};

    /**
     * Ticks between checks for closing the wound outside a dungeon.
     */
    private static final int POLL = 10;

    /** A player damaged by a dungeon mob of a wounding rank takes a wound. */
    @SubscribeEvent
    public static void onDamaged(LivingDamageEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        Entity source = event.getSource().getEntity();
        if (!(source instanceof DungeonMobEntity attacker)) return;
        DungeonRank perimeter = attacker.dungeonRank();
        // Ranks with no share never wound, so their hits skip the depth reads and the warning.
        if (Attrition.share(perimeter) <= 0.0) return;
        double before = Attrition.depth(player);
        // Uses the post-event damage, meaning the amount actually taken.
        Attrition.wound(player, perimeter, RedGateRuntime.isRedGateDungeon(attacker), event.getNewDamage());
        announce(player, before, Attrition.depth(player));
    }

    /**
     * Shows an action-bar warning when this hit's debt went across one of the {@link #MARKS};
     * at most one line per hit.
     */
    private static void announce(ServerPlayer player, double before, double after) {
        // Also returns when the debt was already at its cap and did not grow.
        if (after <= before) return;
        AttributeInstance maxHealth = player.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth == null) return;
        double bar = maxHealth.getBaseValue();
        if (bar <= 0) return;
        for (double mark : MARKS) {
            double lossAtMark = bar * mark;
            // Example: base 20 puts the marks at 3, 6 and 8. A hit moving the debt from 2.5 to 6.5
            // crosses both 3 and 6 but shows one message, with the rounded depth 7.
            if (before < lossAtMark && after >= lossAtMark) {
                player.displayClientMessage(
                        Component.translatable("message.slrdungeons.attrition.wounded", (int) Math.round(after))
                                .withStyle(ChatFormatting.DARK_RED),
                        true);
                return;
            }
        }
    }

    // --- MEND ---

    /** Every {@link #POLL} ticks, closes the wound of a player who is outside any dungeon. */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Runs only on the server, and only when the poll is due.
        if (player.level().isClientSide() || !SlrPoll.due(player, POLL)) return;
        if (!inAGate(player)) Attrition.mend(player);
    }

    private static boolean inAGate(ServerPlayer player) {
        return SlrWorlds.inADungeon(player);
    }

    @SubscribeEvent
    public static void onChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Mends on every dimension change, including a move into a dungeon.
        if (event.getEntity() instanceof ServerPlayer player) Attrition.mend(player);
    }

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn always starts with the wound closed.
        if (event.getEntity() instanceof ServerPlayer player) Attrition.mend(player);
    }

    /** Logging in outside a dungeon clears a wound saved with the player. */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Logging in inside a dungeon keeps the debt that was saved with the player.
        if (event.getEntity() instanceof ServerPlayer player && !inAGate(player)) Attrition.mend(player);
    }
}
