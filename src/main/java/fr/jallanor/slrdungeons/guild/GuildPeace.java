package fr.jallanor.slrdungeons.guild;

import fr.jallanor.slrdungeons.entity.mob.DungeonMobEntity;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

/**
 * Keeps guild hunters from targeting a player unless the guild is hostile
 * to that player or the hunter has been sent to fight.
 */
public final class GuildPeace {

    /** Persistent-data flag that lets a hunter target players anyway. */
    public static final String SENT_TO_FIGHT = "slrdungeons_guild_sent_to_fight";

    private GuildPeace() {}

    @SubscribeEvent
    public static void onRetarget(LivingChangeTargetEvent event) {
        // Only player targets are filtered; hunters still pick other mobs freely.
        if (!(event.getNewAboutToBeSetTarget() instanceof Player player)) return;
        if (!(event.getEntity() instanceof DungeonMobEntity hunter)) return;

        // Hunters with no guild tag are left alone.
        String guild = hunter.getPersistentData().getString("slrdungeons_guild");
        if (guild == null || guild.isEmpty()) return;

        // A hostile guild may target the player.
        if (GuildStanding.hostileTo(player, guild)) return;

        // The flag lets a hunter target a player even when the guild is not hostile.
        if (hunter.getPersistentData().getBoolean(SENT_TO_FIGHT)) return;

        // Cancelling keeps the hunter's previous target.
        event.setCanceled(true);
    }
}
