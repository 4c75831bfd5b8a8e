package fr.jallanor.slrdungeons.util;

import fr.jallanor.slrdungeons.entity.shadow.DungeonShadowEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** Who gets the kill when something fell. */
public final class SlrKills {

    private SlrKills() {
    }

    /**
     * The player to credit for {@code victim}'s death.
     *
     * <p>Checks the killing hit first and the kill credit second: when the killer is not a
     * player, {@link DamageSource#getEntity()} alone would not name one.
     *
     * <p>The kill credit is the thing the mob itself remembers, which can carry the credit
     * back to a player even when the killing hit was not theirs.
     *
     * @return the credited player, or null when no player was involved.
     */
    public static ServerPlayer credit(final DamageSource source, final LivingEntity victim) {
        // A player's own killing hit always wins.
        if (source.getEntity() instanceof ServerPlayer player) return player;

        // A shadow dealt the killing blow: it answers to its owner, when that player is online.
        if (source.getEntity() instanceof DungeonShadowEntity minion
                && minion.ownerId() != null
                && minion.level().getServer() != null) {
            // Yields null when the owner is offline. The victim's kill credit is then not
            // consulted.
            return minion.level().getServer().getPlayerList().getPlayer(minion.ownerId());
        }

        // The fallback covers indirect deaths where neither check above names a player.
        LivingEntity credited = victim.getKillCredit();
        return credited instanceof ServerPlayer player ? player : null;
    }

    /** Same as {@link #credit(DamageSource, LivingEntity)}, read from a death event. */
    public static ServerPlayer credit(final LivingDeathEvent event) {
        return credit(event.getSource(), event.getEntity());
    }
}
